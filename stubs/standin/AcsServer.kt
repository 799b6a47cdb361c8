/*
 * Each authenticate call makes a fresh P-256 key pair, derives the session's shared key from it
 * and the SDK's ephemeral key, stores the Session under a new acsTransID, and returns content
 * signed with the RSA key made at start. Each challenge call decrypts the body with that session's
 * key, appends the message to received, checks sdkCounterStoA against the session's own count, and
 * answers with a CRes encrypted under the same key, with the acsTransID as key ID and a
 * zero-padded acsCounterAtoS. Work on one session runs under a lock on it, and handle turns any
 * exception into a 400 answer.
 */
package standin

import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JWEAlgorithm
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jose.JWEObject
import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.JWSObject
import com.nimbusds.jose.Payload
import com.nimbusds.jose.crypto.DirectDecrypter
import com.nimbusds.jose.crypto.DirectEncrypter
import com.nimbusds.jose.crypto.RSASSASigner
import com.nimbusds.jose.crypto.impl.ConcatKDF
import com.nimbusds.jose.crypto.impl.ECDH
import com.nimbusds.jose.jwk.Curve
import com.nimbusds.jose.jwk.ECKey
import com.nimbusds.jose.util.Base64
import com.nimbusds.jose.util.Base64URL
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.json.JSONArray
import org.json.JSONObject
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.RSAPrivateKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.SecretKey

/** The private half of a generated test key in the test resources' keys folder (Base64 PKCS#8). */
fun testPrivateKey(name: String, algorithm: String): PrivateKey = KeyFactory.getInstance(algorithm).generatePrivate(
    PKCS8EncodedKeySpec(java.util.Base64.getDecoder().decode(AcsServer::class.java.getResource("/keys/$name")!!.readText().trim()))
)

/**
 * Stand-in for a 3-D Secure server and its access control server (tests and examples only): an
 * HTTP server on loopback. POST /authenticate takes the app's authentication request parameters
 * and answers what a 3-D Secure server hands the app (acsTransID, threeDSServerTransID,
 * acsRefNumber and acsSignedContent, a JWS signed with a certificate it makes at start, issued
 * under the test EC directory server's key, F000000001's, from the test resources). POST
 * /challenge/<acsTransID> takes encrypted CReqs, checks their counter, and answers with
 * encrypted CRes: first a challenge of the UI type asked for, then transStatus Y for the right
 * code or choice and N otherwise. Port 0 picks a free port.
 *
 * The authenticate request's "acsUiType" picks the UI type ("01" to "05"); its optional
 * "behaviour" asks for a misbehaving ACS: "error" answers the first CReq with an error message,
 * "foreignAcsTransID" answers it with a CRes that names another transaction, "selfSigned" signs
 * the content with a certificate that it issues itself.
 */
class AcsServer(port: Int = 0) : AutoCloseable {

    /** One challenge, as the ACS keeps it. */
    class Session(
        val acsTransID: String,
        val threeDSServerTransID: String,
        val sdkTransID: String,
        val messageVersion: String,
        val acsUiType: String,
        val behaviour: String?,
        val secret: SecretKey
    ) {
        @Volatile var code: String = newCode()
        var counterStoA = 0
        var counterAtoS = 0
        /** Every CReq or error message received, decrypted, in order. */
        val received = mutableListOf<JSONObject>()
    }

    val sessions = ConcurrentHashMap<String, Session>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val signingKey = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val directoryServerKey = testPrivateKey("ds-test-ec-private.txt", "EC")
    private val certificate = certificate("CN=DS stand-in", directoryServerKey, "SHA256withECDSA")
    private val selfSigned = certificate("CN=ACS stand-in", signingKey.private, "SHA256withRSA")

    private fun certificate(issuer: String, issuerKey: PrivateKey, algorithm: String) = JcaX509CertificateConverter().getCertificate(
        JcaX509v3CertificateBuilder(
            X500Name(issuer), BigInteger.ONE, Date(), Date(System.currentTimeMillis() + 86_400_000L),
            X500Name("CN=ACS stand-in"), signingKey.public
        ).build(JcaContentSignerBuilder(algorithm).build(issuerKey))
    )

    init {
        server.createContext("/authenticate") { exchange -> handle(exchange) { authenticate(JSONObject(it)).toString() } }
        server.createContext("/challenge/") { exchange ->
            val id = exchange.requestURI.path.removePrefix("/challenge/")
            handle(exchange) { challenge(sessions[id] ?: throw IllegalArgumentException("unknown transaction"), it) }
        }
        server.start()
    }

    fun url() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    private fun authenticate(request: JSONObject): JSONObject {
        val sdkKey = ECKey.parse(request.getString("sdkEphemPubKey"))
        val acsKeys = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
        val acsPublic = ECKey.Builder(Curve.P_256, acsKeys.public as java.security.interfaces.ECPublicKey).build()
        val secret = deriveSecret(sdkKey, acsKeys.private as ECPrivateKey, request.getString("sdkReferenceNumber"))
        val session = Session(
            UUID.randomUUID().toString(), UUID.randomUUID().toString(), request.getString("sdkTransID"),
            request.getString("messageVersion"), request.getString("acsUiType"), request.optString("behaviour", null),
            secret
        )
        sessions[session.acsTransID] = session

        val content = JSONObject()
            .put("acsURL", "${url()}/challenge/${session.acsTransID}")
            .put("acsEphemPubKey", JSONObject(acsPublic.toJSONString()))
            .put("sdkEphemPubKey", JSONObject(sdkKey.toJSONString()))
        val jws = JWSObject(
            JWSHeader.Builder(JWSAlgorithm.RS256).x509CertChain(listOf(Base64.encode((if (session.behaviour == "selfSigned") selfSigned else certificate).encoded))).build(),
            Payload(content.toString())
        )
        jws.sign(RSASSASigner(signingKey.private as RSAPrivateKey))
        return JSONObject()
            .put("acsTransID", session.acsTransID)
            .put("threeDSServerTransID", session.threeDSServerTransID)
            .put("acsRefNumber", "ACS-STAND-IN")
            .put("acsSignedContent", jws.serialize())
    }

