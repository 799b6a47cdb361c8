package com.talrono.judo3ds2.api.model

/**
 * Challenge request fields, all nullable; the last six default to null, so callers set only the
 * entry that applies to the current challenge step.
 */
data class CReq(
    val threeDSServerTransID: String?,
    val acsTransID: String?,
    val messageType: String?,
    val messageVersion: String?,
    val sdkTransID: String?,
    val challengeDataEntry: String?,
    val threeDSRequestorAppURL: String?,
    val whitelistingDataEntry: String? = null,
    val challengeHTMLDataEntry: String? = null,
    val challengeNoEntry: String? = null,
    val challengeCancel: String? = null,
    val oobContinue: Boolean? = null,
    val resendChallenge: String? = null
)
