/*
 * Runs one challenge exchange with an ACS. On construction it checks the signed ACS content, reads
 * the ACS ephemeral key from it and posts the first challenge request. After that, actions from
 * the view come in through the public send, and each one builds a message, encrypts it with that
 * key and posts it to the ACS URL from the checked content. ACS replies are validated, decrypted
 * and turned into events, which the private send maps onto ChallengeView calls. jwsPayload and
 * acsPublicKey are set only in init, and every post reads both.
 */
package com.talrono.judo3ds2.ui.challenge

import com.google.gson.reflect.TypeToken
import com.talrono.judo3ds2.ACS_ERROR_MESSAGE
import com.talrono.judo3ds2.CRES_DECRYPTION_FAILED
import com.talrono.judo3ds2.CRES_EMPTY
import com.talrono.judo3ds2.ENCRYPTION_OR_DECRYPTION_FAILED
import com.talrono.judo3ds2.api.ApiCallback
import com.talrono.judo3ds2.api.ApiService
import com.talrono.judo3ds2.api.JsonParser
import com.talrono.judo3ds2.api.toJson
import com.talrono.judo3ds2.api.model.AcsContent
import com.talrono.judo3ds2.api.model.AcsErrorMessage
import com.talrono.judo3ds2.api.model.buildErrorMessage
import com.talrono.judo3ds2.api.model.CReq
import com.talrono.judo3ds2.api.model.buildCReq
import com.talrono.judo3ds2.exception.ACSTimeoutException
import com.talrono.judo3ds2.exception.AcsErrorMessageException
import com.talrono.judo3ds2.exception.ProtocolErrorException
import com.talrono.judo3ds2.model.CompletionIndicator
import com.talrono.judo3ds2.security.EncryptionService
import com.talrono.judo3ds2.transaction.challenge.ErrorMessage
import com.talrono.judo3ds2.ui.challenge.model.ChallengeExtra

import java.net.SocketTimeoutException
import java.security.interfaces.ECPublicKey

