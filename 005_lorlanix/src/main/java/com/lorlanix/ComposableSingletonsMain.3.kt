/*
 * Builds the buttons and message texts for two prompts: one asks whether to open a file received
 * from outside, and the other offers to reload a project file that changed on another device or to
 * keep the local copy. Both prompts work through shared MutableState holders. Setting
 * externalOpenRequest or externalChangeHash to null dismisses a prompt, and writing freshHash into
 * loadedFileHash records that version as seen. Reload updates the hashes and then passes the path
 * to lambda1943984759OpenProjectFromFile along with the same holders, while Keep Mine only updates
 * the hashes. Labels and messages read isDirty, so their wording changes when local edits are
 * unsaved.
 */
package com.lorlanix

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.window.WindowState
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.ProductLibrary
import com.lorlanix.models.ProjectStore
import com.lorlanix.ui.nav.AppMode
import com.lorlanix.ui.tour.TourManager
import com.lorlanix.ui.tour.makeProducerTourSteps
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// This excerpt holds part of the ComposableSingletonsMain object: the composable lambdas and helpers
// for the file-open and reload prompts, the product import and the tour prompt. Members used here but declared in other parts:
//   @Composable private fun lambda1997364695Lambda0(rowScope: RowScope)
//   by name only: lambda1943984759OpenProjectFromFile
object ComposableSingletonsMain {
    /**
     * Held in a field so every recomposition passes the same lambda instance to TextButton;
     * lambda1997364695Lambda0 draws the button content.
     */
    private val lambda1997364695: @Composable RowScope.() -> Unit = { lambda1997364695Lambda0(this) }

    // Dismisses the pending request to open an externally received file.
    @Composable
    private fun openRequestButton(externalOpenRequest: MutableState<File?>) {
        // remember keeps one click handler for this call site instead of allocating a new lambda
        // on every recomposition.
        val onOpenNo = remember { { externalOpenRequest.value = null } }
        TextButton(onClick = onOpenNo, content = lambda1997364695)
    }

    @Composable
    private fun receivedFileText(file: File, isDirty: State<Boolean>) {
        // For a file named plan.lnx with isDirty true, the text has three paragraphs: the received
        // line, the unsaved-changes warning and the question. With isDirty false, the warning is
        // left out.
        Text(
            text = "LorlaNix received \u201c${file.name}\u201d." + (if (isDirty.value) "\n\nYour current project has unsaved changes." else "") + "\n\nOpen it now?",
        )
    }

    /**
     * Has the same effect as keepMineAction: freshHash becomes the loaded hash and the pending
     * change is cleared.
     */
    private fun reloadLocalChangesAction(freshHash: Int, externalChangeHash: MutableState<Int?>, loadedFileHash: MutableState<Int?>) {
        loadedFileHash.value = freshHash
        externalChangeHash.value = null
    }

    private fun openFileAction(
        freshHash: Int,
        path: String?,
        loadedFileHash: MutableState<Int?>,
        externalChangeHash: MutableState<Int?>,
        scope: CoroutineScope,
        store: ProjectStore,
        windowState: WindowState,
        currentFilePath: MutableState<String?>,
        productImportCandidates: MutableState<List<CustomProduct>>,
        showWelcome: MutableState<Boolean>,
        loadErrorMessage: MutableState<String?>,
    ) {
        // The hashes are written before the null check, so the change prompt closes even when path
        // is null and nothing is opened.
        loadedFileHash.value = freshHash
        externalChangeHash.value = null
        if (path != null) {
            lambda1943984759OpenProjectFromFile(
                scope,
                store,
                windowState,
                currentFilePath,
                loadedFileHash,
                externalChangeHash,
                productImportCandidates,
                showWelcome,
                loadErrorMessage,
                File(path),
            )
        }
    }

    @Composable
    private fun reloadLabel(isDirty: State<Boolean>) {
        // A dirty project gets a label that warns that local edits are thrown away.
        Text(if (isDirty.value) "Reload (discard mine)" else "Reload")
    }

    // Keeps the local version and marks the changed file as seen.
    private fun keepMineAction(freshHash: Int, loadedFileHash: MutableState<Int?>, externalChangeHash: MutableState<Int?>) {
        loadedFileHash.value = freshHash
        externalChangeHash.value = null
    }

    @Composable
    private fun keepMineLabel(isDirty: State<Boolean>) {
        // Without unsaved edits, declining is framed as postponing, not as keeping a local
        // version.
        Text(if (isDirty.value) "Keep Mine" else "Not Now")
    }

    @Composable
    private fun reloadButton(
        freshHash: Int,
        path: String?,
        scope: CoroutineScope,
        store: ProjectStore,
        windowState: WindowState,
        loadedFileHash: MutableState<Int?>,
        externalChangeHash: MutableState<Int?>,
        isDirty: State<Boolean>,
        currentFilePath: MutableState<String?>,
        productImportCandidates: MutableState<List<CustomProduct>>,
        showWelcome: MutableState<Boolean>,
        loadErrorMessage: MutableState<String?>,
    ) {
        // The handler is rebuilt only when one of these five keys changes. The MutableState
        // holders are not keys, so the handler keeps the holders it captured when it was built.
        val reload = remember(freshHash, path, scope, store, windowState) {
            {
                openFileAction(
                    freshHash,
                    path,
                    loadedFileHash,
                    externalChangeHash,
                    scope,
                    store,
                    windowState,
                    currentFilePath,
                    productImportCandidates,
                    showWelcome,
                    loadErrorMessage,
                )
            }
        }
        TextButton(onClick = reload, content = { reloadLabel(isDirty) })
    }

    @Composable
    private fun keepMineButton(freshHash: Int, loadedFileHash: MutableState<Int?>, externalChangeHash: MutableState<Int?>, isDirty: State<Boolean>) {
        // Keyed on freshHash, so a newer external version yields a handler that records the newer
        // hash.
        val keepMine = remember(freshHash) {
            {
                keepMineAction(freshHash, loadedFileHash, externalChangeHash)
            }
        }
        TextButton(onClick = keepMine, content = { keepMineLabel(isDirty) })
    }

    @Composable
    private fun changedMessage(fileTitle: String?, isDirty: State<Boolean>) {
        // A null fileTitle falls back to the generic name, which the message then puts in quotes.
        val name = fileTitle ?: "This project"
        Text(
            text = if (isDirty.value) "\u201c$name\u201d was changed on another device, but you have unsaved changes here. Reloading replaces your unsaved changes with that version." else "\u201c$name\u201d was updated on another device. Reload the latest version?",
        )
    }

}
