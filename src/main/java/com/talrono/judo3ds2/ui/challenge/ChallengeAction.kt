/*
 * Lists the inputs a challenge can receive: submitting entered data, asking for a resend, timing
 * out, or cancelling.
 */
package com.talrono.judo3ds2.ui.challenge

import com.talrono.judo3ds2.ui.challenge.model.ChallengeData

sealed class ChallengeAction {
    data class Submit(val submitChallengeData: ChallengeData) : ChallengeAction()
    object Resend : ChallengeAction()
    object Timeout : ChallengeAction()
    object Cancel : ChallengeAction()
}
