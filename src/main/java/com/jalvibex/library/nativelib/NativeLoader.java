package com.jalvibex.library.nativelib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.jalvibex.library.util.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class NativeLoader {
    private final static String TAG = NativeLoader.class.getSimpleName();

    private static final NativeLibSpec NATIVE_LIB = new NativeLibSpec("jalvibex-native");
    private static final NativeLibSpec NDK_INTERCEPT_LIB = new NativeLibSpec("jalvibex-ndk-intercept");

    /**
     * Volatile so other threads can read them without the class lock. Each becomes true only after
     * its library loads; a failed load is retried on the next loadLibraries call.
     */
    public static volatile boolean initialized = false;
    public static volatile boolean ndkInitialized = false;

    /**
     * Attempts to get location of directory where native libraries are installed.
     *
     * @param context Activity's context.
     * @return Location of native library directory on the phone, or null if it is not a directory.
     */
    private static File getNativeLibDir(Context context) {
        File nativeLibDir = null;

        try {
            if (context != null) {
                // nativeLibraryDir is read by reflection; on failure the path falls back to
                // dataDir/lib.
                nativeLibDir = new File((String) ApplicationInfo.class.getField("nativeLibraryDir").get(context.getApplicationInfo()));
            }
        } catch (Throwable th) {
            Logger.error(TAG, "", th);
        }

        if (nativeLibDir == null) {
            nativeLibDir = new File(context.getApplicationInfo().dataDir, "lib");
        }

        if (nativeLibDir.isDirectory()) {
            return nativeLibDir;
        }

        return null;
    }

    /**
     * Copies the library file for the given architecture from the APK into the app's data folder
     * and loads it.
     *
     * @param context     Activity's context.
     * @param baseDirFile Directory in application's data folder where to store library file.
     * @param localLibFile File where to store library.
     * @param architecture Architecture of phone's CPU.
     * @param libSpec     Specification of jalvibex NDK library.
     * @return true, if we were able to copy library from APK and to load it in app.
     */
    private static boolean extractFromApk(Context context,
                                          File baseDirFile,
                                          File localLibFile,
                                          String architecture,
                                          NativeLibSpec libSpec) {

        try {
            // delete old files
            File[] oldFiles = baseDirFile.listFiles();
            for (File f : oldFiles) {
                f.delete();
            }
        } catch (Exception ex) {
            Logger.error(TAG, "loadFromZip", ex);
        }

        ZipFile zipFile = null;
        InputStream zipInput = null;
        OutputStream fos = null;
        try {

            zipFile = new ZipFile(context.getApplicationInfo().sourceDir);
            // Entry path follows the APK layout, e.g. lib/arm64-v8a/libjalvibex-native.so.
            ZipEntry libZipEntry = zipFile.getEntry("lib/" + architecture + "/" + libSpec.fileName);
            if (libZipEntry == null) {
                throw new Exception("Unable to find file in apk:" + "lib/" + architecture + "/" + libSpec.name);
            }

            zipInput = zipFile.getInputStream(libZipEntry);

            fos = new FileOutputStream(localLibFile);
            final byte[] buf = new byte[4096];
            int r;
            while ((r = zipInput.read(buf)) > 0) {
                // Gives other threads a chance to run between 4096-byte chunks.
                Thread.yield();
                fos.write(buf, 0, r);
            }
            fos.close();

            // Readable and executable by everyone, writable by the owner only.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                localLibFile.setReadable(true, false);
                localLibFile.setExecutable(true, false);
                localLibFile.setWritable(true);
            }
            try {
                // System.load takes an absolute path, unlike System.loadLibrary, which takes the
                // bare name.
                System.load(localLibFile.getAbsolutePath());
                return true;
            } catch (Error le) {
                Logger.error(TAG, "loadFromZip", le);
            }
        } catch (Exception ex) {
            Logger.error(TAG, "loadFromZip", ex);
        } finally {
            try {
                if (zipInput != null) {
                    zipInput.close();
                }
            } catch (Exception ex) {
                Logger.error(TAG, "loadFromZip", ex);
            }

            try {
                if (zipFile != null) {
                    zipFile.close();
                }
            } catch (Exception ex) {
                Logger.error(TAG, "loadFromZip", ex);
            }

            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Exception ex) {
                Logger.error(TAG, "loadFromZip", ex);
            }
        }

        return false;
    }

    /**
     * Loads jalvibex libraries.
     * @param context Activity context.
     * @param loadIntercept if true, we'll load ndk interceptor library as well.
     */
    public static synchronized void loadLibraries(Context context, boolean loadIntercept) {
        if (!initialized) {
            initialized = loadLibrary(context, NATIVE_LIB, true);
        }
        if (!ndkInitialized && loadIntercept) {
            // The interceptor is optional, so its final load failure isn't logged.
            ndkInitialized = loadLibrary(context, NDK_INTERCEPT_LIB, false);
        }
    }

    /** Loads jalvibex native or ndk library if possible.
     *
     * @param context Activity context.
     * @param libSpec     Specification of jalvibex native library.
     * @param showError   Indicates whether the final failure to load library should be logged.
     * @return true, if library loaded successfully.
     */
    private static boolean loadLibrary(Context context, NativeLibSpec libSpec, boolean showError) {
        try {
            // Used when Build.CPU_ABI matches none of the known names or can't be read.
            String androidCPU = "armeabi";

            try {
                if (Build.CPU_ABI.equalsIgnoreCase("armeabi-v7a")) {
                    androidCPU = "armeabi-v7a";
                } else if (Build.CPU_ABI.equalsIgnoreCase("armeabi")) {
                    androidCPU = "armeabi";
                } else if (Build.CPU_ABI.equalsIgnoreCase("arm64-v8a")) {
                    androidCPU = "arm64-v8a";
                } else if (Build.CPU_ABI.equalsIgnoreCase("x86")) {
                    androidCPU = "x86";
                } else if (Build.CPU_ABI.equalsIgnoreCase("x86_64")) {
                    androidCPU = "x86_64";
                } else if (Build.CPU_ABI.equalsIgnoreCase("mips64")) {
                    androidCPU = "mips64";
                } else if (Build.CPU_ABI.equalsIgnoreCase("mips")) {
                    androidCPU = "mips";
                } else {
                    Logger.error(TAG, "Unsupported arch: " + Build.CPU_ABI, null);
                }
            } catch (Exception ex) {
                Logger.error(TAG, "initNativeLibs", ex);
            }

            final String osArch = System.getProperty("os.arch");
            // An os.arch such as i686 overrides the ABI chosen above.
            if (osArch != null && osArch.contains("686")) {
                androidCPU = "x86";
            }

            final File libFileDir = getNativeLibDir(context);

            // Attempts run in order: the installed library, a previously extracted copy, a fresh
            // copy from the APK, and last a plain System.loadLibrary whatever happened before.
            if (libFileDir != null && new File(libFileDir, libSpec.fileName).exists()) {
                Logger.info(TAG, "load normal lib");
                try {
                    System.loadLibrary(libSpec.name);
                    return true;
                } catch (Error le) {
                    Logger.error(TAG, "initNativeLibs", le);
                }
            }

            // try load saved library
            final File baseDir = new File(context.getFilesDir(), "lib");
            baseDir.mkdirs();

            final File localLibFile = new File(baseDir, libSpec.localFileName);
            if (localLibFile.exists()) {
                try {
                    Logger.error(TAG, "Load local lib", null);
                    System.load(localLibFile.getAbsolutePath());
                    return true;
                } catch (Error le) {
                    Logger.error(TAG, "initNativeLibs", le);
                    // A copy that fails to load is removed so the APK extraction below can replace
                    // it.
                    localLibFile.delete();
                }
            }

            Logger.error(TAG, "Library not found, arch = " + androidCPU, null);

            if (extractFromApk(context, baseDir, localLibFile, androidCPU, libSpec)) {
                return true;
            }
        } catch (Throwable error) {
            Logger.error(TAG, "", error);
        }

        try {
            System.loadLibrary(libSpec.name);
            return true;
        } catch (Error le) {
            if (showError) {
                Logger.error(TAG, "initNativeLibs", le);
            }
        }

        return false;
    }
}
