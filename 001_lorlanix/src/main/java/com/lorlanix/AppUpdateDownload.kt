/*
 * Runs an update download while reporting progress, then stores the file and moves state to
 * CONFIRMING, or to ERROR on any failure except cancellation.
 */
package com.lorlanix

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import java.io.File
import kotlin.coroutines.cancellation.CancellationException

private suspend fun downloadUpdate(
    update:         AppUpdateChecker.UpdateInfo,
    progress:       MutableFloatState,
    downloadedFile: MutableState<File?>,
    state:          MutableState<UpdateState>,
) {
    try {
        val file = UpdateInstaller.download(update) { p -> progress.floatValue = p }
        downloadedFile.value = file
        state.value = UpdateState.CONFIRMING
    } catch (e: CancellationException) {
        // Rethrown so cancellation reaches the coroutine instead of being caught below as ERROR.
        throw e
    } catch (_: Throwable) {
        state.value = UpdateState.ERROR
    }
}
