package com.lorlanix

import java.awt.Desktop
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.prefs.Preferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks the remote version manifest to detect new releases and offers a
 * download link. Runs once per day (cached via Preferences).
 */
object AppUpdateChecker {

    private const val VERSION_CHECK_URL = "https://updates.example/version.json"
    private const val DOWNLOAD_PAGE_URL  = "https://updates.example/download"

    const val APP_VERSION = "2.0.4"

    private val prefs by lazy {
        Preferences.userRoot().node("com/lorlanix/updates")
    }
    private const val LAST_CHECK_KEY      = "appUpdateLastCheckDate"
    private const val CACHED_VERSION_KEY  = "appUpdateCachedVersion"
    private const val CACHED_DOWNLOAD_KEY = "appUpdateCachedDownload"

    data class UpdateInfo(val version: String, val downloadUrl: String)

    /** Returns an [UpdateInfo] if a newer version exists, null otherwise. */
    suspend fun checkForUpdate(): UpdateInfo? = withContext(Dispatchers.IO) {
        /**
         * Any failure, such as a timeout, an HTTP error thrown by inputStream, or a Preferences
         * error, yields null.
         */
        runCatching {
            // Purge stale cache if we've since upgraded to (or past) the cached version
            val cachedVer = prefs.get(CACHED_VERSION_KEY, "")
            // A cached version no newer than the running one means we've upgraded, so the cache is
            // dropped and the check time reset to force a fetch now.
            if (cachedVer.isNotEmpty() && !cachedVer.isNewer(APP_VERSION)) {
                prefs.remove(CACHED_VERSION_KEY)
                prefs.remove(CACHED_DOWNLOAD_KEY)
                prefs.putLong(LAST_CHECK_KEY, 0L)
            }

            val lastCheck = prefs.getLong(LAST_CHECK_KEY, 0L)
            val now = System.currentTimeMillis()
            val oneDayMs = 24 * 60 * 60 * 1000L

            // Within a day of the last fetch, answer from the cache without touching the network.
            if (now - lastCheck < oneDayMs) {
                val fresh = prefs.get(CACHED_VERSION_KEY, "")
                val url   = prefs.get(CACHED_DOWNLOAD_KEY, DOWNLOAD_PAGE_URL)
                return@withContext if (fresh.isNotEmpty() && fresh.isNewer(APP_VERSION))
                    UpdateInfo(fresh, url) else null
            }

            val conn = URL(VERSION_CHECK_URL).openConnection() as HttpURLConnection
            conn.connectTimeout = 8_000
            conn.readTimeout    = 8_000
            conn.setRequestProperty("Accept", "application/json")
            val body = conn.inputStream.bufferedReader().readText()
            conn.disconnect()

            // Recorded before parsing, so even a body without a version suppresses refetching for
            // a day.
            prefs.putLong(LAST_CHECK_KEY, now)

            val version = Regex(""""version"\s*:\s*"([^"]+)"""")
                .find(body)?.groupValues?.getOrNull(1) ?: return@withContext null

            val platform = getPlatform()
            // Without a platform entry, the generic download page is used.
            val url = Regex("""\"$platform\"\s*:\s*\"([^\"]+)\"""")
                .find(body)?.groupValues?.getOrNull(1) ?: DOWNLOAD_PAGE_URL

            prefs.put(CACHED_VERSION_KEY, version)
            prefs.put(CACHED_DOWNLOAD_KEY, url)

            if (version.isNewer(APP_VERSION)) UpdateInfo(version, url) else null

        }.getOrNull()
    }

    fun openDownloadPage(url: String = DOWNLOAD_PAGE_URL) {
        runCatching { Desktop.getDesktop().browse(URI(url)) }
    }

    internal fun getPlatform(): String {
        val os = (System.getProperty("os.name") ?: "").lowercase()
        return when {
            os.contains("mac") -> "mac"
            os.contains("win") -> "windows"
            else               -> "linux"
        }
    }

    /**
     * Compares numerically, padding missing parts with 0: "2.1" vs "2.0.4" is true, "2.0" vs
     * "2.0.0" is false. Non-numeric parts are dropped, shifting later ones.
     */
    private fun String.isNewer(current: String): Boolean {
        val candidate = split(".").mapNotNull { it.toIntOrNull() }
        val running   = current.split(".").mapNotNull { it.toIntOrNull() }
        for (i in 0 until maxOf(candidate.size, running.size)) {
            val c = candidate.getOrElse(i) { 0 }
            val r = running.getOrElse(i)   { 0 }
            if (c > r) return true
            if (c < r) return false
        }
        return false
    }
}
