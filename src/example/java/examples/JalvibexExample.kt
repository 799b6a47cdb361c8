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

/** Native crash reports to the report server stand-in, the native library loader, and a JSON round trip. */
@RunWith(RobolectricTestRunner::class)
class JalvibexExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        ReportServer(0).use { server ->
            System.setProperty(JalvibexInternalAdapter.REPORT_URL_PROPERTY, server.url())
            val core = JalvibexCore.start(context)
            val folder = File(core.fileManager.ndkCrashesFolder)
            File(folder, "crash1").apply { writeText("SIGSEGV in libgame.so\n#00 pc 0001f0"); setLastModified(1_000) }
            File(folder, "crash2").apply { writeText("SIGABRT in libc.so\n#00 pc 00a1b2"); setLastModified(2_000) }

            println("handleNativeCrashes returned ${NativeCrashHandler.handleNativeCrashes(true, "example")}")
            server.nativeCrashes.forEach { println("server received (last in batch ${it.lastInBatch}): ${it.body}") }
            folder.listFiles()!!.forEach { println("left in the crashes folder: ${it.name}, ${it.length()} bytes") }
            println("gotSignal() = ${NativeCrashHandler.gotSignal()}")
            System.clearProperty(JalvibexInternalAdapter.REPORT_URL_PROPERTY)
        }

        context.applicationInfo.sourceDir = StandInApk.write(File(context.cacheDir, "app.apk"), "libjalvibex-native.so").path
        NativeLoader.loadLibraries(context, false)
        println("loaded from the APK: initialized = ${NativeLoader.initialized}, saved copy ${File(context.filesDir, "lib").list()!!.toList()}")
        File(context.applicationInfo.sourceDir).delete()
        NativeLoader.initialized = false
        NativeLoader.loadLibraries(context, false)
        println("loaded again with the APK gone: initialized = ${NativeLoader.initialized}")

        val map = mapOf("user" to mapOf("name" to "Ann", "id" to 7), "tags" to listOf("a", "b"))
        val json = JsonUtils.toJsonObject(map)
        println("toJsonObject: $json")
        println("toMap: ${JsonUtils.toMap<Any>(JSONObject(json.toString()))}")
    }
}
