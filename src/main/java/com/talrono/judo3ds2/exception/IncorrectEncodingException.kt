package com.talrono.judo3ds2.exception

/**
 * A message part that is not valid Base64URL.
 */
class IncorrectEncodingException(
    errorCode: String,
    errorDetail: String,
    errorDescription: String
) : ValidationException(errorCode, errorDetail, errorDescription)
