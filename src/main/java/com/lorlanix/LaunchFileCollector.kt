/*
 * Collects the launch-document flow and opens each non-null file as the current project through
 * openProjectFromFile. It passes along the store, the window state and the Compose state holders
 * that the open updates. ExternalFileOpens.launchFile is cleared before opening, so the same
 * document is not handled twice.
 */
package com.lorlanix

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.ProjectStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class LaunchFileCollector(
    private val scope: CoroutineScope,
    private val store: ProjectStore,
    private val windowState: WindowState,
    private val currentFilePath: MutableState<String?>,
    private val loadedFileHash: MutableState<Int?>,
    private val externalChangeHash: MutableState<Int?>,
    private val productImportCandidates: MutableState<List<CustomProduct>>,
    private val showWelcome: MutableState<Boolean>,
    private val fileLoadError: MutableState<String?>,
) : FlowCollector<File?> {
    /**
     * Null emissions are ignored, including the one caused by clearing launchFile.
     */
    override suspend fun emit(value: File?) {
        if (value != null) {
            ExternalFileOpens.launchFile.value = null // consume
            System.err.println("LorlaNix: opening launch document ${value.name}")
            openProjectFromFile(
                scope, store, windowState, currentFilePath, loadedFileHash,
                externalChangeHash, productImportCandidates, showWelcome, fileLoadError, value,
            )
        }
    }
}
