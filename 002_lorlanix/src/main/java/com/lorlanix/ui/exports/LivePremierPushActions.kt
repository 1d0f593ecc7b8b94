package com.lorlanix.ui.exports

import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun runPush(
    ip: String,
    resolvedAwjPort: Int,
    outputs: List<RasterOutput>,
    assignments: SnapshotStateList<TargetAssignment>,
    capturedOverwrite: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    pushProgress: androidx.compose.runtime.MutableState<PushProgress?>,
    pushState: androidx.compose.runtime.MutableState<PushState>,
    showSuccess: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Copied first so edits to the live list during the push don't change what is sent.
    val assignmentSnapshot = assignments.toList()
    // Progress updates are launched on Main without being awaited, so the push never waits on the
    // UI.
    val result = pushToDevice(
        ip,
        resolvedAwjPort,
        outputs,
        assignmentSnapshot,
        capturedOverwrite,
    ) { current, total, label ->
        scope.launch(Dispatchers.Main) { pushProgress.value = PushProgress(current, total, label) }
    }
    // Success is shown only for PushState.Ok.
    withContext(Dispatchers.Main) {
        pushState.value = result
        if (result is PushState.Ok) showSuccess.value = true
    }
}

internal suspend fun connectAndRefresh(
    ip: String,
    restPort: Int,
    assignments: SnapshotStateList<TargetAssignment>,
    connectState: androidx.compose.runtime.MutableState<ConnectState>,
) {
    // Discovery runs in the caller's context; only the state writes switch to Main.
    val result = discoverDevice(ip, restPort)
    withContext(Dispatchers.Main) {
        connectState.value = result
        if (result is ConnectState.Ok) {
            // Reset any assignment whose screen id is beyond the highest id
            // reported by the fresh discovery; it falls back to screen id 30.
            // Without discovered screens the limits default to 24 and 16.
            val maxScreenId = result.info.screens.maxOfOrNull { it.id } ?: 24
            val maxAuxId = result.info.auxScreens.maxOfOrNull { it.id } ?: 16
            for (i in assignments.indices) {
                val a = assignments[i]
                val limit = if (a.isAux()) maxAuxId else maxScreenId
                if (a.screenId > limit) {
                    // The slot's port is its 1-based position, e.g. index 2 becomes port 3.
                    assignments[i] = TargetAssignment(
                        lpPort = i + 1,
                        left = false,
                        top = false,
                        compress = false,
                        screenCategory = 0,
                        screenId = 30,
                        aspectRatio = null,
                    )
                }
            }
        }
    }
}
