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

        window.MenuBar {
            menuBarContent(this, store, showPreferences, showAbout, scope, windowState, isDirty, thisApplication, quitAction, currentFilePath, showWelcome, savingSnapshotFromMenu, recallingSnapshotFromMenu, appMode, showProducts, pendingInventorySwitch, showBundleOptions, expertMode, selectedTab, showExpertConfirm, showColorLab, showLivePremierPush, showLiveMonitor, tourManager, showManual, showFeedback, showTOS, showPrivacy, availableUpdate, updateDownloadedFile, updateBannerDismissed, stagedUpdateVersion, updateState, updateProgress, showNoUpdateDialog, loadedFileHash, externalChangeHash, productImportCandidates, fileLoadError, pendingExitOwner, pendingExitAction, autoSaveLabel)
        }
        // Reading themeMode here means a theme change recomposes the whole themed body.
        LorlaNixTheme(forceDarkFor(themeModeValue(themeMode))) {
            themeContent(scope, store, tourManager, fileLoadError, externalOpenRequest, windowState, isDirty, externalChangeHash, currentFilePath, loadedFileHash, fileTitle, productImportCandidates, showTourPrompt, appMode, showManual, showAbout, showPreferences, themeMode, showNoUpdateDialog, savingSnapshotFromMenu, recallingSnapshotFromMenu, showLivePremierPush, showBundleOptions, showFeedback, showTOS, showPrivacy, showProducts, showExpertConfirm, pendingInventorySwitch, pendingExitAction, thisApplication, pendingExitOwner, updatedFromVersion, availableUpdate, updateBannerDismissed, updateState, updateProgress, updateDownloadedFile, stagedUpdateVersion, stagedNoticeDismissed, showWelcome, updatedNoticeDismissed, wiringSignalTab, wiringProcessingTab, selectedTab, autoSaveLabel, wiringSelectedWallId)
        }

    }
}
