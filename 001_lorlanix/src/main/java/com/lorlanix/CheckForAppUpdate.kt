package com.lorlanix

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Waits four seconds, then stores the result of the update check.
 */
private suspend fun checkForAppUpdate(availableUpdate: MutableState<AppUpdateChecker.UpdateInfo?>) {
    delay(4_000)
    // A null result clears any update that was already stored in the state.
    availableUpdate.value = AppUpdateChecker.checkForUpdate()
}
