package com.talrono.judo3ds2.exception

/**
 * Thrown when the SDK is used before initialize, or cleaned up with another context.
 */
class SDKNotInitializedException : RuntimeException("The SDK has not been initialized.")
