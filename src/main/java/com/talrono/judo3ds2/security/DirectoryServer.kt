package com.talrono.judo3ds2.security

import com.talrono.judo3ds2.security.Algorithm.EC
import com.talrono.judo3ds2.security.Algorithm.RSA

enum class DirectoryServer(
    val ids: Set<String>,
    val fileName: String,
    val algorithm: Algorithm
) {
    /**
     * Test entries map several IDs to one key file.
     */
    TEST_RSA(
        ids = setOf(
            "F000000000",
            "F055545342"
        ), fileName = "ds-test-rsa.txt", algorithm = RSA
    ),
    TEST_EC(
        ids = setOf(
            "F000000001",
            "F155545342"
        ), fileName = "ds-test-ec.txt", algorithm = EC
    ),

    VISA(ids = setOf("A000000003"), fileName = "ds-visa.crt", algorithm = RSA),
    MASTERCARD(ids = setOf("A000000004"), fileName = "ds-mastercard.crt", algorithm = RSA),
    AMEX(ids = setOf("A000000025"), fileName = "ds-amex.crt", algorithm = RSA);

    /**
     * Computed from the file extension; anything else, such as ".txt", is treated as a raw public
     * key.
     */
    val isCertificate = arrayOf(".crt", ".cer", ".pem").any { fileName.endsWith(it) }

    companion object {
        fun lookupById(id: String): DirectoryServer? {
            // IDs are matched exactly and case-sensitively, and the first server whose set
            // contains the ID wins.
            return values().find { server -> id in server.ids }
        }
    }
}
