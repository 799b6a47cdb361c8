package com.talrono.judo3ds2.security

import com.nimbusds.jose.crypto.DirectEncrypter
import javax.crypto.SecretKey

/**
 * Encrypts challenge messages directly with the secret derived for the ACS.
 */
internal class CReqTransactionEncrypter(key: SecretKey) : DirectEncrypter(key)
