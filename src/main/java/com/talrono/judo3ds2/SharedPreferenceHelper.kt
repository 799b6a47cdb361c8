/*
 * Returns a stable SDK app id, creating and storing a random UUID the first time one is asked for.
 */
package com.talrono.judo3ds2

import android.content.Context
import java.util.UUID

/**
 * Keeps the SDK app ID in the app's private preferences.
 */
class SharedPreferenceHelper(context: Context) {

    private val preferences = context.getSharedPreferences("judo3ds2", Context.MODE_PRIVATE)

    fun getOrGenerateNewSdkAppId(): String {
        // A stored id is returned at once, so a UUID is generated only when the key is absent; the
        // new one is saved through apply, which writes asynchronously.
        preferences.getString(SDK_APP_ID_KEY, null)?.let { return it }
        val sdkAppId = UUID.randomUUID().toString()
        preferences.edit().putString(SDK_APP_ID_KEY, sdkAppId).apply()
        return sdkAppId
    }

    private companion object {
        const val SDK_APP_ID_KEY = "sdkAppId"
    }
}
