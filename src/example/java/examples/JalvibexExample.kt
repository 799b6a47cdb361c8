/*
 * Starts JalvibexCore against a local ReportServer after seeding two crash files and an APK that
 * lists both native libraries. It then prints what the server received, what stays in the crashes
 * folder, and NativeCrashHandler.gotSignal before and after writing to the first file left.
 * Afterwards it loads the libraries twice more from an APK with only the main library, the second
 * time after deleting that APK. It ends with a JsonUtils round trip of a nested map.
 */
package examples

import com.jalvibex.library.JalvibexCore
import com.jalvibex.library.JalvibexInternalAdapter
import com.jalvibex.library.json.JsonUtils
import com.jalvibex.library.nativelib.NativeCrashHandler
import com.jalvibex.library.nativelib.NativeLoader
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.ReportServer
import standin.StandInApk
import java.io.File

/** The core's start (native libraries, crash reports to the report server stand-in), the loader again, and a JSON round trip. */
@RunWith(RobolectricTestRunner::class)
class JalvibexExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        ReportServer(0).use { server ->
            System.setProperty(JalvibexInternalAdapter.REPORT_URL_PROPERTY, server.url())
            // crashes of an earlier run, in the core's NDK crashes folder, and an APK with both libraries
            val folder = File(context.filesDir, "jalvibex/ndk_crashes").apply { mkdirs() }
            // The two files get distinct modification times, 1000 and 2000 milliseconds after the
            // epoch, so their order by age is fixed.
            File(folder, "crash1").apply { writeText("SIGSEGV in libgame.so\n#00 pc 0001f0"); setLastModified(1_000) }
            File(folder, "crash2").apply { writeText("SIGABRT in libc.so\n#00 pc 00a1b2"); setLastModified(2_000) }
            context.applicationInfo.sourceDir = StandInApk.write(File(context.cacheDir, "app.apk"),
                "libjalvibex-native.so", "libjalvibex-ndk-intercept.so").path

            JalvibexCore.start(context)
            println("start loaded the libraries: initialized = ${NativeLoader.initialized}, ndkInitialized = ${NativeLoader.ndkInitialized}")
            // the upload runs on the core's own thread
            Thread.getAllStackTraces().keys.filter { it.name == "JalvibexCore" }.forEach { it.join(10_000) }
            server.nativeCrashes.forEach { println("server received (last in batch ${it.lastInBatch}): ${it.body}") }
            val left = folder.listFiles()!!
            left.forEach { println("left in the crashes folder: ${it.name}, ${it.length()} bytes") }
            println("gotSignal() = ${NativeCrashHandler.gotSignal()}")
            left[0].writeText("SIGILL")
            println("gotSignal() after the interceptor's file got a crash = ${NativeCrashHandler.gotSignal()}")
            System.clearProperty(JalvibexInternalAdapter.REPORT_URL_PROPERTY)
        }

        context.applicationInfo.sourceDir = StandInApk.write(File(context.cacheDir, "app.apk"), "libjalvibex-native.so").path
        // The flag is cleared before each loadLibraries call, so the value printed afterwards
        // comes from that call alone.
        NativeLoader.initialized = false
        NativeLoader.loadLibraries(context, false)
        println("loaded from the APK: initialized = ${NativeLoader.initialized}, saved copy ${File(context.filesDir, "lib").list()!!.toList()}")
        File(context.applicationInfo.sourceDir).delete()
        NativeLoader.initialized = false
        NativeLoader.loadLibraries(context, false)
        println("loaded again with the APK gone: initialized = ${NativeLoader.initialized}")

        val map = mapOf("user" to mapOf("name" to "Ann", "id" to 7), "tags" to listOf("a", "b"))
        val json = JsonUtils.toJsonObject(map)
        println("toJsonObject: $json")
        // The JSON is printed and parsed back into a new JSONObject, so toMap works on parsed
        // values rather than on the objects toJsonObject built.
        println("toMap: ${JsonUtils.toMap<Any>(JSONObject(json.toString()))}")
    }
}
