package com.talrono.judo3ds2.ui.challenge

import com.talrono.judo3ds2.ui.challenge.model.ChallengeData

/**
 * Implemented by the activity that hosts the challenge screens.
 */
interface ChallengeCallback {
    fun onSubmit(challengeData: ChallengeData)
    /**
     * In ChallengeActivity this ends the challenge with a runtime error.
     */
    fun onSubmitError(exception: Exception)
}
