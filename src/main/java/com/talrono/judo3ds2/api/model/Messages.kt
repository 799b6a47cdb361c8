/*
 * Builds the two outgoing challenge messages from a ChallengeExtra: buildCReq makes a CReq and
 * buildErrorMessage makes an AcsErrorMessage, both copying the transaction ids and message version
 * from it.
 */
package com.talrono.judo3ds2.api.model

import com.talrono.judo3ds2.YES_INDICATOR
import com.talrono.judo3ds2.exception.AcsErrorMessageException
import com.talrono.judo3ds2.ui.challenge.model.ChallengeExtra

/**
 * Names of the message extensions this SDK can process; any other critical one is refused.
 */
internal val RECOGNIZED_MESSAGE_EXTENSIONS = emptyList<String>()

/** challengeCancel: the cardholder cancelled the challenge. */
private const val CHALLENGE_CANCEL_BY_CARDHOLDER = "01"

internal fun buildCReq(
    challengeExtra: ChallengeExtra,
    challengeDataEntry: String? = null,
    whitelistingDataEntry: String? = null,
    isHtmlChallenge: Boolean = false,
    oobContinue: Boolean? = null,
    threeDSRequestorChallengeInd: Boolean = false,
    resendChallenge: Boolean = false
): CReq {
    val parameters = challengeExtra.challengeParameters
    // challengeDataEntry fills challengeHTMLDataEntry for an HTML challenge and challengeDataEntry
    // otherwise, so at most one is set. challengeCancel is set only when
    // threeDSRequestorChallengeInd is true, and resendChallenge is set to YES_INDICATOR only when
    // requested; otherwise both are null.
    return CReq(
        threeDSServerTransID = parameters.threeDSServerTransactionID,
        acsTransID = parameters.acsTransactionID,
        messageType = "CReq",
        messageVersion = challengeExtra.messageVersion,
        sdkTransID = challengeExtra.sdkTransactionId,
        challengeDataEntry = if (isHtmlChallenge) null else challengeDataEntry,
        threeDSRequestorAppURL = parameters.acsThreeDSRequestorAppURL,
        whitelistingDataEntry = whitelistingDataEntry,
        challengeHTMLDataEntry = if (isHtmlChallenge) challengeDataEntry else null,
        challengeCancel = if (threeDSRequestorChallengeInd) CHALLENGE_CANCEL_BY_CARDHOLDER else null,
        oobContinue = oobContinue,
        resendChallenge = if (resendChallenge) YES_INDICATOR else null
    )
}

/**
 * Code, description, detail and component come from the exception, and the identifying fields from
 * the challenge, so the reply names the transaction it belongs to.
 */
internal fun buildErrorMessage(challengeExtra: ChallengeExtra, exception: AcsErrorMessageException) =
    AcsErrorMessage(
        errorCode = exception.errorCode,
        errorDescription = exception.errorDescription,
        errorDetail = exception.errorDetail,
        messageVersion = challengeExtra.messageVersion,
        sdkTransID = challengeExtra.sdkTransactionId,
        threeDSServerTransID = challengeExtra.challengeParameters.threeDSServerTransactionID,
        acsTransID = challengeExtra.challengeParameters.acsTransactionID,
        errorComponent = exception.errorComponent
    )
