package com.talrono.judo3ds2.exception

/**
 * The ACS did not answer in time, or the challenge timed out.
 */
class ACSTimeoutException : AcsErrorMessageException(
    "402",
    "Transaction timed out",
    "Timeout expiry reached for the transaction"
)
