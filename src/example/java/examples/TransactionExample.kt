/*
 * Creates a transaction for each of two directory server IDs on an initialized
 * ThreeDS2ServiceImpl. For each, it parses the device data as a compact JWE to print its header
 * and prints the other authentication request parameters. It then tries a nine-character ID and
 * prints any exception.
 */
package examples

import com.nimbusds.jose.JWEObject
import com.talrono.judo3ds2.model.ConfigParameters
import com.talrono.judo3ds2.service.ThreeDS2ServiceImpl
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Locale

/** 3-D Secure SDK transaction: authentication request parameters for an RSA and an EC directory server. */
@RunWith(RobolectricTestRunner::class)
class TransactionExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val service = ThreeDS2ServiceImpl()
        service.initialize(context, ConfigParameters(), Locale.UK, null)
        for (id in listOf("F000000000", "F000000001")) {
            val parameters = service.createTransaction(id, null).getAuthenticationRequestParameters()
            // JWEObject.parse only reads the compact form; the payload stays encrypted, so just
            // the header and the length are shown.
            val jwe = JWEObject.parse(parameters.deviceData)
            println("directory server $id: sdkTransID ${parameters.sdkTransactionID}, sdkAppID ${parameters.sdkAppID}")
            println("  device data JWE header ${jwe.header.toJSONObject()}, ${parameters.deviceData.length} characters")
            println("  sdkEphemPubKey ${parameters.sdkEphemeralPublicKey}")
            println("  reference ${parameters.sdkReferenceNumber}, message version ${parameters.messageVersion}")
        }
        try {
            // The valid IDs have ten characters, F followed by nine digits; this one has one zero
            // fewer.
            service.createTransaction("F00000000", null)
        } catch (e: Exception) {
            println("malformed ID: ${e.javaClass.simpleName}: ${e.message}")
        }
        service.cleanup(context)
    }
}
