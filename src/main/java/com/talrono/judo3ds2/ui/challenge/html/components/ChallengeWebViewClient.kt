/*
 * Catches the challenge page's form submission and hands its name=value data to
 * HtmlChallengeView.onSubmit. There are three routes. A navigation request that carries a query is
 * cancelled and its query submitted. A page start whose URL parses and has a query hides the
 * WebView and submits that query. After each finished page, a script is injected that hooks the
 * first form's submit event and passes the serialized fields to the JavaScript interface.
 */
package com.talrono.judo3ds2.ui.challenge.html.components

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.talrono.judo3ds2.ui.challenge.html.HtmlChallengeView
import java.net.URL

/**
 * This is the name the fragment registers its interface under, and the script refers to it as
 * window.judoFormCapture.
 */
const val JS_FORM_CAPTURE = "judoFormCapture"

/**
 * Builds "name=value&" for each form element without URL-encoding. Fields otp=123 and btn=Send
 * give "otp=123&btn=Send&". preventDefault stops the real submit, so only getFormData receives the
 * data.
 */
internal const val FORM_CAPTURE_FUNCTION = "javascript:(function() { \n" +
    "            function parseForm(form) { \n" +
    "                var values='';\n" +
    "                for(var i=0; i<form.elements.length; i++) {\n" +
    "                    values += form.elements[i].name + '=' + form.elements[i].value + '&';\n" +
    "                }\n" +
    "                return values;\n" +
    "            }\n" +
    "            var form = document.forms[0];\n" +
    "            var values = parseForm(form);\n" +
    "            if (form.attachEvent) {\n" +
    "                form.attachEvent('submit', function(e) {\n" +
    "                    e.preventDefault();\n" +
    "                    window.$JS_FORM_CAPTURE.getFormData(parseForm(form))\n" +
    "                });\n" +
    "            } else {\n" +
    "                form.addEventListener('submit', function(e) {\n" +
    "                e.preventDefault();\n" +
    "                window.$JS_FORM_CAPTURE.getFormData(parseForm(form))\n" +
    "                });\n" +
    "            }\n" +
    "    })()"

internal class ChallengeWebViewClient(private val challengeView: HtmlChallengeView) : WebViewClient() {

    /**
     * A request to "…?otp=1" submits "otp=1". Any navigation without a query is still cancelled,
     * so nothing is submitted for it.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (!request?.url?.query.isNullOrEmpty()) {
            challengeView.onSubmit(request?.url?.query!!)
        }
        return true    // Always true since we do not actually navigate here
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        try {
            val res = URL(url)
            if (!res.query.isNullOrEmpty()) {
                // The view is hidden so the page after submission is not shown while the query is
                // being processed.
                view?.visibility = View.INVISIBLE
                challengeView.onSubmit(res.query)
            }
        } catch (e: Exception) {
            // Challenge HTML loaded as data has no URL; its form capture waits for onPageFinished
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // The script needs the parsed document: before it, there is no form to attach to
        view?.loadUrl(FORM_CAPTURE_FUNCTION)
    }
}
