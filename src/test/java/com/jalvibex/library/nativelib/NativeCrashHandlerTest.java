package com.jalvibex.library.nativelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexInternalAdapter;

import java.io.File;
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

@RunWith(RobolectricTestRunner.class)
public class NativeCrashHandlerTest {
    private ReportServer server;
    private File folder;

    @Before
    public void start() throws Exception {
        server = new ReportServer(0);
        System.setProperty(JalvibexInternalAdapter.REPORT_URL_PROPERTY, server.url());
        JalvibexCore.start(RuntimeEnvironment.getApplication());
        folder = new File(JalvibexCore.getInstance().getFileManager().getNdkCrashesFolder());
        for (File file : folder.listFiles()) {
            file.delete();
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
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void crashFilesAreReportedOldestFirstAndTheInterceptorGetsAnEmptyFile() throws Exception {
        crash("b", "SIGABRT in libc\n#00 abort", 2_000_000L);
        crash("a", "SIGSEGV in libapp\n#00 main", 1_000_000L);

        assertTrue(NativeCrashHandler.handleNativeCrashes(true, "test"));

        assertEquals(2, server.nativeCrashes.size());
        JSONObject first = server.nativeCrashes.get(0).body;
        assertEquals("Native crash: SIGSEGV in libapp", first.getString("summary"));
        assertEquals("SIGSEGV in libapp\n#00 main", first.getString("description"));
        assertEquals("Error", first.getString("type"));
        assertTrue(first.getJSONObject("crash_info").getBoolean("is_ndk_crash"));
        assertEquals(JalvibexCore.getInstance().getUuid(), first.getJSONObject("crash_info").getString("uuid"));
        assertEquals(JalvibexCore.getInstance().getSessionId(), first.getString("session_id"));
        assertFalse(server.nativeCrashes.get(0).lastInBatch);
        assertTrue(server.nativeCrashes.get(1).lastInBatch);

        File[] left = folder.listFiles();
        assertEquals(1, left.length);
        assertEquals(0, left[0].length());
        assertFalse(NativeCrashHandler.gotSignal());

        // the interceptor writes the next crash into the file it was given
        Files.write(left[0].toPath(), "SIGILL".getBytes(StandardCharsets.UTF_8));
        assertTrue(NativeCrashHandler.gotSignal());
        NativeCrashHandler.notifyJavaCodeFinished();
    }

    @Test
    public void emptyUnreadableAndManyCrashFiles() throws Exception {
        crash("empty", "", 1_000L);
        assertFalse(NativeCrashHandler.handleNativeCrashes(false, "test"));
        assertEquals(1, folder.listFiles().length);

        File unreadable = new File(folder, "dir");
        unreadable.mkdir();
        Files.write(new File(unreadable, "x").toPath(), new byte[]{1});
        for (int i = 0; i < 5; i++) {
            crash("crash" + i, "crash " + i, 10_000L * (i + 1));
        }
        assertTrue(NativeCrashHandler.handleNativeCrashes(false, "test"));

        assertEquals(5, server.nativeCrashes.size());
        assertEquals("Native crash: crash 4", server.nativeCrashes.get(4).body.getString("summary"));
        assertTrue(unreadable.exists());
        assertEquals(2, folder.listFiles().length);
    }
}
