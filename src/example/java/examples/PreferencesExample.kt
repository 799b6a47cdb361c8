/*
 * Writes through ExecutorSharedPreferences before and after enabling encryption, and compares each
 * value it returns with what the plain SharedPreferences of the same name stores. With encryption
 * on, ExecutorEditor stores strings and string-set members as Base64 of EncryptionManager output,
 * while ints are stored unchanged.
 */
package examples

import android.content.Context
import com.instabug.library.Feature
import com.instabug.library.Instabug
import com.instabug.library.InstabugFeaturesManager
import com.instabug.library.internal.prefs.ExecutorSharedPreferences
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Executor-backed preferences written with encryption off, then on. */
@RunWith(RobolectricTestRunner::class)
class PreferencesExample {
    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        Instabug.start(context, "example-app-token")
        val preferences = ExecutorSharedPreferences.create(context, "example")
        val raw = context.getSharedPreferences("example", Context.MODE_PRIVATE)

        preferences.edit().putString("written_plain", "hello").putInt("launches", 3).commit()
        // The commit just before this waits on the single executor thread, so written_plain is
        // already stored plain when encryption is switched on. Without that wait, the queued
        // putString could read the state after it changes.
        InstabugFeaturesManager.getInstance().setEncryptionState(Feature.State.ENABLED)
        preferences.edit().putString("written_encrypted", "secret").putStringSet("tags", mutableSetOf("a", "b")).commit()

        for (key in listOf("written_plain", "written_encrypted")) {
            println("getString($key) = ${preferences.getString(key, null)}   stored: ${raw.getString(key, null)}")
        }
        println("getStringSet(tags) = ${preferences.getStringSet("tags", null)}   stored: ${raw.getStringSet("tags", null)}")
        println("getInt(launches) = ${preferences.getInt("launches", 0)}, contains(missing) = ${preferences.contains("missing")}")
        InstabugFeaturesManager.getInstance().setEncryptionState(Feature.State.DISABLED)
        println("with encryption off again, getString(written_encrypted) = ${preferences.getString("written_encrypted", null)}")
    }
}
