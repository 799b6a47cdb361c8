/*
 * Declares the callbacks that show a challenge's outcome, one for each ChallengeEvent case, though
 * navigate also needs a ChallengeExtra that the Navigate event does not carry.
 */
package com.talrono.judo3ds2.ui.challenge

import com.talrono.judo3ds2.api.model.CRes
import com.talrono.judo3ds2.transaction.challenge.ErrorMessage
import com.talrono.judo3ds2.ui.challenge.model.ChallengeExtra

interface ChallengeView {

    fun challengeCompleted(sdkTransId: String, transStatus: String)

    fun protocolError(sdkTransactionId: String, errorMessage: ErrorMessage)

    fun runtimeError(message: String, errorCode: String? = null)

    fun navigate(cRes: CRes, challengeExtra: ChallengeExtra)

    fun cancelled()

    fun timedOut()

}
