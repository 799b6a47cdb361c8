/*
 * Maps known directory server IDs to the asset file holding their key and to that key's algorithm.
 * The test entries each accept two IDs. lookupById scans the entries in declaration order and
 * returns the first whose ID set contains the ID, or null if none does. The file extension decides
 * whether the asset is parsed as a certificate or as a raw Base64 key.
 */
package com.talrono.judo3ds2.security

import com.talrono.judo3ds2.AMEX_DIRECTORY_SERVER_ID
import com.talrono.judo3ds2.MASTERCARD_DIRECTORY_SERVER_ID
import com.talrono.judo3ds2.TEST_EC_DIRECTORY_SERVER_ID
import com.talrono.judo3ds2.TEST_RSA_DIRECTORY_SERVER_ID
import com.talrono.judo3ds2.UL_TEST_EC_DIRECTORY_SERVER_ID
import com.talrono.judo3ds2.UL_TEST_RSA_DIRECTORY_SERVER_ID
import com.talrono.judo3ds2.VISA_DIRECTORY_SERVER_ID
import com.talrono.judo3ds2.security.Algorithm.EC
import com.talrono.judo3ds2.security.Algorithm.RSA

enum class DirectoryServer(
    val ids: Set<String>,
    val fileName: String,
    val algorithm: Algorithm
) {
    TEST_RSA(
        ids = setOf(
            TEST_RSA_DIRECTORY_SERVER_ID,
            UL_TEST_RSA_DIRECTORY_SERVER_ID
        ), fileName = "ds-test-rsa.txt", algorithm = RSA
    ),
    TEST_EC(
        ids = setOf(
            TEST_EC_DIRECTORY_SERVER_ID,
            UL_TEST_EC_DIRECTORY_SERVER_ID
        ), fileName = "ds-test-ec.txt", algorithm = EC
    ),

    VISA(ids = setOf(VISA_DIRECTORY_SERVER_ID), fileName = "ds-visa.crt", algorithm = RSA),
    MASTERCARD(ids = setOf(MASTERCARD_DIRECTORY_SERVER_ID), fileName = "ds-mastercard.crt", algorithm = RSA),
    AMEX(ids = setOf(AMEX_DIRECTORY_SERVER_ID), fileName = "ds-amex.crt", algorithm = RSA);

    /**
     * For example, "ds-visa.crt" gives true, while "ds-test-rsa.txt" gives false and is read as a
     * Base64 key using the entry's algorithm.
     */
    val isCertificate = arrayOf(".crt", ".cer", ".pem").any { fileName.endsWith(it) }

    companion object {
        fun lookupById(id: String): DirectoryServer? {
            // If an ID appears in more than one entry, the earlier-declared entry is returned.
            return values().find { server -> id in server.ids }
        }
    }
}
