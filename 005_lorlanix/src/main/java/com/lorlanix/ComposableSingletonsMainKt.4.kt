/*
 * Composes the body of the main desktop window: two confirmation dialogs, then a full-size area
 * that shows either the welcome screen or the main app view. All state lives in `MutableState`
 * holders owned by the caller and passed in. Each dialog stays in composition only while its
 * holder is non-null, and every button clears that holder. An unsaved-changes choice that saves
 * first hands the chosen action to `save` or `saveAs` as a continuation, so the action runs after
 * the write.
 */
package com.lorlanix

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState
import com.lorlanix.models.ProjectStore
import com.lorlanix.persistence.DesktopInventoryStore
import com.lorlanix.ui.nav.AppMode
import com.lorlanix.ui.nav.NavTab
import com.lorlanix.ui.tour.TourManager
import com.lorlanix.ui.welcome.WelcomeView
import java.awt.Window
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

object ComposableSingletonsMainKt {
    private val noUpdateText: @Composable () -> Unit = {
        Text("You're already on the newest release.")
    }
    /**
     * Title slot for the client-switch dialog, held as one shared lambda instance in the object.
     */
    private val inventorySwitchTitle: @Composable () -> Unit = {
        Text("Open another client?")
    }

    /**
     * Dialogs are emitted before the layout column, and each is driven only by its own nullable
     * request state.
     */
    @Composable
    private fun mainWindowContent(
        scope: CoroutineScope,
        store: ProjectStore,
        isDirty: State<Boolean>,
        currentFilePath: MutableState<String?>,
        loadedFileHash: MutableState<Int?>,
        externalChangeHash: MutableState<Int?>,
        fileLoadError: MutableState<String?>,
        externalOpenRequest: MutableState<File?>,
        fileTitle: String,
        productImportCandidates: MutableState<List<ProductImportCandidate>>,
        themeMode: MutableState<String>,
        showPreferences: MutableState<Boolean>,
        showFeedback: MutableState<Boolean>,
        showTOS: MutableState<Boolean>,
        showPrivacy: MutableState<Boolean>,
        showProducts: MutableState<Boolean>,
        showManual: MutableState<Boolean>,
        showWelcome: MutableState<Boolean>,
        updatedFromVersion: String?,
        updatedNoticeDismissed: MutableState<Boolean>,
        availableUpdate: MutableState<AppUpdateChecker.UpdateInfo?>,
        updateBannerDismissed: MutableState<Boolean>,
        updateState: MutableState<UpdateState>,
        updateProgress: MutableFloatState,
        updateDownloadedFile: MutableState<File?>,
        showLivePremierPush: MutableState<Boolean>,
        savingSnapshotFromMenu: MutableState<Boolean>,
        recallingSnapshotFromMenu: MutableState<Boolean>,
        showExpertConfirm: MutableState<Boolean>,
        pendingInventorySwitch: MutableState<String?>,
        pendingExitAction: MutableState<PendingExitAction?>,
        pendingExitOwner: MutableState<Window?>,
        showAbout: MutableState<Boolean>,
        showNoUpdateDialog: MutableState<Boolean>,
        showTourPrompt: MutableState<Boolean>,
        tourManager: TourManager,
        appMode: MutableState<AppMode>,
        windowState: WindowState,
        thisApplication: ApplicationScope,
        wiringSignalTab: MutableState<Boolean>,
        wiringProcessingTab: MutableState<Boolean>,
        selectedTab: MutableState<NavTab>,
        autoSaveLabel: MutableState<String>,
        wiringSelectedWallId: MutableState<String?>,
        stagedUpdateVersion: MutableState<String?>,
        stagedNoticeDismissed: MutableState<Boolean>
    ) {
        // `targetID` is the inventory ID requested for switching; the confirm button clears the
        // request and then calls `store.switchClientInventory`, while Cancel and outside dismissal
        // only clear it.
        pendingInventorySwitch.value?.let { targetID ->
            val inventory = DesktopInventoryStore.shared.inventories.firstOrNull { it.id == targetID }
            // Falls back to the raw ID when no inventory in `DesktopInventoryStore.shared`
            // matches; for example, an unmatched ID "c42" appears in the text as "c42".
            val targetName = inventory?.displayName ?: targetID
            androidx.compose.material3.AlertDialog(
                onDismissRequest = { pendingInventorySwitch.value = null },
                title = inventorySwitchTitle,
                text = {
                    Text(
                        "This will replace the current open show's walls and switch the program and base photo to $targetName. Candidate products from the new client will load by default if Show default candidates is enabled."
                    )
                },
                confirmButton = {
                    Button(onClick = {
                        pendingInventorySwitch.value = null
                        store.switchClientInventory(targetID)
                    }) {
                        Text("Switch Client")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { pendingInventorySwitch.value = null }) {
                        Text("Cancel")
                    }
                }
            )
        }

        // ── Unsaved Changes Dialog ──────────────────────────────────────────
        val exitAction by pendingExitAction
        // Reading through the delegate ties this block to `pendingExitAction`, so setting it to
        // null on the next recomposition removes the dialog.
        exitAction?.let { action ->
            val performAction: () -> Unit = remember(action, store, windowState, thisApplication) {
                {
                    // The closure is remembered on `action`, `store`, `windowState` and
                    // `thisApplication`; it captures the `currentFilePath` and `showWelcome`
                    // holders and writes their values only when it runs.
                    when (action) {
                        // `NEW_PROJECT` and `CLOSE_PROJECT` run the same steps; nulling the path
                        // means the next Save goes through `saveAs`, and the welcome screen
                        // replaces the app view.
                        PendingExitAction.NEW_PROJECT -> {
                            // The store is cleared before factory defaults are applied, so the
                            // defaults land on an empty project.
                            store.clear(); store.resetToFactoryDefaults()
                            currentFilePath.value = null; showWelcome.value = true
                        }
                        // Quitting leaves the store and file path untouched and ends the
                        // application scope.
                        PendingExitAction.QUIT_APP -> thisApplication.exitApplication()
                        PendingExitAction.CLOSE_PROJECT -> {
                            store.clear(); store.resetToFactoryDefaults()
                            currentFilePath.value = null; showWelcome.value = true
                        }
                    }
                }
            }
            // `NEW_PROJECT` and `QUIT_APP` both yield false here; only a close request gives true.
            val isCloseProject = action == PendingExitAction.CLOSE_PROJECT
            // Arguments in order are the close flag, the owner window, then the cancel,
            // save-then-act and discard-then-act callbacks.
            UnsavedChangesDialog(
                isCloseProject,
                pendingExitOwner.value,
                { pendingExitAction.value = null },
                {
                    // The request is cleared first so the dialog leaves composition; performAction
                    // then runs once the file is written, and a cancelled or failed save leaves it
                    // undone.
                    pendingExitAction.value = null
                    // A known path is written in place; without one, `saveAs` asks for a location
                    // first, and the same `performAction` is passed either way.
                    if (currentFilePath.value != null) {
                        save(currentFilePath, scope, store, loadedFileHash, externalChangeHash, autoSaveLabel, performAction)
                    } else {
                        saveAs(scope, store, currentFilePath, loadedFileHash, externalChangeHash, autoSaveLabel, performAction)
                    }
                },
                {
                    // Discarding clears the request and runs the action at once with no save.
                    pendingExitAction.value = null
                    performAction()
                }
            )
        }

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // `weight(1f)` gives this box all of the column's height not used by other children.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // Only one of the two screens is composed at a time, chosen by `showWelcome`.
                if (showWelcome.value) {
                    WelcomeView(
                        store,
                        { path ->
                            currentFilePath.value = path
                            // Choosing a path on the welcome screen sets the current file and
                            // hides the welcome screen; the open callback passes `openProject` the
                            // holders it updates, including `fileLoadError`.
                            showWelcome.value = false
                        },
                        { openProject(scope, store, windowState, currentFilePath, loadedFileHash, externalChangeHash, productImportCandidates, showWelcome, fileLoadError) },
                        { message -> fileLoadError.value = message },
                        appMode.value,
                        { mode -> appMode.value = mode }
                    )
                } else {
                    // The app view receives current values plus setter lambdas; its Save and Save
                    // As callbacks pass no continuation, and export is launched in `scope` with
                    // the path read at click time.
                    LorlaNixApp(
                        store,
                        tourManager,
                        currentFilePath.value,
                        selectedTab.value,
                        { tab -> selectedTab.value = tab },
                        { save(currentFilePath, scope, store, loadedFileHash, externalChangeHash, autoSaveLabel) },
                        { saveAs(scope, store, currentFilePath, loadedFileHash, externalChangeHash, autoSaveLabel) },
                        { scope.launch { exportShow(store, currentFilePath.value) } },
                        { path -> currentFilePath.value = path },
                        wiringSignalTab.value,
                        { enabled -> wiringSignalTab.value = enabled },
                        wiringProcessingTab.value,
                        { enabled -> wiringProcessingTab.value = enabled },
                        wiringSelectedWallId.value,
                        { wallId -> wiringSelectedWallId.value = wallId },
                        autoSaveLabel.value,
                        appMode.value
                    )
                }
            }
        }
    }

}
