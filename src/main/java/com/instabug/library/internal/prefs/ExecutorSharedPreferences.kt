/*
 * Wraps a private SharedPreferences file so that each read, edit and listener call runs through
 * the shared preferences executor from CoreServiceLocator instead of touching the file directly.
 * Calls that return a value go through executeAndGet, and most of them fall back to the caller's
 * default, or to an editor built directly, when that yields null. Listener calls go through
 * execute and return nothing. String and string-set reads check the encryption feature state on
 * every call and decrypt stored values only while it is enabled.
 */
package com.instabug.library.internal.prefs

import android.content.Context
import android.content.SharedPreferences
import com.instabug.library.Feature
import com.instabug.library.InstabugFeaturesManager
import com.instabug.library.apichecker.ReturnableRunnable
import com.instabug.library.encryption.EncryptionManager
import com.instabug.library.internal.servicelocator.CoreServiceLocator

/**
 * Executes every method call to a [SharedPreferences] instance through the
 * shared preferences executor provided by [CoreServiceLocator].
 */
internal class ExecutorSharedPreferences private constructor(private val preferences: SharedPreferences) :
    SharedPreferences {

    companion object {
        /**
         * Opens the named file in MODE_PRIVATE and wraps it. The constructor is private, so this
         * is the only way to build an instance.
         */
        fun create(context: Context, name: String): ExecutorSharedPreferences {
            val preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE)
            return ExecutorSharedPreferences(preferences)
        }
    }

    override fun contains(key: String): Boolean {
        // A null from the executor is read as the key being absent.
        return CoreServiceLocator.getSharedPreferencesExecutor()
            .executeAndGet { preferences.contains(key) }
            ?: false
    }

    override fun edit(): SharedPreferences.Editor {
        // If the executor yields no editor, one is built on the calling thread around a fresh
        // editor, so callers never get null.
        return CoreServiceLocator.getSharedPreferencesExecutor()
            .executeAndGet { ExecutorEditor(preferences.edit()) }
            ?: ExecutorEditor(preferences.edit())
    }

    override fun getAll(): MutableMap<String, *>? {
        // Unlike the typed getters, this has no fallback, so a null from the executor reaches the
        // caller.
        return CoreServiceLocator.getSharedPreferencesExecutor()
            .executeAndGet { preferences.all }
    }

    /**
     * Returns defValue both when the key is missing and when the executor yields null.
     */
    override fun getBoolean(key: String, defValue: Boolean): Boolean {
        return CoreServiceLocator.getSharedPreferencesExecutor()
            .executeAndGet { preferences.getBoolean(key, defValue) }
            ?: defValue
    }

    override fun getFloat(key: String, defValue: Float): Float {
        return CoreServiceLocator.getSharedPreferencesExecutor()
            .executeAndGet { preferences.getFloat(key, defValue) }
            ?: defValue
    }

    override fun getInt(key: String, defValue: Int): Int {
        return CoreServiceLocator.getSharedPreferencesExecutor()
            .executeAndGet { preferences.getInt(key, defValue) }
            ?: defValue
    }

    override fun getLong(key: String, defValue: Long): Long {
        return CoreServiceLocator.getSharedPreferencesExecutor()
            .executeAndGet { preferences.getLong(key, defValue) }
            ?: defValue
    }


    /**
     * There is no fallback, so a null from the executor returns null even when defValue is
     * non-null.
     */
    override fun getString(key: String, defValue: String?): String? {
        return CoreServiceLocator.getSharedPreferencesExecutor()
            .executeAndGet { // Get encrypted string and decrypt it when encryption is enabled
                val encryptedString = preferences.getString(key, defValue)
                val isEncryptionFeatureEnabled =
                    InstabugFeaturesManager.getInstance().getEncryptionState() == Feature.State.ENABLED
                if (isEncryptionFeatureEnabled)
                    // If decryption yields null, the stored text is returned unchanged.
                    EncryptionManager.decrypt(encryptedString) ?: encryptedString
                else encryptedString
            }
    }

    override fun getStringSet(key: String, defValues: MutableSet<String>?): MutableSet<String>? {
        return CoreServiceLocator.getSharedPreferencesExecutor()
            .executeAndGet {
                val encryptedStringSet = preferences.getStringSet(key, defValues)
                val decryptedStringSet = mutableSetOf<String>()
                val isEncryptionFeatureEnabled =
                    InstabugFeaturesManager.getInstance().getEncryptionState() == Feature.State.ENABLED

                // Do the iteration and decryption only if feature is enabled
                if (isEncryptionFeatureEnabled) {
                    // Each element is decrypted on its own, and one that yields null is kept as
                    // stored. Because the result is a set, two stored entries that decrypt to the
                    // same text become one element. If no set is stored and defValues is null,
                    // this returns an empty set rather than null.
                    encryptedStringSet?.forEach {
                        val decryptedString = EncryptionManager.decrypt(it)
                        decryptedStringSet.add(decryptedString ?: it)
                    }
                    return@executeAndGet decryptedStringSet
                }
                encryptedStringSet
            }
    }

    override fun registerOnSharedPreferenceChangeListener(
        listener: SharedPreferences.OnSharedPreferenceChangeListener
    ) {
        // Uses execute rather than executeAndGet, since registration has no result to hand back.
        CoreServiceLocator.getSharedPreferencesExecutor()
            .execute { preferences.registerOnSharedPreferenceChangeListener(listener) }
    }

    override fun unregisterOnSharedPreferenceChangeListener(
        listener: SharedPreferences.OnSharedPreferenceChangeListener
    ) {
        CoreServiceLocator.getSharedPreferencesExecutor().execute {
            preferences.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }


}