    /** The same derivation the SDK makes: ECDH, then Concat KDF with the SDK reference number. */
    private fun deriveSecret(sdkKey: ECKey, acsPrivate: ECPrivateKey, sdkReferenceNumber: String): SecretKey {
        val shared = ECDH.deriveSharedSecret(sdkKey.toECPublicKey(), acsPrivate, null)
        return ConcatKDF("SHA-256").deriveKey(
            shared, 256, ConcatKDF.encodeStringData(null), ConcatKDF.encodeDataWithLength(null as Base64URL?),
            ConcatKDF.encodeDataWithLength(Base64URL.encode(sdkReferenceNumber)), ConcatKDF.encodeIntData(256),
            ConcatKDF.encodeNoData()
        )
    }

    private fun challenge(session: Session, body: String): String = synchronized(session) {
        val jwe = JWEObject.parse(body)
        jwe.decrypt(DirectDecrypter(session.secret))
        val message = JSONObject(jwe.payload.toString())
        session.received.add(message)
        if (message.optString("sdkCounterStoA").toIntOrNull() != session.counterStoA++) {
            return errorMessage(session, "302", "Data could not be decrypted by the receiving system", "counter")
        }
        if (message.optString("messageType") == "Erro") {
            return ""
        }
        val isFirst = session.received.size == 1
        when {
            message.has("challengeCancel") -> return cRes(session, complete = true, transStatus = "N")
            isFirst && session.behaviour == "error" ->
                return errorMessage(session, "203", "Data element not in the required format", "acsUiType")
            isFirst -> return cRes(session, complete = false)
            message.optString("resendChallenge") == "Y" -> {
                session.code = newCode()
                return cRes(session, complete = false)
            }
        }
        val accepted = when (session.acsUiType) {
            "01" -> message.optString("challengeDataEntry") == session.code
            "02" -> message.optString("challengeDataEntry") == "mobile"
            "03" -> message.optString("challengeDataEntry").split(",").toSet() == setOf("mobile", "email")
            "04" -> message.optBoolean("oobContinue")
            else -> message.optString("challengeHTMLDataEntry").split("&").contains("otp=${session.code}")
        }
        return cRes(session, complete = true, transStatus = if (accepted) "Y" else "N")
    }

    private fun cRes(session: Session, complete: Boolean, transStatus: String? = null): String {
        val cRes = JSONObject()
            .put("threeDSServerTransID", session.threeDSServerTransID)
            .put("acsTransID", if (session.behaviour == "foreignAcsTransID") UUID.randomUUID().toString() else session.acsTransID)
            .put("messageType", "CRes")
            .put("messageVersion", session.messageVersion)
            .put("sdkTransID", session.sdkTransID)
            .put("acsCounterAtoS", "%03d".format(session.counterAtoS++))
            .put("challengeCompletionInd", if (complete) "Y" else "N")
        if (complete) {
            cRes.put("transStatus", transStatus)
        } else {
            cRes.put("acsUiType", session.acsUiType)
                .put("challengeInfoHeader", "Confirm your payment")
                .put("challengeInfoLabel", "Your code")
                .put("challengeInfoText", "Enter the code we sent to your phone ending 1234.")
                .put("submitAuthenticationLabel", "Submit")
                .put("resendInformationLabel", "Send a new code")
            when (session.acsUiType) {
                "02", "03" -> cRes.put(
                    "challengeSelectInfo",
                    JSONArray().put(JSONObject().put("mobile", "Phone ending 1234")).put(JSONObject().put("email", "a***@example.com"))
                )
                "04" -> cRes.put("oobContinueLabel", "I have approved it in my banking app")
                "05" -> cRes.put(
                    "acsHTML",
                    java.util.Base64.getUrlEncoder().encodeToString(
                        "<html><body><form action=\"https://acs.invalid/submit\"><input name=\"otp\"/><input type=\"submit\"/></form></body></html>".toByteArray()
                    )
                )
            }
        }
        val jwe = JWEObject(
            JWEHeader.Builder(JWEAlgorithm.DIR, EncryptionMethod.A128CBC_HS256).keyID(session.acsTransID).build(),
            Payload(cRes.toString())
        )
        jwe.encrypt(DirectEncrypter(session.secret))
        return jwe.serialize()
    }

    private fun errorMessage(session: Session, code: String, description: String, detail: String) = JSONObject()
        .put("errorCode", code)
        .put("errorDescription", description)
        .put("errorDetail", detail)
        .put("messageVersion", session.messageVersion)
        .put("sdkTransID", session.sdkTransID)
        .put("threeDSServerTransID", session.threeDSServerTransID)
        .put("acsTransID", session.acsTransID)
        .put("errorComponent", "A")
        .put("errorMessageType", "CReq")
        .put("messageType", "Erro")
        .toString()

    private fun handle(exchange: HttpExchange, answer: (String) -> String) {
        val (code, text) = try {
            200 to answer(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        } catch (e: Exception) {
            400 to "{\"error\":\"${e.javaClass.simpleName}\"}"
        }
        val bytes = text.toByteArray()
        exchange.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private companion object {
        fun newCode() = (100000 + java.security.SecureRandom().nextInt(900000)).toString()
    }
}
