package com.talrono.judo3ds2.exception

/**
 * An error in a message received from the ACS; it reaches the app as a protocol error.
 */
open class ProtocolErrorException(
    val messageType: String?,
    val messageVersionNumber: String,
    errorCode: String,
    errorDetail: String,
    errorDescription: String
) : AcsErrorMessageException(errorCode, errorDescription, errorDetail)
