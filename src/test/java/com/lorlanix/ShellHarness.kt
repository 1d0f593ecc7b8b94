/*
 * Holds every piece of window state that themeContent takes, each as observable state, and renders
 * the real themed body from it. Tests can then set a field such as pendingExitAction,
 * currentFilePath or externalChangeHash and watch the app react through the same objects. The
 * store is passed in or created empty. The file name shown is derived from currentFilePath each
 * time Content runs. Exiting the application only sets the exited flag, so a test can check that
 * an exit was requested and the test process keeps running.
 */
package com.lorlanix

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.ProjectStore
import com.lorlanix.ui.nav.AppMode
import com.lorlanix.ui.nav.NavTab
import com.lorlanix.ui.tour.TourManager
import java.awt.Window
import java.io.File

/** The main window's state, as LorlaNixApplication holds it, around the real themed body. */
class ShellHarness(val store: ProjectStore = ProjectStore()) {
    var exited = false
    /**
     * The ApplicationScope passed to themeContent records an exit in exited without closing
     * anything.
     */
    val app = object : ApplicationScope {
        override fun exitApplication() { exited = true }
    }
    val showWelcome = mutableStateOf(true)
    val currentFilePath = mutableStateOf<String?>(null)
    val fileLoadError = mutableStateOf<String?>(null)
    val externalOpenRequest = mutableStateOf<File?>(null)
    val loadedFileHash = mutableStateOf<Int?>(null)
    val externalChangeHash = mutableStateOf<Int?>(null)
    val candidates = mutableStateOf<List<CustomProduct>>(emptyList())
    val appMode = mutableStateOf(AppMode.ENGINEER)
    val showExpertConfirm = mutableStateOf(false)
    val pendingExitAction = mutableStateOf<PendingExitAction?>(null)
    val pendingExitOwner = mutableStateOf<Window?>(null)
    val selectedTab = mutableStateOf(NavTab.SCREEN_EDITOR)
    val autoSaveLabel = mutableStateOf<String?>(null)
    val savingSnapshot = mutableStateOf(false)
    val recallingSnapshot = mutableStateOf(false)
    val showProducts = mutableStateOf(false)
    val pendingInventorySwitch = mutableStateOf<String?>(null)
    val wiringSignalTab = mutableStateOf(true)
    val wiringProcessingTab = mutableStateOf(false)
    val showLivePremierPush = mutableStateOf(false)
    val showBundleOptions = mutableStateOf(false)
    /**
     * windowState is also handed to helpers such as LaunchFileCollector, so an open started
     * outside the UI works on the same window state.
     */
    val windowState = WindowState()
    val tourManager = TourManager()
    val showPreferences = mutableStateOf(false)
    val showAbout = mutableStateOf(false)
    val showManual = mutableStateOf(false)
    val showFeedback = mutableStateOf(false)
    val showTOS = mutableStateOf(false)
    val showPrivacy = mutableStateOf(false)
    val showTourPrompt = mutableStateOf(false)
    val themeMode = mutableStateOf("system")
    val availableUpdate = mutableStateOf<AppUpdateChecker.UpdateInfo?>(null)
    val updateDownloadedFile = mutableStateOf<File?>(null)
    val updateBannerDismissed = mutableStateOf(false)
    val stagedUpdateVersion = mutableStateOf<String?>(null)
    val updateState = mutableStateOf(UpdateState.AVAILABLE)
    val updateProgress = mutableFloatStateOf(0f)
    val showNoUpdateDialog = mutableStateOf(false)
    val stagedNoticeDismissed = mutableStateOf(false)
    val updatedNoticeDismissed = mutableStateOf(false)

    @Composable
    fun Content() {
        val scope = rememberCoroutineScope()
        val isDirty: MutableState<Boolean> = mutableStateOf(store.isDirtyState().value)
        themeContent(
            scope, store, fileLoadError, externalOpenRequest, windowState, isDirty, externalChangeHash,
            currentFilePath, loadedFileHash, currentFilePath.value?.let { File(it).nameWithoutExtension },
            candidates, appMode, showExpertConfirm, pendingExitAction, app, pendingExitOwner, showWelcome,
            selectedTab, autoSaveLabel, savingSnapshot, recallingSnapshot, showProducts, wiringSignalTab, wiringProcessingTab,
            tourManager, showPreferences, showAbout, showManual, showFeedback, showTOS, showPrivacy, showTourPrompt,
            themeMode, availableUpdate, updateDownloadedFile, updateBannerDismissed, stagedUpdateVersion, updateState,
            updateProgress, showNoUpdateDialog, null, stagedNoticeDismissed, updatedNoticeDismissed,
            showLivePremierPush, pendingInventorySwitch, showBundleOptions,
        )
    }
}
