/*
 * Encrypts device data for a directory server, checks ACS signed content against that server's
 * key, and encrypts and decrypts challenge messages under a shared ECDH secret. encrypt must run
 * first: it stores the directory server key and the SDK ephemeral key pair in Crypto.
 * jwsValidateSignature uses the stored server key, and encryptPayload uses the stored private key
 * to derive `secret`. decryptCRes needs that secret, so it only works after encryptPayload has
 * run. Each direction keeps a byte counter that starts at zero and advances by one per message.
 */
package com.talrono.judo3ds2.security

import com.google.gson.reflect.TypeToken
import com.talrono.judo3ds2.EC_ENCRYPTION_FAILED
import com.talrono.judo3ds2.JWE_PARSING_FAILED
import com.talrono.judo3ds2.JWS_PARSING_FAILED
import com.talrono.judo3ds2.JWS_VALIDATION_FAILED
import com.talrono.judo3ds2.RSA_ENCRYPTION_FAILED
import com.talrono.judo3ds2.SDK_COUNTER_A_TO_S_ZERO
import com.talrono.judo3ds2.SDK_COUNTER_S_TO_A_ZERO
import com.talrono.judo3ds2.SDK_REFERENCE_NUMBER
import com.talrono.judo3ds2.UNSUPPORTED_ALGORITHM
import com.talrono.judo3ds2.api.JsonParser
import com.talrono.judo3ds2.api.model.AcsContent
import com.talrono.judo3ds2.api.model.CRes
import com.talrono.judo3ds2.exception.CounterException
import com.talrono.judo3ds2.exception.SDKRuntimeException
import com.talrono.judo3ds2.ui.challenge.model.ChallengeExtra
import com.talrono.judo3ds2.validateJSONBase64URLEncodedString
import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jose.JWEObject
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.JWSObject
import com.nimbusds.jose.Payload
import com.nimbusds.jose.crypto.DirectDecrypter
import com.nimbusds.jose.crypto.RSAEncrypter
import com.nimbusds.jose.crypto.bc.BouncyCastleProviderSingleton
import com.nimbusds.jose.crypto.factories.DefaultJWSVerifierFactory
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import com.nimbusds.jose.util.X509CertUtils
import com.nimbusds.jwt.EncryptedJWT
import com.nimbusds.jwt.JWTClaimsSet
import org.json.JSONObject
import java.security.KeyPair
import java.security.PublicKey
import java.security.cert.CertPathValidator
import java.security.cert.CertificateFactory
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.interfaces.RSAPublicKey
import java.text.ParseException
import java.util.Arrays
import javax.crypto.SecretKey

internal class EncryptionService {
    /**
     * Set by encryptPayload and read by decryptCRes; reading it before the first encryptPayload
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var secret: SecretKey
    /**
     * Byte arithmetic wraps from 127 to -128 and comes back to 0 after 256 increments; that return
     * to zero is checked after each message.
     */
    private var sdkCounterStoA: Byte = 0x0
    private var sdkCounterAtoS: Byte = 0x0

    fun encrypt(
        deviceData: String,
        publicKey: PublicKey?, directoryServerId: String
    ): String {
        // Stored before dispatch, even when the key type is unsupported and the call throws;
        // jwsValidateSignature later uses it as the trust anchor key.
        Crypto.directoryServerKey = publicKey
        return when (publicKey) {
            is RSAPublicKey -> jweEncryptRSA(deviceData, publicKey)
            is ECPublicKey -> jweEncryptEC(deviceData, publicKey, directoryServerId)
            else -> throw SDKRuntimeException(UNSUPPORTED_ALGORITHM)
        }
    }

