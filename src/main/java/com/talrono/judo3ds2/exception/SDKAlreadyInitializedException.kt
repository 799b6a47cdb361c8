package com.talrono.judo3ds2.exception

/**
 * Thrown when initialize is called on an SDK that is already initialized.
 */
class SDKAlreadyInitializedException : RuntimeException("The SDK has already been initialized.")
