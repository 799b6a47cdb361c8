/*
 * Builds WiFi connection details and WiFi capability flags into the parameter store inherited from
 * RootDeviceParametersProvider, all during construction. The ACCESS_WIFI_STATE check gates
 * everything. Without it, every parameter is recorded as unavailable because the user must be
 * prompted for permission. With it, the connection fields are read inside a try block, and the
 * capability flags are chosen by SDK level. Each parameter ends up with either a string value or a
 * null value paired with an unavailability reason.
 */
package com.talrono.judo3ds2.parameters.provider

import android.Manifest.permission.ACCESS_WIFI_STATE
import android.content.Context
import android.content.Context.WIFI_SERVICE
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Build

import com.talrono.judo3ds2.parameters.DeviceChecker
import com.talrono.judo3ds2.parameters.DeviceParameterType.*
import com.talrono.judo3ds2.parameters.DeviceParameterUnavailabilityReason.*

/**
 * Gathers information about the device's ability to connect to a WiFi network and its state.
 */
class WifiDeviceParametersProvider(context: Context, device: DeviceChecker) : RootDeviceParametersProvider() {
    init {
        // The service is fetched through the application context, and the hard cast assumes
        // WIFI_SERVICE yields a WifiManager.
        val wifiManager = context.applicationContext.getSystemService(WIFI_SERVICE) as WifiManager

        if (device.isPermissionGranted(ACCESS_WIFI_STATE)) {
            try {
                val wifiInfo = wifiManager.connectionInfo
                setParameter(WIFI_MAC_ADDRESS, wifiInfo.macAddress)
                // Only BSSID is checked for null here. A missing BSSID is recorded with an
                // explicit reason rather than as a bare null value.
                wifiInfo.bssid?.let { setParameter(BSSID, it) } ?: setParameter(BSSID, null, VALUE_RETURNED_IS_NULL_OR_BLANK)
                setParameter(SSID, wifiInfo.ssid)
                // The integer network ID is stored as text, so an ID of -1 becomes "-1".
                setParameter(NETWORK_ID, wifiInfo.networkId.toString())
            } catch (exception: Exception) {
                // Any exception while reading connection info marks all four connection parameters
                // as needing permission, whichever call actually failed.
                setParameters(
                        listOf(
                                WIFI_MAC_ADDRESS,
                                BSSID,
                                SSID,
                                NETWORK_ID
                        ), PROMPTING_USER_FOR_PERMISSION_NEEDED
                )
            }

            // Checking the RTT feature requires API 28 or later. The boolean is stored as "true"
            // or "false".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setParameter(IS_DEVICE_TO_AP_RTT_SUPPORTED, context.packageManager.hasSystemFeature(PackageManager.FEATURE_WIFI_RTT).toString())
            } else {
                setParameter(IS_DEVICE_TO_AP_RTT_SUPPORTED, null, NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED)
            }

            // These WifiManager capability queries are only made from API 21 onward; older levels
            // mark all five as unsupported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                setParameter(IS_5GHZ_BAND_SUPPORTED, wifiManager.is5GHzBandSupported.toString())
                setParameter(IS_ENHANCED_POWER_REPORTING_SUPPORTED, wifiManager.isEnhancedPowerReportingSupported.toString())
                setParameter(IS_P2P_SUPPORTED, wifiManager.isP2pSupported.toString())
                setParameter(IS_PREFERRED_NETWORK_OFFLOAD_SUPPORTED, wifiManager.isPreferredNetworkOffloadSupported.toString())
                setParameter(IS_TDLS_SUPPORTED, wifiManager.isTdlsSupported.toString())
            } else {
                setParameters(
                        listOf(
                                IS_5GHZ_BAND_SUPPORTED,
                                IS_ENHANCED_POWER_REPORTING_SUPPORTED,
                                IS_P2P_SUPPORTED,
                                IS_PREFERRED_NETWORK_OFFLOAD_SUPPORTED,
                                IS_TDLS_SUPPORTED
                        ), NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED
                )
            }

            // This parameter is always marked unsupported once permission is granted, whatever the
            // SDK level.
            setParameter(IS_SCAN_ALWAYS_AVAILABLE, null, NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED)
        } else {
            // Without the permission, all eleven WiFi parameters are marked, including the
            // capability flags that do not read connection info.
            setParameters(
                    listOf(
                            WIFI_MAC_ADDRESS,
                            BSSID,
                            SSID,
                            NETWORK_ID,
                            IS_5GHZ_BAND_SUPPORTED,
                            IS_DEVICE_TO_AP_RTT_SUPPORTED,
                            IS_ENHANCED_POWER_REPORTING_SUPPORTED,
                            IS_P2P_SUPPORTED,
                            IS_PREFERRED_NETWORK_OFFLOAD_SUPPORTED,
                            IS_SCAN_ALWAYS_AVAILABLE,
                            IS_TDLS_SUPPORTED
                    ), PROMPTING_USER_FOR_PERMISSION_NEEDED
            )
        }
    }
}
