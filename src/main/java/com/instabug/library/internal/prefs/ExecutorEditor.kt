/*
 * Wraps a SharedPreferences.Editor so each change is queued on the single-threaded preferences
 * executor, and commit blocks for the result. Chained calls return this wrapper, so the changes
 * keep their call order on the executor thread.
 */
package com.instabug.library.internal.prefs

import android.content.SharedPreferences
import com.instabug.library.Feature
import com.instabug.library.InstabugFeaturesManager
import com.instabug.library.encryption.EncryptionManager
import com.instabug.library.internal.servicelocator.CoreServiceLocator

/**
 * Runs every call on an editor through the shared preferences executor; strings are stored
 * encrypted while the encryption feature is enabled.
 */
internal class ExecutorEditor(private val editor: SharedPreferences.Editor) : SharedPreferences.Editor {

    private val executor get() = CoreServiceLocator.getSharedPreferencesExecutor()

    private fun isEncryptionEnabled() =
        InstabugFeaturesManager.getInstance().getEncryptionState() == Feature.State.ENABLED

    private fun queue(change: SharedPreferences.Editor.() -> Unit): SharedPreferences.Editor {
        executor.execute(Runnable { editor.change() })
        return this
    }

    /**
     * The encryption state is read inside the queued task, when the executor runs it, not when
     * putString is called; a null value stays null.
     */
    override fun putString(key: String, value: String?) = queue {
        putString(key, if (isEncryptionEnabled()) EncryptionManager.encrypt(value) else value)
    }

    override fun putStringSet(key: String, values: MutableSet<String>?) = queue {
        putStringSet(
            key,
            if (isEncryptionEnabled()) values?.mapTo(mutableSetOf()) { EncryptionManager.encrypt(it) } else values
        )
    }

    override fun putInt(key: String, value: Int) = queue { putInt(key, value) }

    override fun putLong(key: String, value: Long) = queue { putLong(key, value) }

    override fun putFloat(key: String, value: Float) = queue { putFloat(key, value) }

    override fun putBoolean(key: String, value: Boolean) = queue { putBoolean(key, value) }

    override fun remove(key: String) = queue { remove(key) }

    override fun clear() = queue { clear() }

    /**
     * The executor runs one task at a time in order, so every change queued before this runs
     * before the commit; a failed task gives null, which is reported as false.
     */
    override fun commit(): Boolean = executor.executeAndGet { editor.commit() } ?: false

    override fun apply() {
        executor.execute(Runnable { editor.apply() })
    }
}
