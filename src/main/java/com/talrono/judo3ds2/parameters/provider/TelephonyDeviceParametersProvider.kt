/*
 * Gathers telephony facts about the device once, while the object is being built, and records each
 * one through the inherited setParameter, either as a string value or as a
 * DeviceParameterUnavailabilityReason. The init block first works out carrier privileges and three
 * runtime-permission flags. It then hands those flags to private helpers, each of which records a
 * single DeviceParameterType. Every helper chooses between a real value, a null-or-blank reason, a
 * permission-prompt reason and a platform-version reason. The flags must be computed before any
 * helper runs, because the helpers only read them and never recompute them.
 */
package com.talrono.judo3ds2.parameters.provider

import android.content.Context
import android.os.Build
import android.telecom.TelecomManager
import android.telephony.TelephonyManager
import com.talrono.judo3ds2.parameters.DeviceChecker
import com.talrono.judo3ds2.parameters.DeviceParameterType
import com.talrono.judo3ds2.parameters.DeviceParameterUnavailabilityReason

/**
 * The context and device constructor parameters are plain parameters, not properties, so they are
 * visible only inside init and the helpers they are passed to. All parameter recording happens
 * inside init, so a finished instance already holds every telephony entry.
 */
class TelephonyDeviceParametersProvider(
    context: Context,
    device: DeviceChecker
) : RootDeviceParametersProvider() {

    init {
        // The cast is to a non-null type, so if the service lookup returned null the cast would
        // throw and construction would fail instead of recording anything.
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager

        // hasCarrierPrivileges exists only from API 22. The && short-circuits, so on older
        // versions the method is never called and the flag stays false.
        val hasCarrierPrivileges = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 &&
            telephonyManager.hasCarrierPrivileges()

        val hasReadPhoneStatePermission: Boolean
        val hasReadPhoneNumbersPermission: Boolean
        val hasSendSmsPermission: Boolean

        // The check is strictly greater than LOLLIPOP_MR1, so it passes only on API 23 and up,
        // where permissions are granted at run time. On API 22 and below all three flags are set
        // to true, because install-time permissions are treated as already held.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            hasSendSmsPermission = device.isPermissionGranted(android.Manifest.permission.SEND_SMS)
            hasReadPhoneStatePermission = device.isPermissionGranted(android.Manifest.permission.READ_PHONE_STATE)
            // READ_PHONE_NUMBERS only exists from API 26. On API 23–25 this flag is true, so the
            // line-number check there depends only on READ_PHONE_STATE and SEND_SMS.
            hasReadPhoneNumbersPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                device.isPermissionGranted(android.Manifest.permission.READ_PHONE_NUMBERS)
            } else {
                true
            }
        } else {
            hasSendSmsPermission = true
            hasReadPhoneStatePermission = true
            hasReadPhoneNumbersPermission = true
        }

        getDeviceId(hasReadPhoneStatePermission, hasCarrierPrivileges, telephonyManager)
        getSubscriberId(hasReadPhoneStatePermission, hasCarrierPrivileges, telephonyManager)
        getDeviceSoftwareInformation(hasReadPhoneStatePermission, hasCarrierPrivileges, telephonyManager)
        getGroupIdLevel1(hasReadPhoneStatePermission, hasCarrierPrivileges, telephonyManager)
        getLine1Number(
            hasReadPhoneStatePermission,
            hasReadPhoneNumbersPermission,
            hasSendSmsPermission,
            hasCarrierPrivileges,
            telephonyManager
        )
        getMmsUAProfUrl(telephonyManager)
        getMmsUserAgent(telephonyManager)
        // These three values are passed straight through with no null or permission check, so
        // whatever the manager returns, including an empty string, becomes the stored value.
        setParameter(DeviceParameterType.NETWORK_COUNTRY_ISO, telephonyManager.networkCountryIso)
        setParameter(DeviceParameterType.NETWORK_OPERATOR, telephonyManager.networkOperator)
        setParameter(DeviceParameterType.NETWORK_OPERATOR_NAME, telephonyManager.networkOperatorName)
        // Network type is read only when READ_PHONE_STATE or carrier privileges are held. A
        // SecurityException from the read is caught and recorded with the same permission-prompt
        // reason as the no-permission branch.
        if (hasReadPhoneStatePermission || hasCarrierPrivileges) {
            try {
                // The network type is an int constant, stored as its decimal text.
                setParameter(DeviceParameterType.NETWORK_TYPE, telephonyManager.networkType.toString())
            } catch (securityException: SecurityException) {
                setParameter(
                    DeviceParameterType.NETWORK_TYPE,
                    reason = DeviceParameterUnavailabilityReason.PROMPTING_USER_FOR_PERMISSION_NEEDED
                )
            }
        } else {
            setParameter(
                DeviceParameterType.NETWORK_TYPE,
                reason = DeviceParameterUnavailabilityReason.PROMPTING_USER_FOR_PERMISSION_NEEDED
            )
        }
        getPhoneCount(telephonyManager)
        // phoneType and simState below are stored as their numeric codes turned into text, not as
        // names.
        setParameter(DeviceParameterType.PHONE_TYPE, telephonyManager.phoneType.toString())
        setParameter(DeviceParameterType.SIM_COUNTRY_ISO, telephonyManager.simCountryIso)
        getSimOperator(telephonyManager)
        getSimOperatorName(telephonyManager)
        getSimSerialNumber(
            hasReadPhoneStatePermission,
            hasCarrierPrivileges,
            telephonyManager
        )
        setParameter(DeviceParameterType.SIM_STATE, telephonyManager.simState.toString())
        // Uses the same permission gate and SecurityException handling as NETWORK_TYPE above. Here
        // an exception is also recorded as a permission-prompt reason.
        if (hasReadPhoneStatePermission || hasCarrierPrivileges) {
            try {
                setParameter(DeviceParameterType.VOICE_MAIL_ALPHA_TAG, telephonyManager.voiceMailAlphaTag)
            } catch (securityException: SecurityException) {
                setParameter(
                    DeviceParameterType.VOICE_MAIL_ALPHA_TAG,
                    reason = DeviceParameterUnavailabilityReason.PROMPTING_USER_FOR_PERMISSION_NEEDED
                )
            }
        } else {
            setParameter(
                DeviceParameterType.VOICE_MAIL_ALPHA_TAG,
                reason = DeviceParameterUnavailabilityReason.PROMPTING_USER_FOR_PERMISSION_NEEDED
            )
        }
        getVoiceMailNumber(
            hasReadPhoneStatePermission,
            hasCarrierPrivileges,
            telephonyManager
        )
        // hasIccCard's Boolean becomes the text "true" or "false". The later capability checks use
        // the same format.
        setParameter(DeviceParameterType.HAS_ICC_NUMBER, telephonyManager.hasIccCard().toString())
        isHearingAidCompatibilitySupported(telephonyManager)
        setParameter(DeviceParameterType.IS_NETWORK_ROAMING, telephonyManager.isNetworkRoaming.toString())
        isSmsCapable(telephonyManager)
        // This helper takes the context rather than the TelephonyManager because TTY support is
        // read from TelecomManager.
        isTtySupported(hasReadPhoneStatePermission, context)
        isVoiceCapable(telephonyManager)
        isWorldPhone(hasReadPhoneStatePermission, telephonyManager)
    }

    /**
     * Records DEVICE_ID only on API 26 and up, when READ_PHONE_STATE or carrier privileges are
     * held. CDMA phones give their MEID and all other phone types give their IMEI. Without
     * permission, a null result and a SecurityException all end up with the null-or-blank reason.
     * API levels below 26 get the platform-version reason instead.
     */
    private fun getDeviceId(
        hasReadPhoneStatePermission: Boolean,
        hasCarrierPrivileges: Boolean,
        telephonyManager: TelephonyManager
    ) {
        if (hasReadPhoneStatePermission || hasCarrierPrivileges) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    // The identifier depends on the radio type. For example, a CDMA handset with
                    // MEID present stores the MEID, while a GSM handset falls to the imei branch.
                    if (telephonyManager.phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                        val meid = telephonyManager.meid

                        if (meid != null) {
                            setParameter(DeviceParameterType.DEVICE_ID, meid)
                        } else {
                            setParameter(
                                DeviceParameterType.DEVICE_ID,
                                reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
                            )
                        }
                    } else {
                        val imei = telephonyManager.imei

                        if (imei != null) {
                            setParameter(DeviceParameterType.DEVICE_ID, imei)
                        } else {
                            setParameter(
                                DeviceParameterType.DEVICE_ID,
                                reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
                            )
                        }
                    }
                } catch (securityException: SecurityException) {
                    setParameter(
                        DeviceParameterType.DEVICE_ID,
                        reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
                    )
                }
            } else {
                setParameter(
                    DeviceParameterType.DEVICE_ID,
                    reason = DeviceParameterUnavailabilityReason.NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED
                )
            }
        } else {
            setParameter(
                DeviceParameterType.DEVICE_ID,
                reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
            )
        }
    }

    /**
     * Reads subscriberId under the READ_PHONE_STATE or carrier-privilege gate. A null value or a
     * SecurityException is recorded as null-or-blank. Lacking both grants is recorded as a
     * permission-prompt reason, so callers can tell the two cases apart.
     */
    private fun getSubscriberId(
        hasReadPhoneStatePermission: Boolean,
        hasCarrierPrivileges: Boolean,
        telephonyManager: TelephonyManager
    ) {
        if (hasReadPhoneStatePermission || hasCarrierPrivileges) {
            try {
                val subscriberId = telephonyManager.subscriberId

                if (subscriberId != null) {
                    setParameter(DeviceParameterType.SUBSCRIBER_ID, subscriberId)
                } else {
                    setParameter(
                        DeviceParameterType.SUBSCRIBER_ID,
                        reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
                    )
                }
            } catch (securityException: SecurityException) {
                setParameter(
                    DeviceParameterType.SUBSCRIBER_ID,
                    reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
                )
            }
        } else {
            setParameter(
                DeviceParameterType.SUBSCRIBER_ID,
                reason = DeviceParameterUnavailabilityReason.PROMPTING_USER_FOR_PERMISSION_NEEDED
            )
        }
    }

    /**
     * Reads deviceSoftwareVersion behind the same permission gate and stores it under
     * DeviceParameterType.IMEI. A null value gets the null-or-blank reason and missing permission
     * gets the permission-prompt reason.
     */
    private fun getDeviceSoftwareInformation(
        hasReadPhoneStatePermission: Boolean,
        hasCarrierPrivileges: Boolean,
        telephonyManager: TelephonyManager
    ) {
        if (hasReadPhoneStatePermission || hasCarrierPrivileges) {
            val deviceSoftwareInformation = telephonyManager.deviceSoftwareVersion

            if (deviceSoftwareInformation != null) {
                setParameter(DeviceParameterType.IMEI, deviceSoftwareInformation)
            } else {
                setParameter(
                    DeviceParameterType.IMEI,
                    reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
                )
            }
        } else {
            setParameter(
                DeviceParameterType.IMEI,
                reason = DeviceParameterUnavailabilityReason.PROMPTING_USER_FOR_PERMISSION_NEEDED
            )
        }
    }

    /**
     * Reads groupIdLevel1 behind the same permission gate as the helpers above. It records null as
     * null-or-blank and missing permission as a permission-prompt reason.
     */
    private fun getGroupIdLevel1(
        hasReadPhoneStatePermission: Boolean,
        hasCarrierPrivileges: Boolean,
        telephonyManager: TelephonyManager
    ) {
        if (hasReadPhoneStatePermission || hasCarrierPrivileges) {
            val groupIdLevel1 = telephonyManager.groupIdLevel1

            if (groupIdLevel1 != null) {
                setParameter(DeviceParameterType.GROUP_IDENTIFIER_LEVEL_1, groupIdLevel1)
            } else {
                setParameter(
                    DeviceParameterType.GROUP_IDENTIFIER_LEVEL_1,
                    reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
                )
            }
        } else {
            setParameter(
                DeviceParameterType.GROUP_IDENTIFIER_LEVEL_1,
                reason = DeviceParameterUnavailabilityReason.PROMPTING_USER_FOR_PERMISSION_NEEDED
            )
        }
    }

    private fun getLine1Number(
        hasReadPhoneStatePermission: Boolean,
        hasReadPhoneNumbersPermission: Boolean,
        hasSendSmsPermission: Boolean,
        hasCarrierPrivileges: Boolean,
        telephonyManager: TelephonyManager
    ) {
        // && binds tighter than ||, so this reads as (state && numbers && sms) || carrier. For
        // example, with state and numbers granted, SMS denied and no privileges, the result is
        // false and the permission-prompt reason is stored. With carrier privileges true, the line
        // number is read whatever the three permissions are.
        if (hasReadPhoneStatePermission && hasReadPhoneNumbersPermission && hasSendSmsPermission || hasCarrierPrivileges) {
            val line1Number = telephonyManager.line1Number

            if (line1Number != null) {
                setParameter(DeviceParameterType.LINE_1_NUMBER, line1Number)
            } else {
                setParameter(
                    DeviceParameterType.LINE_1_NUMBER,
                    reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
                )
            }
        } else {
            setParameter(
                DeviceParameterType.LINE_1_NUMBER,
                reason = DeviceParameterUnavailabilityReason.PROMPTING_USER_FOR_PERMISSION_NEEDED
            )
        }
    }

    /**
     * MMS values need no permission here. Only a null result produces an unavailability reason. An
     * empty string is stored as a value.
     */
    private fun getMmsUAProfUrl(telephonyManager: TelephonyManager) {
        val mmsUAProfUrl = telephonyManager.mmsUAProfUrl

        if (mmsUAProfUrl != null) {
            setParameter(DeviceParameterType.MMS_UA_PROF_URL, mmsUAProfUrl)
        } else {
            setParameter(
                DeviceParameterType.MMS_UA_PROF_URL,
                reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
            )
        }
    }

    private fun getMmsUserAgent(telephonyManager: TelephonyManager) {
        val mmsUserAgent = telephonyManager.mmsUserAgent
        if (mmsUserAgent != null) {
            setParameter(DeviceParameterType.MMS_USER_AGENT, mmsUserAgent)
        } else {
            setParameter(
                DeviceParameterType.MMS_USER_AGENT,
                reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
            )
        }
    }

    /**
     * phoneCount exists from API 23. Earlier versions get the platform-version reason, and the
     * count is stored as decimal text.
     */
    private fun getPhoneCount(telephonyManager: TelephonyManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setParameter(DeviceParameterType.PHONE_COUNT, telephonyManager.phoneCount.toString())
        } else {
            setParameter(
                DeviceParameterType.PHONE_COUNT,
                reason = DeviceParameterUnavailabilityReason.NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED
            )
        }
    }

    private fun getSimOperator(telephonyManager: TelephonyManager) {
        // The operator is read only when the SIM reports SIM_STATE_READY. In any other state
        // nothing is read, and the null-or-blank reason is recorded directly.
        if (telephonyManager.simState == TelephonyManager.SIM_STATE_READY) {
            setParameter(DeviceParameterType.SIM_OPERATOR, telephonyManager.simOperator)
        } else {
            setParameter(
                DeviceParameterType.SIM_OPERATOR,
                reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
            )
        }
    }

    private fun getSimOperatorName(telephonyManager: TelephonyManager) {
        // Follows the same SIM_STATE_READY gate as getSimOperator, so a missing or locked SIM
        // gives the null-or-blank reason rather than an empty name.
        if (telephonyManager.simState == TelephonyManager.SIM_STATE_READY) {
            setParameter(DeviceParameterType.SIM_OPERATOR_NAME, telephonyManager.simOperatorName)
        } else {
            setParameter(
                DeviceParameterType.SIM_OPERATOR_NAME,
                reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
            )
        }
    }

    private fun getSimSerialNumber(
        hasReadPhoneStatePermission: Boolean,
        hasCarrierPrivileges: Boolean,
        telephonyManager: TelephonyManager
    ) {
        // Follows the same pattern as getSubscriberId. A SecurityException is folded into the
        // null-or-blank reason, and only missing permission or privileges produces the
        // permission-prompt reason.
        if (hasReadPhoneStatePermission || hasCarrierPrivileges) {
            try {
                val simSerialNumber = telephonyManager.simSerialNumber

                if (simSerialNumber != null) {
                    setParameter(DeviceParameterType.SIM_SERIAL_NUMBER, simSerialNumber)
                } else {
                    setParameter(
                        DeviceParameterType.SIM_SERIAL_NUMBER,
                        reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
                    )
                }
            } catch (securityException: SecurityException) {
                setParameter(
                    DeviceParameterType.SIM_SERIAL_NUMBER,
                    reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
                )
            }
        } else {
            setParameter(
                DeviceParameterType.SIM_SERIAL_NUMBER,
                reason = DeviceParameterUnavailabilityReason.PROMPTING_USER_FOR_PERMISSION_NEEDED
            )
        }
    }

    /**
     * Reads voiceMailNumber behind the READ_PHONE_STATE or carrier-privilege gate, with null
     * mapped to the null-or-blank reason.
     */
    private fun getVoiceMailNumber(
        hasReadPhoneStatePermission: Boolean,
        hasCarrierPrivileges: Boolean,
        telephonyManager: TelephonyManager
    ) {
        if (hasReadPhoneStatePermission || hasCarrierPrivileges) {
            val voiceMailNumber = telephonyManager.voiceMailNumber

            if (voiceMailNumber != null) {
                setParameter(DeviceParameterType.VOICE_MAIL_NUMBER, voiceMailNumber)
            } else {
                setParameter(
                    DeviceParameterType.VOICE_MAIL_NUMBER,
                    reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
                )
            }
        } else {
            setParameter(
                DeviceParameterType.VOICE_MAIL_NUMBER,
                reason = DeviceParameterUnavailabilityReason.PROMPTING_USER_FOR_PERMISSION_NEEDED
            )
        }
    }

    /**
     * isHearingAidCompatibilitySupported exists from API 23. Earlier versions get the
     * platform-version reason.
     */
    private fun isHearingAidCompatibilitySupported(telephonyManager: TelephonyManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            setParameter(
                DeviceParameterType.IS_HEARING_AID_COMPATIBILITY_SUPPORTED,
                telephonyManager.isHearingAidCompatibilitySupported.toString()
            )
        } else {
            setParameter(
                DeviceParameterType.IS_HEARING_AID_COMPATIBILITY_SUPPORTED,
                reason = DeviceParameterUnavailabilityReason.NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED
            )
        }
    }

    /**
     * isSmsCapable is read on API 21 and up. Below that the platform-version reason is recorded.
     */
    private fun isSmsCapable(telephonyManager: TelephonyManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setParameter(DeviceParameterType.IS_SMS_CAPABLE, telephonyManager.isSmsCapable.toString())
        } else {
            setParameter(
                DeviceParameterType.IS_SMS_CAPABLE,
                reason = DeviceParameterUnavailabilityReason.NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED
            )
        }
    }

    private fun isTtySupported(
        hasReadPhoneStatePermission: Boolean,
        context: Context
    ) {
        // Only READ_PHONE_STATE is checked here, not carrier privileges. A caller holding only
        // privileges therefore gets the permission-prompt reason.
        if (hasReadPhoneStatePermission) {
            // TTY support is read from TelecomManager on API 28 and up. With permission on an
            // older version, the platform-version reason is stored instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val telecomManager = context.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
                setParameter(DeviceParameterType.IS_TTY_MODE_SUPPORTED, telecomManager.isTtySupported.toString())
            } else {
                setParameter(
                    DeviceParameterType.IS_TTY_MODE_SUPPORTED,
                    reason = DeviceParameterUnavailabilityReason.NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED
                )
            }
        } else {
            setParameter(
                DeviceParameterType.IS_TTY_MODE_SUPPORTED,
                reason = DeviceParameterUnavailabilityReason.PROMPTING_USER_FOR_PERMISSION_NEEDED
            )
        }
    }

    /**
     * isVoiceCapable is read on API 22 and up. Below that the platform-version reason is recorded,
     * with no permission check.
     */
    private fun isVoiceCapable(telephonyManager: TelephonyManager) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            setParameter(DeviceParameterType.IS_VOICE_CAPABLE, telephonyManager.isVoiceCapable.toString())
        } else {
            setParameter(
                DeviceParameterType.IS_VOICE_CAPABLE,
                reason = DeviceParameterUnavailabilityReason.NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED
            )
        }
    }

    private fun isWorldPhone(
        hasReadPhoneStatePermission: Boolean,
        telephonyManager: TelephonyManager
    ) {
        // Like isTtySupported, this is gated on READ_PHONE_STATE alone, and the permission check
        // comes before the version check. For example, API 21 without permission records the
        // permission-prompt reason, not the platform-version reason.
        if (hasReadPhoneStatePermission) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                setParameter(DeviceParameterType.IS_WORLD_PHONE, telephonyManager.isWorldPhone.toString())
            } else {
                setParameter(
                    DeviceParameterType.IS_WORLD_PHONE,
                    reason = DeviceParameterUnavailabilityReason.NOT_SUPPORTED_BY_PLATFORM_VERSION_OR_DEPRECATED
                )
            }
        } else {
            setParameter(
                DeviceParameterType.IS_WORLD_PHONE,
                reason = DeviceParameterUnavailabilityReason.PROMPTING_USER_FOR_PERMISSION_NEEDED
            )
        }
    }
}
