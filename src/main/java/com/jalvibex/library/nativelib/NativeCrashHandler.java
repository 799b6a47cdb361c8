package com.jalvibex.library.nativelib;

import android.text.TextUtils;
import android.util.Log;

import com.jalvibex.library.JalvibexInternalAdapter;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.IssueType;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.util.CollectionUtils;
import com.jalvibex.library.util.FileHelper;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.TimeUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

/**
 * Bridges to the optional NDK interceptor through reflection; all interceptor fields are read and
 * written under LOCK.
 */
public class NativeCrashHandler {
    private static Object interceptor = null;
    private static Method gotSignalMethod = null;
    private static Method finishedRecordingMethod = null;
    private static boolean gotSignalFailed = false;

    private static final String TAG = NativeCrashHandler.class.getSimpleName();

    private static final Object LOCK = new Object();

    /**
     * Uploads NDK crashes.
     *
     * @param isInitAfter  If it's true we'll start intercepting native crashes.
     * @param ndkLibSetupErrorMessage Log tag for the warning written when the interceptor can't be started.
     * @return true If there was a native crash.
     */
    public static boolean handleNativeCrashes(final boolean isInitAfter, String ndkLibSetupErrorMessage) {
        try {
            final String crashesFolder = JalvibexCore.getInstance().getFileManager().getNdkCrashesFolder();
            // Upload crashes first.
            final File crashesDirectory = new File(crashesFolder);
            // Non-empty files hold crash reports from an earlier run. They are uploaded and
            // deleted before a file is handed to a new interceptor, so a pending report is never
            // the file it writes into.
            final boolean hasNdkCrash = uploadCrashFiles(crashesDirectory.listFiles(new FileFilter() {
                // Filter all files having at least one byte. These are crash files.
                @Override
                public boolean accept(File pathname) {
                    return pathname.length() > 0;
                }
            }));

            // Find an empty file for writing.
            final File[] emptyFiles = crashesDirectory.listFiles(new FileFilter() {
                // Filter all empty files.
                @Override
                public boolean accept(File pathname) {
                    return pathname.length() == 0;
                }
            });
            String crashInfoFilePath;
            // The interceptor needs an empty file. An existing one is reused so empty files don't
            // pile up; otherwise a new crashInfo_<millis> file is created.
            if (CollectionUtils.isEmpty(emptyFiles)) {
                // There's no empty files so create a new one.
                crashInfoFilePath = FilenameUtils.concat(crashesFolder, "crashInfo_" + System.currentTimeMillis());
                FileHelper.createFile(new File(crashInfoFilePath), true);
            }
            else {
                // Take the first empty file.
                crashInfoFilePath = emptyFiles[0].getPath();
            }

            if (isInitAfter) {
                // Initializing interceptor after uploading data.
                initInterceptor(crashInfoFilePath, ndkLibSetupErrorMessage);
            }

            return hasNdkCrash;
        }
        catch (Exception e) {
            // Any failure skips interceptor setup and reports no crash.
            Logger.error(TAG, "NativeCrashHandler failed", e);
            return false;
        }
    }

    /**
     * Notifies the native interceptor that Java code finished recording.
     */
    public static void notifyJavaCodeFinished() {
        synchronized (LOCK) {
            // Both stay null until initInterceptor gets past initialize, so this does nothing
            // without the NDK library.
            if (interceptor != null && finishedRecordingMethod != null) {
                try {
                    finishedRecordingMethod.invoke(interceptor);
                }
                catch (Exception | UnsatisfiedLinkError e) {
                    Logger.error(TAG, "Failed to call setJavaCodeFinishedRecording() method", e);
                }
            }
        }
    }


    /** Checks whether NDK crash was detected.
     *
     * @return true if native crash has occurred.
     */
    public static boolean gotSignal() {
        boolean isNdk = false;

        synchronized (LOCK) {
            if (interceptor != null && gotSignalMethod != null && !gotSignalFailed) {
                try {
                    isNdk = (boolean)gotSignalMethod.invoke(interceptor);
                }
                catch (Exception | UnsatisfiedLinkError e) {
                    Logger.error(TAG, "Failed to call gotSignal() method", e);

                    // After one failure the method is never called again, so later calls return
                    // false.
                    gotSignalFailed = true;
                }
            }
        }

        return isNdk;
    }

