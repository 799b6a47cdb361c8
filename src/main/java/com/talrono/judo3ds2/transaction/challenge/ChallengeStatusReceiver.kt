package com.talrono.judo3ds2.transaction.challenge

import com.talrono.judo3ds2.model.CompletionEvent
import com.talrono.judo3ds2.model.ProtocolErrorEvent
import com.talrono.judo3ds2.model.RuntimeErrorEvent

/**
 * Implemented by the app; exactly one of these is called when a challenge ends.
 */
interface ChallengeStatusReceiver {
    fun completed(completionEvent: CompletionEvent)
    fun cancelled()
    fun timedout()
    /**
     * The event carries the SDK transaction ID with the ErrorMessage describing the failure.
     */
    fun protocolError(protocolErrorEvent: ProtocolErrorEvent)
    fun runtimeError(runtimeErrorEvent: RuntimeErrorEvent)
}
