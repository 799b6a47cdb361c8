/*
 * Reads a fixed set of Settings.Global keys during construction and records each one on the
 * inherited RootDeviceParametersProvider through setParameter. Each result is either the raw
 * string the system returned or an unavailability reason. Every parameter type handled here gets
 * exactly one setParameter call on each path, so each key ends up with a value or a reason, never
 * both and never neither. This class reads nothing after init, so the values reflect the settings
 * at the moment the object was built. Picking up later changes needs a new instance.
 */
package com.talrono.judo3ds2.parameters.provider

import android.content.Context
import android.provider.Settings
import com.talrono.judo3ds2.parameters.DeviceParameterType
import com.talrono.judo3ds2.parameters.DeviceParameterUnavailabilityReason
import com.talrono.judo3ds2.parameters.DeviceParameterUnavailabilityReason.NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED

/**
 * A [DeviceParametersProvider] that collects Device parameters from [Settings.Global].
 */
class SettingsGlobalDeviceParametersProvider(context: Context) : RootDeviceParametersProvider() {

    /**
     * All work happens in init, and context is used only here; it is not kept as a property. Each
     * block writes its own parameter type and none reads another block's result.
     */
    init {
        // getString returns the stored text or null when the key has no entry. For example, "1"
        // becomes setParameter(ADB_ENABLED, "1"), while null becomes the
        // VALUE_RETURNED_IS_NULL_OR_BLANK reason. An empty string is not null, so it is stored as
        // a value. Because ?: tests what let returns, the reason branch would also run if
        // setParameter's result were null.
        Settings.Global.getString(context.contentResolver, Settings.Global.ADB_ENABLED)?.let {
            setParameter(DeviceParameterType.ADB_ENABLED, it)
        } ?: setParameter(
            DeviceParameterType.ADB_ENABLED,
            reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
        )

        // The same null-to-reason pattern repeats for each key below. A new Global key should
        // follow it so that its parameter type still receives exactly one call.
        Settings.Global.getString(context.contentResolver, Settings.Global.AIRPLANE_MODE_RADIOS)?.let {
            setParameter(DeviceParameterType.AIRPLANE_MODE_RADIOS, it)
        } ?: setParameter(
            DeviceParameterType.AIRPLANE_MODE_RADIOS,
            reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
        )

        Settings.Global.getString(context.contentResolver, Settings.Global.ALWAYS_FINISH_ACTIVITIES)?.let {
            setParameter(DeviceParameterType.ALWAYS_FINISH_ACTIVITIES, it)
        } ?: setParameter(
            DeviceParameterType.ALWAYS_FINISH_ACTIVITIES,
            reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
        )

        Settings.Global.getString(context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE)?.let {
            setParameter(DeviceParameterType.ANIMATOR_DURATION_SCALE, it)
        } ?: setParameter(
            DeviceParameterType.ANIMATOR_DURATION_SCALE,
            reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
        )

        Settings.Global.getString(context.contentResolver, Settings.Global.AUTO_TIME)?.let {
            setParameter(DeviceParameterType.AUTO_TIME, it)
        } ?: setParameter(
            DeviceParameterType.AUTO_TIME,
            reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
        )

        Settings.Global.getString(context.contentResolver, Settings.Global.AUTO_TIME_ZONE)?.let {
            setParameter(DeviceParameterType.AUTO_TIME_ZONE, it)
        } ?: setParameter(
            DeviceParameterType.AUTO_TIME_ZONE,
            reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
        )

        Settings.Global.getString(context.contentResolver, Settings.Global.DATA_ROAMING)?.let {
            setParameter(DeviceParameterType.DATA_ROAMING, it)
        } ?: setParameter(
            DeviceParameterType.DATA_ROAMING,
            reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
        )

        Settings.Global.getString(context.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED)?.let {
            setParameter(DeviceParameterType.DEVELOPMENT_SETTINGS_ENABLED, it)
        } ?: setParameter(
            DeviceParameterType.DEVELOPMENT_SETTINGS_ENABLED,
            reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
        )

        Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_PROVISIONED)?.let {
            setParameter(DeviceParameterType.DEVICE_PROVISIONED, it)
        } ?: setParameter(
            DeviceParameterType.DEVICE_PROVISIONED,
            reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
        )

        // HTTP_PROXY is stored as whatever text the setting holds, with no parsing or checking of
        // host or port.
        Settings.Global.getString(context.contentResolver, Settings.Global.HTTP_PROXY)?.let {
            setParameter(DeviceParameterType.HTTP_PROXY, it)
        } ?: setParameter(
            DeviceParameterType.HTTP_PROXY,
            reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
        )

        Settings.Global.getString(context.contentResolver, Settings.Global.NETWORK_PREFERENCE)?.let {
            setParameter(DeviceParameterType.NETWORK_PREFERENCE, it)
        } ?: setParameter(
            DeviceParameterType.NETWORK_PREFERENCE,
            reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
        )

        Settings.Global.getString(context.contentResolver, Settings.Global.STAY_ON_WHILE_PLUGGED_IN)?.let {
            setParameter(DeviceParameterType.STAY_ON_WHILE_PLUGGED_IN, it)
        } ?: setParameter(
            DeviceParameterType.STAY_ON_WHILE_PLUGGED_IN,
            reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
        )

        Settings.Global.getString(context.contentResolver, Settings.Global.TRANSITION_ANIMATION_SCALE)?.let {
            setParameter(DeviceParameterType.TRANSITION_ANIMATION_SCALE, it)
        } ?: setParameter(
            DeviceParameterType.TRANSITION_ANIMATION_SCALE,
            reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
        )

        Settings.Global.getString(context.contentResolver, Settings.Global.USB_MASS_STORAGE_ENABLED)?.let {
            setParameter(DeviceParameterType.USB_MASS_STORAGE_ENABLED, it)
        } ?: setParameter(
            DeviceParameterType.USB_MASS_STORAGE_ENABLED,
            reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
        )

        // The suppression covers the deprecated USE_GOOGLE_MAIL constant. Reading it still goes
        // through getString and the same null fallback.
        @Suppress("DEPRECATION")
        Settings.Global.getString(context.contentResolver, Settings.Global.USE_GOOGLE_MAIL)?.let {
            setParameter(DeviceParameterType.USE_GOOGLE_MAIL, it)
        } ?: setParameter(
            DeviceParameterType.USE_GOOGLE_MAIL,
            reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
        )

        Settings.Global.getString(context.contentResolver, Settings.Global.WAIT_FOR_DEBUGGER)?.let {
            setParameter(DeviceParameterType.WAIT_FOR_DEBUGGER, it)
        } ?: setParameter(
            DeviceParameterType.WAIT_FOR_DEBUGGER,
            reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
        )

        // WIFI_NETWORKS_AVAILABLE_NOTIFICATION_ON is never read from Settings. It is always
        // reported with the NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED reason on every API
        // level.
        setParameter(
            DeviceParameterType.WIFI_NETWORKS_AVAILABLE_NOTIFICATION_ON,
            reason = NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED
        )
    }
}
