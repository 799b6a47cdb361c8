/*
 * Holds the string constants shared across the package: directory server identifiers, the "Y"/"N"
 * indicator values, an SDK reference value, and fixed error messages for JWE, JWS, CRes, RSA/EC
 * encryption and SDK counter failures.
 */
package com.talrono.judo3ds2

/**
 * Each directory server identifier is ten ASCII characters, so each is ten bytes long, which is
 * the size validateTenByteString requires.
 */
internal const val VISA_DIRECTORY_SERVER_ID = "A000000003"
internal const val MASTERCARD_DIRECTORY_SERVER_ID = "A000000004"
internal const val AMEX_DIRECTORY_SERVER_ID = "A000000025"
internal const val TEST_EC_DIRECTORY_SERVER_ID = "F000000001"
internal const val TEST_RSA_DIRECTORY_SERVER_ID = "F000000000"
internal const val UL_TEST_EC_DIRECTORY_SERVER_ID = "F155545342"
internal const val UL_TEST_RSA_DIRECTORY_SERVER_ID = "F055545342"
internal const val YES_INDICATOR = "Y"
internal const val NO_INDICATOR = "N"

internal const val JWE_PARSING_FAILED = "JWE parsing failed"
internal const val CRES_DECRYPTION_FAILED = "CRes decryption failed"
internal const val CRES_EMPTY = "CRes is empty"
internal const val ACS_ERROR_MESSAGE = "ACS communication failed"
internal const val SDK_REFERENCE_NUMBER = "3DS_LOA_SDK_ALPL_020200_00454"
internal const val RSA_ENCRYPTION_FAILED = "RSA encryption failed"
internal const val EC_ENCRYPTION_FAILED = "EC encryption failed"
internal const val ENCRYPTION_OR_DECRYPTION_FAILED = "Encryption/Decryption failed"
internal const val UNSUPPORTED_ALGORITHM = "Unsupported algorithm"
internal const val JWS_PARSING_FAILED = "JWS parsing failed"
internal const val JWS_VALIDATION_FAILED = "JWS validation failed."
internal const val SDK_COUNTER_S_TO_A_ZERO = "SDKCounterStoA zero"
internal const val SDK_COUNTER_A_TO_S_ZERO = "SDKCounterAtoS zero"
