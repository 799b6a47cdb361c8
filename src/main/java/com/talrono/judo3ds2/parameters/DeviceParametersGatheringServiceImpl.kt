/*
 * Builds the seven providers for the given context and merges their available and unavailable
 * parameters. It adds their warnings to the device checker's own. The merged warnings are kept in
 * a field, so getWarnings returns them only after retrieveParameters has run. Before that, or
 * after cleanUp, it returns an empty list.
 */
package com.talrono.judo3ds2.parameters

import android.content.Context
import com.talrono.judo3ds2.MAX_SUPPORTED_MESSAGE_VERSION
import com.talrono.judo3ds2.SharedPreferenceHelper
import com.talrono.judo3ds2.model.DeviceData
import com.talrono.judo3ds2.model.Warning
import com.talrono.judo3ds2.parameters.provider.PackageManagerDeviceParametersProvider
import com.talrono.judo3ds2.parameters.provider.PhoneBuildDeviceParametersProvider
import com.talrono.judo3ds2.parameters.provider.PlatformProviderSpecificParametersProvider
import com.talrono.judo3ds2.parameters.provider.SettingsGlobalDeviceParametersProvider
import com.talrono.judo3ds2.parameters.provider.SettingsSecureDeviceParametersProvider
import com.talrono.judo3ds2.parameters.provider.TelephonyDeviceParametersProvider
import com.talrono.judo3ds2.parameters.provider.WifiDeviceParametersProvider

/**
 * Runs every provider and merges what they gather into one DeviceData.
 */
class DeviceParametersGatheringServiceImpl : DeviceParametersGatheringService {

    private var warnings: List<Warning> = emptyList()

    override fun retrieveParameters(context: Context): DeviceData {
        val device = DeviceChecker(context)
        val providers = listOf(
            PackageManagerDeviceParametersProvider(context),
            PhoneBuildDeviceParametersProvider(context, device),
            PlatformProviderSpecificParametersProvider(context, SharedPreferenceHelper(context)),
            SettingsGlobalDeviceParametersProvider(context),
            SettingsSecureDeviceParametersProvider(context, device),
            TelephonyDeviceParametersProvider(context, device),
            WifiDeviceParametersProvider(context, device)
        )
        val available = mutableMapOf<String, String>()
        val unavailable = mutableMapOf<String, String>()
        // Device checker warnings go in first, so distinctBy keeps the checker's copy when a
        // provider reports a warning with the same id.
        val gatheredWarnings = device.getWarnings().toMutableList()
        providers.map { it.retrieveParameters() }.forEach {
            // Merged with putAll, so when two providers report the same key, the later one in the
            // list wins.
            available.putAll(it.available)
            unavailable.putAll(it.unavailable)
            gatheredWarnings.addAll(it.warnings)
        }
        // Keeps the first warning for each id. For example, rooted from the checker and rooted
        // from a provider become one entry.
        warnings = gatheredWarnings.distinctBy { it.id }
        // The device data carries only the warning ids; the full warnings stay in the field for
        // getWarnings.
        return DeviceData(available, unavailable, warnings.map { it.id })
    }

    override fun getWarnings(): List<Warning> = warnings

    /**
     * Only the warnings are cleared; no device data is held between calls.
     */
    override fun cleanUp() {
        warnings = emptyList()
    }

    override fun getSDKVersion(): String = MAX_SUPPORTED_MESSAGE_VERSION
}
