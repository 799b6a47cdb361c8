/*
 * Shows an HTML challenge from the CRes in a WebView and passes the submitted form data to the
 * presenter. onViewCreated sets up the WebView, registers the form capture interface and
 * ChallengeWebViewClient, and then loads acsHTML. Both routes out of the page, the JavaScript
 * callback and the client's URL checks, end in onSubmit. onResume loads acsHTMLRefresh instead,
 * but only once the fragment has already been resumed before. Any decoding or loading failure goes
 * to presenter.submitError rather than being thrown.
 */
package com.talrono.judo3ds2.ui.challenge.html

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.talrono.judo3ds2.R
import com.talrono.judo3ds2.api.model.CRes
import com.talrono.judo3ds2.ui.challenge.base.BaseChallengeFragment
import com.talrono.judo3ds2.ui.challenge.html.components.ChallengeWebViewClient
import com.talrono.judo3ds2.ui.challenge.html.components.FormCaptureJavascriptInterface
import com.talrono.judo3ds2.ui.challenge.html.components.JS_FORM_CAPTURE

internal class HtmlChallengeFragment : BaseChallengeFragment(), HtmlChallengeView {
    private var isInForeground = false

    override fun onResume() {
        super.onResume()
        // A null refresh page skips the reload. On the first resume isInForeground is still false,
        // so the acsHTML loaded in onViewCreated stays on screen.
        cRes.acsHTMLRefresh?.let {
            if (shouldResetHTMLFromBackground(it)) {
                loadHTMLData(it)
            }
        }
        // This is set after the check, so only the second and later resumes can load
        // acsHTMLRefresh.
        isInForeground = true // refresh only when coming back from background
    }

    override fun populateViews(cRes: CRes) {
        // not used
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.html_challenge_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Remote debugging of the challenge page only in a debuggable build of the app
        WebView.setWebContentsDebuggingEnabled(requireContext().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        super.onViewCreated(view, savedInstanceState)

        with(requireView().findViewById<WebView>(R.id.challengeWebView)) {
            with(settings) {
                // The page comes in as decoded data, and with network loads blocked it cannot
                // fetch further resources itself.
                blockNetworkLoads = true
                domStorageEnabled = true
                javaScriptEnabled = true
            }
            // The injected script calls window.judoFormCapture.getFormData. The lambda forwards
            // that serialized string to onSubmit.
            addJavascriptInterface(
                FormCaptureJavascriptInterface { this@HtmlChallengeFragment.onSubmit(it) },
                JS_FORM_CAPTURE
            )
            webViewClient = ChallengeWebViewClient(this@HtmlChallengeFragment)
        }

        loadHTMLData(cRes.acsHTML)
    }

    /**
     * Here html is acsHTMLRefresh itself, so a blank refresh page never replaces the current one.
     */
    private fun shouldResetHTMLFromBackground(html: String) =
        cRes.acsHTMLRefresh != null && isInForeground && html.isNotBlank()

    private fun loadHTMLData(acsHtml: String?) {
        try {
            // The payload is URL-safe Base64. Bad input makes decode throw, and the catch below
            // reports it through the presenter.
            val data = String(Base64.decode(acsHtml, Base64.URL_SAFE))
            with(requireView().findViewById<WebView>(R.id.challengeWebView)) {
                loadDataWithBaseURL(null, data, "text/html", "UTF-8", null)
            }
        } catch (e: Exception) {
            presenter.submitError(e)
        }
    }

    override fun onSubmit(query: String) {
        // The query, for example "otp=123&", is sent unchanged with the HTML challenge flag set.
        presenter.submitChallengeRequest(query, isHtmlChallenge = true)
    }
}
