/*
 * Runs one challenge. start puts the app's receiver in a static slot and launches the activity.
 * onCreate takes that receiver, arms a timeout counted in minutes and creates a
 * ChallengePresenter. Submit, resend, cancel, back and timeout become ChallengeAction values sent
 * to the presenter. The presenter calls back through navigate to show the HTML or native fragment
 * for each CRes, and through the outcome methods. Every outcome passes through end, which stops
 * the timer, tells the receiver at most once and finishes the activity.
 */
package com.talrono.judo3ds2.ui.challenge

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.talrono.judo3ds2.R
import com.talrono.judo3ds2.api.ApiService
import com.talrono.judo3ds2.api.model.AcsUiType
import com.talrono.judo3ds2.api.model.CRes
import com.talrono.judo3ds2.model.CompletionEvent
import com.talrono.judo3ds2.model.ProtocolErrorEvent
import com.talrono.judo3ds2.model.RuntimeErrorEvent
import com.talrono.judo3ds2.security.EncryptionService
import com.talrono.judo3ds2.service.ThreeDS2ServiceImpl
import com.talrono.judo3ds2.transaction.challenge.ChallengeStatusReceiver
import com.talrono.judo3ds2.transaction.challenge.ErrorMessage
import com.talrono.judo3ds2.ui.challenge.html.HtmlChallengeFragment
import com.talrono.judo3ds2.ui.challenge.model.ChallengeData
import com.talrono.judo3ds2.ui.challenge.model.ChallengeExtra
import com.talrono.judo3ds2.ui.challenge.nativeui.NativeChallengeFragment
import java.util.concurrent.TimeUnit

/**
 * Hosts the challenge screens: sends the user's actions to the ACS through ChallengePresenter and
 * hands the outcome to the app's receiver once.
 */
class ChallengeActivity : AppCompatActivity(), ChallengeView, ChallengeCallback {

    private lateinit var presenter: ChallengePresenter
    private var receiver: ChallengeStatusReceiver? = null
    private val timeoutHandler = Handler(Looper.getMainLooper())
    /**
     * On expiry a Timeout action goes to the presenter like any user action.
     */
    private val timeout = Runnable { presenter.send(ChallengeAction.Timeout) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.challenge_activity)
        // Taking the receiver and clearing the slot keeps a later start from sharing it; a launch
        // made without start leaves receiver null.
        receiver = pendingReceiver
        pendingReceiver = null

        // Without the extra the activity ends at once through runtimeError, before the button,
        // timer and presenter are set up.
        val extra: ChallengeExtra = intent.getParcelableExtra(EXTRA_CHALLENGE)
            ?: return runtimeError("ChallengeExtra cannot be null")

        findViewById<Button>(R.id.cancelButton).apply {
            ThreeDS2ServiceImpl.uiCustomization?.toolbarCustomization?.buttonText?.let { text = it }
            setOnClickListener { cancel() }
        }
        // challengeTimeOut is in minutes; for example, 5 becomes 300000 milliseconds.
        timeoutHandler.postDelayed(timeout, TimeUnit.MINUTES.toMillis(extra.challengeTimeOut.toLong()))
        presenter = ChallengePresenter(this, ApiService(), EncryptionService(), extra)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        cancel()
    }

    override fun onDestroy() {
        // Drops a pending timeout so it cannot fire after the activity is gone.
        timeoutHandler.removeCallbacks(timeout)
        super.onDestroy()
    }

    private fun cancel() {
        presenter.send(ChallengeAction.Cancel)
    }

    /** Asks the ACS to send the challenge code again. */
    internal fun resend() {
        presenter.send(ChallengeAction.Resend)
    }

    override fun onSubmit(challengeData: ChallengeData) {
        presenter.send(ChallengeAction.Submit(challengeData))
    }

    /**
     * An exception with no message is reported by its toString.
     */
    override fun onSubmitError(exception: Exception) {
        runtimeError(exception.message ?: exception.toString())
    }

    override fun navigate(cRes: CRes, challengeExtra: ChallengeExtra) {
        // Any acsUiType other than the HTML value gets the native fragment.
        val fragment = if (cRes.acsUiType == AcsUiType.HTML.value) HtmlChallengeFragment() else NativeChallengeFragment()
        fragment.arguments = Bundle().apply {
            putParcelable("CRES_KEY", cRes)
            putParcelable("CHALLENGE_EXTRA_KEY", challengeExtra)
        }
        // commitAllowingStateLoss lets the swap happen after state is saved, where commit would
        // throw; the change may then be lost on restore.
        supportFragmentManager.beginTransaction()
            .replace(R.id.challengeFragmentContainer, fragment)
            .commitAllowingStateLoss()
    }

    override fun challengeCompleted(sdkTransId: String, transStatus: String) =
        end { it.completed(CompletionEvent(sdkTransId, transStatus)) }

    override fun protocolError(sdkTransactionId: String, errorMessage: ErrorMessage) =
        end { it.protocolError(ProtocolErrorEvent(sdkTransactionId, errorMessage)) }

    override fun runtimeError(message: String, errorCode: String?) =
        end { it.runtimeError(RuntimeErrorEvent(errorCode, message)) }

    override fun cancelled() = end { it.cancelled() }

    override fun timedOut() = end { it.timedout() }

    /** Hands the outcome to the receiver, once, and closes the challenge. */
    private fun end(notify: (ChallengeStatusReceiver) -> Unit) {
        // The timer is stopped first, so it cannot send a Timeout into a finished challenge.
        timeoutHandler.removeCallbacks(timeout)
        // Clearing receiver right after the call turns any later outcome into a no-op, so the app
        // hears exactly once.
        receiver?.let(notify)
        receiver = null
        finish()
    }

    companion object {
        private const val EXTRA_CHALLENGE = "CHALLENGE_EXTRA"

        /** A receiver can't travel in an Intent, so it waits here for the activity it starts. */
        private var pendingReceiver: ChallengeStatusReceiver? = null

        /**
         * The activity must be launched this way; starting it directly leaves it with no receiver,
         * and outcomes go unreported.
         */
        fun start(activity: Activity, receiver: ChallengeStatusReceiver, challengeExtra: ChallengeExtra) {
            pendingReceiver = receiver
            activity.startActivity(
                Intent(activity, ChallengeActivity::class.java).putExtra(EXTRA_CHALLENGE, challengeExtra)
            )
        }
    }
}
