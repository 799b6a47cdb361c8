/*
 * Uploads one ANR with two attachments and state logs through AnrUploader to a local ReportServer,
 * prints what the server holds, then reports a second ANR after closing the server. Instabug.start
 * stores the context that EncryptionManager and AttachmentsDbHelper read, so it runs before any
 * file is encrypted or any row is inserted. The base URL property is set from the server before
 * the first upload and cleared at the end, because system properties outlive the test in the same
 * JVM.
 */
package examples

import com.instabug.anr.model.Anr
import com.instabug.anr.upload.AnrUploader
import com.instabug.library.Instabug
import com.instabug.library.encryption.EncryptionManager
import com.instabug.library.internal.storage.cache.AttachmentsDbHelper
import com.instabug.library.model.Attachment
import com.instabug.library.model.State
import com.instabug.library.networkv2.ReactiveNetworkManager
import com.instabug.library.networkv2.request.Request
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.ReportServer
import java.io.File

/** ANR upload: report, attachments and logs to the report server stand-in, then a report to a stopped server. */
@RunWith(RobolectricTestRunner::class)
class AnrUploadExample {
    /**
     * Builds callbacks that only print each outcome, labelled with name, for the uploads whose
     * results the example does not use.
     */
    private fun <T, K> callbacks(name: String) = object : Request.Callbacks<T, K> {
        override fun onSucceeded(response: T) = println("$name onSucceeded($response)")
        override fun onFailed(error: K) = println("$name onFailed($error)")
    }

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        Instabug.start(context, "example-app-token")
        val server = ReportServer(0)
        System.setProperty(ReactiveNetworkManager.BASE_URL_PROPERTY, server.url())
        println("report server stand-in at ${server.url()}")

        // The audio file holds EncryptionManager output: the 12-byte IV, then the GCM cipher text
        // and 16-byte tag, so its five plain bytes become 12 + 5 + 16 = 33. The attachment is
        // flagged encrypted to match, while the log file stays plain.
        val audio = File(context.filesDir, "voice.mp3").apply { writeBytes(EncryptionManager.encrypt("audio".toByteArray())) }
        val log = File(context.filesDir, "log.txt").apply { writeText("log lines") }
        val attachments = mutableListOf(
            Attachment(audio.name, audio.path, Attachment.Type.AUDIO).apply { isEncrypted = true },
            Attachment(log.name, log.path, Attachment.Type.FILE)
        )
        // Each row is keyed by the report id anr-1, the same id the Anr gets, and insert sets each
        // attachment's row id; count at the end reads the rows left under that id.
        attachments.forEach { AttachmentsDbHelper.insert(it, "anr-1") }
        val state = State(
            arrayListOf(State.StateItem("device", "Pixel"), State.StateItem("os", "15")),
            arrayListOf(State.StateItem("console_log", "[\"started\"]"), State.StateItem("user_steps", "[\"tap\"]"))
        )
        val anr = Anr("anr-1", "ANR in main", "Input dispatching timed out", "[main]", state, attachments)

        AnrUploader.getInstance().reportAnr(anr, object : Request.Callbacks<String, Throwable> {
            override fun onSucceeded(response: String) {
                println("report onSucceeded($response)")
                // Keeps the server's reply as the crash token on the same Anr object that the
                // attachment and log uploads receive.
                anr.crashToken = response
            }
            override fun onFailed(error: Throwable) = println("report onFailed($error)")
        })
        AnrUploader.getInstance().uploadAnrAttachments(anr, callbacks("attachments"))
        AnrUploader.getInstance().uploadAnrLogs(anr, callbacks("logs"))
        server.reports.forEach { (id, report) ->
            println("server holds $id: token ${report.appToken}, body ${report.body}")
            report.attachments.forEach { println("  file ${it.fileName} ${it.fields}: ${String(it.content)}") }
            println("  state logs ${report.stateLogs}")
        }
        println("attachment rows left: ${AttachmentsDbHelper.count("anr-1")}")

        server.close()
        AnrUploader.getInstance().reportAnr(Anr("anr-2", "ANR", "m", "[]", null, mutableListOf()), callbacks("report to stopped server"))
        System.clearProperty(ReactiveNetworkManager.BASE_URL_PROPERTY)
    }
}
