package com.talrono.judo3ds2.ui.challenge.base

import com.talrono.judo3ds2.api.model.CRes

/**
 * A Base class that holds the logic for submission data and an error.
 */
internal open class BaseChallengePresenter(private val view: BaseChallengeView) {

    /**
     * Delegated call to [BaseChallengeView.populateViews] to populate the views with [CRes] response data
     */
    fun onViewCreated(cRes: CRes) {
        // Called once from BaseChallengeFragment.onViewCreated, after cRes has been read from the
        // arguments.
        view.populateViews(cRes)
    }

    /**
     * Sends a submission to the view.
     *
     * @param text the data from the UI
     * @param isHtmlChallenge a boolean to represent HTML Challenge
     * @param oobContinue a boolean to represent an out-of-band continue page
     */
    open fun submitChallengeRequest(
        text: String?,
        isHtmlChallenge: Boolean = false,
        oobContinue: Boolean? = null,
    ) {
        // Defaults give a plain, non-HTML submission with oobContinue null. Open so that
        // subclasses can change what gets submitted.
        view.submit(text, isHtmlChallenge, oobContinue)
    }

    /**
     * Sends an error to the view.
     *
     * @param e Error object to be sent to the view
     */
    open fun submitError(e: Exception) {
        // Forwarded without wrapping, and the host receives it as given.
        view.submitError(e)
    }
}
