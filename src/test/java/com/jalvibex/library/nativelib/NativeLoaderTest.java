/*
 * Checks NativeLoader, which pulls libjalvibex-native.so out of the APK at the app's sourceDir,
 * saves it as files/lib/libjalvibex-nativeloc.so, and loads it. When the second argument is true,
 * it also loads the interceptor library. The tests cover a missing APK followed by a retry,
 * loading from the saved copy once the APK is gone, and replacing a saved copy that cannot be
 * loaded.
 */
package com.jalvibex.library.nativelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInApk;

@RunWith(RobolectricTestRunner.class)
public class NativeLoaderTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The path where the loader is expected to keep its extracted copy of the main library.
     */
    private final File saved = new File(new File(context.getFilesDir(), "lib"), "libjalvibex-nativeloc.so");

    @Before
    public void notLoaded() {
        // These flags are static and stay set between tests, so each test starts unloaded.
        NativeLoader.initialized = false;
        NativeLoader.ndkInitialized = false;
    }

    @Test
    public void extractsFromTheApkThenLoadsTheSavedCopyAndRetriesAfterAFailure() throws Exception {
        context.getApplicationInfo().sourceDir = new File(context.getFilesDir(), "missing.apk").getPath();
        // With no APK at sourceDir, neither flag is set and no exception escapes.
        NativeLoader.loadLibraries(context, true);
        assertFalse(NativeLoader.initialized);
        assertFalse(NativeLoader.ndkInitialized);

        File apk = StandInApk.write(new File(context.getCacheDir(), "app.apk"),
                "libjalvibex-native.so", "libjalvibex-ndk-intercept.so");
        context.getApplicationInfo().sourceDir = apk.getPath();
        // With false, only the main library is loaded, so ndkInitialized stays false.
        NativeLoader.loadLibraries(context, false);
        assertTrue(NativeLoader.initialized);
        assertFalse(NativeLoader.ndkInitialized);
        // The saved copy must be byte for byte the library that StandInApk.library() holds.
        assertArrayEquals(Files.readAllBytes(StandInApk.library().toPath()), Files.readAllBytes(saved.toPath()));

        // the saved copy is used once the APK is gone
        byte[] apkBytes = Files.readAllBytes(apk.toPath());
        assertTrue(apk.delete());
        NativeLoader.initialized = false;
        // With the APK deleted, loading still succeeds from the saved copy.
        NativeLoader.loadLibraries(context, false);
        assertTrue(NativeLoader.initialized);

        Files.write(apk.toPath(), apkBytes);
        // Once the APK is back, asking for the interceptor library loads it too.
        NativeLoader.loadLibraries(context, true);
        assertTrue(NativeLoader.ndkInitialized);
    }

    @Test
    public void aBrokenSavedCopyIsReplacedFromTheApk() throws Exception {
        saved.getParentFile().mkdirs();
        // Three bytes cannot be loaded, so the loader is expected to overwrite the file from the
        // APK, leaving it longer than 3 bytes.
        Files.write(saved.toPath(), new byte[]{1, 2, 3});
        context.getApplicationInfo().sourceDir = StandInApk.write(new File(context.getCacheDir(), "app.apk"),
                "libjalvibex-native.so").getPath();

        NativeLoader.loadLibraries(context, false);

        assertTrue(NativeLoader.initialized);
        assertTrue(saved.length() > 3);
    }
}
