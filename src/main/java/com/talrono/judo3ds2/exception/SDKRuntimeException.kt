package com.talrono.judo3ds2.exception

/**
 * Thrown when the SDK fails internally; errorCode is set when a protocol code applies.
 */
class SDKRuntimeException(
    message: String,
    val errorCode: String? = null,
    cause: Throwable? = null
) : RuntimeException(message, cause)
