package com.talrono.judo3ds2.exception

/**
 * The ACS counter of a CRes does not match the SDK's.
 */
class CounterException(
    errorCode: String = "302",
    errorDescription: String = "Data could not be decrypted by the receiving system",
    errorDetail: String
) : ValidationException(errorCode, errorDetail, errorDescription)
