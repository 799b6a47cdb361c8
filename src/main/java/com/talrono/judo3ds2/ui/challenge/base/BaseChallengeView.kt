/*
 * Contract for a challenge screen: fill it from a CRes, submit an entry, report a submit failure.
 */
package com.talrono.judo3ds2.ui.challenge.base

import com.talrono.judo3ds2.api.model.CRes

internal interface BaseChallengeView {
    fun populateViews(cRes: CRes)
    fun submit(challengeDataEntry: String?, isHtmlChallenge: Boolean, oobContinue: Boolean?)
    fun submitError(exception: Exception)
}
