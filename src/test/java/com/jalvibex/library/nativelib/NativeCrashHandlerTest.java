/*
 * Checks that starting JalvibexCore loads the native libraries from the app's APK and uploads
 * pending native crash files, oldest first, to a local ReportServer. After the upload, one empty
 * file is left in the crash folder for the interceptor to write into. Setup points the report URL
 * system property at the server before the core starts, and teardown clears it. startCore nulls
 * the core's static instance through reflection and then waits for its upload thread, so each test
 * sees a first start that has finished its uploads.
 */
package com.jalvibex.library.nativelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexInternalAdapter;
import com.jalvibex.library.ndk.NativeCrashInterceptor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ReportServer;
import standin.StandInApk;

@RunWith(RobolectricTestRunner.class)
public class NativeCrashHandlerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final File folder = new File(context.getFilesDir(), "jalvibex/ndk_crashes");
    private ReportServer server;

    @Before
    public void start() throws Exception {
        server = new ReportServer(0);
        // Set before the core starts, so its crash uploads reach this test server.
        System.setProperty(JalvibexInternalAdapter.REPORT_URL_PROPERTY, server.url());
        folder.mkdirs();
    }

    /** Starts the core as the app's first start does, and waits for its upload thread. */
    private void startCore() throws Exception {
        // The private static "instance" is set to null so start() builds a new core instead of
        // reusing one left by another test.
        Field instance = JalvibexCore.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        JalvibexCore.start(context);
        // Waits up to ten seconds for each thread named "JalvibexCore" so the uploads are done
        // before any assertion. If no such thread exists, there is no wait.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("JalvibexCore")) {
                thread.join(10_000);
            }
        }
    }

    @After
    public void stop() {
        server.close();
        System.clearProperty(JalvibexInternalAdapter.REPORT_URL_PROPERTY);
    }

    private File crash(String name, String content, long modified) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        // The last-modified time sets the order: "a" at 1,000,000 ms is older than "b" at
        // 2,000,000 ms, so the SIGSEGV report is expected first.
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void startLoadsTheLibrariesReportsCrashesOldestFirstAndGivesTheInterceptorAnEmptyFile() throws Exception {
        crash("b", "SIGABRT in libc\n#00 abort", 2_000_000L);
        crash("a", "SIGSEGV in libapp\n#00 main", 1_000_000L);
        context.getApplicationInfo().sourceDir = StandInApk.write(new File(context.getCacheDir(), "app.apk"),
                "libjalvibex-native.so", "libjalvibex-ndk-intercept.so").getPath();
        // The static flags are cleared so the assertions below show that this start did the
        // loading.
        NativeLoader.initialized = false;
        NativeLoader.ndkInitialized = false;

        startCore();

        assertTrue(NativeLoader.initialized);
        assertTrue(NativeLoader.ndkInitialized);

        assertEquals(2, server.nativeCrashes.size());
        JSONObject first = server.nativeCrashes.get(0).body;
        // The summary is "Native crash: " plus the file's first line. The description is the whole
        // file content.
        assertEquals("Native crash: SIGSEGV in libapp", first.getString("summary"));
        assertEquals("SIGSEGV in libapp\n#00 main", first.getString("description"));
        assertEquals("Error", first.getString("type"));
        assertTrue(first.getJSONObject("crash_info").getBoolean("is_ndk_crash"));
        assertEquals(JalvibexCore.getInstance().getUuid(), first.getJSONObject("crash_info").getString("uuid"));
        assertEquals(JalvibexCore.getInstance().getSessionId(), first.getString("session_id"));
        // Only the last report of the batch is flagged lastInBatch.
        assertFalse(server.nativeCrashes.get(0).lastInBatch);
        assertTrue(server.nativeCrashes.get(1).lastInBatch);

        // Both crash files are gone. What remains is one empty file, the one handed to the
        // interceptor.
        File[] left = folder.listFiles();
        assertEquals(1, left.length);
        assertEquals(0, left[0].length());
        // gotSignal stays false while that file is empty and turns true once it has content.
        assertFalse(NativeCrashHandler.gotSignal());

        // the interceptor writes the next crash into the file it was given
        Files.write(left[0].toPath(), "SIGILL".getBytes(StandardCharsets.UTF_8));
        assertTrue(NativeCrashHandler.gotSignal());
        NativeCrashHandler.notifyJavaCodeFinished();
        // Reads the private static interceptor and its javaCodeFinished flag by reflection to
        // confirm that notifyJavaCodeFinished reached it.
        Field interceptor = NativeCrashHandler.class.getDeclaredField("interceptor");
        interceptor.setAccessible(true);
        Field finished = NativeCrashInterceptor.class.getDeclaredField("javaCodeFinished");
        finished.setAccessible(true);
        assertTrue(finished.getBoolean(interceptor.get(null)));
    }

    @Test
    public void emptyUnreadableAndManyCrashFiles() throws Exception {
        startCore();
        // Removes what startCore left behind, including the interceptor's empty file, so the
        // counts below start from zero.
        for (File file : folder.listFiles()) {
            file.delete();
        }
        crash("empty", "", 1_000L);
        // An empty file is not treated as a crash: the call returns false and the file stays.
        assertFalse(NativeCrashHandler.handleNativeCrashes(false, "test"));
        assertEquals(1, folder.listFiles().length);

        File unreadable = new File(folder, "dir");
        unreadable.mkdir();
        Files.write(new File(unreadable, "x").toPath(), new byte[]{1});
        for (int i = 0; i < 5; i++) {
            // Modification times run from 10,000 to 50,000 ms, so "crash 4" is the newest and is
            // expected as the fifth report.
            crash("crash" + i, "crash " + i, 10_000L * (i + 1));
        }
        assertTrue(NativeCrashHandler.handleNativeCrashes(false, "test"));

        assertEquals(5, server.nativeCrashes.size());
        assertEquals("Native crash: crash 4", server.nativeCrashes.get(4).body.getString("summary"));
        assertTrue(unreadable.exists());
        // Two entries remain after the five uploads, the unreadable directory among them.
        assertEquals(2, folder.listFiles().length);
    }
}
