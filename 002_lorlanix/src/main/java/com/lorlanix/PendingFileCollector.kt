/*
 * Collects files asked to be opened from outside while the app runs. Each non-null file first
 * clears ExternalFileOpens.pending. If the welcome screen is showing, the file is opened directly
 * through openProjectFromFile. Otherwise it is stored in externalOpenRequestState so that a prompt
 * can be shown. Null values are ignored.
 */
package com.lorlanix

import kotlinx.coroutines.flow.FlowCollector

internal class PendingFileCollector(
    private val showWelcomeState: androidx.compose.runtime.MutableState<Boolean>,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val externalOpenRequestState: androidx.compose.runtime.MutableState<java.io.File?>,
    private val store: com.lorlanix.models.ProjectStore,
    private val windowState: androidx.compose.ui.window.WindowState,
    private val currentFilePathState: androidx.compose.runtime.MutableState<String?>,
    private val loadedFileHashState: androidx.compose.runtime.MutableState<Int>,
    private val externalChangeHashState: androidx.compose.runtime.MutableState<Int>,
    private val productImportCandidatesState: androidx.compose.runtime.MutableState<List<com.lorlanix.models.CustomProduct>>,
    private val fileLoadErrorState: androidx.compose.runtime.MutableState<String?>,
) : FlowCollector<java.io.File?> {
    override suspend fun emit(value: java.io.File?) {
        if (value != null) {
            // Clears the pending slot first, so a later null emission is skipped and this file is
            // handled only once.
            ExternalFileOpens.pending.value = null
            if (showWelcomeState.value) {
                // Nothing open yet, so open directly instead of prompting.
                System.err.println("LorlaNix: opening ${value.name} (nothing open yet)")
                openProjectFromFile(scope, store, windowState, currentFilePathState, loadedFileHashState, externalChangeHashState, productImportCandidatesState, showWelcomeState, fileLoadErrorState, value)
            } else {
                System.err.println("LorlaNix: prompting to open ${value.name}")
                // Nothing is opened on this path. The file is only placed in
                // externalOpenRequestState, replacing any earlier request.
                externalOpenRequestState.value = value
            }
        }
    }
}
