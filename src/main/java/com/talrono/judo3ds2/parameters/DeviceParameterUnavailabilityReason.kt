package com.talrono.judo3ds2.parameters

/**
 * Why a device parameter has no value; the code goes into the device data's DPNA.
 */
enum class DeviceParameterUnavailabilityReason(val code: String) {
    /**
     * The code, not the constant name, is what the DPNA carries.
     */
    NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED("RE02"),
    PROMPTING_USER_FOR_PERMISSION_NEEDED("RE03"),
    VALUE_RETURNED_IS_NULL_OR_BLANK("RE04")
}