    fun jwsValidateSignature(jws: String?): AcsContent {

        // Step 1 - Splitting jws parts
        val jwsParts = jws?.split(".") ?: emptyList()
        // A compact JWS has three dot-separated parts; a null jws becomes an empty list and fails
        // here.
        if (jwsParts.size != 3) {
            throw RuntimeException(JWS_PARSING_FAILED)
        }

        // Step 2 - Validate each part of JWS
        jwsParts.forEach {
            validateJSONBase64URLEncodedString(
                it,
                "acsSignedContent"
            )
        }

        // Step 3 - Parsing JWSObject for validating certificates
        val jwsObject = try {
            JWSObject.parse(jws)
        } catch (e: ParseException) {
            throw RuntimeException(JWS_PARSING_FAILED)
        }

        try {

            // Step 4 - Verify JWS with public key
            val jwsVerifierFactory = DefaultJWSVerifierFactory()
            jwsVerifierFactory.jcaContext.provider = BouncyCastleProviderSingleton.getInstance()

            val jwsHeader = JWSHeader.Builder(jwsObject.header)
                .jwk(null) // remove JWK header parameter for JWSVerifierFactory.createJWSVerifier(header, certificate.getPublicKey())
                .build()

            // A missing or empty x5c chain makes this throw, and the catch below reports it as
            // JWS_VALIDATION_FAILED.
            val certificateBase64 = jwsHeader.x509CertChain.first()

            val certificate = X509CertUtils.parseWithException(certificateBase64.decode())

            val verifier =
                jwsVerifierFactory.createJWSVerifier(jwsHeader, certificate.publicKey)

            // The signature is checked only against the leaf certificate's key; Step 5 then ties
            // that certificate to the directory server.
            if (!jwsObject.verify(verifier)) {
                throw RuntimeException(JWS_VALIDATION_FAILED)
            }

            // Step 5 - Chain the certificates to the directory server's key
            val chain = listOf(certificate) + jwsHeader.x509CertChain.drop(1).map { X509CertUtils.parseWithException(it.decode()) }
            // The anchor pairs the last certificate's issuer name with the stored directory server
            // key, so the last certificate must be signed by that key; a null key makes
            // TrustAnchor throw.
            val anchor = TrustAnchor(chain.last().issuerX500Principal, Crypto.directoryServerKey, null)
            // PKIX checks signatures, names and validity dates along the path; revocation checking
            // is turned off.
            CertPathValidator.getInstance("PKIX").validate(
                CertificateFactory.getInstance("X.509").generateCertPath(chain),
                PKIXParameters(setOf(anchor)).apply { isRevocationEnabled = false }
            )

        } catch (e: Exception) {
            // Every failure in Steps 4 and 5 surfaces under this one message, including a false
            // verify result and a rejected path.
            throw RuntimeException(JWS_VALIDATION_FAILED)
        }

        // The payload is parsed only after the signature and chain have both passed.
        return JsonParser.gson.fromJson(
            jwsObject.payload.toString(),
            object : TypeToken<AcsContent>() {}.type
        )
    }