internal class ChallengePresenter(
    private val view: ChallengeView,
    private val apiService: ApiService,
    private val encryptionService: EncryptionService,
    private val challengeExtra: ChallengeExtra
) {
    /**
     * Signed ACS content after its signature is checked; it supplies the ephemeral key and the
     * acsURL used by every post.
     */
    private lateinit var jwsPayload: AcsContent
    private lateinit var acsPublicKey: ECPublicKey

    init {
        try {
            // The key can only be parsed once the payload has been checked, and the first request
            // is posted only after both fields are set. Any exception from these steps, including
            // synchronous encryption, is reported as a runtime error, using
            // ENCRYPTION_OR_DECRYPTION_FAILED when the exception has no message.
            jwsPayload = encryptionService.jwsValidateSignature(challengeExtra.challengeParameters.acsSignedContent)
            acsPublicKey = encryptionService.parseKey(jwsPayload.acsEphemPubKey)

            val firstCReq = buildCReq(challengeExtra)
            postChallenge(firstCReq)
        } catch (e: Exception) {
            send(ChallengeEvent.RuntimeError(e.message ?: ENCRYPTION_OR_DECRYPTION_FAILED))
        }
    }

    /**
     * Every action ends in exactly one post to the ACS. Submit carries the entered challenge data,
     * whitelisting data and flags, while Resend posts a request with resendChallenge set and no
     * entered data.
     */
    fun send(action: ChallengeAction) {
        when (action) {
            is ChallengeAction.Submit -> {
                val cReq = buildCReq(
                    challengeExtra,
                    action.submitChallengeData.challengeDataEntry,
                    action.submitChallengeData.whitelistingDataEntry,
                    isHtmlChallenge = action.submitChallengeData.isHtmlChallenge,
                    oobContinue = action.submitChallengeData.oobContinue
                )
                postChallenge(cReq)
            }
            is ChallengeAction.Timeout -> {
                submitSDKTimeout()
            }
            is ChallengeAction.Cancel -> {
                submitCancel()
            }
            is ChallengeAction.Resend -> {
                postChallenge(buildCReq(challengeExtra, resendChallenge = true))
            }
        }
    }

    /**
     * Each event maps to one view method. Navigate passes challengeExtra along with the decrypted
     * CRes.
     */
    private fun send(event: ChallengeEvent) {
        when (event) {
            is ChallengeEvent.RuntimeError -> {
                view.runtimeError(event.message, event.errorCode)
            }
            is ChallengeEvent.ProtocolError -> {
                view.protocolError(event.sdkTransactionId, event.errorMessage)
            }
            is ChallengeEvent.Succeeded -> {
                view.challengeCompleted(event.sdkTransId, event.transStatus)
            }
            is ChallengeEvent.Cancelled -> {
                view.cancelled()
            }
            is ChallengeEvent.TimedOut -> {
                view.timedOut()
            }
            is ChallengeEvent.Navigate -> {
                view.navigate(event.cRes, challengeExtra)
            }
        }
    }

    /**
     * The CReq JSON is encrypted for the ACS key, and a response goes to handleOnResponse. A
     * socket timeout is first reported to the ACS as an error message through submitError. Any
     * other failure goes straight to the view, falling back to ACS_ERROR_MESSAGE.
     */
    private fun postChallenge(cReq: CReq) {
        val encryptedPayload = encryptionService.encryptPayload(cReq.toJson(), acsPublicKey)
        apiService.postChallenge(encryptedPayload, jwsPayload.acsURL) { callback ->
            when (callback) {
                is ApiCallback.OnResponse -> {
                    handleOnResponse(callback)
                }
                is ApiCallback.OnFailure -> {
                    if (callback.exception is SocketTimeoutException) {
                        submitError(ACSTimeoutException())
                    } else {
                        send(ChallengeEvent.RuntimeError(callback.exception.message ?: ACS_ERROR_MESSAGE))
                    }
                }
            }
        }
    }

    private fun submitSDKTimeout() {
        // Tells the ACS the SDK timed out, using an error message built from ACSTimeoutException.
        // The view learns of the timeout only once the ACS has answered.
        val acsErrorMessage = buildErrorMessage(challengeExtra, ACSTimeoutException())
        val encryptedMessage = encryptionService.encryptPayload(acsErrorMessage.toJson(), acsPublicKey)
        apiService.postChallenge(encryptedMessage, jwsPayload.acsURL) { callback ->
            when (callback) {
                is ApiCallback.OnResponse -> {
                    send(ChallengeEvent.TimedOut)
                }
                is ApiCallback.OnFailure -> {
                    send(ChallengeEvent.RuntimeError(callback.exception.message ?: ACS_ERROR_MESSAGE))
                }
            }
        }
    }

    private fun submitCancel() {
        // A cancel is sent as a CReq with threeDSRequestorChallengeInd set. Cancelled reaches the
        // view only after a response arrives.
        val cancelCReq = buildCReq(challengeExtra, threeDSRequestorChallengeInd = true)
        val encryptedMessage = encryptionService.encryptPayload(cancelCReq.toJson(), acsPublicKey)
        apiService.postChallenge(encryptedMessage, jwsPayload.acsURL) { callback ->
            when (callback) {
                is ApiCallback.OnResponse -> {
                    send(ChallengeEvent.Cancelled)
                }
                is ApiCallback.OnFailure -> {
                    send(ChallengeEvent.RuntimeError(callback.exception.message ?: ACS_ERROR_MESSAGE))
                }
            }
        }
    }

    private fun submitError(acsError: AcsErrorMessageException) {
        val acsErrorMessage = buildErrorMessage(challengeExtra, acsError)
        val encryptedMessage = encryptionService.encryptPayload(acsErrorMessage.toJson(), acsPublicKey)

        // The event is fixed before posting, and the callback ignores its argument, so the view
        // receives this error whether or not the ACS post succeeds. A ProtocolErrorException
        // becomes a ProtocolError with the SDK transaction id. Any other error becomes a
        // RuntimeError with its description and code.
        val event = if (acsError is ProtocolErrorException) {
            ChallengeEvent.ProtocolError(
                challengeExtra.sdkTransactionId,
                ErrorMessage(acsError)
            )
        } else {
            ChallengeEvent.RuntimeError(acsError.errorDescription, acsError.errorCode)
        }

        apiService.postChallenge(encryptedMessage, jwsPayload.acsURL) {
            send(event)
        }
    }

    private fun handleOnResponse(response: ApiCallback.OnResponse) {
        // A null body is reported as CRES_EMPTY. Otherwise the body is validated before
        // decryption, so a bad message never reaches the decrypt step.
        if (response.body != null) {
            try {
                encryptionService.validateCRes(response.body)
                val cRes = encryptionService.decryptCRes(response.body, challengeExtra)
                // Only a completion indicator equal to COMPLETE's value ends the challenge; any
                // other value sends the CRes on to the next screen.
                if (cRes.challengeCompletionInd == CompletionIndicator.COMPLETE.value) {
                    send(ChallengeEvent.Succeeded(cRes.sdkTransID, cRes.transStatus))
                } else {
                    send(ChallengeEvent.Navigate(cRes))
                }
            } catch (e: Exception) {
                handleAcsException(response.body, e)
            }
        } else {
            send(ChallengeEvent.RuntimeError(CRES_EMPTY))
        }
    }

    private fun handleAcsException(cRes: String, e: Exception) {
        // Validation or decryption errors of the ACS-error type are reported back to the ACS. Any
        // other exception may mean the body is a plain ACS error message rather than an encrypted
        // CRes, so it is parsed as JSON. If that parse also fails, the view gets
        // CRES_DECRYPTION_FAILED.
        if (e is AcsErrorMessageException) {
            submitError(e)
        } else {
            try {
                // TypeToken supplies the reflected AcsErrorMessage type that gson needs to
                // deserialize.
                val type = object : TypeToken<AcsErrorMessage>() {}.type
                val acsError = JsonParser.gson.fromJson<AcsErrorMessage>(cRes, type)
                send(ChallengeEvent.ProtocolError(acsError.sdkTransID, ErrorMessage(acsError)))
            } catch (ex: Exception) {
                send(ChallengeEvent.RuntimeError(CRES_DECRYPTION_FAILED))
            }
        }
    }
}
