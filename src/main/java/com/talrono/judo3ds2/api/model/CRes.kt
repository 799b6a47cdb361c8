/*
 * Holds a parsed challenge response (CRes) and checks it against the challenge that produced it,
 * raising ValidationException or ProtocolErrorException at the first field that fails. validate
 * runs checks in a fixed order. First it checks the completion indicator. Then it checks the
 * identifiers, counter, extensions, type and version, all compared against the ChallengeExtra
 * passed in. Only when the challenge is still incomplete does it go on to the UI fields chosen by
 * acsUiType; otherwise it checks transStatus alone.
 */
package com.talrono.judo3ds2.api.model

import android.os.Parcelable
import com.talrono.judo3ds2.FORMAT_ERROR_DESCRIPTION
import com.talrono.judo3ds2.isAtLeast
import com.talrono.judo3ds2.validateACSHTML
import com.talrono.judo3ds2.validateIsEqualTo
import com.talrono.judo3ds2.validateListSize
import com.talrono.judo3ds2.validateNullOrEmpty
import com.talrono.judo3ds2.validateNullOrEmptyList
import com.talrono.judo3ds2.validateOptionalString
import com.talrono.judo3ds2.validateStringLength
import com.talrono.judo3ds2.validateStringWithoutNumbers
import com.talrono.judo3ds2.validateUUID
import com.talrono.judo3ds2.exception.ProtocolErrorException
import com.talrono.judo3ds2.exception.ValidationException
import com.talrono.judo3ds2.model.CompletionIndicator
import com.talrono.judo3ds2.ui.challenge.model.ChallengeExtra
import kotlinx.android.parcel.Parcelize

/**
 * Parcelable so it can travel between Android components. The UI fields stay nullable because
 * which ones must be present depends on acsUiType and on the completion indicator.
 */
