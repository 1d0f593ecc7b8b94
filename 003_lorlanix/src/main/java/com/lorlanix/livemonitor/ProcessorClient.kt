package com.lorlanix.livemonitor

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ProcessorClient {
    /**
     * Presence probe: a single `GET /api/` using [timeoutMs] as both the
     * connect and the read timeout. Returns the parsed snapshot, or `null`
     * on any error or non-2xx response.
     */
    suspend fun probe(
        ip: String,
        timeoutMs: Int = 500,
    ): ProcessorSnapshot? = fetchState(ip, connectTimeoutMs = timeoutMs, readTimeoutMs = timeoutMs)

    /**
     * Fetches `/api/` on port 80 and feeds the body to [BromptonApi.parse].
     * Returns `null` if the request fails.
     */
    suspend fun fetchState(
        ip: String,
        connectTimeoutMs: Int = 1500,
        readTimeoutMs: Int = 2500,
    ): ProcessorSnapshot? {
        // The blocking HttpURLConnection work runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            // A failed or non-2xx GET returns null here without calling parse.
            val body = get("http://$ip:80/api/", connectTimeoutMs, readTimeoutMs) ?: return@withContext null
            BromptonApi.parse(body)
        }
    }

    /** Writes a single value to the processor at [path]. */
    suspend fun setValue(ip: String, path: List<String>, value: String): Boolean =
        withContext(Dispatchers.IO) { setValueRequest(ip, path, value) }

    /**
     * Plain GET without following redirects. Returns the body on 2xx, or
     * `null` on a non-2xx response or any error.
     */
    fun get(url: String, connectTimeoutMs: Int, readTimeoutMs: Int): String? = runCatching {
        // Any exception, from a bad URL to a timeout, becomes null.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = connectTimeoutMs
            readTimeout = readTimeoutMs
            requestMethod = "GET"
            // Redirects are not followed, so a 3xx response yields null.
            instanceFollowRedirects = false
        }
        try {
            // Reading responseCode sends the request and may throw on timeout.
            if (conn.responseCode in 200..299) {
                conn.inputStream.bufferedReader().use { it.readText() }
            } else {
                null
            }
        } finally {
            // Runs whether the body read succeeds or throws.
            conn.disconnect()
        }
    }.getOrNull()
}
