/*
 * Handles files arriving on ExternalFileOpens.pending, such as those the Downloads watcher
 * publishes. While the welcome screen is showing, it opens the file straight away through
 * openProjectFromFile. Otherwise it stores the file in externalOpenRequest, so the UI can ask the
 * user before replacing the open project. The pending slot is cleared on both paths.
 */
package com.lorlanix

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowState
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.ProjectStore
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class PendingFileCollector(
    private val showWelcome: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val externalOpenRequest: MutableState<File?>,
    private val store: ProjectStore,
    private val windowState: WindowState,
    private val currentFilePath: MutableState<String?>,
    private val loadedFileHash: MutableState<Int?>,
    private val externalChangeHash: MutableState<Int?>,
    private val productImportCandidates: MutableState<List<CustomProduct>>,
    private val fileLoadError: MutableState<String?>,
) : FlowCollector<File?> {
    override suspend fun emit(value: File?) {
        if (value != null) {
            ExternalFileOpens.pending.value = null // consume
            // A showWelcome value of true is taken to mean no project is open, so there is nothing
            // to interrupt.
            if (showWelcome.value) {
                // Nothing open — open it directly without prompting.
                System.err.println("LorlaNix: opening ${value.name} (nothing open yet)")
                openProjectFromFile(
                    scope, store, windowState, currentFilePath, loadedFileHash,
                    externalChangeHash, productImportCandidates, showWelcome, fileLoadError, value,
                )
            } else {
                System.err.println("LorlaNix: prompting to open ${value.name}")
                // This overwrites any earlier request that has not yet been answered.
                externalOpenRequest.value = value
            }
        }
    }
}
