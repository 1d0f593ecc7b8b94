package com.lorlanix

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.WindowState
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.ProjectStore
import com.lorlanix.persistence.showOpenProjectDialog
import com.lorlanix.platform.AppPreferences
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ComposableSingletons {

    private fun revision(revision: State<Long>): Long = revision.value

    private fun externalOpenRequest(externalOpenRequest: MutableState<File?>): File? = externalOpenRequest.value

    private fun setExternalOpenRequest(
        externalOpenRequest: MutableState<File?>,
        request: File?,
    ) {
        externalOpenRequest.value = request
    }

    private fun projectName(projectName: State<String>): String = projectName.value

    private fun applyAvailableUpdate(
        scope: CoroutineScope,
        availableUpdate: MutableState<AppUpdateChecker.UpdateInfo?>,
        updateDownload: MutableState<File?>,
        updateBannerDismissed: MutableState<Boolean>,
        stagedUpdateVersion: MutableState<String?>,
        updateState: MutableState<UpdateState>,
        updateProgress: MutableFloatState,
        update: AppUpdateChecker.UpdateInfo?,
    ) {
        // Stored before the null check, so a null result clears any previously offered update
        // while leaving the other update states as they were.
        availableUpdate.value = update
        if (update == null) return

        val cachedInstaller = UpdateInstaller.cachedInstaller(update)
        updateDownload.value = cachedInstaller
        // In automatic mode the banner stays hidden and the update is staged without asking. A
        // cached installer is staged at once. Otherwise a download starts unless one is already
        // running, so repeated checks do not start parallel downloads.
        if (AppPreferences.getBoolean("update.automatic", false)) {
            updateBannerDismissed.value = true
            if (cachedInstaller != null) {
                UpdateInstaller.stage(update, cachedInstaller)
                stagedUpdateVersion.value = update.version
            } else if (updateState.value != UpdateState.DOWNLOADING) {
                updateState.value = UpdateState.DOWNLOADING
                scope.launch {
                    runCatching {
                        UpdateInstaller.download(update) { updateProgress.floatValue = it }
                    }.onSuccess { installer ->
                        updateDownload.value = installer
                        UpdateInstaller.stage(update, installer)
                        stagedUpdateVersion.value = update.version
                        updateState.value = UpdateState.CONFIRMING
                    }.onFailure { error ->
                        System.err.println("LorlaNix: automatic update failed: ${error.message}")
                        // The banner reappears on failure so the ERROR state becomes visible to
                        // the user.
                        updateBannerDismissed.value = false
                        updateState.value = UpdateState.ERROR
                    }
                }
            }
            // Returning here skips the manual-mode reset of banner, state and progress below.
            return
        }

        updateBannerDismissed.value = false
        // An installer already in the cache skips the download and goes straight to confirmation.
        updateState.value = if (cachedInstaller != null) UpdateState.CONFIRMING else UpdateState.AVAILABLE
        updateProgress.floatValue = 0f
    }

    private fun startUpdateDownload(
        scope: CoroutineScope,
        availableUpdate: MutableState<AppUpdateChecker.UpdateInfo?>,
        updateState: MutableState<UpdateState>,
        updateProgress: MutableFloatState,
        updateDownload: MutableState<File?>,
    ) {
        // Does nothing when no update is on offer.
        val update = availableUpdate.value ?: return
        updateState.value = UpdateState.DOWNLOADING
        // Reset before the download so the progress bar does not start from an earlier run's
        // value.
        updateProgress.floatValue = 0f
        scope.launch {
            try {
                val installer = UpdateInstaller.download(update) { updateProgress.floatValue = it }
                updateDownload.value = installer
                updateState.value = UpdateState.CONFIRMING
            } catch (t: Throwable) {
                System.err.println("Update download failed for ${update.downloadUrl}: ${t.message}")
                t.printStackTrace()
                updateState.value = UpdateState.ERROR
            }
        }
    }

}
