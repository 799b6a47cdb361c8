package com.talrono.judo3ds2.ui.challenge

import android.app.Activity
import android.os.Looper
import android.widget.Button
import com.talrono.judo3ds2.R
import com.talrono.judo3ds2.customization.UiCustomization
import com.talrono.judo3ds2.model.CompletionEvent
import com.talrono.judo3ds2.model.ConfigParameters
import com.talrono.judo3ds2.model.ProtocolErrorEvent
import com.talrono.judo3ds2.model.RuntimeErrorEvent
import com.talrono.judo3ds2.service.ThreeDS2ServiceImpl
import com.talrono.judo3ds2.transaction.challenge.ChallengeParameters
import com.talrono.judo3ds2.transaction.challenge.ChallengeStatusReceiver
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.AcsServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

/**
 * The app's part of a challenge against the access control server stand-in, as the tests and the
 * example run it.
 */
class ChallengeRun(private val acs: AcsServer) {

    /** Records what reaches the app's receiver. */
    class Receiver : ChallengeStatusReceiver {
        /**
         * Holds event objects, or the strings "cancelled" and "timedout" for the two callbacks
         * that carry no argument, hence a list of Any.
         */
        val events = mutableListOf<Any>()
        override fun completed(completionEvent: CompletionEvent) { events.add(completionEvent) }
        override fun cancelled() { events.add("cancelled") }
        override fun timedout() { events.add("timedout") }
        override fun protocolError(protocolErrorEvent: ProtocolErrorEvent) { events.add(protocolErrorEvent) }
        override fun runtimeError(runtimeErrorEvent: RuntimeErrorEvent) { events.add(runtimeErrorEvent) }
    }

    val context = RuntimeEnvironment.getApplication()
    val service = ThreeDS2ServiceImpl()
    val receiver = Receiver()
    lateinit var session: AcsServer.Session

    /** The app's part: initialize, authenticate through the 3-D Secure server, then doChallenge. */
    fun start(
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
        // The host only records the intent doChallenge started; building ChallengeActivity from
        // that intent with setup takes it through create, start and resume.
        return Robolectric.buildActivity(ChallengeActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    private fun post(url: String, body: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.doOutput = true
        connection.outputStream.use { it.write(body.toByteArray()) }
        // For a 400 answer, HttpURLConnection's inputStream throws an IOException, so a failed
        // authenticate fails start.
        return connection.inputStream.bufferedReader().readText()
    }

    /** Runs the main looper until the condition holds: ACS answers arrive from another thread. */
    fun waitFor(condition: () -> Boolean) {
        // A wall-clock limit of 10 seconds; once it passes, check throws with the events recorded
        // so far.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out; events: ${receiver.events}" }
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep lets the server's threads make progress between looper passes.
            Thread.sleep(10)
        }
    }

    fun waitForScreen(activity: ChallengeActivity, id: Int) = waitFor { activity.findViewById<android.view.View>(id) != null }

    fun submit(activity: ChallengeActivity) {
        activity.findViewById<Button>(R.id.submitAuthenticationButton).performClick()
        // Returns once any event has arrived, so callers can read the receiver's single event.
        waitFor { receiver.events.isNotEmpty() }
    }
}
