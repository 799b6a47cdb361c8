/*
 * Lists the outcomes a challenge can report: success with a transaction status, runtime or
 * protocol errors, a move to a new screen driven by a CRes, cancellation, or timeout.
 */
package com.talrono.judo3ds2.ui.challenge

import com.talrono.judo3ds2.api.model.CRes
import com.talrono.judo3ds2.transaction.challenge.ErrorMessage

sealed class ChallengeEvent {
    data class Succeeded(val sdkTransId: String, val transStatus: String) : ChallengeEvent()
    /**
     * errorCode defaults to null, so a runtime error can carry a message alone.
     */
    data class RuntimeError(val message: String, val errorCode: String? = null) : ChallengeEvent()
    data class ProtocolError(val sdkTransactionId: String, val errorMessage: ErrorMessage) : ChallengeEvent()
    data class Navigate(val cRes: CRes) : ChallengeEvent()
    object Cancelled : ChallengeEvent()
    object TimedOut : ChallengeEvent()
}
