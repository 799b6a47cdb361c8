/*
 * Runs the TEXT challenge twice against a local AcsServer, once typing the code the session holds
 * and once a fixed wrong code, and prints the events the receiver collected each time. use closes
 * the server when the block ends.
 */
package examples

import android.widget.EditText
import com.talrono.judo3ds2.R
import com.talrono.judo3ds2.ui.challenge.ChallengeRun
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.AcsServer

/** 3-D Secure SDK challenge: a TEXT challenge against the ACS stand-in, with the right code, then a wrong one. */
@RunWith(RobolectricTestRunner::class)
class ChallengeExample {
    @Test
    fun run() {
        AcsServer(0).use { acs ->
            println("ACS stand-in at ${acs.url()}")
            val run = ChallengeRun(acs)
            for (right in listOf(true, false)) {
                val activity = run.start("01")
                run.waitForScreen(activity, R.id.challengeTextEntry)
                val code = if (right) run.session.code else "000000"
                println("challenge screen shown; typing ${if (right) "the code the ACS sent" else "a wrong code"}: $code")
                activity.findViewById<EditText>(R.id.challengeTextEntry).setText(code)
                run.submit(activity)
                println("receiver got: ${run.receiver.events}")
                // Clearing the events and cleaning up the service after each round keeps the
                // second round's output apart from the first.
                run.receiver.events.clear()
                run.service.cleanup(run.context)
            }
        }
    }
}
