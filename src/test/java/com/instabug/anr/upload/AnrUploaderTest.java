/*
 * Robolectric tests of the ANR uploader's three calls, reportAnr, uploadAnrAttachments and
 * uploadAnrLogs, against a local ReportServer that records what it receives. Each test starts the
 * SDK with a token and points the network layer at the server through a system property. It then
 * writes attachment files and database rows for an ANR. The first test checks the report body, the
 * attachment upload with its clean-up, and the log upload. The second covers a missing attachment
 * file. The third covers an unknown crash token and an unreachable server.
 */
package com.instabug.anr.upload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.instabug.anr.model.Anr;
import com.instabug.library.Instabug;
import com.instabug.library.encryption.EncryptionManager;
import com.instabug.library.internal.storage.cache.AttachmentsDbHelper;
import com.instabug.library.model.Attachment;
import com.instabug.library.model.State;
import com.instabug.library.networkv2.ReactiveNetworkManager;
import com.instabug.library.networkv2.request.Request;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class AnrUploaderTest {

    /**
     * Records every callback. The tests read the lists right after each call, so they rely on
     * callbacks arriving before the call returns.
     */
    static class Outcome<T, K> implements Request.Callbacks<T, K> {
        final List<T> succeeded = new ArrayList<>();
        final List<K> failed = new ArrayList<>();

        @Override
        public void onSucceeded(T response) {
            succeeded.add(response);
        }

        @Override
        public void onFailed(K error) {
            failed.add(error);
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private ReportServer server;

    @Before
    public void start() throws Exception {
        Instabug.start(context, "app-token");
        server = new ReportServer(0);
        // The server's url is set as the base URL property, so uploader requests reach it.
        System.setProperty(ReactiveNetworkManager.BASE_URL_PROPERTY, server.url());
    }

    @After
    public void stop() {
        server.close();
        // Clearing the property keeps later tests from aiming at a closed server.
        System.clearProperty(ReactiveNetworkManager.BASE_URL_PROPERTY);
    }

    private Attachment attachment(String name, byte[] content, boolean encrypted, String anrId, Attachment.Type type) throws Exception {
        File file = new File(context.getFilesDir(), name);
        // An encrypted attachment is stored on disk encrypted, matching its flag; a plain one is
        // stored as given.
        Files.write(file.toPath(), encrypted ? EncryptionManager.encrypt(content) : content);
        Attachment attachment = new Attachment(name, file.getPath(), type);
        attachment.setEncrypted(encrypted);
        attachment.setDuration("12");
        // Rows are keyed by ANR id, which the tests later count to see them removed.
        AttachmentsDbHelper.insert(attachment, anrId);
        return attachment;
    }

    private Anr anr(String id, Attachment... attachments) {
        // One item in each list has a null value. The report should leave out the battery key, and
        // the null user_steps log should arrive as an empty string.
        State state = new State(
                new ArrayList<>(Arrays.asList(new State.StateItem("device", "phone"), new State.StateItem("battery", null))),
                new ArrayList<>(Arrays.asList(new State.StateItem("console_log", "[]"), new State.StateItem("user_steps", null))));
        return new Anr(id, "ANR in main", "Input dispatching timed out", "[main]", state,
                new ArrayList<>(Arrays.asList(attachments)));
    }

    @Test
    public void reportThenUploadAttachmentsAndLogs() throws Exception {
        byte[] audio = "audio bytes".getBytes(StandardCharsets.UTF_8);
        Anr anr = anr("anr-1", attachment("voice.mp3", audio, true, "anr-1", Attachment.Type.AUDIO),
                attachment("note.txt", "note".getBytes(StandardCharsets.UTF_8), false, "anr-1", null));

        Outcome<String, Throwable> reported = new Outcome<>();
        // Success hands back the new report's id, used to look up the recorded report and as the
        // crash token for the uploads.
        AnrUploader.getInstance().reportAnr(anr, reported);
        assertEquals(1, reported.succeeded.size());
        String id = reported.succeeded.get(0);
        ReportServer.Report report = server.reports.get(id);
        assertEquals("app-token", report.appToken);
        assertEquals("ANR in main", report.body.getString("title"));
        assertEquals("[main]", report.body.getString("threads_details"));
        assertEquals("Input dispatching timed out", report.body.getString("ANR_message"));
        assertEquals("phone", report.body.getString("device"));
        assertFalse(report.body.has("battery"));
        assertEquals(2, report.body.getInt("attachments_count"));

        // Attachments and logs are sent against the crash token, so it is set from the report id
        // first.
        anr.setCrashToken(id);
        Outcome<Boolean, Anr> uploaded = new Outcome<>();
        AnrUploader.getInstance().uploadAnrAttachments(anr, uploaded);
        // One success covers all attachments together, not one per file.
        assertEquals(Arrays.asList(true), uploaded.succeeded);
        assertEquals(2, report.attachments.size());
        assertEquals("voice.mp3", report.attachments.get(0).fileName);
        // The server receives the decrypted bytes, not the encrypted file.
        assertArrayEquals(audio, report.attachments.get(0).content);
        assertEquals("audio", report.attachments.get(0).fields.get("metadata[file_type]"));
        assertEquals("12", report.attachments.get(0).fields.get("metadata[duration]"));
        assertEquals("audio/mpeg", report.attachments.get(0).fileType);
        // an attachment with no type goes as a plain file
        assertEquals("application/octet-stream", report.attachments.get(1).fileType);
        // After upload the file is deleted and the ANR's rows removed.
        assertFalse(new File(context.getFilesDir(), "voice.mp3").exists());
        assertEquals(0, AttachmentsDbHelper.count("anr-1"));

        Outcome<Boolean, Anr> logged = new Outcome<>();
        AnrUploader.getInstance().uploadAnrLogs(anr, logged);
        assertEquals(Arrays.asList(true), logged.succeeded);
        assertEquals("[]", report.stateLogs.getString("console_log"));
        assertEquals("", report.stateLogs.getString("user_steps"));
    }

    @Test
    public void missingFileIsSkippedTheNextUploadsAndOnFailedFires() throws Exception {
        // This attachment has neither a file on disk nor a database row.
        Attachment missing = new Attachment("gone.png", new File(context.getFilesDir(), "gone.png").getPath(), Attachment.Type.IMAGE);
        Anr anr = anr("anr-2", missing, attachment("a.txt", "a".getBytes(StandardCharsets.UTF_8), false, "anr-2", Attachment.Type.FILE));
        Outcome<String, Throwable> reported = new Outcome<>();
        AnrUploader.getInstance().reportAnr(anr, reported);
        anr.setCrashToken(reported.succeeded.get(0));

        Outcome<Boolean, Anr> uploaded = new Outcome<>();
        AnrUploader.getInstance().uploadAnrAttachments(anr, uploaded);

        // Only the attachment whose file exists is sent.
        assertEquals(1, server.reports.get(anr.getCrashToken()).attachments.size());
        // The uploaded attachment leaves the ANR's list; the skipped one stays.
        assertEquals(Arrays.asList(missing), anr.getAttachments());
        // the uploaded file and its row go, not the skipped one's
        assertFalse(new File(context.getFilesDir(), "a.txt").exists());
        assertEquals(0, AttachmentsDbHelper.count("anr-2"));
        // A skipped file makes the whole call fail once, passing the ANR itself.
        assertTrue(uploaded.succeeded.isEmpty());
        assertEquals(Arrays.asList(anr), uploaded.failed);
    }

    @Test
    public void failuresReachOnFailedAndReencryptTheAttachments() throws Exception {
        byte[] plain = "plain".getBytes(StandardCharsets.UTF_8);
        Attachment attachment = attachment("p.txt", plain, false, "anr-3", Attachment.Type.FILE);
        Anr anr = anr("anr-3", attachment);
        // A token the server does not know makes both the log and attachment uploads fail.
        anr.setCrashToken("unknown-crash");

        Outcome<Boolean, Anr> logged = new Outcome<>();
        AnrUploader.getInstance().uploadAnrLogs(anr, logged);
        assertEquals(Arrays.asList(anr), logged.failed);

        Outcome<Boolean, Anr> uploaded = new Outcome<>();
        AnrUploader.getInstance().uploadAnrAttachments(anr, uploaded);
        assertEquals(Arrays.asList(anr), uploaded.failed);

        // With the server closed the report request cannot complete.
        server.close();
        Outcome<String, Throwable> reported = new Outcome<>();
        AnrUploader.getInstance().reportAnr(anr, reported);
        assertEquals(1, reported.failed.size());
        assertNotNull(reported.failed.get(0));
        // After the failed report, the plain attachment is encrypted in place. The flag is set,
        // and the stored bytes differ from the plain text but decrypt back to it.
        assertTrue(attachment.isEncrypted());
        byte[] stored = Files.readAllBytes(new File(attachment.getLocalPath()).toPath());
        assertFalse(Arrays.equals(plain, stored));
        assertArrayEquals(plain, EncryptionManager.decrypt(stored));
    }
}
