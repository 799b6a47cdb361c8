/*
 * Puts a protocol error into one shape, whether it came from a thrown ProtocolErrorException or
 * from an error message the ACS sent back.
 */
package com.talrono.judo3ds2.transaction.challenge

import com.talrono.judo3ds2.api.model.AcsErrorMessage
import com.talrono.judo3ds2.exception.ProtocolErrorException

data class ErrorMessage(
    val errorCode: String,
    val errorComponent: String,
    val errorDescription: String,
    val errorDetails: String?,
    val errorMessageType: String?,
    val messageVersionNumber: String
) {
    /**
     * errorDetail maps to errorDetails and messageType to errorMessageType, the only two fields
     * that may be null.
     */
    constructor(exception: ProtocolErrorException) : this(
        exception.errorCode,
        exception.errorComponent,
        exception.errorDescription,
        exception.errorDetail,
        exception.messageType,
        exception.messageVersionNumber)

    /**
     * Visible only inside the module. The ACS message's messageVersion fills messageVersionNumber.
     */
    internal constructor(message: AcsErrorMessage) : this(
        message.errorCode,
        message.errorComponent,
        message.errorDescription,
        message.errorDetail,
        message.messageType,
        message.messageVersion)
}
