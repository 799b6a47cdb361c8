/*
 * Builds the platform-level entries during construction through the inherited setParameter. Some
 * values come from the device, its configuration and the shared-preference helper, while others
 * are fixed constants or fixed unavailable reasons. Input types are built up as a list of codes
 * and serialized with toJson, as are the languages.
 */
package com.talrono.judo3ds2.parameters.provider

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager

import androidx.core.os.LocaleListCompat

import com.talrono.judo3ds2.SharedPreferenceHelper
import com.talrono.judo3ds2.api.toJson
import com.talrono.judo3ds2.parameters.DeviceParameterType
import com.talrono.judo3ds2.parameters.DeviceParameterUnavailabilityReason

import java.util.TimeZone

internal class PlatformProviderSpecificParametersProvider(
    context: Context,
    sharedPreferenceHelper: SharedPreferenceHelper
) : RootDeviceParametersProvider() {

    init {
        setParameter(DeviceParameterType.PROVIDER_PLATFORM, "Android")
        setParameter(DeviceParameterType.PROVIDER_DEVICE_MODEL, Build.MODEL)
        setParameter(DeviceParameterType.PROVIDER_OS_NAME, Build.VERSION.RELEASE)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Uses the first entry of the configuration locale list, which needs API 24; earlier
            // versions record NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED.
            setParameter(DeviceParameterType.PROVIDER_LOCALE, context.resources.configuration.locales[0].toLanguageTag())
        } else {
            setParameter(
                DeviceParameterType.PROVIDER_LOCALE,
                reason = DeviceParameterUnavailabilityReason.NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED
            )
        }

        setParameter(DeviceParameterType.PROVIDER_TIMEZONE, TimeZone.getDefault().displayName)

        val defaultDisplay = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val displayMetrics = DisplayMetrics()
        defaultDisplay.getMetrics(displayMetrics)
        // Resolution is width then height in pixels from the default display, for example
        // "1080x2340".
        setParameter(DeviceParameterType.PROVIDER_SCREEN_RESOLUTION, "${displayMetrics.widthPixels}x${displayMetrics.heightPixels}")

        // The id comes from sharedPreferenceHelper and is requested again below for
        // PROVIDER_ORIGINATING_DEVICE_ID.
        val guid = sharedPreferenceHelper.getOrGenerateNewSdkAppId()
        setParameter(DeviceParameterType.PROVIDER_DEVICE_ID, guid)

        // Input type codes derived from the hardware keyboard and the enabled input methods
        val inputTypes = arrayListOf<String>()
        // A missing setting becomes an empty string, so neither substring check below matches and
        // only the keyboard code is stored.
        val enabledInputMethods = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_INPUT_METHODS) ?: ""

        if (context.resources.configuration.keyboard == Configuration.KEYBOARD_NOKEYS) {
            inputTypes.add("02")
        } else {
            inputTypes.add("01")
        }

        // Checks are plain substring matches on the enabled methods string; for example, no
        // hardware keyboard plus an entry containing "voice" gives ["02", "04"], which toJson then
        // serializes.
        if (enabledInputMethods.contains("voice")) inputTypes.add("04")

        if (enabledInputMethods.contains("gesture")) inputTypes.add("05")

        if (inputTypes.isNotEmpty()) {
            setParameter(DeviceParameterType.PROVIDER_INPUT_TYPE, inputTypes.toJson())
        } else {
            setParameter(
                DeviceParameterType.PROVIDER_INPUT_TYPE,
                reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
            )
        }

        // This entry, the user id and the device type are always recorded as unavailable with
        // VALUE_RETURNED_IS_NULL_OR_BLANK.
        setParameter(
                DeviceParameterType.PROVIDER_OUTPUT_TYPE,
                reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
        )
        setParameter(DeviceParameterType.PROVIDER_LOGO_PREFERENCE_COLOUR, "01")
        // toLanguageTags returns one comma-separated string, so "en-GB,fr-FR" is split into
        // ["en-GB", "fr-FR"] before serialization.
        setParameter(DeviceParameterType.PROVIDER_LANGUAGES, LocaleListCompat.getDefault().toLanguageTags().split(",").toJson())
        setParameter(
            DeviceParameterType.PROVIDER_USER_ID,
            reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
        )
        setParameter(
            DeviceParameterType.PROVIDER_DEVICE_TYPE,
            reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
        )
        setParameter(DeviceParameterType.PROVIDER_ORIGINATING_DEVICE_ID, sharedPreferenceHelper.getOrGenerateNewSdkAppId())
    }
}
