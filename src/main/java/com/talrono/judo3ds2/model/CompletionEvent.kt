/*
 * Transaction id and status given to the app's completed callback.
 */
package com.talrono.judo3ds2.model

data class CompletionEvent(val sdkTransactionID: String, val transactionStatus: String)
