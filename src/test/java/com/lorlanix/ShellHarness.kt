package com.lorlanix

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.ProjectStore
import com.lorlanix.ui.nav.AppMode
import com.lorlanix.ui.nav.NavTab
import java.awt.Window
import java.io.File

/** The main window's state, as LorlaNixApplication holds it, around the real themed body. */
class ShellHarness(val store: ProjectStore = ProjectStore()) {
    var exited = false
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
    val wiringSignalTab = mutableStateOf(true)
    val wiringProcessingTab = mutableStateOf(false)
    val showLivePremierPush = mutableStateOf(false)
    val windowState = WindowState()

    @Composable
    fun Content() {
        val scope = rememberCoroutineScope()
        val isDirty: MutableState<Boolean> = mutableStateOf(store.isDirtyState().value)
        themeContent(
            scope, store, fileLoadError, externalOpenRequest, windowState, isDirty, externalChangeHash,
            currentFilePath, loadedFileHash, currentFilePath.value?.let { File(it).nameWithoutExtension },
            candidates, appMode, showExpertConfirm, pendingExitAction, app, pendingExitOwner, showWelcome,
            selectedTab, autoSaveLabel, savingSnapshot, recallingSnapshot, showProducts, wiringSignalTab, wiringProcessingTab,
            showLivePremierPush,
        )
    }
}
