package com.lorlanix

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.awt.Desktop
import java.io.File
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

    /**
     * The version manifest. The system property `lorlanix.updateManifestUrl` or the environment
     * variable `LORLANIX_UPDATE_MANIFEST_URL` points it elsewhere (a local stand-in, for one).
     */
    private val VERSION_CHECK_URL: String
        get() = System.getProperty("lorlanix.updateManifestUrl")
            ?: System.getenv("LORLANIX_UPDATE_MANIFEST_URL")
            ?: "https://updates.example/version.json"
    private const val DOWNLOAD_PAGE_URL  = "https://updates.example/download"

    const val APP_VERSION = BuildConfig.APP_VERSION

    private val prefs by lazy {
        Preferences.userRoot().node("com/lorlanix/updates")
    }
    private const val LAST_CHECK_KEY      = "appUpdateLastCheckDate"
    private const val CACHED_VERSION_KEY  = "appUpdateCachedVersion"
    private const val CACHED_DOWNLOAD_KEY = "appUpdateCachedDownload"
    private const val CACHED_SHA256_KEY   = "appUpdateCachedSha256"

    /** [sha256] is the installer's published checksum (lowercase hex), when the manifest gives one. */
    data class UpdateInfo(val version: String, val downloadUrl: String, val sha256: String? = null)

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
                prefs.remove(CACHED_SHA256_KEY)
                prefs.putLong(LAST_CHECK_KEY, 0L)
            }

            val lastCheck = prefs.getLong(LAST_CHECK_KEY, 0L)
            val now = System.currentTimeMillis()
            val oneDayMs = 24 * 60 * 60 * 1000L

            // Within a day of the last fetch, answer from the cache without touching the network.
            if (now - lastCheck < oneDayMs) {
                val fresh = prefs.get(CACHED_VERSION_KEY, "")
                val url   = prefs.get(CACHED_DOWNLOAD_KEY, DOWNLOAD_PAGE_URL)
                val sha   = prefs.get(CACHED_SHA256_KEY, "").ifEmpty { null }
                return@withContext if (fresh.isNotEmpty() && fresh.isNewer(APP_VERSION))
                    UpdateInfo(fresh, url, sha) else null
            }

            val conn = URL(VERSION_CHECK_URL).openConnection() as HttpURLConnection
            conn.connectTimeout = 8_000
            conn.readTimeout    = 8_000
            conn.setRequestProperty("Accept", "application/json")
            val body = try {
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.disconnect()
            }

            // Recorded before parsing, so even a body without a version suppresses refetching for
            // a day.
            prefs.putLong(LAST_CHECK_KEY, now)

            val version = Regex(""""version"\s*:\s*"([^"]+)"""")
                .find(body)?.groupValues?.getOrNull(1) ?: return@withContext null

            val platform = getPlatform()
            // Without a platform entry, the generic download page is used.
            val url = Regex("""\"$platform\"\s*:\s*\"([^\"]+)\"""")
                .find(body)?.groupValues?.getOrNull(1) ?: DOWNLOAD_PAGE_URL
            // The installer's checksum, e.g. "linux_sha256": "9f86d0…".
            val sha = Regex(""""${platform}_sha256"\s*:\s*"([0-9a-fA-F]{64})"""")
                .find(body)?.groupValues?.getOrNull(1)

            prefs.put(CACHED_VERSION_KEY, version)
            prefs.put(CACHED_DOWNLOAD_KEY, url)
            if (sha != null) prefs.put(CACHED_SHA256_KEY, sha) else prefs.remove(CACHED_SHA256_KEY)

            if (version.isNewer(APP_VERSION)) UpdateInfo(version, url, sha) else null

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
     * "2.0.0" is false. A part counts by its leading digits ("1-rc1" as 1, none as 0), so later
     * parts keep their place.
     */
    private fun String.isNewer(current: String): Boolean {
        val candidate = split(".").map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        val running   = current.split(".").map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(candidate.size, running.size)) {
            val c = candidate.getOrElse(i) { 0 }
            val r = running.getOrElse(i)   { 0 }
            if (c > r) return true
            if (c < r) return false
        }
        return false
    }
}

