package com.talrono.judo3ds2.exception

/**
 * An error that is reported back to the ACS as an error message.
 */
open class AcsErrorMessageException(
    val errorCode: String,
    val errorDescription: String,
    val errorDetail: String,
    val errorComponent: String = "C"
) : Exception(errorDetail)
