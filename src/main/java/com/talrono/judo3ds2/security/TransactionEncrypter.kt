/*
 * Encrypts a JWE payload directly with a caller-supplied AES key instead of a newly derived one.
 * encrypt checks the key size against the header's encryption method, applies compression if the
 * header asks for it, binds the header as AAD, and runs AES-CBC-HMAC or AES-GCM with a fresh
 * random IV. The result carries no encrypted key, only the IV, ciphertext and tag.
 */
package com.talrono.judo3ds2.security

import com.nimbusds.jose.EncryptionMethod
import com.nimbusds.jose.JOSEException
import com.nimbusds.jose.JWECryptoParts
import com.nimbusds.jose.JWEHeader
import com.nimbusds.jose.KeyLengthException
import com.nimbusds.jose.crypto.ECDHEncrypter
import com.nimbusds.jose.crypto.impl.AAD
import com.nimbusds.jose.crypto.impl.AESCBC
import com.nimbusds.jose.crypto.impl.AESGCM
import com.nimbusds.jose.crypto.impl.AlgorithmSupportMessage
import com.nimbusds.jose.crypto.impl.AuthenticatedCipherText
import com.nimbusds.jose.crypto.impl.DeflateHelper
import com.nimbusds.jose.util.Base64URL
import com.nimbusds.jose.util.ByteUtils
import com.nimbusds.jose.util.Container

import java.security.interfaces.ECPublicKey

import javax.crypto.SecretKey

/**
 * Both keys are handed to the parent constructor, and key is also kept here because encrypt uses
 * it as the content key.
 */
class TransactionEncrypter @Throws(JOSEException::class) constructor(
    val key: SecretKey,
    publicKey: ECPublicKey
) : ECDHEncrypter(
    publicKey, key
) {

    @Throws(JOSEException::class)
    override fun encrypt(
        header: JWEHeader,
        clearText: ByteArray
    ): JWECryptoParts {

        val enc = header.encryptionMethod

        // The key must be exactly the size the method needs. A128CBC_HS256 takes 256 bits (32
        // bytes) and A128GCM takes 128 bits (16 bytes), so a 16-byte key sent with A128CBC_HS256
        // fails here.
        if (enc.cekBitLength() != ByteUtils.bitLength(key.encoded)) {
            throw KeyLengthException(enc.cekBitLength(), enc)
        }

        // Stays null because the content key is used as it is and never wrapped.
        val encryptedKey: Base64URL? = null

        // Compress with DEF if requested
        val plainText = DeflateHelper.applyCompression(header, clearText)

        // Generate header as Additional Authenticated Data
        val aad = AAD.compute(header)

        // Random IV generated per message for the selected encryption method
        val iv: ByteArray

        val cipherText: AuthenticatedCipherText = when {
            header.encryptionMethod == EncryptionMethod.A128CBC_HS256 -> {
                iv = AESCBC.generateIV(jcaContext.secureRandom)
                AESCBC.encryptAuthenticated(key, iv, plainText, aad,
                        jcaContext.contentEncryptionProvider,
                        jcaContext.macProvider)
            }
            header.encryptionMethod == EncryptionMethod.A128GCM -> {
                // The IV is placed in a Container and read back after encryption, so the IV
                // returned is whatever the container holds once AESGCM.encrypt is done.
                val ivContainer = Container(AESGCM.generateIV(jcaContext.secureRandom))
                val gcmCipherText = AESGCM.encrypt(key, ivContainer, plainText, aad,
                        jcaContext.contentEncryptionProvider)
                iv = ivContainer.get()
                gcmCipherText
            }
            else -> {
                throw JOSEException(AlgorithmSupportMessage.unsupportedEncryptionMethod(
                        header.encryptionMethod,
                        SUPPORTED_ENCRYPTION_METHODS))
            }
        }

        return JWECryptoParts(
                header, encryptedKey,
                Base64URL.encode(iv),
                Base64URL.encode(cipherText.cipherText),
                Base64URL.encode(cipherText.authenticationTag)
        )
    }

}
