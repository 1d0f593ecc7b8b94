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
import java.io.File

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
