/*
 * Sends a payload by HTTP POST on a background thread and delivers the outcome to the main thread
 * as an ApiCallback. postChallenge wraps either post's result or its IOException, and post applies
 * 10-second timeouts and treats any status outside 2xx as a failure.
 */
package com.talrono.judo3ds2.api

import android.os.Handler
import android.os.Looper
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Posts encrypted challenge messages to the ACS off the main thread and hands the outcome back on
 * the main thread.
 */
internal class ApiService {

    private val mainHandler = Handler(Looper.getMainLooper())

    fun postChallenge(payload: ByteArray, url: String, callback: (ApiCallback) -> Unit) {
        executor.execute {
            // MalformedURLException and SocketTimeoutException are IOExceptions too, so a bad url
            // or a timeout reaches the callback as OnFailure.
            val result = try {
                ApiCallback.OnResponse(post(payload, url))
            } catch (e: IOException) {
                ApiCallback.OnFailure(e)
            }
            mainHandler.post { callback(result) }
        }
    }

    private fun post(payload: ByteArray, url: String): String? {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = TIMEOUT_MILLIS
            connection.readTimeout = TIMEOUT_MILLIS
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/jose; charset=UTF-8")
            connection.outputStream.use { it.write(payload) }
            val code = connection.responseCode
            if (code !in 200..299) {
                throw IOException("ACS answered HTTP $code")
            }
            // A reply with an empty body is passed on as null.
            return connection.inputStream.bufferedReader().use { it.readText() }.ifEmpty { null }
        } finally {
            connection.disconnect()
        }
    }

    private companion object {
        const val TIMEOUT_MILLIS = 10_000
        /**
         * One thread shared by every ApiService, so requests run one at a time in submission
         * order.
         */
        val executor = Executors.newSingleThreadExecutor()
    }
}
