/*
 * Builds device parameters from Settings.Secure, the package manager and the location service at
 * construction, recording each through the inherited setParameter as a string value or an
 * unavailability reason. Several keys are gated on Build.VERSION.SDK_INT, and on older levels they
 * get NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED without any lookup. The DeviceChecker is
 * consulted once, up front, for the install-packages permission, and that single flag later
 * decides the INSTALL_NON_MARKET_APPS branch. Null handling differs per key: some nulls map to
 * VALUE_RETURNED_IS_NULL_OR_BLANK and others to the not-supported reason.
 */
package com.talrono.judo3ds2.parameters.provider

import android.Manifest
import android.content.Context
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import com.talrono.judo3ds2.parameters.DeviceChecker
import com.talrono.judo3ds2.parameters.DeviceParameterType
import com.talrono.judo3ds2.parameters.DeviceParameterUnavailabilityReason
import com.talrono.judo3ds2.parameters.DeviceParameterUnavailabilityReason.NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED

/**
 * A [DeviceParametersProvider] that collects Device parameters from [Settings.Secure].
 */
class SettingsSecureDeviceParametersProvider(
    context: Context,
    device: DeviceChecker
) : RootDeviceParametersProvider() {

    init {
        // The && short-circuits, so below API 23 isPermissionGranted is never called. The flag is
        // true only when the level is at least M and the checker reports REQUEST_INSTALL_PACKAGES
        // as granted.
        val canRequestPackageInstalls =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && device.isPermissionGranted(Manifest.permission.REQUEST_INSTALL_PACKAGES)

        // The key is passed as a literal string rather than a Settings.Secure constant. Below
        // Lollipop no lookup is made and only the not-supported reason is recorded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Settings.Secure.getString(
                context.contentResolver,
                "accessibility_display_inversion_enabled"
            )?.let {
                setParameter(DeviceParameterType.ACCESSIBILITY_DISPLAY_INVERSION_ENABLED, it)
            } ?: setParameter(
                DeviceParameterType.ACCESSIBILITY_DISPLAY_INVERSION_ENABLED,
                reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
            )
        } else {
            setParameter(
                DeviceParameterType.ACCESSIBILITY_DISPLAY_INVERSION_ENABLED,
                reason = NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED
            )
        }

        // A null here is recorded as NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED, not
        // VALUE_RETURNED_IS_NULL_OR_BLANK. The same holds for ALLOWED_GEOLOCATION_ORIGINS,
        // ANDROID_ID, DEFAULT_INPUT_METHOD and ENABLED_INPUT_METHODS.
        @Suppress("DEPRECATION")
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED)?.let {
            setParameter(DeviceParameterType.ACCESSIBILITY_ENABLED, it)
        } ?: setParameter(
            DeviceParameterType.ACCESSIBILITY_ENABLED,
            reason = NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED
        )

        // ACCESSIBILITY_SPEAK_PASSWORD is never looked up and always carries the not-supported
        // reason.
        setParameter(
            DeviceParameterType.ACCESSIBILITY_SPEAK_PASSWORD,
            reason = NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED
        )

        @Suppress("DEPRECATION")
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ALLOWED_GEOLOCATION_ORIGINS)?.let {
            setParameter(DeviceParameterType.ALLOWED_GEOLOCATION_ORIGINS, it)
        } ?: setParameter(
            DeviceParameterType.ALLOWED_GEOLOCATION_ORIGINS,
            reason = NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED
        )

        // HardwareIds suppresses the lint warning on reading ANDROID_ID. The string is stored
        // exactly as returned.
        @Suppress("HardwareIds")
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.let {
            setParameter(DeviceParameterType.ANDROID_ID, it)
        } ?: setParameter(
            DeviceParameterType.ANDROID_ID,
            reason = NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED
        )

        @Suppress("DEPRECATION")
        Settings.Secure.getString(context.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD)?.let {
            setParameter(DeviceParameterType.DEFAULT_INPUT_METHOD, it)
        } ?: setParameter(
            DeviceParameterType.DEFAULT_INPUT_METHOD,
            reason = NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED
        )

        // ENABLED_ACCESSIBILITY_SERVICES and INPUT_METHOD_SELECTOR_VISIBILITY map a null to
        // VALUE_RETURNED_IS_NULL_OR_BLANK instead.
        @Suppress("DEPRECATION")
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES)?.let {
            setParameter(DeviceParameterType.ENABLED_ACCESSIBILITY_SERVICES, it)
        } ?: setParameter(
            DeviceParameterType.ENABLED_ACCESSIBILITY_SERVICES,
            reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
        )

        @Suppress("DEPRECATION")
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_INPUT_METHODS)?.let {
            setParameter(DeviceParameterType.ENABLED_INPUT_METHODS, it)
        } ?: setParameter(
            DeviceParameterType.ENABLED_INPUT_METHODS,
            reason = NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED
        )

        @Suppress("DEPRECATION")
        Settings.Secure.getString(context.contentResolver, Settings.Secure.INPUT_METHOD_SELECTOR_VISIBILITY)?.let {
            setParameter(DeviceParameterType.INPUT_METHOD_SELECTOR_VISIBILITY, it)
        } ?: setParameter(
            DeviceParameterType.INPUT_METHOD_SELECTOR_VISIBILITY,
            reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
        )

        // INSTALL_NON_MARKET_APPS is filled from PackageManager.canRequestPackageInstalls only on
        // API 26 and above, and only when the flag computed at the top is true; the Boolean
        // becomes "true" or "false". For example, API 30 with the permission granted and installs
        // not allowed gives "false". API 30 without the permission, or any level below 26, gives
        // the not-supported reason. Nothing is read from Settings for this parameter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (canRequestPackageInstalls) {
                setParameter(
                    DeviceParameterType.INSTALL_NON_MARKET_APPS,
                    context.applicationContext.packageManager.canRequestPackageInstalls().toString()
                )
            } else {
                setParameter(
                    DeviceParameterType.INSTALL_NON_MARKET_APPS,
                    reason = NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED
                )
            }
        } else {
            @Suppress("DEPRECATION")
            setParameter(
                DeviceParameterType.INSTALL_NON_MARKET_APPS,
                reason = NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED
            )
        }

        // The cast is to a non-null type, so a null from getSystemService would throw here and
        // abort construction.
        val locationManager = context.applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // LOCATION_MODE is reported as the boolean isLocationEnabled ("true" or "false"), not as a
        // mode number. Before API 28 only the reason is stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            setParameter(
                DeviceParameterType.LOCATION_MODE,
                locationManager.isLocationEnabled.toString()
            )
        } else {
            setParameter(
                DeviceParameterType.LOCATION_MODE,
                reason = NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED
            )
        }

        // Below Lollipop the key is skipped entirely, and on Lollipop and above a null result also
        // yields the not-supported reason. Both paths therefore give the same reason.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.SKIP_FIRST_USE_HINTS)?.let {
                setParameter(DeviceParameterType.SKIP_FIRST_USE_HINTS, it)
            } ?: setParameter(
                DeviceParameterType.SKIP_FIRST_USE_HINTS,
                reason = NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED
            )
        } else {
            @Suppress("DEPRECATION")
            setParameter(
                DeviceParameterType.SKIP_FIRST_USE_HINTS,
                reason = NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED
            )
        }

        // SYS_PROP_SETTING_VERSION is never read and always gets the not-supported reason.
        @Suppress("DEPRECATION")
        setParameter(DeviceParameterType.SYS_PROP_SETTING_VERSION, reason = NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED)

        // The TTS keys pass through whatever text the setting holds, and a null maps to
        // VALUE_RETURNED_IS_NULL_OR_BLANK. Pitch and rate are stored as strings and are not parsed
        // as numbers.
        @Suppress("DEPRECATION")
        Settings.Secure.getString(context.contentResolver, Settings.Secure.TTS_DEFAULT_PITCH)?.let {
            setParameter(DeviceParameterType.TTS_DEFAULT_PITCH, it)
        } ?: setParameter(
            DeviceParameterType.TTS_DEFAULT_PITCH,
            reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
        )

        @Suppress("DEPRECATION")
        Settings.Secure.getString(context.contentResolver, Settings.Secure.TTS_DEFAULT_RATE)?.let {
            setParameter(DeviceParameterType.TTS_DEFAULT_RATE, it)
        } ?: setParameter(
            DeviceParameterType.TTS_DEFAULT_RATE,
            reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
        )

        @Suppress("DEPRECATION")
        Settings.Secure.getString(context.contentResolver, Settings.Secure.TTS_DEFAULT_SYNTH)?.let {
            setParameter(DeviceParameterType.TTS_DEFAULT_SYNTH, it)
        } ?: setParameter(
            DeviceParameterType.TTS_DEFAULT_SYNTH,
            reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
        )

        // This is the last parameter set. Once init returns, every parameter type in this class
        // has been given exactly one value or reason.
        @Suppress("DEPRECATION")
        Settings.Secure.getString(context.contentResolver, Settings.Secure.TTS_ENABLED_PLUGINS)?.let {
            setParameter(DeviceParameterType.TTS_ENABLED_PLUGINS, it)
        } ?: setParameter(
            DeviceParameterType.TTS_ENABLED_PLUGINS,
            reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
        )
    }
}
