/*
 * Answers permission queries for the parameter providers and runs the device checks for root,
 * emulator, debugger and OS level. getWarnings turns each failed check into a Warning. Every check
 * reads Build, Debug or the file system again on each call, so nothing is cached.
 */
package com.talrono.judo3ds2.parameters

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Debug
import com.talrono.judo3ds2.model.Warning
import com.talrono.judo3ds2.model.WarningType
import java.io.File

/**
 * Permission checks for the providers, and the device checks behind the security warnings.
 */
class DeviceChecker(private val context: Context) {

    /**
     * Covers both the calling process and this one; any result other than granted counts as
     * denied.
     */
    fun isPermissionGranted(permission: String): Boolean =
        context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

    fun isRooted(): Boolean {
        val tags = Build.TAGS
        // A build signed with test keys counts as rooted before any file is looked at; a null TAGS
        // skips this test.
        if (tags != null && tags.contains("test-keys")) return true
        // Otherwise the device is rooted if any one of the listed paths exists.
        return ROOT_FILES.any { File(it).exists() }
    }

    /**
     * A single substring match in fingerprint, hardware, model or product is enough.
     */
    fun isEmulator(): Boolean =
        Build.FINGERPRINT.startsWith("generic") ||
            Build.FINGERPRINT.startsWith("unknown") ||
            Build.FINGERPRINT.contains("emulator") ||
            Build.HARDWARE.contains("goldfish") ||
            Build.HARDWARE.contains("ranchu") ||
            Build.MODEL.contains("Emulator") ||
            Build.MODEL.contains("Android SDK built for") ||
            Build.PRODUCT.contains("sdk")

    fun isDebuggerAttached(): Boolean = Debug.isDebuggerConnected() || Debug.waitingForDebugger()

    fun isOsSupported(): Boolean = Build.VERSION.SDK_INT >= MIN_SUPPORTED_SDK

    /**
     * Warnings come out in a fixed order: rooted, emulator, debugger, unsupported OS. There is one
     * per failed check, and an empty list means none fired.
     */
    fun getWarnings(): List<Warning> {
        val found = mutableListOf<WarningType>()
        if (isRooted()) found.add(WarningType.IS_ROOTED)
        if (isEmulator()) found.add(WarningType.IS_EMULATOR)
        if (isDebuggerAttached()) found.add(WarningType.DEBUGGER_ATTACHED)
        if (!isOsSupported()) found.add(WarningType.OS_NOT_SUPPORTED)
        return found.map { Warning(it.id, it.message, it.severity) }
    }

    companion object {
        /** The SDK's minimum API level, the manifest's minSdkVersion. */
        const val MIN_SUPPORTED_SDK = Build.VERSION_CODES.LOLLIPOP

        /** Where su and the root managers are found on rooted devices. */
        private val ROOT_FILES = listOf(
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/data/local/bin/su",
            "/data/local/xbin/su", "/system/app/Superuser.apk"
        )
    }
}
