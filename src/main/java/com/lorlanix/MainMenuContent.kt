/*
 * Builds the main menu entries inside a MenuScope from state holders passed to the constructor,
 * handing those holders to top-level functions such as openProject, save and saveAs. Enabled flags
 * and labels are read during composition, so entries refresh when showWelcome, isDirty,
 * currentFilePath or appMode change. Most click handlers are wrapped in remember, so one lambda
 * survives recomposition until its keys change.
 */
package com.lorlanix

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.MenuScope
import androidx.compose.ui.window.WindowState
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.ProjectStore
import com.lorlanix.persistence.revealMenuLabel
import com.lorlanix.ui.nav.AppMode
import com.lorlanix.ui.nav.NavTab
import java.awt.Window
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// ---------------------------------------------------------------------------
// Content of the main application menu.
//
// Holds the project actions (New Project / Open / Save / Save As), the
// Producer/Engineer mode switch and Quit, all sharing the state captured
// from main().
// ---------------------------------------------------------------------------

internal class MainMenuContent(
    private val store: ProjectStore,
    private val scope: CoroutineScope,
    private val windowState: WindowState,
    private val quitAction: State<() -> Unit>,
    private val currentFilePath: MutableState<String?>,
    private val showWelcome: MutableState<Boolean>,
    private val fileLoadError: MutableState<String?>,
    private val isDirty: State<Boolean>,
    private val appMode: MutableState<AppMode>,
    private val selectedTab: MutableState<NavTab>,
    private val thisApplication: ApplicationScope,
    private val pendingExitOwner: MutableState<Window?>,
    private val pendingExitAction: MutableState<PendingExitAction?>,
    private val loadedFileHash: MutableState<Int?>,
    private val externalChangeHash: MutableState<Int?>,
    private val productImportCandidates: MutableState<List<CustomProduct>>,
    private val autoSaveLabel: MutableState<String?>,
) {
    @Composable
    operator fun invoke(menu: MenuScope) {
        // Item and Separator are members of MenuScope, so with(menu) brings them into scope for
        // every entry below.
        with(menu) {
            Item(
                "New Project",
                onClick = remember(store, scope) {{
                    onNewProject(store, windowState, currentFilePath, showWelcome)
                }},
                shortcut = hotkey(Key.N),
            )
            Item(
                "Open…",
                onClick = remember(scope, store, windowState) {{
                    openProject(scope, store, windowState, currentFilePath, loadedFileHash, externalChangeHash, productImportCandidates, showWelcome, fileLoadError)
                }},
                shortcut = hotkey(Key.O),
            )
            Item(
                "Close Project",
                onClick = { requestCloseProject(isDirty, thisApplication, pendingExitOwner, pendingExitAction, store, windowState, currentFilePath, showWelcome) },
                shortcut = hotkey(Key.W),
                enabled = !showWelcome.value,
            )
            Separator()
            // Enabled only while isDirty is true, unlike Save As below, which needs only
            // showWelcome to be false and so stays available for an unchanged project.
            Item(
                "Save",
                enabled = isDirty.value,
                onClick = remember(scope, store) {{
                    save(currentFilePath, scope, store, loadedFileHash, externalChangeHash, autoSaveLabel)
                }},
                shortcut = hotkey(Key.S),
            )
            Item(
                "Save As…",
                enabled = !showWelcome.value,
                onClick = remember(scope, store) {{
                    saveAs(scope, store, currentFilePath, loadedFileHash, externalChangeHash, autoSaveLabel)
                }},
                shortcut = hotkey(Key.S, shift = true),
            )
            Separator()
            // The path is read again and null-checked at click time because the enabled flag
            // reflects the last composition; the reveal runs on the IO dispatcher to keep file
            // work off the UI thread.
            Item(revealMenuLabel(), onClick = {
                val p = currentFilePath.value
                if (p != null) scope.launch(Dispatchers.IO) { revealPath(p) }
            }, enabled = currentFilePath.value != null)
            // Always enabled; with no file open the shared backups root opens.
            Item("Open Backups Folder", onClick = {
                scope.launch(Dispatchers.IO) { openBackupFolder(currentFilePath) }
            })
            Separator()
            // The label is computed from the current mode and names the other one, so it flips
            // after each switch.
            Item(
                text    = if (appMode.value == AppMode.PRODUCER) "Switch to Engineer Mode" else "Switch to Producer Mode",
                onClick = remember {{
                    val next = if (appMode.value == AppMode.PRODUCER) AppMode.ENGINEER else AppMode.PRODUCER
                    appMode.value = next
                    // Writes the new mode's enum name to appPrefs under the "appMode" key.
                    appPrefs.put("appMode", next.name)
                    // Switching from Engineer to Producer while any tab other than SCREEN_EDITOR
                    // or SUMMARY is selected resets the tab to SCREEN_EDITOR; switching to
                    // Engineer keeps the selected tab.
                    val producerTabs = listOf(NavTab.SCREEN_EDITOR, NavTab.SUMMARY)
                    if (next == AppMode.PRODUCER && selectedTab.value !in producerTabs) {
                        selectedTab.value = NavTab.SCREEN_EDITOR
                    }
                }},
            )
            Separator()
            // Keyed on the State holder and reading its value on each click, so a newly assigned
            // quit action runs without rebuilding the lambda.
            Item("Quit LorlaNix", onClick = remember(quitAction) {{ quitAction.value() }}, shortcut = hotkey(Key.Q))
        }
    }
}
