/*
 * Reads processor state over HTTP GET and writes single values through a query string, with
 * HeliosClient as the second backend. fetchState sets the backend order, probe reuses it with
 * short timeouts, and both routes share the get helper and processorPort.
 */
package com.lorlanix.livemonitor

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object ProcessorClient {
    /**
     * Try Brompton first (`/api/`), then fall back to Helios.
     *
     * When [knownBrand] is [ProcessorBrand.HELIOS], Helios is queried first
     * and Brompton is the fallback.
     */
    suspend fun fetchState(
        ip: String,
        connectTimeoutMs: Int = 1500,
        readTimeoutMs: Int = 2500,
        knownBrand: ProcessorBrand? = null,
    ): ProcessorSnapshot? {
        if (knownBrand == ProcessorBrand.HELIOS) {
            // HeliosClient receives only the read timeout.
            HeliosClient.fetchState(ip, readTimeoutMs)?.let { return it }
            return withContext(Dispatchers.IO) {
                get("http://$ip:${processorPort()}/api/", connectTimeoutMs, readTimeoutMs)?.let { BromptonApi.parse(it) }
            }
        }
        // A null from get or from BromptonApi.parse both fall through to Helios.
        val brompton = withContext(Dispatchers.IO) {
            get("http://$ip:${processorPort()}/api/", connectTimeoutMs, readTimeoutMs)?.let { BromptonApi.parse(it) }
        }
        if (brompton != null) return brompton
        return HeliosClient.fetchState(ip, readTimeoutMs)
    }

    /**
     * With no known brand, probe tries Brompton then Helios, e.g. 500 ms for both connect and
     * read.
     */
    suspend fun probe(ip: String, timeoutMs: Int = 500): ProcessorSnapshot? =
        fetchState(ip, timeoutMs, timeoutMs)

    suspend fun setValue(ip: String, path: List<String>, value: String): Boolean = withContext(Dispatchers.IO) {
        // Only the value is encoded, e.g. "a b" becomes "a+b"; path segments are joined raw, so
        // ["x","y"] gives /x/y.
        val encoded = URLEncoder.encode(value, "UTF-8")
        val url = "http://$ip:${processorPort()}/${path.joinToString("/")}?set=$encoded"
        get(url, 2_000, 2_500) != null
    }

    /**
     * Only 2xx returns a body; redirects are not followed, so 3xx gives null, and any thrown error
     * also becomes null.
     */
    private fun get(url: String, connectTimeoutMs: Int, readTimeoutMs: Int): String? = runCatching {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = connectTimeoutMs
            readTimeout = readTimeoutMs
            requestMethod = "GET"
            instanceFollowRedirects = false
        }
        try {
            if (conn.responseCode !in 200..299) null
            else conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            // Runs in finally so the connection is released even when reading the body throws.
            conn.disconnect()
        }
    }.getOrNull()
}

/**
 * The processors' HTTP port: 80, unless the system property `lorlanix.processorPort` or the
 * environment variable `LORLANIX_PROCESSOR_PORT` names another (for stand-ins on this machine).
 */
internal fun processorPort(): Int =
    (System.getProperty("lorlanix.processorPort") ?: System.getenv("LORLANIX_PROCESSOR_PORT"))
        ?.trim()?.toIntOrNull() ?: 80
