package com.talrono.judo3ds2.model

/**
 * Enum class that represents all the security warnings.
 */
enum class WarningType(val id: String, val message: String, val severity: Severity) {

    /**
     * SW01: Indicates that the SDK has determined that the device is jailbroken.
     */
    IS_ROOTED("SW01", "The device is jailbroken.", Severity.HIGH),

    /**
     * SW02: Indicates that the SDK library has been tampered with.
     */
    INTEGRITY_TAMPERED("SW02", "The integrity of the SDK has been tampered.", Severity.HIGH),

    /**
     * SW03: Indicates that the SDK is executing in an emulator.
     */
    IS_EMULATOR("SW03", "An emulator is being used to run the App.", Severity.HIGH),

    /**
     * SW04: Indicates that a debugger is attached while the SDK is executing.
     */
    DEBUGGER_ATTACHED("SW04", "A debugger is attached to the App.", Severity.MEDIUM),

    /**
     * SW05: Indicates that the OS or the OS version is not supported.
     */
    OS_NOT_SUPPORTED("SW05", "The OS or the OS version is not supported.", Severity.HIGH)
}
