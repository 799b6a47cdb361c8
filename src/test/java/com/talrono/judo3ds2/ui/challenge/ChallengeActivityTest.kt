package com.talrono.judo3ds2.ui.challenge

import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioGroup
import com.talrono.judo3ds2.R
import com.talrono.judo3ds2.customization.ToolbarCustomization
import com.talrono.judo3ds2.customization.UiCustomization
import com.talrono.judo3ds2.model.CompletionEvent
import com.talrono.judo3ds2.model.ProtocolErrorEvent
import com.talrono.judo3ds2.model.RuntimeErrorEvent
import com.talrono.judo3ds2.service.ThreeDS2ServiceImpl
import com.talrono.judo3ds2.ui.challenge.components.ChallengeCustomView
import com.talrono.judo3ds2.ui.challenge.html.components.JS_FORM_CAPTURE
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.AcsServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ChallengeActivityTest {

    private val acs = AcsServer(0)
    private val run = ChallengeRun(acs)
    private val context = run.context
    private val service = run.service
    private val receiver = run.receiver
    /**
     * A getter rather than a copied val, because run.session is lateinit and set only by start;
     * reading it before start throws, and each start replaces it.
     */
    private val session get() = run.session

    @After
    fun stop() {
        acs.close()
        // The customization lives in a static on ThreeDS2ServiceImpl and outlives the test
        // instance, so it is reset after every test.
        ThreeDS2ServiceImpl.uiCustomization = null
    }

    private fun start(uiType: String, behaviour: String? = null, customization: UiCustomization? = null, beforeLaunch: () -> Unit = {}) =
        run.start(uiType, behaviour, customization, beforeLaunch)

    private fun waitFor(condition: () -> Boolean) = run.waitFor(condition)

    private fun waitForScreen(activity: ChallengeActivity, id: Int) = run.waitForScreen(activity, id)

    private fun submit(activity: ChallengeActivity) = run.submit(activity)

    @Test
    fun textChallengeCompletesWithTheRightCode() {
        val activity = start("01")
        waitForScreen(activity, R.id.challengeTextEntry)
        // detached and attached again, the screen keeps its input in the input container
        val input = activity.findViewById<View>(R.id.challengeInput)
        // Walks up the parents from the input field to the nearest ChallengeCustomView; first
        // throws if there is none, which fails the test.
        val custom = generateSequence(input) { it.parent as? View }.first { it is ChallengeCustomView }
        (custom.parent as ViewGroup).run { removeView(custom); addView(custom) }
        assertSame(activity.findViewById(R.id.challengeInputContainer), input.parent)
        activity.findViewById<EditText>(R.id.challengeTextEntry).setText(session.code)
        submit(activity)

        val event = receiver.events.single() as CompletionEvent
        assertEquals(session.sdkTransID, event.sdkTransactionID)
        assertEquals("Y", event.transactionStatus)
        assertTrue(activity.isFinishing)
        // Two messages: the first CReq, answered with the text challenge, and the one carrying the
        // code, answered with transStatus Y.
        assertEquals(2, session.received.size)
    }

    private fun choices(activity: ChallengeActivity) =
        activity.findViewById<RadioGroup>(R.id.challengeSelectGroup).let { group ->
            (0 until group.childCount).map { group.getChildAt(it) as CompoundButton }
        }

    @Test
    fun singleAndMultiSelect() {
        var activity = start("02")
        waitFor { activity.findViewById<RadioGroup>(R.id.challengeSelectGroup)?.childCount == 2 }
        choices(activity)[0].performClick()
        submit(activity)
        assertEquals("Y", (receiver.events.single() as CompletionEvent).transactionStatus)

        service.cleanup(context)
        receiver.events.clear()
        activity = start("03")
        waitFor { activity.findViewById<RadioGroup>(R.id.challengeSelectGroup)?.childCount == 2 }
        choices(activity).forEach { it.performClick() }
        assertTrue(choices(activity).all { it.isChecked })
        submit(activity)
        assertEquals("Y", (receiver.events.single() as CompletionEvent).transactionStatus)
    }

    @Test
    fun oobContinues() {
        val activity = start("04")
        waitForScreen(activity, R.id.continueOobButton)
        // isShown also needs every ancestor to be visible, so the button merely existing is not
        // enough.
        waitFor { activity.findViewById<Button>(R.id.continueOobButton).isShown }
        activity.findViewById<Button>(R.id.continueOobButton).performClick()
        waitFor { receiver.events.isNotEmpty() }
        assertEquals("Y", (receiver.events.single() as CompletionEvent).transactionStatus)
        assertEquals(true, session.received.last().getBoolean("oobContinue"))
    }

    @Test
    fun htmlFormSubmits() {
        val activity = start("05")
        waitForScreen(activity, R.id.challengeWebView)
        val webView = activity.findViewById<WebView>(R.id.challengeWebView)
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("<form"))
        // the form capture script goes in once the page has loaded, not as it starts
        webView.webViewClient.onPageStarted(webView, "about:blank", null)
        assertFalse(shadowOf(webView).lastLoadedUrl.orEmpty().contains(JS_FORM_CAPTURE))
        webView.webViewClient.onPageFinished(webView, "about:blank")
        assertTrue(shadowOf(webView).lastLoadedUrl.contains(JS_FORM_CAPTURE))
        // the page's form sends a GET to its action URL, which the web view hands to its client
        val submit = object : WebResourceRequest {
            override fun getUrl() = Uri.parse("https://acs.invalid/submit?otp=${session.code}")
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        // Returning true means the client handles the request itself, so the web view does not
        // load it.
        assertTrue(webView.webViewClient.shouldOverrideUrlLoading(webView, submit))
        waitFor { receiver.events.isNotEmpty() }
        assertEquals("Y", (receiver.events.single() as CompletionEvent).transactionStatus)
        assertEquals("otp=${session.code}", session.received.last().getString("challengeHTMLDataEntry"))
    }

    @Test
    fun resendAsksForANewCode() {
        val activity = start("01")
        waitForScreen(activity, R.id.challengeTextEntry)
        val first = session.code
        activity.findViewById<Button>(R.id.resendInformationButton).apply { assertTrue(isShown) }.performClick()
        waitFor { session.received.size == 2 }
        assertEquals("Y", session.received[1].getString("resendChallenge"))
        waitFor { session.code != first }
        activity.findViewById<EditText>(R.id.challengeTextEntry).setText(session.code)
        submit(activity)
        assertEquals("Y", (receiver.events.single() as CompletionEvent).transactionStatus)
    }

    @Test
    fun cancelThroughTheToolbarButtonWithItsCustomText() {
        val customization = UiCustomization().apply {
            toolbarCustomization = ToolbarCustomization().apply { buttonText = "Stop" }
        }
        val activity = start("01", customization = customization)
        waitForScreen(activity, R.id.challengeTextEntry)
        val cancel = activity.findViewById<Button>(R.id.cancelButton)
        assertEquals("Stop", cancel.text.toString())
        cancel.performClick()
        waitFor { receiver.events.isNotEmpty() }
        assertEquals(listOf<Any>("cancelled"), receiver.events)
        // The cancel still reaches the ACS as a CReq with challengeCancel, and the test expects
        // the value "01" for the toolbar button.
        assertEquals("01", session.received.last().getString("challengeCancel"))
    }

    @Test
    fun backCancelsAndTimeoutTimesOut() {
        var activity = start("01")
        waitForScreen(activity, R.id.challengeTextEntry)
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        waitFor { receiver.events.isNotEmpty() }
        assertEquals(listOf<Any>("cancelled"), receiver.events)

        service.cleanup(context)
        receiver.events.clear()
        activity = start("01")
        waitForScreen(activity, R.id.challengeTextEntry)
        // Moves the main looper's clock on five minutes with no real waiting; ChallengeRun.start
        // passes 5 as the timeout to doChallenge, and the test expects this to end the challenge
        // as timed out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        waitFor { receiver.events.isNotEmpty() }
        assertEquals(listOf<Any>("timedout"), receiver.events)
        // The timeout is also reported to the ACS: the last received message carries errorCode
        // 402.
        assertEquals("402", session.received.last().getString("errorCode"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun invalidCResAndAcsErrorMessageAreProtocolErrors() {
        // "foreignAcsTransID" makes every CRes name a fresh random acsTransID, which the test
        // expects to be reported as protocol error 301.
        start("01", behaviour = "foreignAcsTransID")
        waitFor { receiver.events.isNotEmpty() }
        val invalid = receiver.events.single() as ProtocolErrorEvent
        assertEquals("301", invalid.errorMessage.errorCode)
        waitFor { session.received.size == 2 }
        assertEquals("Erro", session.received.last().getString("messageType"))

        service.cleanup(context)
        receiver.events.clear()
        start("01", behaviour = "error")
        waitFor { receiver.events.isNotEmpty() }
        val error = receiver.events.single() as ProtocolErrorEvent
        assertEquals("203", error.errorMessage.errorCode)
        assertEquals(session.sdkTransID, error.sdkTransactionID)
    }

    @Test
    fun untrustedSignedContentAndUnreachableAcsAreRuntimeErrors() {
        start("01", behaviour = "selfSigned")
        waitFor { receiver.events.isNotEmpty() }
        assertEquals("JWS validation failed.", (receiver.events.single() as RuntimeErrorEvent).errorMessage)
        assertTrue(session.received.isEmpty())

        service.cleanup(context)
        receiver.events.clear()
        // beforeLaunch runs after doChallenge and before the activity is built, so closing the
        // server here leaves the first CReq with nothing to reach.
        val activity = start("01", beforeLaunch = { acs.close() })
        waitFor { receiver.events.isNotEmpty() }
        assertTrue(receiver.events.single() is RuntimeErrorEvent)
        assertTrue(activity.isFinishing)
    }
}