@Composable
fun UpdateAvailableBanner(
    update: AppUpdateChecker.UpdateInfo,
    state: UpdateState,
    progress: Float,
    downloadedFile: File?,
    onStartDownload: () -> Unit,
    onRetry: () -> Unit,
    onInstall: (File) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Local to this banner, so the dialog resets if the banner leaves composition.
    var showDialog by remember { mutableStateOf(false) }

    if (showDialog) {
        // Tapping outside the dialog only closes it; unlike "Later", it does not call onDismiss,
        // so the banner stays.
        val dismissDialog = remember { { showDialog = false } }
        AlertDialog(
            onDismissRequest = dismissDialog,
            title = { Text("Install LorlaNix ${update.version}?") },
            text = { Text("LorlaNix will close and the installer will open.") },
            confirmButton = {
                TextButton(onClick = remember(downloadedFile, onInstall) { {
                    // With no downloaded file the Install button does nothing and the dialog stays
                    // open.
                    if (downloadedFile != null) onInstall(downloadedFile)
                } }) { Text("Install") }
            },
            dismissButton = {
                TextButton(onClick = remember(onDismiss) { { showDialog = false; onDismiss() } }) { Text("Later") }
            },
        )
    }

    Row(
        modifier = modifier.fillMaxWidth().background(MaterialTheme.colorScheme.primary).padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text("↓", color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.9f), fontSize = 13.sp)

        when (state) {
            UpdateState.AVAILABLE -> {
                // weight(1f) lets the text take the spare width, which pushes the buttons to the
                // end of the row.
                Text("LorlaNix ${update.version} is available.", modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp))
                BannerButton("Install Now", onStartDownload)
            }
            UpdateState.DOWNLOADING -> {
                // Progress is a fraction from 0 to 1. toInt truncates, so 0.427 shows as 42%.
                Text("Downloading ${update.version}… ${(progress * 100).toInt()}%", modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp))
                // Keyed on progress so the indicator gets a new lambda each time the value
                // changes. A remembered lambda can't be unkeyed here, because it would hold the
                // first progress value and never update.
                val progressProvider = remember(progress) {
                    { progress }
                }
                LinearProgressIndicator(progress = progressProvider, modifier = Modifier.width(120.dp).height(4.dp), color = MaterialTheme.colorScheme.onPrimary, trackColor = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.3f))
            }
            UpdateState.CONFIRMING -> {
                Text("LorlaNix ${update.version} downloaded.", modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp))
                BannerButton("Install & Restart", remember { { showDialog = true } })
            }
            UpdateState.ERROR -> {
                Text("Download failed.", modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp))
                BannerButton("Retry", onRetry)
                // Opens the download page as a fallback, then dismisses the banner.
                BannerButton("Open Site", remember(update, onDismiss) { { AppUpdateChecker.openDownloadPage(update.downloadUrl); onDismiss() } })
            }
        }

        // The close button shows in every state, including while downloading.
        IconButton(onClick = onDismiss, modifier = Modifier.size(28.dp)) {
            Text("×", color = MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.8f), fontSize = 14.sp)
        }
    }
}

@Composable
private fun BannerButton(label: String, onClick: () -> Unit) {
    // RoundedCornerShape(50) rounds by 50 percent, giving a pill shape. Clip comes before
    // background so the fill follows that shape.
    Box(modifier = Modifier.clip(RoundedCornerShape(50)).background(MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.18f))) {
        TextButton(onClick = onClick, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)) {
            Text(label, color = MaterialTheme.colorScheme.onPrimary, style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp))
        }
    }
}

/**
 * A one-line note above the main view (an update staged for quit, or the app just updated), with
 * an optional action button and a close button.
 */
@Composable
fun UpdateNotice(
    message: String,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.fillMaxWidth().background(MaterialTheme.colorScheme.secondary).padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(message, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.onSecondary, style = MaterialTheme.typography.bodySmall.copy(fontSize = 12.sp))
        if (actionLabel != null && onAction != null) {
            Box(modifier = Modifier.clip(RoundedCornerShape(50)).background(MaterialTheme.colorScheme.onSecondary.copy(alpha = 0.18f))) {
                TextButton(onClick = onAction, contentPadding = PaddingValues(horizontal = 10.dp, vertical = 4.dp)) {
                    Text(actionLabel, color = MaterialTheme.colorScheme.onSecondary, style = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp))
                }
            }
        }
        IconButton(onClick = onDismiss, modifier = Modifier.size(28.dp)) {
            Text("×", color = MaterialTheme.colorScheme.onSecondary.copy(alpha = 0.8f), fontSize = 14.sp)
        }
    }
}
