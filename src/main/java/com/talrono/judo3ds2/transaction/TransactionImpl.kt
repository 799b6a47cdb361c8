/*
 * Builds the data an app sends to start a 3-D Secure authentication, then runs the challenge step.
 * getAuthenticationRequestParameters encrypts the device data for the directory server and bundles
 * it with the transaction id, an ephemeral EC public key, the app id and the versions. doChallenge
 * checks its inputs and starts ChallengeActivity with a receiver that passes each outcome on and
 * then marks the transaction completed. After completion or close, doChallenge throws.
 */
package com.talrono.judo3ds2.transaction

import android.app.Activity
import com.talrono.judo3ds2.SharedPreferenceHelper
import com.talrono.judo3ds2.SDK_REFERENCE_NUMBER
import com.talrono.judo3ds2.api.toJson
import com.talrono.judo3ds2.exception.SDKRuntimeException
import com.talrono.judo3ds2.model.CompletionEvent
import com.talrono.judo3ds2.model.DeviceData
import com.talrono.judo3ds2.model.ProtocolErrorEvent
import com.talrono.judo3ds2.model.RuntimeErrorEvent
import com.talrono.judo3ds2.requireNotNull
import com.talrono.judo3ds2.security.CertificatePublicKeyProvider
import com.talrono.judo3ds2.security.Crypto
import com.talrono.judo3ds2.security.EncryptionService
import com.talrono.judo3ds2.transaction.challenge.ChallengeParameters
import com.talrono.judo3ds2.transaction.challenge.ChallengeStatusReceiver
import com.talrono.judo3ds2.ui.challenge.ChallengeActivity
import com.talrono.judo3ds2.ui.challenge.model.ChallengeExtra
import com.talrono.judo3ds2.ui.views.ProgressDialog
import com.talrono.judo3ds2.validateChallengeTimeOut
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import java.security.PublicKey
import java.security.interfaces.ECPublicKey

internal class TransactionImpl(
    private val deviceData: DeviceData,
    private val messageVersion: String,
    private val directoryServerID: String,
    private val encryptionService: EncryptionService,
    private val sharedPreferenceHelper: SharedPreferenceHelper,
    private val certificatePublicKeyProvider: CertificatePublicKeyProvider
) : Transaction {

    /**
     * Set by close and by every challenge outcome; it is never reset, so a transaction can run at
     * most one challenge.
     */
    private var isCompleted = false
    private var publicKey: PublicKey? = null
    /**
     * Generated once per instance, so the authentication parameters and the challenge carry the
     * same id until close sets it to null.
     */
    private var sdkTransactionId: String? = Crypto.generateUUID()

    override fun getAuthenticationRequestParameters(): AuthenticationRequestParameters {
        val sdkAppId = sharedPreferenceHelper.getOrGenerateNewSdkAppId()
        // The fetched key is kept in a field only until close clears it; encryption uses it
        // straight away.
        this.publicKey = certificatePublicKeyProvider.publicKey

        val deviceInfo = encryptionService.encrypt(deviceData.toJson(), publicKey, directoryServerID)

        // The cast throws ClassCastException unless Crypto holds an EC key, which is encoded as a
        // P-256 JWK JSON string.
        val sdkEphemPubKey = ECKey.Builder(Curve.P_256, Crypto.publicKey as ECPublicKey).build().toJSONString()

        return AuthenticationRequestParameters(sdkTransactionId, deviceInfo, sdkEphemPubKey, sdkAppId, SDK_REFERENCE_NUMBER, messageVersion)
    }

    override fun getProgressView(currentActivity: Activity): ProgressDialog {
        val activity = requireNotNull(currentActivity, "currentActivity")
        return ProgressDialog(activity)
    }

    override fun doChallenge(
        currentActivity: Activity,
        challengeParameters: ChallengeParameters,
        challengeStatusReceiver: ChallengeStatusReceiver,
        timeOut: Int
    ) {
        // This check runs before the null checks, so calling after close throws this exception
        // rather than failing on the cleared sdkTransactionId.
        if (isCompleted) {
            throw SDKRuntimeException("The transaction has already completed.")
        }

        val activity = requireNotNull(currentActivity, "currentActivity")
        val parameters = requireNotNull(challengeParameters, "challengeParameters")
        // Of the challenge fields, only this one is required here; the ACS ids and signed content
        // may still be null.
        requireNotNull(challengeParameters.threeDSServerTransactionID, "threeDSServerTransactionID")
        val myChallengeStatusReceiver = requireNotNull(challengeStatusReceiver, "challengeStatusReceiver")
        val sdkTransactionId = requireNotNull(this.sdkTransactionId, "sdkTransactionId")
        // The validated value, not the raw timeOut, goes into ChallengeExtra.
        val challengeTimeOut = validateChallengeTimeOut(timeOut)

        // Forwards every outcome to the caller and marks the transaction as completed
        val receiver = object : ChallengeStatusReceiver {
            // The caller's callback runs first, so if it throws, isCompleted stays false.
            override fun completed(completionEvent: CompletionEvent) {
                myChallengeStatusReceiver.completed(completionEvent)
                isCompleted = true
            }

            override fun cancelled() {
                myChallengeStatusReceiver.cancelled()
                isCompleted = true
            }

            override fun timedout() {
                myChallengeStatusReceiver.timedout()
                isCompleted = true
            }

            override fun protocolError(protocolErrorEvent: ProtocolErrorEvent) {
                myChallengeStatusReceiver.protocolError(protocolErrorEvent)
                isCompleted = true
            }

            override fun runtimeError(runtimeErrorEvent: RuntimeErrorEvent) {
                myChallengeStatusReceiver.runtimeError(runtimeErrorEvent)
                isCompleted = true
            }
        }

        // A version set on the challenge parameters wins. When it is null, the constructor's
        // messageVersion is used.
        val messageVersion = challengeParameters.messageVersion ?: messageVersion

        ChallengeActivity
            .start(activity, receiver, ChallengeExtra(parameters, messageVersion, sdkTransactionId, challengeTimeOut))
    }

    /**
     * Marking the transaction completed makes any later doChallenge call throw.
     */
    override fun close() {
        isCompleted = true
        publicKey = null
        sdkTransactionId = null
    }
}
