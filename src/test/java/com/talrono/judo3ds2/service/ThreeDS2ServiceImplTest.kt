/*
 * Checks ThreeDS2ServiceImpl's lifecycle: initialize gathers device data and keeps the UI
 * customization, and a second initialize throws. Calls made before initialize, or after cleanup,
 * throw SDKNotInitializedException. Device warnings follow from the Build values that
 * Robolectric's ShadowBuild sets. The file also checks the input rules of ConfigParameters and
 * ToolbarCustomization setters.
 */
package com.talrono.judo3ds2.service

import android.app.Application
import android.content.ContextWrapper
import org.robolectric.RuntimeEnvironment
import com.google.gson.JsonParser
import com.talrono.judo3ds2.api.toJson
import com.talrono.judo3ds2.customization.ToolbarCustomization
import com.talrono.judo3ds2.customization.UiCustomization
import com.talrono.judo3ds2.exception.InvalidInputException
import com.talrono.judo3ds2.exception.SDKAlreadyInitializedException
import com.talrono.judo3ds2.exception.SDKNotInitializedException
import com.talrono.judo3ds2.model.ConfigParameters
import com.talrono.judo3ds2.model.DeviceData
import com.talrono.judo3ds2.model.WarningType
import com.talrono.judo3ds2.parameters.DeviceParametersGatheringServiceImpl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class ThreeDS2ServiceImplTest {

    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun initializeGathersDeviceDataAndKeepsCustomization() {
        val gathering = DeviceParametersGatheringServiceImpl()
        // The gathering service is injected so the test can read back the same device data the
        // service used.
        val service = ThreeDS2ServiceImpl().apply { parametersGatheringService = gathering }
        val customization = UiCustomization()

        service.initialize(context, ConfigParameters(), Locale.UK, customization)

        // The customization is kept on the class rather than on the instance, and it is the same
        // object that was passed in.
        assertSame(customization, ThreeDS2ServiceImpl.uiCustomization)
        val data: DeviceData = gathering.retrieveParameters(context)
        val json = JsonParser.parseString(data.toJson()).asJsonObject
        // The device data JSON has a "DD" section with "D001" = "Android" and more than 20
        // entries, a "DPNA" section, and "DV" = "1.4".
        assertEquals("Android", json.getAsJsonObject("DD")["D001"].asString)
        assertEquals("RE03", json.getAsJsonObject("DPNA")["A028"].asString)
        assertTrue(json.getAsJsonObject("DD").size() > 20)
        assertEquals("1.4", json["DV"].asString)
        // A second initialize throws even though this one passes a null customization.
        assertThrows(SDKAlreadyInitializedException::class.java) {
            service.initialize(context, ConfigParameters(), Locale.UK, null)
        }
    }

    @Test
    fun callsBeforeInitializeOrCleanupWithAnotherContextThrow() {
        val service = ThreeDS2ServiceImpl()
        assertThrows(SDKNotInitializedException::class.java) { service.getWarnings() }
        assertThrows(SDKNotInitializedException::class.java) { service.getSDKVersion() }
        assertThrows(SDKNotInitializedException::class.java) { service.createTransaction("F000000000", null) }
        assertThrows(SDKNotInitializedException::class.java) { service.cleanup(context) }

        service.initialize(context, ConfigParameters(), Locale.UK, null)
        assertEquals("2.2.0", service.getSDKVersion())
        // cleanup accepts only the very Context given to initialize. A ContextWrapper around the
        // same application is refused, and after a real cleanup, calls throw again.
        assertThrows(SDKNotInitializedException::class.java) { service.cleanup(ContextWrapper(context)) }
        service.cleanup(context)
        assertThrows(SDKNotInitializedException::class.java) { service.getWarnings() }
    }

    @Test
    fun warningsReportTheDevice() {
        // Release-keys tags with a generic emulator fingerprint should give the emulator warning
        // and neither the rooted nor the tampered one.
        ShadowBuild.setTags("release-keys")
        ShadowBuild.setFingerprint("generic/sdk_gphone/emulator:15")
        val service = ThreeDS2ServiceImpl()
        service.initialize(context, ConfigParameters(), Locale.UK, null)

        val ids = service.getWarnings().map { it.id }
        assertTrue(WarningType.IS_EMULATOR.id in ids)
        assertTrue(WarningType.IS_ROOTED.id !in ids)
        assertTrue(WarningType.INTEGRITY_TAMPERED.id !in ids)

        // cleanup comes first because initializing again without it throws.
        service.cleanup(context)
        // Test-keys tags with a non-generic fingerprint and "qcom" hardware should give exactly
        // one warning, the rooted one.
        ShadowBuild.setTags("test-keys")
        ShadowBuild.setFingerprint("acme/phone/phone:15/release-keys")
        ShadowBuild.setHardware("qcom")
        service.initialize(context, ConfigParameters(), Locale.UK, null)
        val warnings = service.getWarnings().map { it.id }
        assertEquals(listOf(WarningType.IS_ROOTED.id), warnings)
    }

    @Test
    fun configParametersAndCustomizationsValidateInput() {
        val parameters = ConfigParameters()
        // A null group stores an ungrouped parameter, which can later be read with either "" or
        // null as the group.
        parameters.addParam(null, "a", "1")
        parameters.addParam("g", "a", "2")
        // Adding the same group and key again replaces the value, so "3" wins over "2".
        parameters.addParam("g", "a", "3")
        assertEquals("1", parameters.getParamValue("", "a"))
        assertEquals("3", parameters.getParamValue("g", "a"))
        // removeParam returns the value it removed, and after that the lookup gives null.
        assertEquals("3", parameters.removeParam("g", "a"))
        assertNull(parameters.getParamValue("g", "a"))
        // a group named like an ungrouped parameter: each lookup keeps to its own kind
        parameters.addParam("a", "b", "4")
        assertEquals("4", parameters.getParamValue("a", "b"))
        assertEquals("4", parameters.removeParam("a", "b"))
        assertEquals("1", parameters.getParamValue(null, "a"))
        // An empty key or a null value is rejected with InvalidInputException.
        assertThrows(InvalidInputException::class.java) { parameters.addParam(null, "", "1") }
        assertThrows(InvalidInputException::class.java) { parameters.addParam(null, "a", null) }

        val toolbar = ToolbarCustomization()
        toolbar.backgroundColor = "#123456"
        // Colours must be in "#rrggbb" form, header text must not be empty and the font size must
        // be above 0. Rejected sets leave the earlier "#123456" in place.
        assertThrows(InvalidInputException::class.java) { toolbar.backgroundColor = "blue-ish" }
        assertThrows(InvalidInputException::class.java) { toolbar.headerText = "" }
        assertThrows(InvalidInputException::class.java) { toolbar.textFontSize = 0 }
        assertThrows(InvalidInputException::class.java) { toolbar.textColor = "#12" }
        assertEquals("#123456", toolbar.backgroundColor)
    }
}
