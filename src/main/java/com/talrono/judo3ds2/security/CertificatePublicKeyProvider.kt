/*
 * Turns a directory server ID into the public key bundled for it as an app asset. The public key
 * getter validates the ID, looks up the matching DirectoryServer entry and branches on its
 * isCertificate flag. Certificate files are parsed as X.509 and the key is taken from the
 * certificate. Other files are read as Base64 text and decoded into an X.509-encoded key for the
 * entry's algorithm. Every failure surfaces as SDKRuntimeException.
 */
package com.talrono.judo3ds2.security

import android.content.res.AssetManager
import android.util.Base64

import com.talrono.judo3ds2.validateTenByteString
import com.talrono.judo3ds2.exception.SDKRuntimeException

import java.security.KeyFactory
import java.security.PublicKey
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.spec.X509EncodedKeySpec
import java.util.Scanner

class CertificatePublicKeyProvider(private val assetManager: AssetManager, private val directoryServerId: String) {

    /**
     * The getter is recomputed on every read, so each access re-validates the ID and reopens and
     * reparses the asset.
     */
    val publicKey: PublicKey
        @Throws(SDKRuntimeException::class)
        get() {
            validateTenByteString(directoryServerId, "directoryServerId")

            // An ID that passes validation but belongs to no DirectoryServer entry ends here with
            // an exception.
            val lookup = DirectoryServer.lookupById(directoryServerId)
                ?: throw SDKRuntimeException("Either the ID provided was not found or no certificate name for that ID has been set.")

            val fileName = lookup.fileName
            // The enum constant name, such as RSA or EC, is passed directly as the KeyFactory
            // algorithm name.
            val algorithm = lookup.algorithm.name

            return if (lookup.isCertificate) readCertificateFromAssets(fileName).publicKey else readPublicKeyFromAssets(fileName, algorithm)
        }

    @Throws(SDKRuntimeException::class)
    private fun readPublicKeyFromAssets(fileName: String, algorithm: String): PublicKey {
        try {
            // The "\A" delimiter makes the Scanner return the whole stream as one token. An empty
            // file makes next() throw, and that is reported as a parse failure below.
            val publicKeyString = Scanner(assetManager.open(fileName)).useDelimiter("\\A").next()
            // Base64.DEFAULT tolerates line breaks in the file. The decoded bytes must be an X.509
            // SubjectPublicKeyInfo structure.
            val publicKeyDecodedByteArray = Base64.decode(publicKeyString.toByteArray(), Base64.DEFAULT)
            val keyFactory = KeyFactory.getInstance(algorithm)
            return keyFactory.generatePublic(X509EncodedKeySpec(publicKeyDecodedByteArray))
        } catch (exception: Throwable) {
            throw SDKRuntimeException("The key provided has an invalid format and could not be parsed.", null, exception.cause)
        }
    }

    @Throws(SDKRuntimeException::class)
    private fun readCertificateFromAssets(fileName: String): Certificate {
        try {
            val cf = CertificateFactory.getInstance("X.509")
            // CertificateFactory accepts either DER or PEM-encoded certificates from the stream.
            return cf.generateCertificate(assetManager.open(fileName))
        } catch (exception: Throwable) {
            throw SDKRuntimeException("The certificate provided has an invalid format and could not be parsed.", null, exception.cause)
        }
    }
}