    fun encryptPayload(payload: String, publicKey: ECPublicKey): ByteArray {
        try {
            // The cast throws if encrypt created a non-EC key pair; like any failure here, it is
            // wrapped at the catch below.
            secret = Crypto.generateECDHSecret(
                publicKey,
                Crypto.privateKey as ECPrivateKey,
                SDK_REFERENCE_NUMBER
            )
            val sdkEncData = JSONObject(payload)
            // With DIR the derived secret is the content key itself; getString throws if
            // acsTransID is absent.
            val header = JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A128CBC_HS256)
                .keyID(sdkEncData.getString("acsTransID"))
                .build()
            // The counter is written as three digits, so 5 becomes "005".
            sdkEncData.put("sdkCounterStoA", String.format("%03d", sdkCounterStoA))
            val jweObject = JWEObject(header, Payload(sdkEncData.toString()))
            jweObject.encrypt(CReqTransactionEncrypter(secret))
            val encrypted = jweObject.serialize()
            // The counter advances only after serialization succeeds, so a failed encryption does
            // not use up a counter value.
            sdkCounterStoA++
            if (sdkCounterStoA.toInt() == 0) {
                // On the 256th message the byte wraps to 0 and this throws; the already serialized
                // message is not returned.
                throw RuntimeException(SDK_COUNTER_S_TO_A_ZERO)
            }
            return encrypted.toByteArray()
        } catch (e: Exception) {
            throw SDKRuntimeException("Payload encryption failed", cause = e)
        }
    }

    fun validateCRes(message: String) {
        val parts = message.split(".")

        // A compact JWE has five parts: header, encrypted key, IV, ciphertext and tag.
        if (parts.size != 5) {
            throw RuntimeException(JWE_PARSING_FAILED)
        }

        parts.forEach { validateJSONBase64URLEncodedString(it, "cRes") }
    }

    fun decryptCRes(message: String, challengeExtra: ChallengeExtra): CRes {

        var sharedSecret = secret.encoded

        val jweObject = JWEObject.parse(message)
        // A128GCM needs a 16-byte key, so only the tail of the secret is used; for a 32-byte
        // secret this keeps bytes 16 to 31. Other methods use the whole secret.
        if (jweObject.header.encryptionMethod == EncryptionMethod.A128GCM) {
            sharedSecret =
                Arrays.copyOfRange(sharedSecret, sharedSecret.size - 16, sharedSecret.size)
        }

        jweObject.decrypt(DirectDecrypter(sharedSecret))

        val cRes = JsonParser.gson.fromJson<CRes>(
            jweObject.payload.toString(),
            object : TypeToken<CRes>() {}.type
        )

        // The content checks run before the counter check, so invalid content is rejected before
        // any counter comparison.
        cRes.validate(challengeExtra)

        val counterAToS = cRes.acsCounterAtoS.toByte()

        // The ACS counter must equal the next expected value; on a mismatch this throws and the
        // local counter stays unchanged.
        if (sdkCounterAtoS != counterAToS) {
            throw CounterException(errorDetail = "counters ($sdkCounterAtoS/$counterAToS)")
        }

        // This wraps like the outgoing counter, so the 256th accepted response throws.
        sdkCounterAtoS++
        if (sdkCounterAtoS.toInt() == 0) {
            throw RuntimeException(SDK_COUNTER_A_TO_S_ZERO)
        }

        return cRes
    }

    private fun jweEncryptRSA(deviceData: String, publicKey: RSAPublicKey): String {
        try {
            val keyPair = Crypto.generateEphemeralKeyPair()

            // The ephemeral pair is stored even on the RSA path, because encryptPayload later
            // derives its secret from this private key.
            Crypto.privateKey = keyPair.private
            Crypto.publicKey = keyPair.public

            // Malformed device data makes this throw, and the error is wrapped as
            // RSA_ENCRYPTION_FAILED.
            val claimSet = JWTClaimsSet.parse(deviceData)

            val header = JWEHeader(
                JWEAlgorithm.RSA_OAEP_256,
                EncryptionMethod.A128CBC_HS256
            )

            val jwt = EncryptedJWT(header, claimSet)
            // RSA-OAEP-256 wraps a random content key under the directory server's public key.
            jwt.encrypt(RSAEncrypter(publicKey))

            return jwt.serialize()
        } catch (e: Exception) {
            throw SDKRuntimeException(RSA_ENCRYPTION_FAILED, cause = e)
        }
    }

    private fun jweEncryptEC(deviceData: String, publicKey: ECPublicKey, dsId: String): String {
        try {
            val keyPair: KeyPair = Crypto.generateEphemeralKeyPair()

            Crypto.privateKey = keyPair.private
            Crypto.publicKey = keyPair.public

            val claimSet = JWTClaimsSet.parse(deviceData)

            // The directory server ID is passed as the derivation's extra input, so the server
            // must use the same ID to reach the same secret.
            val sharedSecret = Crypto.generateECDHSecret(
                publicKey,
                Crypto.privateKey as ECPrivateKey, dsId
            )

            val jwk = ECKey.Builder(Curve.P_256, Crypto.publicKey as ECPublicKey).build()

            // The epk header carries the SDK's ephemeral public key, which lets the directory
            // server derive the same shared secret.
            val header = JWEHeader.Builder(JWEAlgorithm.ECDH_ES, EncryptionMethod.A128CBC_HS256)
                .ephemeralPublicKey(
                    ECKey.parse(
                        jwk.toJSONString()
                    )
                ).build()

            val jwt = EncryptedJWT(header, claimSet)
            jwt.encrypt(TransactionEncrypter(sharedSecret, publicKey))

            return jwt.serialize()
        } catch (e: Exception) {
            throw SDKRuntimeException(EC_ENCRYPTION_FAILED, cause = e)
        }
    }

    fun parseKey(publicKey: net.minidev.json.JSONObject): ECPublicKey {
        // Parse failures and keys that are not EC propagate to the caller unwrapped.
        return ECKey.parse(publicKey).toECPublicKey()
    }
}
