/*
 * Builds the main window's File menu inside a MenuScope, with each item delegating to a helper
 * that receives the shared MutableState holders, so every handler reads and updates the same
 * window state. Enabled flags are computed from showWelcome, isDirty and currentFilePath whenever
 * the menu composes. File-manager work is launched on Dispatchers.IO in the supplied scope.
 */
package com.lorlanix

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.MenuScope
import androidx.compose.ui.window.WindowState
import com.lorlanix.models.ProjectStore
import com.lorlanix.persistence.revealMenuLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// File menu items of the main window.
@Composable
private fun MenuScope.menuItems(
    store: ProjectStore,
    scope: CoroutineScope,
    windowState: WindowState,
    isDirty: State<Boolean>,
    thisApplication: ApplicationScope,
    pendingExitAction: MutableState<() -> Unit>,
    currentFilePath: MutableState<String?>,
    showWelcome: MutableState<Boolean>,
    loadedFileHash: MutableState<String?>,
    externalChangeHash: MutableState<String?>,
    productImportCandidates: MutableState<List<ProductProfileImportCandidate>>,
    fileLoadError: MutableState<String?>,
    pendingExitOwner: MutableState<AppWindowRole?>,
    quitAction: State<() -> Unit>,
    autoSaveLabel: MutableState<String?>
) {
    Item("New Project", onClick = { createNewProject(store, scope, windowState, currentFilePath, showWelcome) }, shortcut = hotkey(Key.N))
    // Open receives the hash, import-candidate and error holders, so it can update them; New
    // Project is given none of these.
    Item("Open…", onClick = { openProject(scope, store, windowState, currentFilePath, loadedFileHash, externalChangeHash, productImportCandidates, showWelcome, fileLoadError) }, shortcut = hotkey(Key.O))
    Item("Close Project", onClick = { requestCloseProject(isDirty, thisApplication, pendingExitOwner, pendingExitAction, store, windowState, currentFilePath, showWelcome) }, shortcut = hotkey(Key.W), enabled = !isWelcomeVisible(showWelcome))
    Separator()
    // Save is enabled from the dirty state read at composition, so it stays greyed out until the
    // menu recomposes after a change.
    Item("Save", onClick = { save(currentFilePath, scope, store, loadedFileHash, externalChangeHash, autoSaveLabel) }, shortcut = hotkey(Key.S), enabled = isDirtyNow(isDirty))
    Item("Save As…", onClick = { saveAs(scope, store, currentFilePath, loadedFileHash, externalChangeHash, autoSaveLabel) }, shortcut = hotkey(Key.S, shift = true), enabled = !isWelcomeVisible(showWelcome))
    Separator()
    // The path is read twice: once at composition for the enabled flag, and again at click time so
    // the launch uses the latest value and skips a null path.
    Item(revealMenuLabel(), onClick = {
        val p = currentPath(currentFilePath)
        if (p != null) scope.launch(Dispatchers.IO) { revealInFileManager(p) }
    }, enabled = currentPath(currentFilePath) != null)
    // This item is always enabled; a null from backupsDirFor ends the coroutine without revealing
    // anything.
    Item("Open Backups Folder", onClick = {
        scope.launch(Dispatchers.IO) { revealInFileManager(backupsDirFor(currentFilePath) ?: return@launch) }
    })
    Separator()
    // Reads the current quit action at click time.
    Item("Quit LorlaNix", onClick = { quitAction.value() }, shortcut = hotkey(Key.Q))
}