    /***
     * Upload crash data
     * @param crashFiles Crash files
     * @return true - if one of the crash files is found and uploaded, otherwise, false
     */
    private static boolean uploadCrashFiles(File[] crashFiles) {
        if (crashFiles == null) {
            return false;
        }

        boolean isCrash = false;
        // Oldest first by last-modified time, so the final upload carries the most recent crash.
        Arrays.sort(crashFiles, new Comparator<File>() {
            public int compareFiles(File file1, File file2) {
                return TimeUtils.compare(file1.lastModified(), file2.lastModified());
            }

            @Override
            public int compare(File o1, File o2) {
                return compareFiles(o1, o2);
            }
        });

        for (int i = 0; i < crashFiles.length; ++i) {
            File file = null;
            List<String> lines = null;
            try {
                file = crashFiles[i];
                lines = FileUtils.readLines(file, Charset.defaultCharset());
            } catch (IOException ex) {
                Logger.error(TAG, "Failed to read crash file with path: " + file.getPath(), ex);
                continue;
            }

            if (CollectionUtils.isEmpty(lines)) {
                Logger.warning(TAG, "Got empty crash info from crash file with path: " + file.getPath());
                continue;
            }

            CrashInfo crashInfo = new CrashInfo();
            crashInfo.isNdkCrash = true;
            crashInfo.uuid = JalvibexCore.getInstance().getUuid();
            crashInfo.timestamp = System.currentTimeMillis();
            SendBundleInfo sendBundleInfo = new SendBundleInfo(
                    JalvibexCore.getInstance().getSessionId(),
                    "Native crash: " + lines.get(0),
                    TextUtils.join("\n", lines),
                    JalvibexCore.getInstance().getOptions().getReportOptions());
            sendBundleInfo.Type = IssueType.Error;
            sendBundleInfo.CrashInfo = crashInfo;
            sendBundleInfo.Email = JalvibexCore.getInstance().getEmail();
            // The flag is true only for the last file in sorted order.
            JalvibexInternalAdapter.uploadNativeCrash(sendBundleInfo, i == crashFiles.length - 1);

            // A file that can't be deleted stays non-empty and is uploaded again on the next call.
            if (!FileHelper.delete(file)) {
                Logger.warning(TAG, "Failed to remove native crash file with path: " + file.getPath());
            }

            isCrash = true;
        }

        return isCrash;
    }

    /**
     * Initializes interceptor.
     *
     * @param crashFilePath   Path to NDK crash file.
     * @param setupErrorMessage Log tag for the warning written when the interceptor can't be started.
     */
    private static void initInterceptor(String crashFilePath, String setupErrorMessage) {
        try {
            // Looked up by name so the SDK runs without the NDK artifact. A missing class or
            // native library lands in the catch below.
            final Class<?> interceptorClazz = Class.forName("com.jalvibex.library.ndk.NativeCrashInterceptor");
            synchronized (LOCK) {
                // interceptor is set before initialize runs. If initialize throws, the method
                // fields keep their earlier values, null on first setup, so gotSignal and
                // notifyJavaCodeFinished stay no-ops.
                interceptor = interceptorClazz.newInstance();
                final Method initMethod = interceptorClazz.getMethod("initialize", String.class, boolean.class);
                initMethod.invoke(interceptor, crashFilePath, Logger.enabled);
                gotSignalMethod = interceptorClazz.getMethod("ndkCrashed");
                finishedRecordingMethod = interceptorClazz.getMethod("setJavaCodeFinishedRecording");
            }
        }
        catch (Exception | UnsatisfiedLinkError e) {
            // If we can't initialize interceptor - just notify the user and do nothing.
            Log.w(setupErrorMessage, "Can't start NDK crashes interception. Is \"jalvibex-ndk-intercept\" library added to the app's dependency list?");
            Logger.warning(TAG, "Can't start NDK crashes interception. Is \"jalvibex-ndk-intercept\" library added to the app's dependency list?");
        }
    }
}
