/*
 * Contract for one authentication session: its request parameters, running a challenge, a progress
 * view, and closing.
 */
package com.talrono.judo3ds2.transaction

import android.app.Activity
import com.talrono.judo3ds2.transaction.challenge.ChallengeParameters
import com.talrono.judo3ds2.transaction.challenge.ChallengeStatusReceiver
import com.talrono.judo3ds2.ui.views.ProgressDialog

/**
 * One authentication session, created by ThreeDS2Service.createTransaction.
 */
interface Transaction {
    fun getAuthenticationRequestParameters(): AuthenticationRequestParameters

    fun doChallenge(
        currentActivity: Activity,
        challengeParameters: ChallengeParameters,
        challengeStatusReceiver: ChallengeStatusReceiver,
        timeOut: Int
    )

    /**
     * The dialog returned cannot be dismissed by the user while the app waits on its server.
     */
    fun getProgressView(currentActivity: Activity): ProgressDialog

    fun close()
}
