package com.talrono.judo3ds2.transaction

/**
 * What the app hands its 3-D Secure server for the authentication request.
 */
data class AuthenticationRequestParameters(
    val sdkTransactionID: String?,
    val deviceData: String,
    val sdkEphemeralPublicKey: String,
    val sdkAppID: String,
    val sdkReferenceNumber: String,
    val messageVersion: String
)
