package com.talrono.judo3ds2.ui.challenge

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioGroup
import com.talrono.judo3ds2.R
import com.talrono.judo3ds2.customization.ToolbarCustomization
import com.talrono.judo3ds2.customization.UiCustomization
import com.talrono.judo3ds2.model.CompletionEvent
import com.talrono.judo3ds2.model.ConfigParameters
import com.talrono.judo3ds2.model.ProtocolErrorEvent
import com.talrono.judo3ds2.model.RuntimeErrorEvent
import com.talrono.judo3ds2.service.ThreeDS2ServiceImpl
import com.talrono.judo3ds2.transaction.challenge.ChallengeParameters
import com.talrono.judo3ds2.transaction.challenge.ChallengeStatusReceiver
import com.talrono.judo3ds2.ui.challenge.html.components.FormCaptureJavascriptInterface
import com.talrono.judo3ds2.ui.challenge.html.components.JS_FORM_CAPTURE
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.AcsServer
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ChallengeActivityTest {

    /** Records what reaches the app's receiver. */
    class Receiver : ChallengeStatusReceiver {
        val events = mutableListOf<Any>()
        override fun completed(completionEvent: CompletionEvent) { events.add(completionEvent) }
        override fun cancelled() { events.add("cancelled") }
        override fun timedout() { events.add("timedout") }
        override fun protocolError(protocolErrorEvent: ProtocolErrorEvent) { events.add(protocolErrorEvent) }
        override fun runtimeError(runtimeErrorEvent: RuntimeErrorEvent) { events.add(runtimeErrorEvent) }
    }

    private val context = RuntimeEnvironment.getApplication()
    private val acs = AcsServer(0)
    private val service = ThreeDS2ServiceImpl()
    private val receiver = Receiver()
    private lateinit var controller: ActivityController<ChallengeActivity>
    private lateinit var session: AcsServer.Session

    @After
    fun stop() {
        acs.close()
        ThreeDS2ServiceImpl.uiCustomization = null
    }

    /** The app's part: initialize, authenticate through the 3-D Secure server, then doChallenge. */
    private fun start(
        uiType: String,
        behaviour: String? = null,
        customization: UiCustomization? = null,
        beforeLaunch: () -> Unit = {}
    ): ChallengeActivity {
        service.initialize(context, ConfigParameters(), Locale.UK, customization)
        val transaction = service.createTransaction("F000000001", null)
        val parameters = transaction.getAuthenticationRequestParameters()
        val request = JSONObject()
            .put("sdkEphemPubKey", parameters.sdkEphemeralPublicKey)
            .put("sdkReferenceNumber", parameters.sdkReferenceNumber)
            .put("sdkTransID", parameters.sdkTransactionID)
            .put("messageVersion", parameters.messageVersion)
            .put("acsUiType", uiType)
            .put("behaviour", behaviour)
        val answer = JSONObject(post("${acs.url()}/authenticate", request.toString()))
        session = acs.sessions.getValue(answer.getString("acsTransID"))
        val challengeParameters = ChallengeParameters(
            threeDSServerTransactionID = answer.getString("threeDSServerTransID"),
            acsTransactionID = answer.getString("acsTransID"),
            acsRefNumber = answer.getString("acsRefNumber"),
            acsSignedContent = answer.getString("acsSignedContent")
        )
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        transaction.doChallenge(host, challengeParameters, receiver, 5)
        beforeLaunch()
        controller = Robolectric.buildActivity(ChallengeActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        return controller.get()
    }

    private fun post(url: String, body: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        return connection.inputStream.bufferedReader().readText()
    }

    /** Runs the main looper until the condition holds: ACS answers arrive from another thread. */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out; events: ${receiver.events}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun waitForScreen(activity: ChallengeActivity, id: Int) = waitFor { activity.findViewById<android.view.View>(id) != null }

    private fun submit(activity: ChallengeActivity) {
        activity.findViewById<Button>(R.id.submitAuthenticationButton).performClick()
        waitFor { receiver.events.isNotEmpty() }
    }

    @Test
    fun textChallengeCompletesWithTheRightCode() {
        val activity = start("01")
        waitForScreen(activity, R.id.challengeTextEntry)
        activity.findViewById<EditText>(R.id.challengeTextEntry).setText(session.code)
        submit(activity)

        val event = receiver.events.single() as CompletionEvent
        assertEquals(session.sdkTransID, event.sdkTransactionID)
        assertEquals("Y", event.transactionStatus)
        assertTrue(activity.isFinishing)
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
        val capture = shadowOf(webView).getJavascriptInterface(JS_FORM_CAPTURE) as FormCaptureJavascriptInterface
        capture.getFormData("otp=${session.code}&")
        waitFor { receiver.events.isNotEmpty() }
        assertEquals("Y", (receiver.events.single() as CompletionEvent).transactionStatus)
        assertEquals("otp=${session.code}&", session.received.last().getString("challengeHTMLDataEntry"))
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        waitFor { receiver.events.isNotEmpty() }
        assertEquals(listOf<Any>("timedout"), receiver.events)
        assertEquals("402", session.received.last().getString("errorCode"))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun invalidCResAndAcsErrorMessageAreProtocolErrors() {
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
    fun unreachableAcsIsARuntimeError() {
        val activity = start("01", beforeLaunch = { acs.close() })
        waitFor { receiver.events.isNotEmpty() }
        assertTrue(receiver.events.single() is RuntimeErrorEvent)
        assertTrue(activity.isFinishing)
    }
}
