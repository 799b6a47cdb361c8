/*
 * Holds an error message's fields, where the three other transaction IDs may be null and the
 * component and message types default to fixed strings.
 */
package com.talrono.judo3ds2.api.model

internal data class AcsErrorMessage(
    val errorCode: String,
    val errorDescription: String,
    val errorDetail: String,
    val messageVersion: String,
    val sdkTransID: String,
    val threeDSServerTransID: String? = null,
    val acsTransID: String? = null,
    val dsTransID: String? = null,
    val errorComponent: String = "C",
    val errorMessageType: String = "CRes",
    val messageType: String = "Erro"
)
