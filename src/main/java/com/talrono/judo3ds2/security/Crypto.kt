/*
 * Provides shared key state and helpers for an ECDH-based key exchange. generateEphemeralKeyPair
 * creates a P-256 key pair. generateECDHSecret combines one side's private key with the other's
 * public key, then stretches the result with Concat KDF (SHA-256) into a 256-bit key bound to a
 * reference ID. The IV helpers build 12-byte GCM nonces whose filler byte identifies the direction
 * and whose last byte is a message counter. The lateinit key fields must be assigned before they
 * are read.
 */
package com.talrono.judo3ds2.security

import com.talrono.judo3ds2.exception.SDKRuntimeException
import com.nimbusds.jose.crypto.bc.BouncyCastleProviderSingleton
import com.nimbusds.jose.crypto.impl.ConcatKDF
import com.nimbusds.jose.crypto.impl.ECDH
import com.nimbusds.jose.util.Base64URL

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.interfaces.ECPrivateKey
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.UUID

import javax.crypto.SecretKey

import org.bouncycastle.jce.provider.BouncyCastleProvider

class Crypto private constructor() {

    companion object {
        /**
         * Reading either lateinit key before assignment throws
         * UninitializedPropertyAccessException.
         */
        lateinit var privateKey: PrivateKey
        lateinit var publicKey: PublicKey

        /** The directory server's key from the last device data encryption; it anchors the ACS's certificates. */
        var directoryServerKey: PublicKey? = null

        fun generateEphemeralKeyPair(): KeyPair {
            // A fresh BouncyCastle provider instance is passed directly to the generator and is
            // not registered globally.
            val bouncyCastleProvider = BouncyCastleProvider()
            // P-256 is the curve known to OpenSSL as prime256v1
            val ecGenParameterSpec = ECGenParameterSpec("P-256")
            val keyGen = KeyPairGenerator.getInstance("ECDH", bouncyCastleProvider)
            keyGen.initialize(ecGenParameterSpec, SecureRandom())
            return keyGen.generateKeyPair()
        }

        @Throws(SDKRuntimeException::class)
        fun generateECDHSecret(publicKey: ECPublicKey?, privateKey: ECPrivateKey?, referenceId: String): SecretKey {
            return try {
                // The process-wide "BC" registration is replaced with the nimbus singleton, which
                // changes JCA state for all other code in the process.
                Security.removeProvider("BC")
                Security.addProvider(BouncyCastleProviderSingleton.getInstance())

                // The null third argument derives the raw shared secret without naming an explicit
                // JCA provider.
                val sharedSecret = ECDH.deriveSharedSecret(publicKey, privateKey, null)
                val concatKDF = ConcatKDF("SHA-256")

                // The KDF inputs are: no algorithm ID, no PartyUInfo, the reference ID as
                // PartyVInfo, the key length 256 as SuppPubInfo, and empty SuppPrivInfo.
                val algID: String? = null
                val partyUInfo: Base64URL? = null
                // Base64URL.encode on a String encodes its UTF-8 bytes. This binds the derived key
                // to referenceId.
                val partyVInfo = Base64URL.encode(referenceId)
                val suppPubInfo = ConcatKDF.encodeIntData(256)
                val suppPrivInfo = ConcatKDF.encodeNoData()

                concatKDF.deriveKey(sharedSecret, 256, ConcatKDF.encodeStringData(algID), ConcatKDF.encodeDataWithLength(partyUInfo), ConcatKDF.encodeDataWithLength(partyVInfo), suppPubInfo, suppPrivInfo)
            } catch (exception: Exception) {
                // Any failure, including null keys, is wrapped with the original exception kept as
                // the cause.
                throw SDKRuntimeException("Failed to generate ECDH secret.", null, exception)
            }
        }

        fun generateUUID(): String = UUID.randomUUID().toString()

        /**
         * With a counter of 5, this gives eleven 0x00 bytes followed by 0x05.
         */
        fun getGcmIvStoA(sdkCounterStoA: Byte): ByteArray = getGcmIv(0x00.toByte(), sdkCounterStoA)

        /**
         * With a counter of 5, this gives eleven 0xFF bytes followed by 0x05. The pad byte keeps
         * the two directions' IVs distinct for equal counters.
         */
        fun getGcmIvAtoS(sdkCounterAtoS: Byte): ByteArray = getGcmIv(0xFF.toByte(), sdkCounterAtoS)

        private fun getGcmIv(pad: Byte, counter: Byte): ByteArray {
            // The IV has 12 bytes, the standard 96-bit GCM nonce size, and only its final byte
            // varies with the counter.
            return ByteArray(12).also {
                it.fill(pad)
                it[11] = counter
            }
        }
    }
}
