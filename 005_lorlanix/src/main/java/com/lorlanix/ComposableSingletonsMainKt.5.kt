package com.lorlanix

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.WindowState
import com.lorlanix.models.ProjectStore
import com.lorlanix.platform.AppPreferences
import com.lorlanix.ui.LorlaNixTheme
import com.lorlanix.ui.forceDarkFor
import com.lorlanix.ui.tour.TourManager
import java.awt.Taskbar
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

object ComposableSingletonsMainKt {

    // Content of the main window: menu bar, themed body and the background effects.
    @Composable
    private fun MainWindowContent(
        quitAction: State<() -> Unit>,
        tourManager: TourManager,
        scope: CoroutineScope,
        showPreferences: MutableState<Boolean>,
        showAbout: MutableState<Boolean>,
        store: ProjectStore,
        windowState: WindowState,
        isDirty: State<Boolean>,
        thisApplication: ApplicationScope,
        currentFilePath: MutableState<String?>,
        showWelcome: MutableState<Boolean>,
        savingSnapshotFromMenu: MutableState<Boolean>,
        recallingSnapshotFromMenu: MutableState<Boolean>,
        appMode: MutableState<Any>,
        showProducts: MutableState<Boolean>,
        pendingInventorySwitch: MutableState<Boolean>,
        showBundleOptions: MutableState<Boolean>,
        expertMode: State<Boolean>,
        selectedTab: MutableState<Int>,
        showExpertConfirm: MutableState<Boolean>,
        showColorLab: MutableState<Boolean>,
        showLivePremierPush: MutableState<Boolean>,
        showLiveMonitor: MutableState<Boolean>,
        showManual: MutableState<Boolean>,
        showFeedback: MutableState<Boolean>,
        showTOS: MutableState<Boolean>,
        showPrivacy: MutableState<Boolean>,
        availableUpdate: MutableState<AppUpdateChecker.UpdateInfo?>,
        updateDownloadedFile: MutableState<File?>,
        updateBannerDismissed: MutableState<Boolean>,
        stagedUpdateVersion: MutableState<String?>,
        updateState: MutableState<UpdateState>,
        updateProgress: MutableFloatState,
        showNoUpdateDialog: MutableState<Boolean>,
        themeMode: MutableState<String>,
        fileLoadError: MutableState<String?>,
        externalOpenRequest: MutableState<Any?>,
        externalChangeHash: MutableState<String?>,
        loadedFileHash: MutableState<String?>,
        fileTitle: String,
        productImportCandidates: MutableState<List<String>>,
        showTourPrompt: MutableState<Boolean>,
        pendingExitAction: MutableState<(() -> Unit)?>,
        pendingExitOwner: MutableState<Any?>,
        updatedFromVersion: String,
        stagedNoticeDismissed: MutableState<Boolean>,
        updatedNoticeDismissed: MutableState<Boolean>,
        wiringSignalTab: MutableState<Int>,
        wiringProcessingTab: MutableState<Int>,
        autoSaveLabel: MutableState<String>,
        wiringSelectedWallId: MutableState<String?>,
        window: FrameWindowScope,
    ) {
        DisposableEffect(Unit) {
            quitEffect(quitAction, this)
        }

        // isMacOs does not change while running, so this effect is either always present or never
        // present.
        if (isMacOs) {
            DisposableEffect(Unit) {
                macOsMenuEffect(showPreferences, showAbout, this)
            }
        }

        window.MenuBar {
            menuBarContent(this, store, showPreferences, showAbout, scope, windowState, isDirty, thisApplication, quitAction, currentFilePath, showWelcome, savingSnapshotFromMenu, recallingSnapshotFromMenu, appMode, showProducts, pendingInventorySwitch, showBundleOptions, expertMode, selectedTab, showExpertConfirm, showColorLab, showLivePremierPush, showLiveMonitor, tourManager, showManual, showFeedback, showTOS, showPrivacy, availableUpdate, updateDownloadedFile, updateBannerDismissed, stagedUpdateVersion, updateState, updateProgress, showNoUpdateDialog, loadedFileHash, externalChangeHash, productImportCandidates, fileLoadError, pendingExitOwner, pendingExitAction, autoSaveLabel)
        }
        // Reading themeMode here means a theme change recomposes the whole themed body.
        LorlaNixTheme(forceDarkFor(themeModeValue(themeMode))) {
            themeContent(scope, store, tourManager, fileLoadError, externalOpenRequest, windowState, isDirty, externalChangeHash, currentFilePath, loadedFileHash, fileTitle, productImportCandidates, showTourPrompt, appMode, showManual, showAbout, showPreferences, themeMode, showNoUpdateDialog, savingSnapshotFromMenu, recallingSnapshotFromMenu, showLivePremierPush, showBundleOptions, showFeedback, showTOS, showPrivacy, showProducts, showExpertConfirm, pendingInventorySwitch, pendingExitAction, thisApplication, pendingExitOwner, updatedFromVersion, availableUpdate, updateBannerDismissed, updateState, updateProgress, updateDownloadedFile, stagedUpdateVersion, stagedNoticeDismissed, showWelcome, updatedNoticeDismissed, wiringSignalTab, wiringProcessingTab, selectedTab, autoSaveLabel, wiringSelectedWallId)
        }

        // Offer the tour shortly after launch when the welcome screen is not showing
        // and onboarding hasn't been completed yet.
        val welcomeShown = isWelcomeShown(showWelcome)
        LaunchedEffect(welcomeShown) {
            // The state is read again here rather than trusting the key, and a change to
            // welcomeShown restarts this effect, cancelling a pending delay, so opening the
            // welcome screen within the 600 ms suppresses the prompt.
            if (!isWelcomeShown(showWelcome) && !tourManager.hasCompletedOnboarding) {
                delay(600)
                setShowTourPrompt(showTourPrompt, true)
            }
        }
        // Check for an update shortly after launch, then re-check every 6h while
        // automatic updates are enabled and no update is staged.
        LaunchedEffect(Unit) {
            // The first check waits four seconds after this window first composes.
            delay(4_000)
            applyAvailableUpdate(scope, availableUpdate, updateDownloadedFile, updateBannerDismissed, stagedUpdateVersion, updateState, updateProgress, AppUpdateChecker.checkForUpdate())
            // The preference is re-read on every pass, so turning automatic updates off ends the
            // loop after the current wait; if it is off at launch, only the single check above
            // ever runs.
            while (AppPreferences.getBoolean("update.automatic", false)) {
                // 6 * 60 * 60 * 1000 = 21,600,000 ms, i.e. six hours between checks.
                delay(6 * 60 * 60 * 1000L)
                // Periodic checks are skipped while a version is staged, but the first check after
                // launch runs regardless of staging.
                if (UpdateInstaller.stagedVersion() == null) {
                    applyAvailableUpdate(scope, availableUpdate, updateDownloadedFile, updateBannerDismissed, stagedUpdateVersion, updateState, updateProgress, AppUpdateChecker.checkForUpdate())
                }
            }
        }

        // Update download progress on the taskbar icon where supported, best-effort.
        // -1 clears the indicator.
        val updateStateValue = currentUpdateState(updateState)
        val updateProgressValue = currentUpdateProgress(updateProgress)
        // Keyed on both state and progress, so every progress change restarts the effect and
        // pushes the new value to the taskbar.
        LaunchedEffect(updateStateValue, updateProgressValue) {
            // Platforms without taskbar access or without progress support exit before any call is
            // made.
            if (!Taskbar.isTaskbarSupported()) return@LaunchedEffect
            val taskbar = Taskbar.getTaskbar()
            if (!taskbar.isSupported(Taskbar.Feature.PROGRESS_VALUE)) return@LaunchedEffect
            // Progress is taken as a 0..1 fraction, e.g. 0.42 gives 42; any state other than
            // DOWNLOADING sends -1.
            val percent = if (currentUpdateState(updateState) == UpdateState.DOWNLOADING) {
                (currentUpdateProgress(updateProgress) * 100).toInt()
            } else {
                -1
            }
            // Any exception from the taskbar call is discarded so a platform failure never escapes
            // the effect.
            runCatching { taskbar.setProgressValue(percent) }
        }
    }
}
