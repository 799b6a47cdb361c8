/*
 * Checks what createTransaction produces for different directory server ids. The device data comes
 * back as a JWE encrypted to that server's key, and the test decrypts it with matching private
 * keys loaded by testPrivateKey. The tests also cover the rules for server ids and message
 * versions, and show that close() ends a transaction so a later doChallenge throws. Each test
 * initializes its own service in setup and cleans it up with the same context afterward, because
 * the service allows only one initialize until cleanup.
 */
package com.talrono.judo3ds2.transaction

import android.app.Activity
import android.widget.ProgressBar
import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWEObject
import com.nimbusds.jose.crypto.RSADecrypter
import com.nimbusds.jose.crypto.impl.AAD
import com.nimbusds.jose.crypto.impl.AESCBC
import com.nimbusds.jose.jca.JWEJCAContext
import com.nimbusds.jose.jwk.ECKey
import com.talrono.judo3ds2.exception.InvalidInputException
import com.talrono.judo3ds2.exception.SDKRuntimeException
import com.talrono.judo3ds2.model.ConfigParameters
import com.talrono.judo3ds2.security.Crypto
import com.talrono.judo3ds2.service.ThreeDS2ServiceImpl
import com.talrono.judo3ds2.transaction.challenge.ChallengeParameters
import com.talrono.judo3ds2.transaction.challenge.ChallengeStatusReceiver
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import standin.testPrivateKey
import java.security.interfaces.ECPrivateKey
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TransactionTest {

    private val context = RuntimeEnvironment.getApplication()
    private val service = ThreeDS2ServiceImpl()

    @Before
    fun initialize() {
        service.initialize(context, ConfigParameters(), Locale.UK, null)
    }

    @After
    fun cleanup() {
        service.cleanup(context)
    }

    @Test
    fun rsaDirectoryServerGetsDeviceDataEncryptedWithRsaOaep() {
        // With a null version the message version defaults to "2.2.0"; this server id uses
        // RSA-OAEP-256.
        val parameters = service.createTransaction("F000000000", null).getAuthenticationRequestParameters()

        val jwe = JWEObject.parse(parameters.deviceData)
        assertEquals(JWEAlgorithm.RSA_OAEP_256, jwe.header.algorithm)
        // Decryption succeeds only if the device data was encrypted to the public half of this
        // test RSA key.
        jwe.decrypt(RSADecrypter(testPrivateKey("ds-test-rsa-private.txt", "RSA")))
        val deviceData = JSONObject(jwe.payload.toString())
        assertEquals("Android", deviceData.getJSONObject("DD").getString("D001"))
        // The device data carries the same SDK app id as the request parameters, under "D021".
        assertEquals(parameters.sdkAppID, deviceData.getJSONObject("DD").getString("D021"))

        assertEquals("2.2.0", parameters.messageVersion)
        assertEquals("3DS_LOA_SDK_ALPL_020200_00454", parameters.sdkReferenceNumber)
        val ephemeralKey = ECKey.parse(parameters.sdkEphemeralPublicKey)
        assertEquals("P-256", ephemeralKey.curve.name)
        // Thirty-six characters of lowercase hex digits and hyphens, the text form of a UUID.
        assertTrue(parameters.sdkTransactionID!!.matches(Regex("[0-9a-f-]{36}")))
    }

    @Test
    fun ecDirectoryServerGetsDeviceDataEncryptedWithTheDerivedSecret() {
        // This server id leads to ECDH-ES key agreement with A128CBC-HS256 content encryption, and
        // the requested version 2.1.0 is kept.
        val parameters = service.createTransaction("F000000001", "2.1.0").getAuthenticationRequestParameters()

        val jwe = JWEObject.parse(parameters.deviceData)
        assertEquals(JWEAlgorithm.ECDH_ES, jwe.header.algorithm)
        assertEquals(EncryptionMethod.A128CBC_HS256, jwe.header.encryptionMethod)
        // The JWE's ephemeral key is the same key the request reports as sdkEphemeralPublicKey.
        assertEquals(ECKey.parse(parameters.sdkEphemeralPublicKey).toECPublicKey(), (jwe.header.ephemeralPublicKey as ECKey).toECPublicKey())
        // The content key is derived by hand from the ephemeral public key, the server's EC
        // private key and the server id. The ciphertext is then opened with AES-CBC plus HMAC,
        // using the JWE header as the additional authenticated data.
        val secret = Crypto.generateECDHSecret(
            (jwe.header.ephemeralPublicKey as ECKey).toECPublicKey(),
            testPrivateKey("ds-test-ec-private.txt", "EC") as ECPrivateKey,
            "F000000001"
        )
        val plain = AESCBC.decryptAuthenticated(
            secret, jwe.iv.decode(), jwe.cipherText.decode(), AAD.compute(jwe.header), jwe.authTag.decode(),
            null, null
        )
        val deviceData = JSONObject(String(plain))
        assertEquals("1.4", deviceData.getString("DV"))
        assertEquals("2.1.0", parameters.messageVersion)
    }

    @Test
    fun directoryServerIdAndMessageVersionRules() {
        // A 9-character id, an empty id, the version "2.3.0" and a version that is not numeric are
        // each rejected when the transaction is created.
        assertThrows(InvalidInputException::class.java) { service.createTransaction("F00000000", null) }
        assertThrows(InvalidInputException::class.java) { service.createTransaction("", null) }
        assertThrows(InvalidInputException::class.java) { service.createTransaction("F000000000", "2.3.0") }
        assertThrows(InvalidInputException::class.java) { service.createTransaction("F000000000", "2.x") }
        // A well-formed but unknown id is accepted here; the failure only comes when request
        // parameters are asked for.
        val unknown = service.createTransaction("B000000000", null)
        assertThrows(SDKRuntimeException::class.java) { unknown.getAuthenticationRequestParameters() }

        val visa = service.createTransaction("A000000003", "2.1.0").getAuthenticationRequestParameters()
        assertEquals(JWEAlgorithm.RSA_OAEP_256, JWEObject.parse(visa.deviceData).header.algorithm)
        val other = service.createTransaction("A000000003", "2.1.0").getAuthenticationRequestParameters()
        // Each transaction gets its own SDK transaction id, while the SDK app id stays the same.
        assertNotEquals(visa.sdkTransactionID, other.sdkTransactionID)
        assertEquals(visa.sdkAppID, other.sdkAppID)
    }

    @Test
    fun closeEndsTheTransactionAndProgressViewShowsAnIndicator() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val transaction = service.createTransaction("F000000000", null)

        // The progress view is a dialog whose content view's first child is a ProgressBar.
        transaction.getProgressView(activity).show()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertTrue(dialog.window!!.decorView.findViewById<android.view.View>(android.R.id.content)
            .let { it as android.view.ViewGroup }.getChildAt(0) is ProgressBar)

        transaction.close()
        // Every callback is a no-op, because doChallenge on a closed transaction is expected to
        // throw before any callback runs.
        val receiver = object : ChallengeStatusReceiver {
            override fun completed(completionEvent: com.talrono.judo3ds2.model.CompletionEvent) = Unit
            override fun cancelled() = Unit
            override fun timedout() = Unit
            override fun protocolError(protocolErrorEvent: com.talrono.judo3ds2.model.ProtocolErrorEvent) = Unit
            override fun runtimeError(runtimeErrorEvent: com.talrono.judo3ds2.model.RuntimeErrorEvent) = Unit
        }
        assertThrows(SDKRuntimeException::class.java) {
            transaction.doChallenge(activity, ChallengeParameters("id"), receiver, 5)
        }
    }
}
