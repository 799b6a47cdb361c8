/*
 * Records build, firmware and OS-version fields during construction through the inherited
 * setParameter, so any null or blank Build value lands in the unavailable map. The
 * carrier-privilege and READ_PHONE_STATE checks made first decide whether the serial number may be
 * read. Several entries depend on the API level: for versions that lack a field the code records
 * an unavailable reason, except the ABI lists, which are then not recorded at all.
 */
package com.talrono.judo3ds2.parameters.provider

import android.content.Context
import android.os.Build
import android.telephony.TelephonyManager

import com.talrono.judo3ds2.parameters.DeviceChecker
import com.talrono.judo3ds2.parameters.DeviceParameterType
import com.talrono.judo3ds2.parameters.DeviceParameterUnavailabilityReason

internal class PhoneBuildDeviceParametersProvider(context: Context, device: DeviceChecker) :
    RootDeviceParametersProvider() {

    init {
        val phoneManager = context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // Below API 22 hasCarrierPrivileges is not called, so privileges count as not granted.
        val isCarrierPrivilegesGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            phoneManager.hasCarrierPrivileges()
        else
            false
        val isReadPhoneStatePermissionGranted = device
            .isPermissionGranted(android.Manifest.permission.READ_PHONE_STATE)

        setParameter(DeviceParameterType.BOARD, Build.BOARD)
        setParameter(DeviceParameterType.BOOTLOADER, Build.BOOTLOADER)
        setParameter(DeviceParameterType.BRAND, Build.BRAND)
        setParameter(DeviceParameterType.DEVICE, Build.DEVICE)
        setParameter(DeviceParameterType.DISPLAY, Build.DISPLAY)
        setParameter(DeviceParameterType.FINGERPRINT, Build.FINGERPRINT)
        setParameter(DeviceParameterType.HARDWARE, Build.HARDWARE)
        setParameter(DeviceParameterType.PHONE_BUILD_ID, Build.ID)
        setParameter(DeviceParameterType.MANUFACTURER, Build.MANUFACTURER)
        setParameter(DeviceParameterType.PRODUCT, Build.PRODUCT)

        val radioVersion = Build.getRadioVersion()
        if (radioVersion != null) {
            setParameter(DeviceParameterType.RADIO, radioVersion)
        } else {
            setParameter(
                DeviceParameterType.RADIO,
                reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
            )
        }
        // The serial is read only on API 26 or higher and only when either check above passed;
        // otherwise PROMPTING_USER_FOR_PERMISSION_NEEDED is stored. Any exception from getSerial,
        // such as a SecurityException, is stored as VALUE_RETURNED_IS_NULL_OR_BLANK instead of
        // escaping the constructor.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                (isCarrierPrivilegesGranted || isReadPhoneStatePermissionGranted)
            )
                setParameter(DeviceParameterType.SERIAL, Build.getSerial())
            else {
                setParameter(
                    DeviceParameterType.SERIAL,
                    reason = DeviceParameterUnavailabilityReason.PROMPTING_USER_FOR_PERMISSION_NEEDED
                )
            }
        } catch (e: Exception) {
            setParameter(
                DeviceParameterType.SERIAL,
                reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
            )
        }

        // Below API 21 neither ABI key is written, so both are absent from both maps rather than
        // marked unavailable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val abi32Bit = Build.SUPPORTED_32_BIT_ABIS
            val abi64Bit = Build.SUPPORTED_64_BIT_ABIS

            // Only the first listed ABI is kept, so ["armeabi-v7a", "armeabi"] gives
            // "armeabi-v7a"; an empty array, as on a device with no ABI of that width, is recorded
            // as unavailable.
            if (abi32Bit.isNotEmpty()) {
                setParameter(DeviceParameterType.SUPPORTED_32_BIT_ABIS, abi32Bit[0])
            } else {
                setParameter(
                    DeviceParameterType.SUPPORTED_32_BIT_ABIS,
                    reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
                )
            }
            if (abi64Bit.isNotEmpty()) {
                setParameter(DeviceParameterType.SUPPORTED_64_BIT_ABIS, abi64Bit[0])
            } else {
                setParameter(
                    DeviceParameterType.SUPPORTED_64_BIT_ABIS,
                    reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
                )
            }
        }
        setParameter(DeviceParameterType.TAGS, Build.TAGS)
        // Build time is stored as its millisecond number text.
        setParameter(DeviceParameterType.TIME, Build.TIME.toString())
        setParameter(DeviceParameterType.TYPE, Build.TYPE)
        setParameter(DeviceParameterType.USER, Build.USER)
        setParameter(DeviceParameterType.CODENAME, Build.VERSION.CODENAME)
        setParameter(DeviceParameterType.INCREMENTAL, Build.VERSION.INCREMENTAL)
        // PREVIEW_SDK_INT and SECURITY_PATCH need API 23; older versions get
        // NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            setParameter(DeviceParameterType.PREVIEW_SDK_INT, Build.VERSION.PREVIEW_SDK_INT.toString())
        else
            setParameter(
                DeviceParameterType.PREVIEW_SDK_INT,
                reason = DeviceParameterUnavailabilityReason.NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED
            )
        setParameter(DeviceParameterType.SDK_INT, Build.VERSION.SDK_INT.toString())
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            setParameter(DeviceParameterType.SECURITY_PATCH, Build.VERSION.SECURITY_PATCH)
        else
            setParameter(
                DeviceParameterType.SECURITY_PATCH,
                reason = DeviceParameterUnavailabilityReason.NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED
            )
    }
}
