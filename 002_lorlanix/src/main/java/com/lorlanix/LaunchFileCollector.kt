/*
 * Collects the flow of launch files. Each non-null file clears ExternalFileOpens.launchFile, is
 * logged to stderr, and is then passed to openProjectFromFile along with the scope, store, window
 * state and the Compose states this class holds. Null values do nothing.
 */
package com.lorlanix

import kotlinx.coroutines.flow.FlowCollector

internal class LaunchFileCollector(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val store: com.lorlanix.models.ProjectStore,
    private val windowState: androidx.compose.ui.window.WindowState,
    private val currentFilePathState: androidx.compose.runtime.MutableState<String?>,
    private val loadedFileHashState: androidx.compose.runtime.MutableState<Int>,
    private val externalChangeHashState: androidx.compose.runtime.MutableState<Int>,
    private val productImportCandidatesState: androidx.compose.runtime.MutableState<List<com.lorlanix.models.CustomProduct>>,
    private val showWelcomeState: androidx.compose.runtime.MutableState<Boolean>,
    private val fileLoadErrorState: androidx.compose.runtime.MutableState<String?>,
) : FlowCollector<java.io.File?> {
    override suspend fun emit(value: java.io.File?) {
        if (value != null) {
            // Resets the shared slot to null before opening. The collector ignores null, so the
            // same file is not handled again.
            ExternalFileOpens.launchFile.value = null
            System.err.println("LorlaNix: opening launch document ${value.name}")
            openProjectFromFile(scope, store, windowState, currentFilePathState, loadedFileHashState, externalChangeHashState, productImportCandidatesState, showWelcomeState, fileLoadErrorState, value)
        }
    }
}
