package com.talrono.judo3ds2.ui.challenge.html

/**
 * Implemented by the HTML challenge screen to receive the page's form.
 */
internal interface HtmlChallengeView {
    /** Called with the form's data, as a URL query, when the challenge page submits. */
    fun onSubmit(query: String)
}
