package com.lorlanix

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.lorlanix.livemonitor.LiveMonitorScreen
import com.lorlanix.livemonitor.LiveMonitorStore
import com.lorlanix.models.ProjectStore
import com.lorlanix.ui.LorlaNixTheme
import com.lorlanix.ui.forceDarkFor
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal object ComposableSingletons {

    /**
     * Resets to an empty project and shows the welcome screen, with no unsaved-edit check of its
     * own.
     */
    private fun closeProjectToWelcome(
        store: ProjectStore,
        windowState: WindowState,
        currentFilePathDelegate: MutableState<String?>,
        showWelcomeDelegate: MutableState<Boolean>,
    ) {
        store.newProject()
        // Clearing the path keeps the new empty project from being tied to the previous file.
        setCurrentFilePath(currentFilePathDelegate, null)
        setShowWelcome(showWelcomeDelegate, true)
        if (isMac) {
            // Return the window to a normal floating placement at the initial size.
            windowState.placement = WindowPlacement.Floating
            windowState.size = safeInitialWindowSize()
        }
    }

    /**
     * Runs the check in scope without blocking the caller. A found update goes to
     * applyAvailableUpdate.
     */
    private fun checkForUpdates(
        scope: CoroutineScope,
        availableUpdateDelegate: MutableState<AppUpdateChecker.UpdateInfo?>,
        updateDownloadedFileDelegate: MutableState<File?>,
        updateBannerDismissedDelegate: MutableState<Boolean>,
        stagedUpdateVersionDelegate: MutableState<String?>,
        updateStateDelegate: MutableState<UpdateState>,
        updateProgressDelegate: MutableFloatState,
        showNoUpdateDialogDelegate: MutableState<Boolean>,
        showNoUpdateNotice: Boolean,
    ) {
        scope.launch {
            val update = AppUpdateChecker.checkForUpdate()
            if (update != null) {
                applyAvailableUpdate(
                    scope, availableUpdateDelegate, updateDownloadedFileDelegate,
                    updateBannerDismissedDelegate, stagedUpdateVersionDelegate,
                    updateStateDelegate, updateProgressDelegate, update,
                )
            } else if (showNoUpdateNotice) {
                // Only a check asked to report it shows the no-update dialog. Otherwise a null
                // result is silent.
                setShowNoUpdateDialog(showNoUpdateDialogDelegate, true)
            }
        }
    }

    /**
     * Closes the current project. With unsaved edits, the focused window is recorded
     * and a close confirmation is requested instead of closing right away.
     */
    private fun requestCloseProject(
        isDirtyDelegate: State<Boolean>,
        thisApplication: ApplicationScope,
        pendingExitOwnerDelegate: MutableState<Window?>,
        pendingExitActionDelegate: MutableState<PendingExitAction?>,
        store: ProjectStore,
        windowState: WindowState,
        currentFilePathDelegate: MutableState<String?>,
        showWelcomeDelegate: MutableState<Boolean>,
    ) {
        if (isDirty(isDirtyDelegate)) {
            // Nothing is closed or quit yet. The pending action and its owner window are stored
            // for the confirmation to act on.
            setPendingExitOwner(pendingExitOwnerDelegate, captureFocusedWindow(thisApplication))
            setPendingExitAction(pendingExitActionDelegate, PendingExitAction.CLOSE_PROJECT)
        } else {
            closeProjectToWelcome(store, windowState, currentFilePathDelegate, showWelcomeDelegate)
        }
    }

    /**
     * Applies any staged update before shutdown, since nothing after exitProcess runs.
     * exitProcess(0) then ends the JVM regardless of threads still running after exitApplication.
     */
    private fun performQuit(thisApplication: ApplicationScope) {
        UpdateInstaller.applyStagedOnQuit()
        thisApplication.exitApplication()
        exitProcess(0)
    }

    private fun requestQuitApp(
        isDirtyDelegate: State<Boolean>,
        thisApplication: ApplicationScope,
        pendingExitOwnerDelegate: MutableState<Window?>,
        pendingExitActionDelegate: MutableState<PendingExitAction?>,
    ) {
        if (isDirty(isDirtyDelegate)) {
            // Same as closing a project: with unsaved edits, only the QUIT_APP request is
            // recorded, and the app keeps running.
            setPendingExitOwner(pendingExitOwnerDelegate, captureFocusedWindow(thisApplication))
            setPendingExitAction(pendingExitActionDelegate, PendingExitAction.QUIT_APP)
        } else {
            performQuit(thisApplication)
        }
    }

    // The focused window (or else the active one) if it is showing; null otherwise.
    private fun captureFocusedWindow(thisApplication: ApplicationScope): Window? =
        thisApplication.runCatching {
            // Any exception while querying focus gives null instead of failing the close or quit
            // request.
            val focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager()
            (focusManager.focusedWindow ?: focusManager.activeWindow)
                ?.takeIf { it.isShowing }
        }.getOrNull()

    @Composable
    private fun FrameWindowScope.mainWindowContent(
        themeModeDelegate: MutableState<String>,
        store: ProjectStore,
        showColorLabDelegate: MutableState<Boolean>,
    ) {
        val themeMode = readThemeMode(themeModeDelegate)
        LorlaNixTheme(forceDarkFor(themeMode)) {
            lorlaNixContent(
                store = store,
                showColorLabDelegate = showColorLabDelegate,
            )
        }
    }

    @Composable
    private fun FrameWindowScope.liveMonitorWindowContent(
        lmStore: LiveMonitorStore,
        themeModeDelegate: MutableState<String>,
    ) {
        val themeMode = readThemeMode(themeModeDelegate)
        val forceDark = forceDarkFor(themeMode)
        LiveMonitorScreen(lmStore, forceDark)
    }
}
