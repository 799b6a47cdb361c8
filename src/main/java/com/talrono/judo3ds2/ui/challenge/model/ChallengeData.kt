package com.talrono.judo3ds2.ui.challenge.model

/**
 * What the user submitted on a challenge screen.
 */
data class ChallengeData(
    val challengeDataEntry: String?,
    val whitelistingDataEntry: String?,
    val isHtmlChallenge: Boolean,
    val oobContinue: Boolean?
)
