/*
 * Checks a SharedPreferences wrapper that runs reads and writes through an executor and stores
 * values in the plain "prefs" file, encrypting them once encryption is switched on. Each test
 * starts the SDK, creates the wrapper over "prefs", and then compares what the wrapper returns
 * with what `raw` finds in the same file. Encryption state lives in the features manager singleton
 * and outlasts a single test, so `disableEncryption` turns it off after each one.
 */
package com.instabug.library.internal.prefs

import android.content.Context
import android.content.SharedPreferences
import com.instabug.library.Feature
import com.instabug.library.Instabug
import com.instabug.library.InstabugFeaturesManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExecutorSharedPreferencesTest {

    private val context = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each access opens the same "prefs" file the wrapper writes to and shows what
     * was actually stored beneath it.
     */
    private val raw get() = context.getSharedPreferences("prefs", Context.MODE_PRIVATE)
    private lateinit var preferences: ExecutorSharedPreferences

    @Before
    fun start() {
        Instabug.start(context, "token")
        preferences = ExecutorSharedPreferences.create(context, "prefs")
    }

    @After
    fun disableEncryption() {
        // The features manager is reached through getInstance and keeps its state, so a test that
        // enables encryption would otherwise leave it on for the next test.
        InstabugFeaturesManager.getInstance().setEncryptionState(Feature.State.DISABLED)
    }

    @Test
    fun writesAndReadsGoThroughTheExecutorPlainThenEncrypted() {
        // commit() returns true only if the write succeeded; all six typed values go through one
        // editor.
        assertTrue(preferences.edit().putString("plain", "before").putInt("count", 3).putBoolean("on", true)
            .putLong("long", 4L).putFloat("float", 1.5f).putStringSet("set", mutableSetOf("a")).commit())
        assertEquals("before", raw.getString("plain", null))

        // From here on, new writes are expected to be stored encrypted. The raw file then holds
        // something other than "hidden", and the raw set lacks "x".
        InstabugFeaturesManager.getInstance().setEncryptionState(Feature.State.ENABLED)
        preferences.edit().putString("secret", "hidden").putStringSet("secrets", mutableSetOf("x", "y")).commit()

        assertNotEquals("hidden", raw.getString("secret", null))
        assertFalse(raw.getStringSet("secrets", null)!!.contains("x"))
        // Reading through the wrapper turns the stored form back into the value that was written.
        assertEquals("hidden", preferences.getString("secret", null))
        assertEquals(setOf("x", "y"), preferences.getStringSet("secrets", null))
        // written before encryption was enabled: handed back as stored
        assertEquals("before", preferences.getString("plain", null))
        assertEquals(setOf("a"), preferences.getStringSet("set", null))
        assertEquals(3, preferences.getInt("count", 0))
        assertTrue(preferences.getBoolean("on", false))
        assertEquals(4L, preferences.getLong("long", 0))
        assertEquals(1.5f, preferences.getFloat("float", 0f))
        assertTrue(preferences.contains("secret"))
        // 8 is the six keys from the first commit plus "secret" and "secrets".
        assertEquals(8, preferences.all!!.size)

        // apply() is asynchronous, yet the next contains() is expected to see the removal at once.
        preferences.edit().remove("secret").apply()
        assertFalse(preferences.contains("secret"))
        preferences.edit().clear().commit()
        assertTrue(preferences.all!!.isEmpty())
    }

    @Test
    fun aFailingReadFallsBackAndEncryptedReadsOfMissingKeys() {
        raw.edit().putString("count", "not a number").commit()
        // "count" holds a string, so the int and boolean reads fail and return the given defaults
        // instead of throwing.
        assertEquals(9, preferences.getInt("count", 9))
        assertFalse(preferences.getBoolean("count", false))

        InstabugFeaturesManager.getInstance().setEncryptionState(Feature.State.ENABLED)
        // With encryption on, a missing key still returns the caller's default unchanged, for both
        // strings and string sets.
        assertEquals("default", preferences.getString("missing", "default"))
        assertEquals(setOf("d"), preferences.getStringSet("missing", mutableSetOf("d")))
    }

    @Test
    fun listenersAreRegisteredAndUnregistered() {
        val changed = mutableListOf<String?>()
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key -> changed.add(key) }
        preferences.registerOnSharedPreferenceChangeListener(listener)
        preferences.edit().putInt("a", 1).commit()
        preferences.unregisterOnSharedPreferenceChangeListener(listener)
        preferences.edit().putInt("b", 1).commit()
        // Change callbacks may be posted to the main looper, so it is drained before the check.
        // Only "a" is expected because the listener was removed before "b" was written.
        org.robolectric.shadows.ShadowLooper.idleMainLooper()

        assertEquals(listOf<String?>("a"), changed)
    }
}
