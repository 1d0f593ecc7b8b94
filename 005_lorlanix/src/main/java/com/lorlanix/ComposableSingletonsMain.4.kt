package com.lorlanix

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.rememberWindowState
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.ProjectStore
import com.lorlanix.persistence.DesktopCatalogStore
import com.lorlanix.ui.nav.AppMode
import com.lorlanix.ui.nav.NavTab
import com.lorlanix.ui.tour.TourManager
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object ComposableSingletonsMain {

    // Application Scope function
    @Composable
    fun ApplicationScope.`function`() {
        val store = remember { ProjectStore().apply { ETSBuild = false } }

        // Load global logos
        LaunchedEffect(Unit) {
            // Reading logos runs on IO. The merge into the store then runs back on the
            // composition's context.
            val paths = withContext(Dispatchers.IO) { loadGlobalLogos() }
            store.mergeGlobalLogos(paths)
        }

        // Preferences — stored as String so "system" is also representable
        val themeMode = remember {
            // An older forceDarkMode flag decides the default only when no themeMode has been
            // stored. true gives "dark", otherwise "system".
            mutableStateOf(
                appPrefs.get(
                    "themeMode",
                    if (appPrefs.getBoolean("forceDarkMode", false)) "dark" else "system"
                )
            )
        }

        val appMode = remember {
            // An absent preference falls back to "ENGINEER".
            mutableStateOf(AppMode.fromString(appPrefs.get("appMode", "ENGINEER")))
        }

        // Dialog visibility
        val welcomeVisible = remember { mutableStateOf(true) }  // shown at every startup
        val currentFilePath = remember { mutableStateOf<String?>(null) }
        // Set when opening a file fails.
        val fileLoadError = remember { mutableStateOf<String?>(null) }
        // loadedFileHash is the hash of the file contents last loaded; externalChangeHash is non-null
        // once the on-disk file was found to differ from that baseline.
        val loadedFileHash = remember { mutableStateOf<Int?>(null) }
        val externalChangeHash = remember { mutableStateOf<Int?>(null) }
        // Custom products of the open project that may need to be imported into the catalog.
        val productImportCandidates = remember { mutableStateOf<List<CustomProduct>>(emptyList()) }
        // All products of the loaded catalogs.
        val scannedProducts = DesktopCatalogStore.allProducts.collectAsState()

        // Once the catalog has products, drop any pending import candidate whose name the catalog
        // already contains.
        LaunchedEffect(scannedProducts.value) {
            // This is keyed only on the catalog, so it reruns when the catalog changes, not when
            // new candidates arrive.
            if (productImportCandidates.value.isEmpty() || scannedProducts.value.isEmpty()) return@LaunchedEffect
            // Matching ignores case, so "Panel A" in the catalog removes a candidate named "panel
            // a". Products where isSane is false never count as already present.
            val catalogNames = scannedProducts.value
                .filter { it.isSane }
                .map { it.displayName.lowercase() }
                .toSet()
            productImportCandidates.value = productImportCandidates.value.filterNot {
                it.displayName.lowercase() in catalogNames
            }
        }

        // Menu actions
        val showProducts = remember { mutableStateOf(false) }
        val showExpertModeConfirm = remember { mutableStateOf(false) }
        val pendingExitAction = remember { mutableStateOf<(() -> Unit)?>(null) }
        val pendingExitOwner = remember { mutableStateOf<Any?>(null) }
        val showLivePremierPush = remember { mutableStateOf(false) }
        val showLiveMonitor = remember { mutableStateOf(false) }
        // A snapshot save or recall was started from the menu.
        val savingSnapshotFromMenu = remember { mutableStateOf(false) }
        val recallingSnapshotFromMenu = remember { mutableStateOf(false) }


        val expertMode by store.expertMode.collectAsState()

        // ── Desktop UI state ──────────────────────────────────────
        val isDirty by store.isDirtyState().collectAsState()
        // Non-null right after an autosave; cleared after 10 seconds by the LaunchedEffect below.
        val autoSaveLabel = remember { mutableStateOf<String?>(null) }
        // This is not keyed to projectGeneration, so the selected tab stays the same when another
        // project is loaded.
        var selectedTab by remember { mutableStateOf(NavTab.SCREEN_EDITOR) }
        // Sub-tab state for the Signals/Wiring tabs, re-seeded whenever projectGeneration changes.
        val projectGeneration by store.projectGeneration.collectAsState()
        // Keyed on projectGeneration, so each newly loaded project gets fresh sub-tab state
        // instead of keeping the previous project's.
        val wiringSignalTab = remember(projectGeneration) { mutableStateOf(true) }
        // The default comes from appMode when the generation changes. Switching mode later does
        // not reset it.
        val wiringProcessingTab = remember(projectGeneration) { mutableStateOf(appMode.value == AppMode.ENGINEER) }
        // Wall to select on the wiring tab, if any.
        val wiringSelectedWallId = remember { mutableStateOf<String?>(null) }

        val scope = rememberCoroutineScope()
        // This is used as an autosave key so that any store change restarts the autosave timer.
        val snap by store.revision.collectAsState()  // recomposes on any store change
        val windowState: WindowState = rememberWindowState(
            placement = WindowPlacement.Floating,
            position = WindowPosition(Alignment.Center),
            size = safeInitialWindowSize()
        )

        // While a file is open, compare its on-disk hash with the loaded one every 15s; skipped once
        // an external change has been detected.
        LaunchedEffect(currentFilePath.value) {
            val path = currentFilePath.value ?: return@LaunchedEffect
            while (true) {
                // The delay comes first, so the first check is 15s after the path is set. The loop
                // ends only when the path changes or this composable leaves composition.
                kotlinx.coroutines.delay(15_000)
                // Once a change is flagged, the loop keeps sleeping but stops re-hashing until
                // externalChangeHash is cleared.
                if (externalChangeHash.value != null) continue
                // With no baseline hash from a load or save, there is nothing to compare against.
                val loaded = loadedFileHash.value ?: continue
                val onDisk = withContext(Dispatchers.IO) { currentFileHash(path) }
                // A null hash, meaning the file could not be read, never flags a change.
                if (onDisk != null && onDisk != loaded) externalChangeHash.value = onDisk
            }
        }

        // Autosave a project that is already on disk a minute after it became dirty.
        LaunchedEffect(snap, currentFilePath.value, isDirty) {
            val path = currentFilePath.value ?: return@LaunchedEffect
            // This returns only after the effect restarts on the new key values, so once the
            // project is saved or clean, any pending autosave has already been cancelled.
            if (!isDirty) return@LaunchedEffect  // nothing to save
            // The effect is keyed on snap, so every store change cancels this delay and starts it
            // again. The save runs a minute after the last edit, not a minute after the first one.
            kotlinx.coroutines.delay(60_000)
            saveToPath(scope, store, currentFilePath, loadedFileHash, externalChangeHash, autoSaveLabel, path, auto = true)
        }

        // Clear the autosave label after 10 seconds
        LaunchedEffect(autoSaveLabel.value) {
            // A new label restarts the 10s timer because the effect is keyed on the label's value.
            if (autoSaveLabel.value == null) return@LaunchedEffect
            kotlinx.coroutines.delay(10_000)
            autoSaveLabel.value = null
        }


        // ── File handlers ─────────────────────────────────────────
        // A file the OS asked to open while a project is already open, awaiting the user's choice.
        val externalOpenRequest = remember { mutableStateOf<File?>(null) }

        // Open files passed at launch, and files the OS asks to open later; when the Welcome screen
        // isn't showing, a later file is queued in externalOpenRequest.
        LaunchedEffect(Unit) {
            // Files passed at launch always load directly, with no Welcome check.
            ExternalFileOpens.launchFile.collect { file ->
                loadProjectFile(file, scope, store, windowState, currentFilePath, loadedFileHash, externalChangeHash, productImportCandidates, welcomeVisible, fileLoadError)
            }
        }
        LaunchedEffect(Unit) {
            ExternalFileOpens.pending.collect { file ->
                if (welcomeVisible.value) {
                    // On the Welcome screen, no project is open, so the file loads at once without
                    // asking.
                    loadProjectFile(file, scope, store, windowState, currentFilePath, loadedFileHash, externalChangeHash, productImportCandidates, welcomeVisible, fileLoadError)
                } else {
                    // Only the latest request is kept. A second file arriving before the user
                    // answers replaces the first.
                    externalOpenRequest.value = file
                }
            }
        }

        // ── Background preload ────────────────────────────────────
        // Runs on the IO dispatcher, off the UI thread.
        LaunchedEffect(Unit) {
            withContext(Dispatchers.IO) { warmUpCaches() }
        }

        // ── Window title ──────────────────────────────────────────
        val projectName by store.projectName.collectAsState()
        // A path ending in "show.proj" gives "show". With no file open, the title has no file
        // part.
        val nameNoExt = currentFilePath.value?.let { File(it).nameWithoutExtension }
        val fileTitle = nameNoExt
        val dirtyDot = if (isDirty) " •" else ""
        // For example, a dirty file gives "show • — LorlaNix", and with no file it gives
        // "LorlaNix •".
        val baseTitle = (if (fileTitle != null) "$fileTitle$dirtyDot — LorlaNix" else "LorlaNix$dirtyDot")
        val windowTitleText = if (expertMode) "$baseTitle — Expert Mode" else baseTitle


        // Always holds the latest quit handler.
        val onRequestQuit = rememberUpdatedState {
            // rememberUpdatedState lets the onRequestQuit lambda passed below keep one identity
            // while still reading the current isDirty. Here `this` is the ApplicationScope.
            requestQuitApp(isDirty, this, pendingExitOwner, pendingExitAction)
        }

        // ── Live Monitor (separate window) ────────────────────────
        if (showLiveMonitor.value) {
            // The store is remembered inside the `if`. Closing the window drops it, so reopening
            // builds a new one, seeded from the project store's current values.
            val lmStore = remember {
                com.lorlanix.livemonitor.LiveMonitorStore(
                    initialIps    = store.liveMonitorIps.value,
                    initialStacks = store.liveMonitorStacks.value,
                    initialLog    = store.liveMonitorLog.value,
                    onIpsChanged    = { ips    -> store.updateLiveMonitorIps(ips)       },
                    onStacksChanged = { stacks -> store.updateLiveMonitorStacks(stacks) },
                    onLogChanged    = { log    -> store.updateLiveMonitorLog(log)       },
                )
            }
            // This stops polling when the Live Monitor window leaves composition, whether it is
            // closed or the app exits.
            androidx.compose.runtime.DisposableEffect(Unit) {
                onDispose { lmStore.stopCtrlMousePolling() }
            }
            // Auto-scan once on first open so users don't have to click "Scan" manually.
            androidx.compose.runtime.LaunchedEffect(lmStore) {
                // The flag lives on the project store, not on lmStore, so closing and reopening
                // the window does not scan again.
                if (!store.hasAutoScannedLiveMonitor) {
                    store.hasAutoScannedLiveMonitor = true
                    lmStore.scan()
                }
            }
            // Forward IP list changes to the monitor store.
            androidx.compose.runtime.LaunchedEffect(lmStore) {
                // This keeps collecting until the window leaves composition, so edits made in the
                // main window reach the open monitor.
                store.liveMonitorIps.collect { ips -> lmStore.updateIps(ips) }
            }
            val lmWindowState = rememberWindowState(
                position = WindowPosition(Alignment.Center),
                size = DpSize(1100.dp, 760.dp)
            )
            Window(
                onCloseRequest = { showLiveMonitor.value = false },
                state = lmWindowState,
                title = "LorlaNix — Live Monitor"
            ) {
                val lmDarkIcon = rememberLorlaNixIcon(mode = themeMode.value)
                // The icon follows themeMode and is reassigned whenever this window content
                // recomposes.
                window.iconImage = lmDarkIcon
                LorlaNixAppTheme(darkTheme = resolveIsDark(themeMode.value)) {
                    LiveMonitorScreen(store = lmStore)
                }
            }
        }

        // ── Main window ───────────────────────────────────────────
        Window(
            onCloseRequest = {
                // On the Welcome screen closing the window quits the app; otherwise it closes the project.
                if (welcomeVisible.value) requestQuitApp(isDirty, this, pendingExitOwner, pendingExitAction)
                else requestCloseProject(
                    isDirty, this, pendingExitOwner, pendingExitAction,
                    store, windowState, currentFilePath, welcomeVisible,
                )
            },
            state = windowState,
            title = updatedWindowTitle,
        ) {
            val dark = resolveIsDark(themeMode.value)
            window.iconImage = rememberLorlaNixIcon(mode = themeMode.value)
            LorlaNixAppTheme(darkTheme = dark) {
                LorlaNixApp(
                    store = store,
                    tourManager = tourManager,
                    scope = scope,
                    windowState = windowState,
                    isDirty = isDirty,
                    expertMode = expertMode,
                    fileTitle = fileTitle,
                    onRequestQuit = { onRequestQuit.value() },
                    onCloseProject = {
                        requestCloseProject(
                            isDirty, this@function, pendingExitOwner, pendingExitAction,
                            store, windowState, currentFilePath, welcomeVisible,
                        )
                    },
                    onOpenFile = { file ->
                        loadProjectFile(file, scope, store, windowState, currentFilePath, loadedFileHash, externalChangeHash, productImportCandidates, welcomeVisible, fileLoadError)
                    },
                    onSaveToPath = { path ->
                        saveToPath(scope, store, currentFilePath, loadedFileHash, externalChangeHash, autoSaveLabel, path, false)
                    },
                    currentFilePath = currentFilePath,
                    showWelcome = welcomeVisible,
                    showPreferences = showPreferences,
                    showAbout = showAbout,
                    showManual = showManual,
                    showFeedback = showFeedback,
                    showTOS = showTOS,
                    showPrivacy = showPrivacy,
                    showProducts = showProducts,
                    showExpertConfirm = showExpertModeConfirm,
                    showColorLab = showColorLab,
                    showLivePremierPush = showLivePremierPush,
                    showLiveMonitor = showLiveMonitor,
                    showTourPrompt = showTourPrompt,
                    savingSnapshotFromMenu = savingSnapshotFromMenu,
                    recallingSnapshotFromMenu = recallingSnapshotFromMenu,
                    pendingInventorySwitch = pendingInventorySwitch,
                    appMode = appMode,
                    selectedTab = selectedTab,
                    onTabSelected = { selectedTab = it },
                    availableUpdate = availableUpdate,
                    updateDownloadedFile = updateDownloadedFile,
                    updateBannerDismissed = updateDismissed,
                    stagedUpdateVersion = stagedVersion,
                    stagedNoticeDismissed = stagedDismissed,
                    updatedFromVersion = updatedFromVersion,
                    updatedNoticeDismissed = updateSuccessDismissed,
                    updateState = updateState,
                    updateProgress = updateProgress,
                    showNoUpdateDialog = showNoUpdateDialog,
                    themeMode = themeMode,
                    fileLoadError = fileLoadError,
                    externalOpenRequest = externalOpenRequest,
                    externalChangeHash = externalChangeHash,
                    loadedFileHash = loadedFileHash,
                    productImportCandidates = productImportCandidates,
                    pendingExitAction = pendingExitAction,
                    pendingExitOwner = pendingExitOwner,
                    wiringSignalTab = wiringSignalTab,
                    wiringProcessingTab = wiringProcessingTab,
                    autoSaveLabel = autoSaveLabel,
                    wiringSelectedWallId = wiringSelectedWallId,
                )
            }
        }
    }
}