@Suppress("MemberVisibilityCanBePrivate")
@Parcelize
data class CRes(
    val threeDSServerTransID: String,
    val acsTransID: String,
    val messageType: String,
    val messageVersion: String,
    val acsUiType: String?,
    val challengeCompletionInd: String,
    val sdkTransID: String,
    val acsCounterAtoS: String,
    val messageExtension: List<MessageExtension>?,
    val issuerImage: AcsImage?,
    val psImage: AcsImage?,
    val challengeInfoHeader: String?,
    val challengeInfoText: String?,
    val challengeInfoTextIndicator: String?,
    val challengeAddInfo: String?,
    val challengeInfoLabel: String?,
    val submitAuthenticationLabel: String?,
    val resendInformationLabel: String?,
    val whyInfoLabel: String?,
    val whyInfoText: String?,
    val expandInfoLabel: String?,
    val expandInfoText: String?,
    val challengeSelectInfo: List<Map<String, String>>?,
    val transStatus: String,
    val whitelistingInfoText: String?,
    val acsHTML: String,
    val acsHTMLRefresh: String?,
    val oobContinueLabel: String?,
    val oobAppURL: String?,
    val oobAppLabel: String?
) : Parcelable {

    /**
     * Throws at the first failure and returns normally when every check applicable to this
     * response passes. challengeExtra supplies the expected transaction IDs and message version.
     */
    fun validate(challengeExtra: ChallengeExtra) {
        // This presence check comes before the format check, so an empty value is reported as
        // missing (201) rather than as badly formatted (203).
        if (this.challengeCompletionInd.isEmpty()) {
            throw ValidationException("201", "The field challengeCompletionInd shall be present")
        }
        // Accept either the enum constant name or its string representation
        try {
            // enumValueOf throws IllegalArgumentException when no constant has this exact name,
            // which sends control to the string-form fallback.
            enumValueOf<CompletionIndicator>(this.challengeCompletionInd)
        } catch (x: Exception) {
            try {
                // first throws NoSuchElementException when no constant's toString matches either.
                // Only a value that matches neither a name nor a string form reaches the 203
                // error.
                CompletionIndicator.values().first { it.toString() == this.challengeCompletionInd }
            } catch (x: Exception) {
                throw ValidationException(
                    "203",
                    "challengeCompletionInd - is in invalid format",
                    FORMAT_ERROR_DESCRIPTION
                )
            }
        }

        // These checks run whatever the completion indicator says. Their order decides which error
        // is reported when several fields are wrong at once.
        validateAcsTransID(challengeExtra.challengeParameters.acsTransactionID)
        validateThreeDSServerTransID(challengeExtra.challengeParameters.threeDSServerTransactionID)
        validateAcsCounterAtoS()
        validateSdkTransID(challengeExtra.sdkTransactionId)
        validateMessageExtension()
        validateMessageType()
        validateMessageVersion(challengeExtra.messageVersion)

        // Only the INCOMPLETE value leads to the UI checks. Any other accepted indicator takes the
        // else branch and needs only transStatus.
        if (challengeCompletionInd == CompletionIndicator.INCOMPLETE.value) {
            validateChallengeInfoTextIndicator()
            validateWhitelistingInfoText()
            validateAcsUiType()

            // validateAcsUiType has just run. A value it accepts that equals none of these branch
            // values gets no further checks.
            when (acsUiType) {
                AcsUiType.TEXT.value -> {
                    validateNativeUIText()
                    validateResendInformationLabel()
                }
                AcsUiType.HTML.value -> {
                    // acsHTML must be non-empty and pass validateACSHTML only when the UI type is
                    // HTML; other UI types ignore it.
                    validateNullOrEmpty(acsHTML, "acsHTML")
                    validateACSHTML(acsHTML, "acsHTML")

                    // acsHTMLRefresh is optional, so it is checked only when present.
                    acsHTMLRefresh?.let {
                        validateACSHTML(it, "acsHTMLRefresh")
                    }
                }
                AcsUiType.SINGLE_SELECT.value,
                AcsUiType.MULTI_SELECT.value -> {
                    validateNativeUIText()
                    // Select screens also need a non-empty list of options on top of the native
                    // text fields.
                    validateNullOrEmptyList(this.challengeSelectInfo, "challengeSelectInfo")
                    validateResendInformationLabel()
                }
                AcsUiType.OOB.value -> {
                    validateOobContinueLabel()
                    validateChallengeInfoHeader()
                    // The OOB branch checks the header and info text directly rather than through
                    // validateNativeUIText, so no submit label is required. When isAtLeast(2, 2)
                    // is false, a null challengeInfoText skips the presence check but still
                    // reaches the 350 length check.
                    validateChallengeInfoText(required = messageVersion.isAtLeast(2, 2))
                }
            }
        } else {
            validateTransStatus()
        }
    }

    /**
     * The checks run in this order: reserved range, then presence, then format. So "7" gives
     * toIntOrNull 7, which falls in 6..99 and throws the reserved error. A null value skips the
     * first branch and fails as absent with 201.
     */
    private fun validateAcsUiType() {
        val acsUiTypeNumeric = acsUiType?.toIntOrNull()

        when {
            acsUiTypeNumeric != null && acsUiTypeNumeric in 6..99 -> {
                throw ValidationException(
                    "203",
                    "acsUiType field has a value listed as 'Reserved for EMVCo future use'",
                    "Invalid acsUiType"
                )
            }
            acsUiType.isNullOrEmpty() -> {
                throw ValidationException("201", "The field acsUiType shall be present")
            }
            // The try expression yields a Boolean that serves as this when branch's condition. It
            // is true only when acsUiType matches neither an AcsUiType name nor any constant's
            // toString.
            try {
                enumValueOf<AcsUiType>(acsUiType)

                false
            } catch (x: Exception) {
                try {
                    AcsUiType.values().first { it.toString() == acsUiType }

                    false
                } catch (x: Exception) {
                    true
                }
            } -> {
                throw ValidationException(
                    "203",
                    "acsUiType - is in invalid format",
                    FORMAT_ERROR_DESCRIPTION
                )
            }
        }
    }

    /**
     * Checked only for responses that are not INCOMPLETE, with a length limit of 1.
     */
    private fun validateTransStatus() {
        validateNullOrEmpty(transStatus, "transStatus")
        validateStringLength(transStatus, 1, "transStatus")
    }

    private fun validateChallengeInfoLabel() {
        validateNullOrEmpty(challengeInfoLabel, "challengeInfoLabel")
        validateStringLength(challengeInfoLabel, 45, "challengeInfoLabel")
    }

    private fun validateChallengeInfoHeader() {
        validateNullOrEmpty(challengeInfoHeader, "challengeInfoHeader")
        validateStringLength(challengeInfoHeader, 45, "challengeInfoHeader")
    }

    private fun validateOobContinueLabel() {
        validateNullOrEmpty(oobContinueLabel, "oobContinueLabel")
        validateStringLength(oobContinueLabel, 45, "oobContinueLabel")
    }

    /**
     * Optional field with a limit of 64, checked by validateStringWithoutNumbers and
     * validateStringLength. Unlike most text fields here, it goes through no presence check.
     */
    private fun validateWhitelistingInfoText() {
        validateStringWithoutNumbers(whitelistingInfoText, "whitelistingInfoText")
        validateStringLength(whitelistingInfoText, 64, "whitelistingInfoText")
    }

    /**
     * The label is optional, so validateOptionalString is used in place of the presence check. The
     * length check still applies to a supplied value.
     */
    private fun validateResendInformationLabel() {
        validateOptionalString(resendInformationLabel, "resendInformationLabel")
        validateStringLength(resendInformationLabel, 45, "resendInformationLabel")
    }

    private fun validateChallengeInfoTextIndicator() {
        validateOptionalString(challengeInfoTextIndicator, "challengeInfoTextIndicator")
        validateStringLength(challengeInfoTextIndicator, 1, "challengeInfoTextIndicator")
    }

    /**
     * The version must match the one the 3DS Server set. A mismatch is reported with code 203 and
     * its own description instead of the default.
     */
    private fun validateMessageVersion(threeDSServerMessageVersion: String) {
        validateNullOrEmpty(messageVersion, "messageVersion")
        validateStringLength(messageVersion, 8, "messageVersion")
        validateIsEqualTo(messageVersion, threeDSServerMessageVersion, "messageVersion", "203", "Message Version Number does not match the value set by the 3DS Server in the AReq message.")
    }

    private fun validateMessageType() {
        validateNullOrEmpty(messageType, "messageType")

        // A wrong message type raises ProtocolErrorException with code 101, carrying the received
        // type and version, not the ValidationException used elsewhere.
        if (messageType != "CRes") {
            throw ProtocolErrorException(messageType, messageVersion, "101", "messageType receive is ${this.messageType}", "Message is not CRes")
        }

        validateStringLength(messageType, 4, "messageType")
    }

    private fun validateSdkTransID(sdkTransactionId: String) {
        validateNullOrEmpty(sdkTransID, "sdkTransID")
        validateStringLength(sdkTransID, 36, "sdkTransID")
        // sdkTransID must equal the transaction ID held in challengeExtra, after presence and
        // 36-length checks.
        validateIsEqualTo(sdkTransID, sdkTransactionId, "sdkTransID")
    }

    private fun validateMessageExtension() {
        // The list size is checked against 10 first. Each element then validates itself, and a
        // null list skips the loop.
        validateListSize(messageExtension, 10, "messageExtension")
        messageExtension?.let {
            for (msgExtension in it) {
                msgExtension.validate()
            }
        }
    }

    private fun validateAcsCounterAtoS() {
        validateNullOrEmpty(acsCounterAtoS, "acsCounterAtoS")
        validateStringLength(acsCounterAtoS, 3, "acsCounterAtoS")
    }

    private fun validateAcsTransID(acsTransactionID: String?) {
        validateNullOrEmpty(acsTransID, "acsTransID")
        // The ACS ID goes through validateUUID instead of the length check used for the other two
        // IDs. It is then compared with the challenge parameters' acsTransactionID.
        validateUUID(acsTransID)
        validateIsEqualTo(acsTransID, acsTransactionID, "acsTransID")
    }

    private fun validateThreeDSServerTransID(threeDSServerTransactionID: String?) {
        validateNullOrEmpty(threeDSServerTransID, "threeDSServerTransID")
        validateStringLength(threeDSServerTransID, 36, "threeDSServerTransID")
        validateIsEqualTo(threeDSServerTransID, threeDSServerTransactionID, "threeDSServerTransID")
    }

    /**
     * Shared by the TEXT and select branches. All four fields go through their presence check, and
     * challengeInfoText uses the default required = true.
     */
    private fun validateNativeUIText() {
        validateSubmitAuthenticationLabel()
        validateChallengeInfoHeader()
        validateChallengeInfoLabel()
        validateChallengeInfoText()
    }

    /**
     * required defaults to true. Only the OOB branch passes a computed value, so the presence
     * check can be skipped while the 350 length check always runs.
     */
    private fun validateChallengeInfoText(required: Boolean = true) {
        if (required) {
            validateNullOrEmpty(challengeInfoText, "challengeInfoText")
        }
        validateStringLength(challengeInfoText, 350, "challengeInfoText")
    }

    private fun validateSubmitAuthenticationLabel() {
        validateNullOrEmpty(submitAuthenticationLabel, "submitAuthenticationLabel")
        validateStringLength(submitAuthenticationLabel, 45, "submitAuthenticationLabel")
    }
}
