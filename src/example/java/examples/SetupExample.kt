/*
 * Initializes ThreeDS2ServiceImpl with default ConfigParameters and the UK locale. It prints
 * counts and a few entries of the gathered device data, the warnings and the SDK version, then
 * tries a second initialize and calls getWarnings after cleanup. Each step prints what it returned
 * or the class of what it threw.
 */
package examples

import com.google.gson.JsonParser
import com.talrono.judo3ds2.api.toJson
import com.talrono.judo3ds2.model.ConfigParameters
import com.talrono.judo3ds2.service.ThreeDS2ServiceImpl
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

/** 3-D Secure SDK setup: initialize, device data, warnings, version, a second initialize, cleanup. */
@RunWith(RobolectricTestRunner::class)
class SetupExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val service = ThreeDS2ServiceImpl()
        service.initialize(context, ConfigParameters(), Locale.UK, null)

        // the device data as the SDK encrypts it for the directory server (see TransactionExample)
        val json = JsonParser.parseString(service.parametersGatheringService.retrieveParameters(context).toJson()).asJsonObject
        // DD and DPNA are objects in the JSON from retrieveParameters; size counts their keys, and
        // a key that is absent prints as null.
        println("DD: ${json.getAsJsonObject("DD").size()} available, DPNA: ${json.getAsJsonObject("DPNA").size()} unavailable, DV ${json["DV"]}")
        listOf("D001", "D002", "D008", "A042", "A063").forEach { println("  DD $it = ${json.getAsJsonObject("DD")[it]}") }
        listOf("A028", "A069").forEach { println("  DPNA $it = ${json.getAsJsonObject("DPNA")[it]}") }
        println("warnings: ${service.getWarnings()}")
        println("SDK version: ${service.getSDKVersion()}")
        try {
            service.initialize(context, ConfigParameters(), Locale.UK, null)
        } catch (e: Exception) {
            println("second initialize: ${e.javaClass.simpleName}: ${e.message}")
        }
        service.cleanup(context)
        // runCatching keeps a throw from ending the test; with no throw, the line prints null.
        println("cleaned up; getWarnings now: ${runCatching { service.getWarnings() }.exceptionOrNull()?.javaClass?.simpleName}")
    }
}
