/*
 * Gathers package-manager, storage, locale and display facts once, in the constructor, and records
 * each one through the inherited setParameter, so callers read them back with retrieveParameters
 * after construction. Values are turned into strings, and where a source returns null the
 * parameter is recorded as unavailable rather than skipped.
 */
package com.talrono.judo3ds2.parameters.provider

import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import android.os.StatFs
import android.util.DisplayMetrics
import android.view.WindowManager

import com.talrono.judo3ds2.parameters.DeviceParameterType
import com.talrono.judo3ds2.parameters.DeviceParameterUnavailabilityReason

import java.util.Locale

internal class PackageManagerDeviceParametersProvider(context: Context) :
    RootDeviceParametersProvider() {

    init {
        val packageManager = context.applicationContext.packageManager

        setParameter(DeviceParameterType.IS_SAFE_MODE, packageManager.isSafeMode.toString())

        // The whole list of installed applications is stored as its toString text, not as a count
        // like the feature and library entries below.
        setParameter(
            DeviceParameterType.GET_INSTALLED_APPLICATIONS,
            packageManager.getInstalledApplications(PackageManager.GET_META_DATA).toString()
        )

        // A null installer name and an IllegalArgumentException both end in the same
        // VALUE_RETURNED_IS_NULL_OR_BLANK entry, so the stored record cannot tell the two cases
        // apart.
        try {
            val appInfo = packageManager
                .getApplicationInfo(context.packageName, 0)
            val sourceName = appInfo.packageName
            val installerName = context.packageManager.getInstallerPackageName(sourceName)

            if (installerName != null) {
                setParameter(DeviceParameterType.GET_INSTALLER_PACKAGE_NAME, installerName)
            } else {
                setParameter(
                    DeviceParameterType.GET_INSTALLER_PACKAGE_NAME,
                    reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
                )
            }
        } catch (e: IllegalArgumentException) {
            setParameter(
                DeviceParameterType.GET_INSTALLER_PACKAGE_NAME,
                reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
            )
        }

        // A null feature array makes the safe-call chain pass null, which setParameter records as
        // unavailable with VALUE_RETURNED_IS_NULL_OR_BLANK.
        setParameter(
            DeviceParameterType.GET_SYSTEM_AVAILABLE_FEATURES,
            packageManager.systemAvailableFeatures?.size?.toString()
        )

        val systemSharedLibraryNames = packageManager.systemSharedLibraryNames
        if (systemSharedLibraryNames != null) {
            setParameter(
                DeviceParameterType.GET_SYSTEM_SHARED_LIBRARY_NAMES,
                systemSharedLibraryNames.size.toString()
            )
        } else {
            setParameter(
                DeviceParameterType.GET_SYSTEM_SHARED_LIBRARY_NAMES,
                reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
            )
        }

        setParameter(
            DeviceParameterType.GET_EXTERNAL_STORAGE_STATE,
            Environment.getExternalStorageState()
        )
        setParameter(
            DeviceParameterType.GET_AVAILABLE_LOCALES,
            Locale.getAvailableLocales().size.toString()
        )
        // Metrics are read from the default display and stored as plain number text, for example
        // density 2.75 becomes "2.75" and densityDpi 440 becomes "440".
        val defaultDisplay = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val displayMetrics = DisplayMetrics()
        defaultDisplay.getMetrics(displayMetrics)

        setParameter(DeviceParameterType.DENSITY, displayMetrics.density.toString())
        setParameter(DeviceParameterType.DENSITY_DPI, displayMetrics.densityDpi.toString())
        setParameter(DeviceParameterType.SCALED_DENSITY, displayMetrics.scaledDensity.toString())
        setParameter(DeviceParameterType.XDPI, displayMetrics.xdpi.toString())
        setParameter(DeviceParameterType.YDPI, displayMetrics.ydpi.toString())

        // Stores the total size in bytes of the volume holding the app's external files directory;
        // when that directory is null the entry is recorded as unavailable instead.
        if (context.getExternalFilesDir(null)?.path != null) {
            setParameter(
                DeviceParameterType.STAT_FS,
                StatFs(context.getExternalFilesDir(null)?.path).totalBytes.toString()
            )
        } else {
            setParameter(
                DeviceParameterType.STAT_FS,
                reason = DeviceParameterUnavailabilityReason.VALUE_RETURNED_IS_NULL_OR_BLANK
            )
        }
    }
}
