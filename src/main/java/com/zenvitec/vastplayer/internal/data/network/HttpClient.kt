package com.zenvitec.vastplayer.internal.data.network

import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * The VAST player's HTTP access: tracking and error pings.
 */
class HttpClient {

    /**
     * Sends one GET to [url] off the calling thread. The response and any failure are ignored.
     */
    fun fireAndForget(url: String) {
        thread(isDaemon = true, name = "vast-tracking") {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                try {
                    connection.connectTimeout = TIMEOUT_MS
                    connection.readTimeout = TIMEOUT_MS
                    connection.requestMethod = "GET"
                    connection.responseCode
                } finally {
                    connection.disconnect()
                }
            } catch (e: Exception) {
                // A failed ping is not retried or reported.
            }
        }
    }

    private companion object {
        const val TIMEOUT_MS = 10_000
    }
}
