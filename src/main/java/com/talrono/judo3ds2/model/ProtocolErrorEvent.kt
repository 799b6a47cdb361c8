/*
 * Pairs an SDK transaction ID with its ErrorMessage as one immutable value.
 */
package com.talrono.judo3ds2.model

import com.talrono.judo3ds2.transaction.challenge.ErrorMessage

data class ProtocolErrorEvent(val sdkTransactionID: String, val errorMessage: ErrorMessage)
