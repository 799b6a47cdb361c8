package com.talrono.judo3ds2.ui.challenge.html.components

import android.webkit.JavascriptInterface

/**
 * Exposed to the challenge page as window.judoFormCapture; hands the form's data on.
 */
internal class FormCaptureJavascriptInterface(private val onFormData: (String) -> Unit) {

    @JavascriptInterface
    fun getFormData(data: String) {
        // Runs on a WebView background thread, not the main thread.
        onFormData(data)
    }
}
