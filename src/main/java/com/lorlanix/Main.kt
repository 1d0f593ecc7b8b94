package com.lorlanix

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.MenuBarScope
import androidx.compose.ui.window.MenuScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.lorlanix.livemonitor.LiveMonitorScreen
import com.lorlanix.livemonitor.LiveMonitorStore
import com.lorlanix.livemonitor.MonitorLogEntry
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.ProductLibrary
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.newProductCandidates
import com.lorlanix.persistence.DesktopCatalogStore
import com.lorlanix.persistence.DesktopInventoryStore
import com.lorlanix.persistence.GlobalLogoStore
import com.lorlanix.persistence.ProjectData
import com.lorlanix.persistence.RecentProject
import com.lorlanix.persistence.RecentProjectsStore
import com.lorlanix.persistence.ShowFileIO
import com.lorlanix.persistence.readProjectFileResult
import com.lorlanix.persistence.revealMenuLabel
import com.lorlanix.persistence.showOpenProjectDialog
import com.lorlanix.persistence.showSaveProjectDialog
import com.lorlanix.persistence.snapshotProjectData
import com.lorlanix.persistence.writeProjectFile
import com.lorlanix.platform.AppPreferences
import com.lorlanix.ui.PreferencesDialog
import com.lorlanix.ui.about.AboutDialog
import com.lorlanix.ui.about.LegalDocumentDialog
import com.lorlanix.ui.legal.LegalContent
import com.lorlanix.ui.manual.UserManualDialog
import com.lorlanix.ui.LocalTourPopoverHost
import com.lorlanix.ui.LorlaNixTheme
import com.lorlanix.ui.exports.ContentLayoutExportMode
import com.lorlanix.ui.exports.exportLayoutSVG
import com.lorlanix.ui.forceDarkFor
import com.lorlanix.ui.nav.AppMode
import com.lorlanix.ui.nav.NavTab
import com.lorlanix.ui.products.ProductImportDialog
import com.lorlanix.ui.products.ProductsDialog
import com.lorlanix.ui.snapshot.RecallSnapshotDialog
import com.lorlanix.ui.snapshot.SaveSnapshotDialog
import com.lorlanix.ui.tour.TourManager
import com.lorlanix.ui.tour.TourOverlayView
import com.lorlanix.ui.tour.makeProducerTourSteps
import com.lorlanix.ui.tools.ColorLabWindowContent
import com.lorlanix.ui.welcome.WelcomeView
import java.awt.Desktop
import java.awt.GraphicsEnvironment
import java.awt.KeyboardFocusManager
import java.awt.Taskbar
import java.awt.Window
import java.io.File
import java.util.prefs.Preferences
import javax.swing.JOptionPane
import javax.swing.SwingUtilities
import kotlin.coroutines.cancellation.CancellationException
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// ── Root helpers ─────────────────────────────────────────────────────────────

/** The app's own settings node: themeMode, forceDarkMode, appMode, lastRunVersion. */
internal val appPrefs: Preferences = Preferences.userRoot().node("com/lorlanix")

internal val isMac: Boolean = (System.getProperty("os.name") ?: "").startsWith("Mac", ignoreCase = true)

/** A menu shortcut with the platform's command key: ⌘ on macOS, Ctrl elsewhere. */
internal fun hotkey(key: Key, shift: Boolean = false): KeyShortcut =
    KeyShortcut(key, ctrl = !isMac, meta = isMac, shift = shift)

/** 1280×800, shrunk to fit a smaller screen. */
internal fun safeInitialWindowSize(): DpSize {
    val bounds = runCatching { GraphicsEnvironment.getLocalGraphicsEnvironment().maximumWindowBounds }.getOrNull()
    val w = minOf(1280, bounds?.width ?: 1280)
    val h = minOf(800, bounds?.height ?: 800)
    return DpSize(w.dp, h.dp)
}

/** What the unsaved-changes prompt was raised for. */
enum class PendingExitAction { CLOSE_PROJECT, QUIT_APP }

/**
 * Project files that reach the app from outside: the one given at launch, and those the OS or the
 * Downloads watcher hand over later. Our own saves are noted so the watcher can skip them.
 */
object ExternalFileOpens {
    val launchFile = MutableStateFlow<File?>(null)
    val pending = MutableStateFlow<File?>(null)
    private val savedAt = java.util.concurrent.ConcurrentHashMap<String, Long>()

    fun noteSaved(file: File) {
        savedAt[file.absolutePath] = System.currentTimeMillis()
    }

    /** True for a file this app wrote within the last 10 seconds. */
    fun wasJustSaved(file: File): Boolean =
        savedAt[file.absolutePath]?.let { System.currentTimeMillis() - it < 10_000 } ?: false
}

fun main(args: Array<String>) {
    // A project file given on the command line opens at start.
    args.firstOrNull { it.endsWith(".ledproject") }?.let { ExternalFileOpens.launchFile.value = File(it) }
    // Files the OS asks to open later (double-click in Finder while running).
    if (isMac && Desktop.isDesktopSupported()) {
        runCatching {
            Desktop.getDesktop().setOpenFileHandler { e -> e.files.firstOrNull()?.let { ExternalFileOpens.pending.value = it } }
        }
    }
    application { LorlaNixApplication() }
}

// ── The application: state, background effects and windows ──────────────────

@Composable
internal fun ApplicationScope.LorlaNixApplication() {
    val store = remember { ProjectStore().apply { ETSBuild = false } }
    val tourManager = remember { TourManager() }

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
    val showPreferences = remember { mutableStateOf(false) }

    // Version of a staged update; null if nothing is staged
    val stagedVersion = remember { mutableStateOf(UpdateInstaller.stagedVersion()) }
    val stagedDismissed = remember { mutableStateOf(false) }
    // Set once at composition: the previously recorded version, if it differs from this one
    // (an update was applied). The current version is recorded right away.
    val updatedFromVersion = remember {
        val prev = appPrefs.get("lastRunVersion", "")
        // The current version is written before the previous one is compared, so the "updated
        // from" value appears on the first launch after an update and not again. For example,
        // a stored "2.4.1" gives "2.4.1". A first run with nothing recorded, or a stored
        // APP_VERSION, gives null.
        appPrefs.put("lastRunVersion", AppUpdateChecker.APP_VERSION)
        prev.takeIf { it.isNotEmpty() && it != AppUpdateChecker.APP_VERSION }
    }
    val updateSuccessDismissed = remember { mutableStateOf(false) }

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
    // Load the catalog (and refresh it where a catalog address is set).
    LaunchedEffect(Unit) { DesktopCatalogStore.start() }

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
    val showManual = remember { mutableStateOf(false) }
    val showAbout = remember { mutableStateOf(false) }
    val showFeedback = remember { mutableStateOf(false) }
    val showTOS = remember { mutableStateOf(false) }
    val showPrivacy = remember { mutableStateOf(false) }
    val showTourPrompt = remember { mutableStateOf(false) }
    val showExpertModeConfirm = remember { mutableStateOf(false) }
    val showProducts = remember { mutableStateOf(false) }
    val showColorLab = remember { mutableStateOf(false) }
    // A snapshot save or recall was started from the menu.
    val savingSnapshotFromMenu = remember { mutableStateOf(false) }
    val recallingSnapshotFromMenu = remember { mutableStateOf(false) }
    val showLiveMonitor = remember { mutableStateOf(false) }
    val showLivePremierPush = remember { mutableStateOf(false) }
    val showBundleOptions = remember { mutableStateOf(false) }
    val pendingInventorySwitch = remember { mutableStateOf<String?>(null) }
    val pendingExitAction = remember { mutableStateOf<PendingExitAction?>(null) }
    val pendingExitOwner = remember { mutableStateOf<Window?>(null) }

    // Auto-update state
    val availableUpdate = remember { mutableStateOf<AppUpdateChecker.UpdateInfo?>(null) }
    val updateDismissed = remember { mutableStateOf(false) }
    val updateState = remember { mutableStateOf(UpdateState.AVAILABLE) }
    val updateProgress = remember { mutableFloatStateOf(0f) }
    val updateDownloadedFile = remember { mutableStateOf<File?>(null) }
    // True when the user manually clicked "Check for Updates…" and no update was found.
    val showNoUpdateDialog = remember { mutableStateOf(false) }

    val expertMode = store.expertMode.collectAsState()

    // ── Desktop UI state ──────────────────────────────────────
    val isDirty = store.isDirtyState().collectAsState()
    // This is not keyed to projectGeneration, so the selected tab stays the same when another
    // project is loaded.
    val selectedTab = remember { mutableStateOf(NavTab.SCREEN_EDITOR) }
    // Sub-tab state for the Signals/Wiring tabs, re-seeded whenever projectGeneration changes.
    val projectGeneration by store.projectGeneration.collectAsState()
    // Keyed on projectGeneration, so each newly loaded project gets fresh sub-tab state
    // instead of keeping the previous project's.
    val wiringSignalTab = remember(projectGeneration) { mutableStateOf(true) }
    // The default comes from appMode when the generation changes. Switching mode later does
    // not reset it.
    val wiringProcessingTab = remember(projectGeneration) { mutableStateOf(appMode.value == AppMode.ENGINEER) }

    // Non-null right after an autosave; cleared after 10 seconds by the LaunchedEffect below.
    val autoSaveLabel = remember { mutableStateOf<String?>(null) }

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
    LaunchedEffect(snap, currentFilePath.value, isDirty.value) {
        val path = currentFilePath.value ?: return@LaunchedEffect
        // This returns only after the effect restarts on the new key values, so once the
        // project is saved or clean, any pending autosave has already been cancelled.
        if (!isDirty.value) return@LaunchedEffect  // nothing to save
        // The effect is keyed on snap, so every store change cancels this delay and starts it
        // again. The save runs a minute after the last edit, not a minute after the first one.
        kotlinx.coroutines.delay(60_000)
        saveToPath(scope, store, currentFilePath, loadedFileHash, externalChangeHash, autoSaveLabel, path, isAutoSave = true)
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
        ExternalFileOpens.launchFile.collect(LaunchFileCollector(scope, store, windowState, currentFilePath, loadedFileHash, externalChangeHash, productImportCandidates, welcomeVisible, fileLoadError))
    }
    LaunchedEffect(Unit) {
        ExternalFileOpens.pending.collect(PendingFileCollector(welcomeVisible, scope, externalOpenRequest, store, windowState, currentFilePath, loadedFileHash, externalChangeHash, productImportCandidates, fileLoadError))
    }
    // New project files landing in ~/Downloads are offered for opening.
    LaunchedEffect(Unit) { watchDownloads() }

    // ── Window title ──────────────────────────────────────────
    // A path ending in "show.ledproject" gives "show". With no file open, the title has no file
    // part.
    val nameNoExt = currentFilePath.value?.let { File(it).nameWithoutExtension }
    val fileTitle = nameNoExt
    val dirtyDot = if (isDirty.value) " •" else ""
    // For example, a dirty file gives "show • — LorlaNix", and with no file it gives
    // "LorlaNix •".
    val baseTitle = (if (fileTitle != null) "$fileTitle$dirtyDot — LorlaNix" else "LorlaNix$dirtyDot")
    val windowTitleText = if (expertMode.value) "$baseTitle — Expert Mode" else baseTitle

    // A progress of 0.423 shows as "42%". The value is truncated, not rounded. A missing
    // version leaves the version text blank.
    val updatedWindowTitle = if (updateState.value == UpdateState.DOWNLOADING) {
        val ver = availableUpdate.value?.version ?: ""
        "$windowTitleText — Downloading update $ver (${(updateProgress.floatValue * 100).toInt()}%)"
    } else windowTitleText

    // Always holds the latest quit handler.
    val onRequestQuit = rememberUpdatedState {
        // rememberUpdatedState lets the onRequestQuit lambda passed below keep one identity
        // while still reading the current isDirty. Here `this` is the ApplicationScope.
        requestQuitApp(isDirty, this, pendingExitOwner, pendingExitAction)
    }

    // ── Colour Lab (separate window) ──────────────────────────
    if (showColorLab.value) {
        val colorLabWindowState = rememberWindowState(
            position = WindowPosition(Alignment.Center),
            size = DpSize(1280.dp, 880.dp)
        )
        Window(
            onCloseRequest = { closeColorLab(showColorLab) },
            state = colorLabWindowState,
            title = "LorlaNix — Colour Lab"
        ) {
            LorlaNixTheme(forceDarkFor(themeModeValue(themeMode))) {
                colorLabWindowContent(store, showColorLab)
            }
        }
    }

    // ── Live Monitor (separate window) ────────────────────────
    if (showLiveMonitor.value) {
        // The store is remembered inside the `if`. Closing the window drops it, so reopening
        // builds a new one, seeded from the project store's current values.
        val lmStore = remember {
            com.lorlanix.livemonitor.LiveMonitorStore(
                seedIps    = store.liveMonitorIps.value,
                seedStacks = store.liveMonitorStacks.value,
                seedLog    = store.liveMonitorLog.value,
                onManualIpsChanged = { ips    -> store.updateLiveMonitorIps(ips)       },
                onStacksChanged    = { stacks -> store.updateLiveMonitorStacks(stacks) },
                onLogChanged       = { log    -> updateLiveMonitorLog(store, log)      },
            )
        }
        // Polling runs while the window is open; when it closes (or the app exits) the store is
        // released, which also ends a running scan.
        DisposableEffect(lmStore) { liveMonitorEffect(lmStore) }
        DisposableEffect(lmStore) { LiveMonitorDisposable(lmStore) }
        // Auto-scan once on first open so users don't have to click "Scan" manually.
        LaunchedEffect(lmStore) {
            // The flag lives on the project store, not on lmStore, so closing and reopening
            // the window does not scan again.
            if (!store.hasAutoScannedLiveMonitor) {
                store.hasAutoScannedLiveMonitor = true
                lmStore.scan()
            }
        }
        // Forward the project's processor list and stacks to the monitor store, so a project
        // opened in the main window reaches the open monitor.
        LaunchedEffect(lmStore) { store.liveMonitorIps.collect(ProcessorSyncCollector(lmStore)) }
        LaunchedEffect(lmStore) { store.liveMonitorStacks.collect(ProjectStackCollector(lmStore)) }
        val lmWindowState = rememberWindowState(
            position = WindowPosition(Alignment.Center),
            size = DpSize(1100.dp, 760.dp)
        )
        Window(
            onCloseRequest = { showLiveMonitor.value = false },
            state = lmWindowState,
            title = "LorlaNix — Live Monitor"
        ) {
            liveMonitorWindowContent(lmStore, themeMode)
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
        MainWindowContent(
            quitAction = onRequestQuit,
            scope = scope,
            store = store,
            windowState = windowState,
            isDirty = isDirty,
            thisApplication = this@LorlaNixApplication,
            currentFilePath = currentFilePath,
            showWelcome = welcomeVisible,
            appMode = appMode,
            expertMode = expertMode,
            selectedTab = selectedTab,
            showExpertConfirm = showExpertModeConfirm,
            themeMode = themeMode,
            pendingExitAction = pendingExitAction,
            pendingExitOwner = pendingExitOwner,
            fileLoadError = fileLoadError,
            externalOpenRequest = externalOpenRequest,
            externalChangeHash = externalChangeHash,
            loadedFileHash = loadedFileHash,
            fileTitle = fileTitle,
            productImportCandidates = productImportCandidates,
            autoSaveLabel = autoSaveLabel,
            savingSnapshotFromMenu = savingSnapshotFromMenu,
            recallingSnapshotFromMenu = recallingSnapshotFromMenu,
            showProducts = showProducts,
            wiringSignalTab = wiringSignalTab,
            wiringProcessingTab = wiringProcessingTab,
            window = this,
            showColorLab = showColorLab,
            showLiveMonitor = showLiveMonitor,
            tourManager = tourManager,
            showPreferences = showPreferences,
            showAbout = showAbout,
            showManual = showManual,
            showFeedback = showFeedback,
            showTOS = showTOS,
            showPrivacy = showPrivacy,
            showTourPrompt = showTourPrompt,
            availableUpdate = availableUpdate,
            updateDownloadedFile = updateDownloadedFile,
            updateBannerDismissed = updateDismissed,
            stagedUpdateVersion = stagedVersion,
            updateState = updateState,
            updateProgress = updateProgress,
            showNoUpdateDialog = showNoUpdateDialog,
            updatedFromVersion = updatedFromVersion,
            stagedNoticeDismissed = stagedDismissed,
            updatedNoticeDismissed = updateSuccessDismissed,
            showLivePremierPush = showLivePremierPush,
            pendingInventorySwitch = pendingInventorySwitch,
            showBundleOptions = showBundleOptions,
        )
    }
}

// ── Main window content: menu bar, themed body and the background effects ────

@Composable
private fun MainWindowContent(
    quitAction: State<() -> Unit>,
    scope: CoroutineScope,
    store: ProjectStore,
    windowState: WindowState,
    isDirty: State<Boolean>,
    thisApplication: ApplicationScope,
    currentFilePath: MutableState<String?>,
    showWelcome: MutableState<Boolean>,
    appMode: MutableState<AppMode>,
    expertMode: State<Boolean>,
    selectedTab: MutableState<NavTab>,
    showExpertConfirm: MutableState<Boolean>,
    themeMode: MutableState<String>,
    pendingExitAction: MutableState<PendingExitAction?>,
    pendingExitOwner: MutableState<Window?>,
    fileLoadError: MutableState<String?>,
    externalOpenRequest: MutableState<File?>,
    externalChangeHash: MutableState<Int?>,
    loadedFileHash: MutableState<Int?>,
    fileTitle: String?,
    productImportCandidates: MutableState<List<CustomProduct>>,
    autoSaveLabel: MutableState<String?>,
    savingSnapshotFromMenu: MutableState<Boolean>,
    recallingSnapshotFromMenu: MutableState<Boolean>,
    showProducts: MutableState<Boolean>,
    wiringSignalTab: MutableState<Boolean>,
    wiringProcessingTab: MutableState<Boolean>,
    window: FrameWindowScope,
    showColorLab: MutableState<Boolean>,
    showLiveMonitor: MutableState<Boolean>,
    tourManager: TourManager,
    showPreferences: MutableState<Boolean>,
    showAbout: MutableState<Boolean>,
    showManual: MutableState<Boolean>,
    showFeedback: MutableState<Boolean>,
    showTOS: MutableState<Boolean>,
    showPrivacy: MutableState<Boolean>,
    showTourPrompt: MutableState<Boolean>,
    availableUpdate: MutableState<AppUpdateChecker.UpdateInfo?>,
    updateDownloadedFile: MutableState<File?>,
    updateBannerDismissed: MutableState<Boolean>,
    stagedUpdateVersion: MutableState<String?>,
    updateState: MutableState<UpdateState>,
    updateProgress: MutableFloatState,
    showNoUpdateDialog: MutableState<Boolean>,
    updatedFromVersion: String?,
    stagedNoticeDismissed: MutableState<Boolean>,
    updatedNoticeDismissed: MutableState<Boolean>,
    showLivePremierPush: MutableState<Boolean>,
    pendingInventorySwitch: MutableState<String?>,
    showBundleOptions: MutableState<Boolean>,
) {
    DisposableEffect(Unit) {
        quitHandlerEffect(quitAction)
    }

    // isMac does not change while running, so this effect is either always present or never
    // present.
    if (isMac) {
        DisposableEffect(Unit) {
            appHandlersEffect(showPreferences, showAbout)
        }
    }

    window.MenuBar {
        menuBarContent(this, store, scope, windowState, isDirty, thisApplication, quitAction, currentFilePath, showWelcome, appMode, expertMode, selectedTab, showExpertConfirm, themeMode, pendingExitOwner, pendingExitAction, loadedFileHash, externalChangeHash, productImportCandidates, fileLoadError, autoSaveLabel, savingSnapshotFromMenu, recallingSnapshotFromMenu, showProducts, showColorLab, showLiveMonitor, tourManager, showPreferences, showAbout, showManual, showFeedback, showTOS, showPrivacy, availableUpdate, updateDownloadedFile, updateBannerDismissed, stagedUpdateVersion, updateState, updateProgress, showNoUpdateDialog, showLivePremierPush, pendingInventorySwitch, showBundleOptions)
    }
    // Reading themeMode here means a theme change recomposes the whole themed body.
    LorlaNixTheme(forceDarkFor(themeModeValue(themeMode))) {
        themeContent(scope, store, fileLoadError, externalOpenRequest, windowState, isDirty, externalChangeHash, currentFilePath, loadedFileHash, fileTitle, productImportCandidates, appMode, showExpertConfirm, pendingExitAction, thisApplication, pendingExitOwner, showWelcome, selectedTab, autoSaveLabel, savingSnapshotFromMenu, recallingSnapshotFromMenu, showProducts, wiringSignalTab, wiringProcessingTab, tourManager, showPreferences, showAbout, showManual, showFeedback, showTOS, showPrivacy, showTourPrompt, themeMode, availableUpdate, updateDownloadedFile, updateBannerDismissed, stagedUpdateVersion, updateState, updateProgress, showNoUpdateDialog, updatedFromVersion, stagedNoticeDismissed, updatedNoticeDismissed, showLivePremierPush, pendingInventorySwitch, showBundleOptions)
    }

    // Offer the tour shortly after launch when the welcome screen is not showing
    // and onboarding hasn't been completed yet.
    val welcomeShown = isShowWelcome(showWelcome)
    LaunchedEffect(welcomeShown) {
        // The state is read again here rather than trusting the key, and a change to
        // welcomeShown restarts this effect, cancelling a pending delay, so opening the
        // welcome screen within the 600 ms suppresses the prompt.
        if (!isShowWelcome(showWelcome) && !tourManager.hasCompletedOnboarding) {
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
    val updateStateValue = getUpdateState(updateState)
    val updateProgressValue = getUpdateProgress(updateProgress)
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
        val percent = if (getUpdateState(updateState) == UpdateState.DOWNLOADING) {
            (getUpdateProgress(updateProgress) * 100).toInt()
        } else {
            -1
        }
        // Any exception from the taskbar call is discarded so a platform failure never escapes
        // the effect.
        runCatching { taskbar.setProgressValue(percent) }
    }
}

private fun themeModeValue(themeMode: State<String>): String = themeMode.value

// ── Menu bar ─────────────────────────────────────────────────────────────────

@Composable
private fun menuBarContent(
    menuBar: MenuBarScope,
    store: ProjectStore,
    scope: CoroutineScope,
    windowState: WindowState,
    isDirty: State<Boolean>,
    thisApplication: ApplicationScope,
    quitAction: State<() -> Unit>,
    currentFilePath: MutableState<String?>,
    showWelcome: MutableState<Boolean>,
    appMode: MutableState<AppMode>,
    expertMode: State<Boolean>,
    selectedTab: MutableState<NavTab>,
    showExpertConfirm: MutableState<Boolean>,
    themeMode: MutableState<String>,
    pendingExitOwner: MutableState<Window?>,
    pendingExitAction: MutableState<PendingExitAction?>,
    loadedFileHash: MutableState<Int?>,
    externalChangeHash: MutableState<Int?>,
    productImportCandidates: MutableState<List<CustomProduct>>,
    fileLoadError: MutableState<String?>,
    autoSaveLabel: MutableState<String?>,
    savingSnapshotFromMenu: MutableState<Boolean>,
    recallingSnapshotFromMenu: MutableState<Boolean>,
    showProducts: MutableState<Boolean>,
    showColorLab: MutableState<Boolean>,
    showLiveMonitor: MutableState<Boolean>,
    tourManager: TourManager,
    showPreferences: MutableState<Boolean>,
    showAbout: MutableState<Boolean>,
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
    showLivePremierPush: MutableState<Boolean>,
    pendingInventorySwitch: MutableState<String?>,
    showBundleOptions: MutableState<Boolean>,
) = with(menuBar) {
    Menu("File") {
        MainMenuContent(store, scope, windowState, quitAction, currentFilePath, showWelcome, fileLoadError, isDirty, appMode, selectedTab, thisApplication, pendingExitOwner, pendingExitAction, loadedFileHash, externalChangeHash, productImportCandidates, autoSaveLabel)(this)
    }
    Menu("Edit") {
        menuItems(store, showWelcome, savingSnapshotFromMenu, recallingSnapshotFromMenu, appMode, showProducts, scope, pendingInventorySwitch)
    }
    Menu("View") {
        with(ViewMenuContent(expertMode, store, appMode, selectedTab, showExpertConfirm, themeMode, showWelcome)) { invoke() }
    }
    Menu("Units") {
        UnitsMenu(store, store.useMetric.collectAsState(), store.powerStandard.collectAsState())(this)
    }
    Menu("Export") {
        exportMenuItems(store, scope, appMode, showWelcome, showBundleOptions)
    }
    Menu("Live") {
        liveMenuItems(showWelcome, showColorLab, showLiveMonitor, showLivePremierPush)
    }
    Menu("Help") {
        HelpMenuItems(tourManager, store, scope, showManual, appMode, showFeedback, showTOS, showPrivacy, windowState, currentFilePath, showWelcome)(this)
        Separator()
        Item("Check for Updates…", onClick = {
            checkForUpdates(scope, availableUpdate, updateDownloadedFile, updateBannerDismissed, stagedUpdateVersion, updateState, updateProgress, showNoUpdateDialog, showNoUpdateNotice = true)
        })
        Separator()
        menuPreferencesAndAbout(showPreferences, showAbout)
    }
}

// The Live menu: tools that work with the walls as they run.
@Composable
private fun MenuScope.liveMenuItems(
    showWelcome: MutableState<Boolean>,
    showColorLab: MutableState<Boolean>,
    showLiveMonitor: MutableState<Boolean>,
    showLivePremierPush: MutableState<Boolean>,
) {
    Item("LivePremierLab…", enabled = !showWelcome.value,
        onClick = remember { { showLivePremierPush.value = true } })
    Item("Colour Lab…", enabled = !showWelcome.value,
        onClick = remember { { openColorLab(showColorLab) } })
    // The check mark shows the monitor is open; clicking again closes it.
    Item(if (showLiveMonitor.value) "✓ Live Monitor" else "Live Monitor…",
        onClick = remember {
            { showLiveMonitor.value = !showLiveMonitor.value }
        })
}

private fun openColorLab(showColorLab: MutableState<Boolean>) = setShowColorLab(showColorLab, true)

/** Hides the Colour Lab window. */
private val closeColorLab = { showColorLab: MutableState<Boolean> ->
    setShowColorLab(showColorLab, false)
}

/** Content of the Colour Lab window; closing it hides the window. */
private val colorLabWindowContent: @Composable (ProjectStore, MutableState<Boolean>) -> Unit = { store, showColorLab ->
    val onClose = remember<() -> Unit> { { setShowColorLab(showColorLab, false) } }
    ColorLabWindowContent(store, onClose)
}

private fun exportMediaBundleHandler(
    scope: CoroutineScope,
    store: ProjectStore,
    gapNote: Boolean,
    layoutMode: ContentLayoutExportMode,
) {
    scope.launch { exportMediaBundleAction(store, gapNote, layoutMode) }
}

// Export entries of the main window's menu. The engineer-only exports are shown only in engineer mode,
// and every entry is disabled while the welcome screen is open.
@Composable
internal fun MenuScope.exportMenuItems(store: ProjectStore, scope: CoroutineScope, appMode: MutableState<AppMode>, showWelcome: MutableState<Boolean>, showBundleOptions: MutableState<Boolean>) {
    if (appMode.value == AppMode.ENGINEER) {
        // Empty walls and projectors never appear in the gear list.
        Item("Export Gear List CSV", enabled = !showWelcome.value, onClick = remember(store, scope) {{ val walls = store.walls.value.filter {
                !it.isEmpty && !it.isProjector
            }
            // With no wall left after filtering, nothing is launched. The CSV export runs on the
            // IO dispatcher.
            if (walls.isNotEmpty()) scope.launch(Dispatchers.IO) {
                saveGearCsvAction(walls, store)
            }
        } })
        Separator()
        // These exports run on the scope's own dispatcher, not IO.
        Item("Export SVG Layout", enabled = !showWelcome.value, onClick = remember(scope, store) {{ scope.launch {
                exportLayoutSVG(store)
            }
        } })
        Item("Export Resolume Arena Output", enabled = !showWelcome.value, onClick = remember(scope, store) {{ scope.launch {
                runResolumeArenaExport(store)
            }
        } })
        Item("Export After Effects JSX", enabled = !showWelcome.value, onClick = remember(scope, store) {{ scope.launch {
                runProjectJsxExport(store)
            }
        } })
        Separator()
    }
    Item("Export Summary PDF", enabled = !showWelcome.value, shortcut = hotkey(Key.P), onClick = remember(scope, store) {{ scope.launch {
            runSummaryPdfExport(store)
        }
    } })
    // Remembered with no keys, so this lambda keeps the first showBundleOptions it captured. It
    // only opens the bundle options rather than exporting; it shares Key.P with the PDF entry,
    // told apart by the second hotkey argument.
    Item("Export Media Bundle", enabled = !showWelcome.value, shortcut = hotkey(Key.P, true), onClick = remember {{ showBundleOptions.value = true } })
}

// Menu items for undo, snapshots and screens.
@Composable
private fun MenuScope.menuItems(
    store: ProjectStore,
    showWelcomeState: MutableState<Boolean>,
    savingSnapshotFromMenu: MutableState<Boolean>,
    recallingSnapshotFromMenu: MutableState<Boolean>,
    appModeState: MutableState<AppMode>,
    showProductsState: MutableState<Boolean>,
    scope: CoroutineScope,
    pendingInventorySwitch: MutableState<String?>,
) {
    // Undo stays disabled while the welcome screen is up, even when the store can undo.
    val canUndo by store.canUndo.collectAsState()
    val undoShortcut = hotkey(Key.Z)
    Item(
        "Undo",
        enabled = !showWelcomeState.value && canUndo,
        shortcut = undoShortcut,
        onClick = remember(store) { { store.undo() } },
    )
    Separator()
    Item(
        "Save Snapshot",
        enabled = !showWelcomeState.value,
        onClick = remember { { savingSnapshotFromMenu.value = true } },
    )
    Item(
        "Recall Snapshot",
        enabled = !showWelcomeState.value,
        onClick = remember { { recallingSnapshotFromMenu.value = true } },
    )
    Separator()
    Item(
        "Add Screen",
        enabled = !showWelcomeState.value,
        shortcut = hotkey(Key.N, true),
        onClick = remember(store) { { store.addWall(appModeState.value == AppMode.PRODUCER) } },
    )
    // Products browser — engineer mode only, placed before inventory items
    if (appModeState.value == AppMode.ENGINEER) {
        Item(
            "Products",
            enabled = !showWelcomeState.value,
            onClick = remember { { showProductsState.value = true } },
        )
    }
    // Inventory menu — engineer mode only
    if (appModeState.value == AppMode.ENGINEER) {
        Separator()
        // These flows are collected only while engineer mode is shown, because the collection
        // leaves the composition with this branch.
        val inventories by DesktopInventoryStore.shared.inventoriesFlow
            .collectAsState()
        val activeIdState = DesktopInventoryStore.shared.activeClientIDFlow
            .collectAsState()
        val activeId by activeIdState
        // Hide ETS from the inventory list
        val switchableInventories = inventories.filter { it.id != "ETS" }
        // The trailing separator is added only when at least one switchable inventory is listed,
        // so an empty list leaves no doubled separator.
        if (switchableInventories.isNotEmpty()) {
            // Each click handler is remembered per inventory and active id, so it is rebuilt when
            // the active inventory changes and compares against the current id.
            switchableInventories.forEach { inv ->
                Item(
                    if (inv.id == activeId) "✓ ${inv.id}" else inv.id,
                    enabled = !showWelcomeState.value,
                    onClick = remember(inv, activeId) {
                        {
                            // Selecting the inventory that is already active does nothing;
                            // otherwise the menu only records the requested id in
                            // pendingInventorySwitch and does not switch by itself.
                            if (inv.id != activeId) {
                                pendingInventorySwitch.value = inv.id
                            }
                        }
                    },
                )
            }
            Separator()
        }
        Item(
            "Import Inventory CSV",
            enabled = !showWelcomeState.value,
            onClick = remember(scope) { { scope.launch(Dispatchers.IO) { showImportDialog() } } },
        )
        // Edit and reveal need a real, non-ETS active inventory; with an empty active id both
        // items are hidden.
        if (activeId.isNotEmpty() && activeId != "ETS") {
            Item(
                "Edit Inventory",
                enabled = !showWelcomeState.value,
                onClick = remember(scope, activeId) { { scope.launch(Dispatchers.IO) { openInventoryCsv(activeIdState) } } },
            )
            Item(
                revealMenuLabel() + " — $activeId",
                enabled = !showWelcomeState.value,
                onClick = remember(scope, activeId) { { scope.launch(Dispatchers.IO) { revealInFinderAction(activeIdState) } } },
            )
        }
        Item(
            "Refresh Inventory",
            enabled = !showWelcomeState.value,
            onClick = remember(scope) { { scope.launch(Dispatchers.IO) { refreshInventory() } } },
        )
    }
}

@Composable
private fun MenuScope.menuPreferencesAndAbout(
    showPreferences: MutableState<Boolean>,
    showAbout: MutableState<Boolean>,
) {
    Item("Preferences…", shortcut = hotkey(Key.Comma), onClick = { setShowPreferences(showPreferences, true) })
    Separator()
    Item("About LorlaNix", onClick = { setShowAbout(showAbout, true) })
}

// ── Themed body: dialogs, then the welcome screen or the main view ───────────

private val externalOpenTitle: @Composable () -> Unit = {
    Text("Open this show file?")
}
private val externalChangeTitle: @Composable () -> Unit = {
    Text("File changed on disk")
}
private val noUpdateTitle: @Composable () -> Unit = {
    Text("No updates available")
}

/** The running version is the newest one. */
private val noUpdateVersionText: @Composable () -> Unit = { Text("LorlaNix ${AppUpdateChecker.APP_VERSION} is the latest version.") }

// Centered white text labels "Maybe Later", "Take the Tour" and "OK", used as composable content in Main.kt.
val maybeLater: @Composable () -> Unit
    /**
     * A composable getter can only be read from composable code.
     */
    @Composable
    get() = `-maybeLater`

/**
 * Built once when the file initializes, so every read of maybeLater returns the same lambda
 * instance and callers see an unchanged parameter on recomposition.
 */
private val `-maybeLater`: @Composable () -> Unit =
    @Composable {
        Box(modifier = Modifier.padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
            Text(
                text = "Maybe Later",
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

val takeTheTour: @Composable () -> Unit
    @Composable
    get() = `-takeTheTour`

private val `-takeTheTour`: @Composable () -> Unit =
    @Composable {
        Box(modifier = Modifier.padding(vertical = 12.dp), contentAlignment = Alignment.Center) {
            // Explicit color and fontWeight override the matching values in the typography style.
            Text(
                text = "Take the Tour",
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

val okButton: @Composable () -> Unit
    @Composable
    get() = `-okButton`

private val `-okButton`: @Composable () -> Unit =
    @Composable {
        // 11dp rather than 12dp, so this label is 2dp shorter than the other two.
        Box(modifier = Modifier.padding(vertical = 11.dp), contentAlignment = Alignment.Center) {
            Text(
                text = "OK",
                color = Color.White,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

/** Title of the inventory-switch dialog. */
private val inventorySwitchTitle: @Composable () -> Unit = {
    Text("Switch Inventory?", style = MaterialTheme.typography.titleMedium)
}

private val switchConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Switch")
}

private val switchCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
}

@Composable
private fun switchInventoryButton(
    store: ProjectStore,
    targetId: String,
    pendingInventorySwitch: MutableState<String?>,
) {
    // The lambda is keyed on store and targetId, so a new switch target gets a fresh click
    // handler.
    val onClick: () -> Unit = remember(store, targetId) {
        {
            // Manual additions and overrides are cleared before the active client changes, which is
            // the loss the warning text describes.
            store.clearManualAdditionsAndOverrides()
            DesktopInventoryStore.shared.setActiveClient(targetId)
            setPendingInventorySwitch(pendingInventorySwitch, null)
        }
    }
    Button(onClick = onClick, content = switchConfirmLabel)
}

@Composable
private fun cancelInventorySwitchButton(pendingInventorySwitch: MutableState<String?>) {
    val onClick: () -> Unit = remember { { setPendingInventorySwitch(pendingInventorySwitch, null) } }
    TextButton(onClick = onClick, content = switchCancelLabel)
}

@Composable
private fun switchWarningText(targetName: String) {
    Text(
        text = "Manual additions and overrides will be lost. Are you sure you want to continue switching to \"" +
            targetName + "\"?",
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Every piece of state is passed in from outside; this function only draws from it. Dialogs
 * are emitted before the main column, and each one shows while its flag or value is set and
 * closes by resetting it.
 */
@Composable
internal fun themeContent(
    scope: CoroutineScope,
    store: ProjectStore,
    fileLoadError: MutableState<String?>,
    externalOpenRequest: MutableState<File?>,
    windowState: WindowState,
    isDirty: State<Boolean>,
    externalChangeHash: MutableState<Int?>,
    currentFilePath: MutableState<String?>,
    loadedFileHash: MutableState<Int?>,
    fileTitle: String?,
    productImportCandidates: MutableState<List<CustomProduct>>,
    appMode: MutableState<AppMode>,
    showExpertConfirm: MutableState<Boolean>,
    pendingExitAction: MutableState<PendingExitAction?>,
    thisApplication: ApplicationScope,
    pendingExitOwner: MutableState<Window?>,
    showWelcome: MutableState<Boolean>,
    selectedTab: MutableState<NavTab>,
    autoSaveLabel: MutableState<String?>,
    savingSnapshotFromMenu: MutableState<Boolean>,
    recallingSnapshotFromMenu: MutableState<Boolean>,
    showProducts: MutableState<Boolean>,
    wiringSignalTab: MutableState<Boolean>,
    wiringProcessingTab: MutableState<Boolean>,
    tourManager: TourManager,
    showPreferences: MutableState<Boolean>,
    showAbout: MutableState<Boolean>,
    showManual: MutableState<Boolean>,
    showFeedback: MutableState<Boolean>,
    showTOS: MutableState<Boolean>,
    showPrivacy: MutableState<Boolean>,
    showTourPrompt: MutableState<Boolean>,
    themeMode: MutableState<String>,
    availableUpdate: MutableState<AppUpdateChecker.UpdateInfo?>,
    updateDownloadedFile: MutableState<File?>,
    updateBannerDismissed: MutableState<Boolean>,
    stagedUpdateVersion: MutableState<String?>,
    updateState: MutableState<UpdateState>,
    updateProgress: MutableFloatState,
    showNoUpdateDialog: MutableState<Boolean>,
    updatedFromVersion: String?,
    stagedNoticeDismissed: MutableState<Boolean>,
    updatedNoticeDismissed: MutableState<Boolean>,
    showLivePremierPush: MutableState<Boolean>,
    pendingInventorySwitch: MutableState<String?> = remember { mutableStateOf(null) },
    showBundleOptions: MutableState<Boolean> = remember { mutableStateOf(false) },
) {
    // An error stays on screen until dismissed, which resets fileLoadError to null.
    fileLoadError.value?.let { errorMsg ->
        FileLoadErrorDialog(errorMsg, onDismiss = { fileLoadError.value = null })
    }
    // A show file was requested from outside the app: ask before replacing the current show.
    externalOpenRequest.value?.let { file ->
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { externalOpenRequest.value = null },
            title = externalOpenTitle,
            text = { Text("Your current show has unsaved changes that will be lost.") },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = {
                    externalOpenRequest.value = null
                    runCatching { ShowFileIO.load(file) }.fold(
                        onSuccess = { result ->
                            store.loadProject(result.wallsFileToLoad)
                            runCatching { store.addProductImages(result.productImages) }
                            // The baseline is the hash of the file's bytes, the same kind of hash
                            // the 15 s watcher compares with.
                            val hash = runCatching { java.util.Arrays.hashCode(file.readBytes()) }.getOrNull()
                            loadedFileHash.value = hash
                            externalChangeHash.value = null
                            currentFilePath.value = file.absolutePath
                            productImportCandidates.value = productImportCandidatesFrom(
                                result.wallsFileToLoad, result.externalProductFilenames
                            )
                            showWelcome.value = false
                        },
                        onFailure = { fileLoadError.value = ShowFileIO.friendlyOperationErrorMessage(it, "open") }
                    )
                }) { Text("Open anyway") }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = { externalOpenRequest.value = null }) { Text("Cancel") }
            }
        )
    }
    // External modification guard: another process rewrote the file we
    // are watching while this session is running.  Show reload / ignore.
    externalChangeHash.value?.let { freshHash ->
        val path = currentFilePath.value
        // Dismissing keeps the in-memory show and takes freshHash as the loaded hash, the same
        // as "Use Mine".
        androidx.compose.material3.AlertDialog(
            onDismissRequest = {
                loadedFileHash.value = freshHash
                externalChangeHash.value = null
            },
            title = externalChangeTitle,
            text = { Text("${fileTitle ?: "This project"} was modified by another process. Reload from disk? Your unsaved changes will be discarded.") },
            confirmButton = {
                androidx.compose.material3.TextButton(onClick = {
                    var reloadError: String? = null
                    val result = path?.let { p ->
                        runCatching { ShowFileIO.load(File(p)) }
                            .fold(onSuccess = { it }, onFailure = { reloadError = ShowFileIO.friendlyOperationErrorMessage(it, "reload"); null })
                    }
                    if (result != null) {
                        // The store is restored before the hash, path and import candidates
                        // are updated, so they describe the show now in memory.
                        store.loadProject(result.wallsFileToLoad)
                        // Reload records the hash reported for the changed file (freshHash).
                        loadedFileHash.value = freshHash
                        externalChangeHash.value = null
                        currentFilePath.value = path
                        productImportCandidates.value = productImportCandidatesFrom(
                            result.wallsFileToLoad, result.externalProductFilenames
                        )
                        showWelcome.value = false
                    } else {
                        // When currentFilePath is null, no load is attempted and reloadError
                        // stays null, so the prompt just closes with no error dialog; when the
                        // load fails, the prompt closes and the formatted reason goes to
                        // fileLoadError.
                        externalChangeHash.value = null
                        fileLoadError.value = reloadError
                    }
                }) {
                    Text("Reload")
                }
            },
            dismissButton = {
                androidx.compose.material3.TextButton(onClick = {
                    loadedFileHash.value = freshHash
                    externalChangeHash.value = null
                }) {
                    Text("Use Mine")
                }
            }
        )
    }

    // Product import prompt for the loaded show.
    val candidates by productImportCandidates
    // An empty candidate list means no prompt; both callbacks empty the list, so either choice
    // closes the dialog.
    if (candidates.isNotEmpty()) {
        ProductImportDialog(
            candidates,
            { productImportCandidates.value = emptyList() },
            { chosen -> importSelected(productImportCandidates, chosen) }
        )
    }

    // Tour prompt
    if (showTourPrompt.value) {
        // Keyed on scope, store and tourManager only; the lambdas read showTourPrompt and
        // appMode through their state holders, so they need no rekeying when those values
        // change.
        val startTour: () -> Unit = remember(scope, store, tourManager) {
            { startTourAction(scope, showTourPrompt, appMode, store, tourManager) }
        }
        val skipTour: () -> Unit = remember(tourManager) {
            { completeOnboardingAction(showTourPrompt, tourManager) }
        }
        TourPromptDialog(appMode.value, startTour, skipTour)
    }

    if (showManual.value) {
        UserManualDialog({ showManual.value = false })
    }
    if (showAbout.value) {
        AboutDialog({ showAbout.value = false })
    }
    if (showPreferences.value) {
        PreferencesDialog(
            store = store,
            currentThemeMode = themeMode.value,
            // The chosen theme is applied and kept for the next start.
            onThemeModeChange = { mode -> themeModeHandler(themeMode, mode) },
            onDismiss = { showPreferences.value = false }
        )
    }

    if (showNoUpdateDialog.value) {
        AlertDialog(
            onDismissRequest = { showNoUpdateDialog.value = false },
            title = noUpdateTitle,
            text = noUpdateVersionText,
            confirmButton = {
                Button(onClick = { showNoUpdateDialog.value = false }, content = { okButton() })
            }
        )
    }

    // Feedback dialog
    if (showFeedback.value) {
        com.lorlanix.ui.feedback.FeedbackDialog(
            store = store,
            onDismiss = { showFeedback.value = false }
        )
    }

    // Legal document dialogs
    if (showTOS.value) {
        LegalDocumentDialog(
            "Terms of Service",
            LegalContent.termsOfService,
            { showTOS.value = false }
        )
    }
    if (showPrivacy.value) {
        LegalDocumentDialog(
            "Privacy Policy",
            LegalContent.privacyPolicy,
            { showPrivacy.value = false }
        )
    }

    // Snapshot dialogs
    if (savingSnapshotFromMenu.value) {
        // Only walls that are neither empty nor projectors can be snapshotted; with none, the
        // flag is cleared during composition, so the menu action shows nothing and the next
        // recomposition skips this block.
        val wallsToSave = store.walls.value.filter { !it.isEmpty && !it.isProjector }
        if (wallsToSave.isNotEmpty()) {
            // The dialog receives the filtered walls, and closing it clears the menu flag.
            SaveSnapshotDialog(wallsToSave, store, { savingSnapshotFromMenu.value = false })
        } else {
            savingSnapshotFromMenu.value = false
        }
    }
    if (recallingSnapshotFromMenu.value) {
        RecallSnapshotDialog(store, onDismiss = { recallingSnapshotFromMenu.value = false })
    }

    // Media-bundle export options.
    if (showBundleOptions.value) {
        com.lorlanix.ui.exports.MediaBundleOptionsDialog(
            store,
            { showBundleOptions.value = false },
            { separate, mode ->
                // The export runs in the window's coroutine scope, so it continues after the
                // options dialog closes.
                exportMediaBundleHandler(scope, store, separate, mode)
            }
        )
    }

    // Live Premier push dialog
    if (showLivePremierPush.value) {
        com.lorlanix.ui.exports.LivePremierPushDialog(
            store = store,
            onDismiss = { showLivePremierPush.value = false }
        )
    }

    // Products dialog
    if (showProducts.value) {
        ProductsDialog(store, { showProducts.value = false })
    }

    // The dialog stays up until pendingInventorySwitch is cleared; Cancel, dismiss and confirm
    // all clear it.
    getPendingInventorySwitch(pendingInventorySwitch)?.let { targetID ->
        val inventory = DesktopInventoryStore.shared.inventories.firstOrNull { it.id == targetID }
        // If the ID matches no known inventory, the raw ID is shown as the client name.
        val targetName = inventory?.displayName ?: targetID
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { setPendingInventorySwitch(pendingInventorySwitch, null) },
            title = inventorySwitchTitle,
            text = { switchWarningText(targetName) },
            confirmButton = { switchInventoryButton(store, targetID, pendingInventorySwitch) },
            dismissButton = { cancelInventorySwitchButton(pendingInventorySwitch) },
        )
    }

    // Expert mode confirmation
    if (showExpertConfirm.value) {
        // Expert mode is turned on only through the confirm button; dismissing leaves it
        // unchanged.
        ExpertModeConfirmDialog(
            onDismiss = { showExpertConfirm.value = false },
            onConfirm = { expertModeConfirmHandler(store, showExpertConfirm) }
        )
    }

    // ── Unsaved Changes Dialog ──────────────────────────────────────────
    val exitAction by pendingExitAction
    exitAction?.let { action ->
        val performAction: () -> Unit = {
            exitActionHandler(action, store, windowState, thisApplication, currentFilePath, showWelcome)
        }
        val isCloseProject = action == PendingExitAction.CLOSE_PROJECT
        UnsavedChangesDialog(
            isCloseProject,
            pendingExitOwner.value,
            { pendingExitAction.value = null },
            { confirmExitSave(performAction, pendingExitAction, currentFilePath, scope, store, loadedFileHash, externalChangeHash, autoSaveLabel) },
            { confirmExitDiscard(performAction, pendingExitAction) }
        )
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Update banner — pinned above all views; dismissible per session.
        val update = availableUpdate.value
        // Dismissal only hides the banner; availableUpdate and the download state are kept.
        if (update != null && !updateBannerDismissed.value) {
            UpdateAvailableBanner(
                update,
                updateState.value,
                updateProgress.floatValue,
                updateDownloadedFile.value,
                { startUpdateDownload(scope, availableUpdate, updateState, updateProgress, updateDownloadedFile) },
                { updateState.value = UpdateState.AVAILABLE },
                { file -> installUpdateHandler(file) },
                { updateBannerDismissed.value = true },
                Modifier.fillMaxWidth()
            )
        }

        // Notice for an update that is downloaded and installed on quit.
        val stagedVersion = stagedUpdateVersion.value
        // The staged-update notice is hidden while the welcome view is up and reappears once a
        // show is open, unless already dismissed.
        if (stagedVersion != null && !stagedNoticeDismissed.value && !showWelcome.value) {
            UpdateNotice(
                message = "LorlaNix $stagedVersion downloaded — it'll be installed when you quit.",
                onDismiss = { stagedNoticeDismissed.value = true }
            )
        }

        // Confirmation shown after the app was updated.
        val updatedTo = updatedFromVersion
        // The post-update notice is held back while a staged update is pending, so only one
        // update notice shows at a time; its message does not use updatedFromVersion, which
        // only gates it.
        if (updatedTo != null && !updatedNoticeDismissed.value && stagedVersion == null) {
            UpdateNotice(
                message = "Updated to LorlaNix ${AppUpdateChecker.APP_VERSION}.",
                actionLabel = "What's new",
                onAction = { AppUpdateChecker.openDownloadPage("https://updates.example/changelog.php"); updatedNoticeDismissed.value = true },
                onDismiss = { updatedNoticeDismissed.value = true }
            )
        }

        // weight(1f) gives the main view all height left under the banners and notices.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            if (showWelcome.value) {
                WelcomeView(
                    store,
                    { path ->
                        // No path: a new project, which takes the app-wide logos (an opened one merged them).
                        if (path == null) store.mergeGlobalLogos(GlobalLogoStore.load())
                        openProjectHandler(windowState, showWelcome, currentFilePath, loadedFileHash, externalChangeHash, path)
                    },
                    { openProject(scope, store, windowState, currentFilePath, loadedFileHash, externalChangeHash, productImportCandidates, showWelcome, fileLoadError) },
                    { message -> fileLoadErrorHandler(fileLoadError, message) },
                    appMode.value,
                    { mode -> appModeHandler(appMode, mode) }
                )
            } else {
                // The tour step that opens a popover (the curve card) hosts it while it runs.
                val popoverHost = tourManager.takeIf { it.isActive && it.currentTourStep.popover != null }
                CompositionLocalProvider(LocalTourPopoverHost provides popoverHost) { LorlaNixApp(
                    store,
                    selectedTab.value,
                    { tab -> selectedTabHandler(selectedTab, tab) },
                    wiringSignalTab.value,
                    { enabled -> wiringSignalTabHandler(wiringSignalTab, enabled) },
                    wiringProcessingTab.value,
                    { enabled -> wiringProcessingTabHandler(wiringProcessingTab, enabled) },
                    autoSaveLabel.value,
                    appMode.value,
                    tourManager.scrollTarget.takeIf { tourManager.isActive },
                ) }
                // The tour's spotlight and callout lie over the main view while a tour runs.
                TourEffects(tourManager, store, selectedTab, wiringSignalTab, wiringProcessingTab)
                if (tourManager.isActive) TourOverlayView(tourManager)
            }
        }
    }
}

/** The custom products of a loaded file, among [names], that the library and catalog lack. */
private fun productImportCandidatesFrom(data: ProjectData, names: List<String>): List<CustomProduct> =
    newProductCandidates(
        data.customProducts.filter { it.displayName in names }, data.walls, ProductLibrary.load(),
        DesktopCatalogStore.allProducts.value.filter { it.isSane }.map { it.displayName }.toSet(),
    )

private fun importSelected(externalImportCandidates: MutableState<List<CustomProduct>>, chosen: List<CustomProduct>) {
    ProductLibrary.add(chosen)
    // Candidates are cleared only after ProductLibrary.add returns, so a throw there leaves
    // them set.
    externalImportCandidates.value = emptyList()
}

// ── Live Monitor window ──────────────────────────────────────────────────────

@Composable
private fun FrameWindowScope.liveMonitorWindowContent(
    lmStore: LiveMonitorStore,
    themeModeDelegate: MutableState<String>,
) {
    val themeMode = themeModeValue(themeModeDelegate)
    val forceDark = forceDarkFor(themeMode)
    LiveMonitorScreen(lmStore, forceDark)
}

private fun updateLiveMonitorLog(store: ProjectStore, log: List<MonitorLogEntry>) {
    store.updateLiveMonitorLog(log)
}

private fun DisposableEffectScope.liveMonitorEffect(lmStore: LiveMonitorStore): DisposableEffectResult {
    // Polling runs only while this effect is in composition.
    lmStore.startPolling()
    return onDispose {
        lmStore.stopPolling()
    }
}

// ── Desktop integration effects ──────────────────────────────────────────────

private fun DisposableEffectScope.quitHandlerEffect(quitAction: State<() -> Unit>): DisposableEffectResult {
    if (Desktop.isDesktopSupported()) {
        // The quit handler may be unsupported on some platforms; failures are ignored.
        runCatching {
            Desktop.getDesktop().setQuitHandler { _, response ->
                SwingUtilities.invokeLater { quitAction.value() }
                // Cancelling the system quit hands the decision to quitAction; without it the OS
                // would end the process before unsaved work is handled.
                response.cancelQuit()
            }
        }
    }
    return onDispose {
        if (Desktop.isDesktopSupported()) {
            runCatching {
                // A null handler restores the platform's default quit behaviour once this effect
                // leaves composition.
                Desktop.getDesktop().setQuitHandler(null)
            }
        }
    }
}

private fun DisposableEffectScope.appHandlersEffect(
    showPreferences: MutableState<Boolean>,
    showAbout: MutableState<Boolean>,
): DisposableEffectResult {
    if (Desktop.isDesktopSupported()) {
        val desktop = Desktop.getDesktop()
        // Register the system Preferences and About handlers where supported; failures are ignored.
        runCatching {
            if (desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
                desktop.setPreferencesHandler {
                    SwingUtilities.invokeLater { setShowPreferences(showPreferences, true) }
                }
            }
        }
        // Each action is checked and guarded separately so a failure registering Preferences does
        // not stop About.
        runCatching {
            if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
                desktop.setAboutHandler {
                    SwingUtilities.invokeLater { setShowAbout(showAbout, true) }
                }
            }
        }
    }
    return onDispose {
        if (Desktop.isDesktopSupported()) {
            val desktop = Desktop.getDesktop()
            // Empty handlers replace ours on dispose so menu picks no longer set state that is
            // gone.
            runCatching { desktop.setPreferencesHandler { } }
            runCatching { desktop.setAboutHandler { } }
        }
    }
}

// ── Project, mode, tab and exit handlers ─────────────────────────────────────

internal fun onNewProject(
    store: ProjectStore,
    windowState: WindowState,
    currentFilePath: MutableState<String?>,
    showWelcome: MutableState<Boolean>,
) {
    store.newProject()
    // The app-wide logos come back into the new project.
    store.mergeGlobalLogos(GlobalLogoStore.load())
    // With no path, the new project is not tied to the previous file.
    setCurrentFilePath(currentFilePath, null)
    // Dismiss the welcome panel and maximize the window.
    if (isShowWelcome(showWelcome)) {
        setShowWelcome(showWelcome, false)
        windowState.placement = WindowPlacement.Maximized
    }
}

internal fun toggleExpertMode(
    store: ProjectStore,
    expertMode: State<Boolean>,
    showExpertConfirm: MutableState<Boolean>,
) {
    // Turning expert mode on goes through a confirmation; turning it off is immediate.
    if (!isExpertMode(expertMode)) {
        setShowExpertConfirm(showExpertConfirm, true)
    } else {
        store.setExpertMode(false)
    }
}

private fun startTourAction(
    scope: CoroutineScope,
    showTourPrompt: MutableState<Boolean>,
    appMode: MutableState<AppMode>,
    store: ProjectStore,
    tourManager: TourManager,
) {
    showTourPrompt.value = false
    if (appMode.value == AppMode.PRODUCER) {
        // The prompt flag is cleared first, then the tour starts 100 ms later in a coroutine
        // rather than inside the click; the producer screens are set up before its steps start.
        scope.launch { startProducerTour(store, tourManager) }
    } else {
        scope.launch { startTourAfterDelay(tourManager) }
    }
}

private fun completeOnboardingAction(showTourPrompt: MutableState<Boolean>, tourManager: TourManager) {
    // Declining the tour still marks onboarding as completed.
    showTourPrompt.value = false
    tourManager.hasCompletedOnboarding = true
}

private fun themeModeHandler(themeMode: MutableState<String>, mode: String) {
    setThemeMode(themeMode, mode)
    // The new theme is applied first and then written to appPrefs under "themeMode".
    appPrefs.put("themeMode", mode)
}

private fun installUpdateHandler(file: File) {
    UpdateInstaller.installAndQuit(file)
}

private fun expertModeConfirmHandler(store: ProjectStore, showExpertConfirm: MutableState<Boolean>) {
    // The confirm dialog is hidden before expert mode is turned on.
    setShowExpertConfirm(showExpertConfirm, false)
    store.setExpertMode(true)
}

private fun exitActionHandler(
    action: PendingExitAction,
    store: ProjectStore,
    windowState: WindowState,
    applicationScope: ApplicationScope,
    currentFilePath: MutableState<String?>,
    showWelcome: MutableState<Boolean>,
) {
    // This when covers every PendingExitAction, so a new action must be added here.
    when (action) {
        PendingExitAction.CLOSE_PROJECT -> closeProjectToWelcome(store, windowState, currentFilePath, showWelcome)
        PendingExitAction.QUIT_APP -> performQuit(applicationScope)
    }
}

/** Saves, and closes or quits once the file is written; a cancelled Save As leaves both undone. */
private fun confirmExitSave(
    proceed: () -> Unit,
    pendingExitAction: MutableState<PendingExitAction?>,
    currentFilePath: MutableState<String?>,
    scope: CoroutineScope,
    store: ProjectStore,
    loadedFileHash: MutableState<Int?>,
    externalChangeHash: MutableState<Int?>,
    autoSaveLabel: MutableState<String?>,
) {
    // The pending action is cleared before saving, so it is already null when proceed closes
    // the project or quits.
    setPendingExitAction(pendingExitAction, null)
    save(currentFilePath, scope, store, loadedFileHash, externalChangeHash, autoSaveLabel, onSaved = proceed)
}

private fun confirmExitDiscard(proceed: () -> Unit, pendingExitAction: MutableState<PendingExitAction?>) {
    setPendingExitAction(pendingExitAction, null)
    proceed()
}

private fun openProjectHandler(
    windowState: WindowState,
    showWelcome: MutableState<Boolean>,
    currentFilePath: MutableState<String?>,
    loadedFileHash: MutableState<Int?>,
    externalChangeHash: MutableState<Int?>,
    path: String?,
) {
    setShowWelcome(showWelcome, false)
    setCurrentFilePath(currentFilePath, path)
    // As the other open paths do, the baseline is the hash of the file's bytes (none for a new
    // project) and no change is pending.
    loadedFileHash.value = path?.let { runCatching { java.util.Arrays.hashCode(File(it).readBytes()) }.getOrNull() }
    externalChangeHash.value = null
    // Opening a project always maximizes the window.
    windowState.placement = WindowPlacement.Maximized
}

private fun fileLoadErrorHandler(fileLoadError: MutableState<String?>, message: String) {
    setFileLoadError(fileLoadError, message)
}

private fun appModeHandler(appMode: MutableState<AppMode>, mode: AppMode) {
    setAppMode(appMode, mode)
    // The mode is stored by enum name, so renaming an AppMode constant changes the stored value.
    appPrefs.put("appMode", mode.name)
}

private fun selectedTabHandler(selectedTab: MutableState<NavTab>, tab: NavTab) {
    setSelectedTab(selectedTab, tab)
}

private fun wiringSignalTabHandler(wiringSignalTab: MutableState<Boolean>, enabled: Boolean) {
    setWiringSignalTab(wiringSignalTab, enabled)
}

private fun wiringProcessingTabHandler(wiringProcessingTab: MutableState<Boolean>, enabled: Boolean) {
    setWiringProcessingTab(wiringProcessingTab, enabled)
}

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
 * Closes the current project. With unsaved edits, the focused window is recorded
 * and a close confirmation is requested instead of closing right away.
 */
internal fun requestCloseProject(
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

internal fun requestQuitApp(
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

// ── Updates: check, download, staging ────────────────────────────────────────

/**
 * Runs the check in scope without blocking the caller. A found update goes to
 * applyAvailableUpdate.
 */
internal fun checkForUpdates(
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

private fun applyAvailableUpdate(
    scope: CoroutineScope,
    availableUpdate: MutableState<AppUpdateChecker.UpdateInfo?>,
    updateDownload: MutableState<File?>,
    updateBannerDismissed: MutableState<Boolean>,
    stagedUpdateVersion: MutableState<String?>,
    updateState: MutableState<UpdateState>,
    updateProgress: MutableFloatState,
    update: AppUpdateChecker.UpdateInfo?,
) {
    // Stored before the null check, so a null result clears any previously offered update
    // while leaving the other update states as they were.
    availableUpdate.value = update
    if (update == null) return

    val cachedInstaller = UpdateInstaller.cachedInstaller(update)
    updateDownload.value = cachedInstaller
    // In automatic mode the banner stays hidden and the update is staged without asking. A
    // cached installer is staged at once. Otherwise a download starts unless one is already
    // running, so repeated checks do not start parallel downloads.
    if (AppPreferences.getBoolean("update.automatic", false)) {
        updateBannerDismissed.value = true
        if (cachedInstaller != null) {
            UpdateInstaller.stage(update, cachedInstaller)
            stagedUpdateVersion.value = update.version
        } else if (updateState.value != UpdateState.DOWNLOADING) {
            updateState.value = UpdateState.DOWNLOADING
            scope.launch {
                runCatching {
                    UpdateInstaller.download(update) { updateProgress.floatValue = it }
                }.onSuccess { installer ->
                    updateDownload.value = installer
                    UpdateInstaller.stage(update, installer)
                    stagedUpdateVersion.value = update.version
                    updateState.value = UpdateState.CONFIRMING
                }.onFailure { error ->
                    if (error is CancellationException) throw error
                    System.err.println("LorlaNix: automatic update failed: ${error.message}")
                    // The banner reappears on failure so the ERROR state becomes visible to
                    // the user.
                    updateBannerDismissed.value = false
                    updateState.value = UpdateState.ERROR
                }
            }
        }
        // Returning here skips the manual-mode reset of banner, state and progress below.
        return
    }

    updateBannerDismissed.value = false
    // An installer already in the cache skips the download and goes straight to confirmation.
    updateState.value = if (cachedInstaller != null) UpdateState.CONFIRMING else UpdateState.AVAILABLE
    updateProgress.floatValue = 0f
}

private fun startUpdateDownload(
    scope: CoroutineScope,
    availableUpdate: MutableState<AppUpdateChecker.UpdateInfo?>,
    updateState: MutableState<UpdateState>,
    updateProgress: MutableFloatState,
    updateDownload: MutableState<File?>,
) {
    // Does nothing when no update is on offer.
    val update = availableUpdate.value ?: return
    updateState.value = UpdateState.DOWNLOADING
    // Reset before the download so the progress bar does not start from an earlier run's
    // value.
    updateProgress.floatValue = 0f
    scope.launch {
        try {
            val installer = UpdateInstaller.download(update) { updateProgress.floatValue = it }
            updateDownload.value = installer
            updateState.value = UpdateState.CONFIRMING
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            System.err.println("Update download failed for ${update.downloadUrl}: ${t.message}")
            t.printStackTrace()
            updateState.value = UpdateState.ERROR
        }
    }
}

// ── State readers and writers ────────────────────────────────────────────────
// Paired getter and setter functions that read and write the main screen's state
// holders, such as dialog visibility flags, pending actions, update progress and
// the selected tab.

private fun isDirty(isDirtyDelegate: State<Boolean>): Boolean = isDirtyDelegate.value

private fun isExpertMode(expertModeDelegate: State<Boolean>): Boolean = expertModeDelegate.value

private fun isShowWelcome(showWelcomeDelegate: MutableState<Boolean>): Boolean = showWelcomeDelegate.value

private fun setShowWelcome(showWelcomeDelegate: MutableState<Boolean>, value: Boolean) {
    showWelcomeDelegate.value = value
}

private fun getShowColorLab(showColorLabDelegate: MutableState<Boolean>): Boolean =
    showColorLabDelegate.value

private fun setShowColorLab(showColorLabDelegate: MutableState<Boolean>, value: Boolean) {
    showColorLabDelegate.value = value
}

private fun setCurrentFilePath(currentFilePathDelegate: MutableState<String?>, value: String?) {
    currentFilePathDelegate.value = value
}

private fun setFileLoadError(fileLoadErrorDelegate: MutableState<String?>, value: String?) {
    fileLoadErrorDelegate.value = value
}

private fun setAppMode(appModeDelegate: MutableState<AppMode>, value: AppMode) {
    appModeDelegate.value = value
}

private fun getShowExpertConfirm(showExpertConfirmDelegate: MutableState<Boolean>): Boolean =
    showExpertConfirmDelegate.value

private fun setShowExpertConfirm(showExpertConfirmDelegate: MutableState<Boolean>, value: Boolean) {
    showExpertConfirmDelegate.value = value
}

private fun getPendingExitAction(pendingExitActionDelegate: MutableState<PendingExitAction?>): PendingExitAction? =
    pendingExitActionDelegate.value

private fun setPendingExitAction(
    pendingExitActionDelegate: MutableState<PendingExitAction?>,
    value: PendingExitAction?
) {
    pendingExitActionDelegate.value = value
}

/**
 * The owner window is kept by reference, and null is a valid value that is stored as given.
 */
private fun getPendingExitOwner(pendingExitOwnerDelegate: MutableState<Window?>): Window? =
    pendingExitOwnerDelegate.value

private fun setPendingExitOwner(pendingExitOwnerDelegate: MutableState<Window?>, value: Window?) {
    pendingExitOwnerDelegate.value = value
}

/**
 * Null is accepted and stored as given; these functions never compare against the old value.
 */
private fun getPendingInventorySwitch(pendingInventorySwitchDelegate: MutableState<String?>): String? =
    pendingInventorySwitchDelegate.value

private fun setPendingInventorySwitch(pendingInventorySwitchDelegate: MutableState<String?>, value: String?) {
    pendingInventorySwitchDelegate.value = value
}

private fun getSelectedTab(selectedTabDelegate: MutableState<NavTab>): NavTab =
    selectedTabDelegate.value

private fun setSelectedTab(selectedTabDelegate: MutableState<NavTab>, value: NavTab) {
    selectedTabDelegate.value = value
}

private fun setWiringSignalTab(wiringSignalTabDelegate: MutableState<Boolean>, value: Boolean) {
    wiringSignalTabDelegate.value = value
}

private fun setWiringProcessingTab(wiringProcessingTabDelegate: MutableState<Boolean>, value: Boolean) {
    wiringProcessingTabDelegate.value = value
}

private fun setShowAbout(showAboutDelegate: MutableState<Boolean>, value: Boolean) {
    showAboutDelegate.value = value
}

private fun setShowTourPrompt(showTourPromptDelegate: MutableState<Boolean>, value: Boolean) {
    showTourPromptDelegate.value = value
}

private fun getUpdateState(updateStateDelegate: MutableState<UpdateState>): UpdateState =
    updateStateDelegate.value

/**
 * Reads through floatValue, so the progress is read as a primitive float and is never boxed on
 * each read.
 */
private fun getUpdateProgress(updateProgressDelegate: MutableFloatState): Float =
    updateProgressDelegate.floatValue

private fun setShowNoUpdateDialog(showNoUpdateDialogDelegate: MutableState<Boolean>, value: Boolean) {
    showNoUpdateDialogDelegate.value = value
}

private fun setShowPreferences(showPreferencesDelegate: MutableState<Boolean>, value: Boolean) {
    showPreferencesDelegate.value = value
}

private fun setThemeMode(themeModeDelegate: MutableState<String>, value: String) {
    themeModeDelegate.value = value
}

private fun getExternalChangeHash(externalChangeHashDelegate: MutableState<Int?>): Int? =
    externalChangeHashDelegate.value

/**
 * Each setter assigns through the state holder rather than keeping a copy, so any reader of that
 * holder sees the new value on its next read.
 */
private fun setExternalChangeHash(externalChangeHashDelegate: MutableState<Int?>, value: Int?) {
    externalChangeHashDelegate.value = value
}

private fun getProductImportCandidates(
    productImportCandidatesDelegate: MutableState<List<CustomProduct>>
): List<CustomProduct> =
    productImportCandidatesDelegate.value

/**
 * Only assigning a new list is seen as a change by the holder; changing the contents of a list
 * already stored would not be noticed.
 */
private fun setProductImportCandidates(
    productImportCandidatesDelegate: MutableState<List<CustomProduct>>,
    value: List<CustomProduct>
) {
    productImportCandidatesDelegate.value = value
}

private fun getShowManual(showManualDelegate: MutableState<Boolean>): Boolean =
    showManualDelegate.value

private fun setShowManual(showManualDelegate: MutableState<Boolean>, value: Boolean) {
    showManualDelegate.value = value
}

private fun getShowAbout(showAboutDelegate: MutableState<Boolean>): Boolean =
    showAboutDelegate.value

private fun getShowFeedback(showFeedbackDelegate: MutableState<Boolean>): Boolean =
    showFeedbackDelegate.value

private fun setShowFeedback(showFeedbackDelegate: MutableState<Boolean>, value: Boolean) {
    showFeedbackDelegate.value = value
}

private fun getShowTOS(showTOSDelegate: MutableState<Boolean>): Boolean =
    showTOSDelegate.value

private fun setShowTOS(showTOSDelegate: MutableState<Boolean>, value: Boolean) {
    showTOSDelegate.value = value
}

private fun getShowPrivacy(showPrivacyDelegate: MutableState<Boolean>): Boolean =
    showPrivacyDelegate.value

private fun setShowPrivacy(showPrivacyDelegate: MutableState<Boolean>, value: Boolean) {
    showPrivacyDelegate.value = value
}

private fun getShowProducts(showProductsDelegate: MutableState<Boolean>): Boolean =
    showProductsDelegate.value

private fun setShowProducts(showProductsDelegate: MutableState<Boolean>, value: Boolean) {
    showProductsDelegate.value = value
}

private fun getShowTourPrompt(showTourPromptDelegate: MutableState<Boolean>): Boolean =
    showTourPromptDelegate.value

private fun getShowLivePremierPush(showLivePremierPushDelegate: MutableState<Boolean>): Boolean =
    showLivePremierPushDelegate.value

private fun setShowLivePremierPush(showLivePremierPushDelegate: MutableState<Boolean>, value: Boolean) {
    showLivePremierPushDelegate.value = value
}

private fun getShowLiveMonitor(showLiveMonitorDelegate: MutableState<Boolean>): Boolean =
    showLiveMonitorDelegate.value

private fun setShowLiveMonitor(showLiveMonitorDelegate: MutableState<Boolean>, value: Boolean) {
    showLiveMonitorDelegate.value = value
}

private fun getShowBundleOptions(showBundleOptionsDelegate: MutableState<Boolean>): Boolean =
    showBundleOptionsDelegate.value

private fun setShowBundleOptions(showBundleOptionsDelegate: MutableState<Boolean>, value: Boolean) {
    showBundleOptionsDelegate.value = value
}

private fun getSavingSnapshotFromMenu(savingSnapshotFromMenuDelegate: MutableState<Boolean>): Boolean =
    savingSnapshotFromMenuDelegate.value

private fun setSavingSnapshotFromMenu(savingSnapshotFromMenuDelegate: MutableState<Boolean>, value: Boolean) {
    savingSnapshotFromMenuDelegate.value = value
}

private fun getRecallingSnapshotFromMenu(recallingSnapshotFromMenuDelegate: MutableState<Boolean>): Boolean =
    recallingSnapshotFromMenuDelegate.value

private fun setRecallingSnapshotFromMenu(recallingSnapshotFromMenuDelegate: MutableState<Boolean>, value: Boolean) {
    recallingSnapshotFromMenuDelegate.value = value
}

private fun getAvailableUpdate(
    availableUpdateDelegate: MutableState<AppUpdateChecker.UpdateInfo?>
): AppUpdateChecker.UpdateInfo? =
    availableUpdateDelegate.value

/**
 * The update info is stored without checks, and null is written through like any other value.
 */
private fun setAvailableUpdate(
    availableUpdateDelegate: MutableState<AppUpdateChecker.UpdateInfo?>,
    value: AppUpdateChecker.UpdateInfo?
) {
    availableUpdateDelegate.value = value
}

private fun getUpdateBannerDismissed(updateBannerDismissedDelegate: MutableState<Boolean>): Boolean =
    updateBannerDismissedDelegate.value

private fun setUpdateBannerDismissed(updateBannerDismissedDelegate: MutableState<Boolean>, value: Boolean) {
    updateBannerDismissedDelegate.value = value
}

private fun setUpdateState(updateStateDelegate: MutableState<UpdateState>, value: UpdateState) {
    updateStateDelegate.value = value
}

/**
 * The value is stored exactly as given, with no clamping to a range, so callers own any bounds on
 * progress.
 */
private fun setUpdateProgress(updateProgressDelegate: MutableFloatState, value: Float) {
    updateProgressDelegate.floatValue = value
}

/**
 * Only the File reference is stored; setting or clearing it never creates, reads or deletes
 * anything on disk.
 */
private fun getUpdateDownloadedFile(updateDownloadedFileDelegate: MutableState<File?>): File? =
    updateDownloadedFileDelegate.value

private fun setUpdateDownloadedFile(updateDownloadedFileDelegate: MutableState<File?>, value: File?) {
    updateDownloadedFileDelegate.value = value
}

private fun getShowNoUpdateDialog(showNoUpdateDialogDelegate: MutableState<Boolean>): Boolean =
    showNoUpdateDialogDelegate.value

/**
 * Expert mode, the dirty flag and the project generation come in as read-only State, so they have
 * getters here and no setters.
 */
private fun getExpertMode(expertModeDelegate: State<Boolean>): Boolean =
    expertModeDelegate.value

private fun getIsDirty(isDirtyDelegate: State<Boolean>): Boolean =
    isDirtyDelegate.value

/**
 * The label is stored as given, null included, with no formatting applied here.
 */
private fun getAutoSaveLabel(autoSaveLabelDelegate: MutableState<String?>): String? =
    autoSaveLabelDelegate.value

private fun setAutoSaveLabel(autoSaveLabelDelegate: MutableState<String?>, value: String?) {
    autoSaveLabelDelegate.value = value
}

/**
 * The generation is a read-only Long here; nothing in this file can change it.
 */
private fun getProjectGeneration(projectGenerationDelegate: State<Long>): Long =
    projectGenerationDelegate.value

private fun getWiringSignalTab(wiringSignalTabDelegate: MutableState<Boolean>): Boolean =
    wiringSignalTabDelegate.value

private fun getWiringProcessingTab(wiringProcessingTabDelegate: MutableState<Boolean>): Boolean =
    wiringProcessingTabDelegate.value

/**
 * The wall id is stored as given; nothing here checks that it matches an existing wall.
 */
private fun getWiringSelectedWallId(wiringSelectedWallIdDelegate: MutableState<String?>): String? =
    wiringSelectedWallIdDelegate.value

private fun setWiringSelectedWallId(wiringSelectedWallIdDelegate: MutableState<String?>, value: String?) {
    wiringSelectedWallIdDelegate.value = value
}

// ── Project files: open, save, save as ───────────────────────────────────────

/** Lets the user pick a project file through the native open dialog and opens it. */
internal fun openProject(
    scope: CoroutineScope,
    store: ProjectStore,
    windowState: WindowState,
    currentFilePath: MutableState<String?>,
    loadedFileHash: MutableState<Int?>,
    externalChangeHash: MutableState<Int?>,
    productImportCandidates: MutableState<List<CustomProduct>>,
    showWelcome: MutableState<Boolean>,
    fileLoadError: MutableState<String?>,
) {
    scope.launch(Dispatchers.IO) {
        // A cancelled dialog yields null and ends the coroutine without touching any state.
        val file = showOpenProjectDialog() ?: return@launch
        openProjectFromFile(
            scope,
            store,
            windowState,
            currentFilePath,
            loadedFileHash,
            externalChangeHash,
            productImportCandidates,
            showWelcome,
            fileLoadError,
            file,
        )
    }
}

internal fun openProjectFromFile(
    scope: CoroutineScope,
    store: ProjectStore,
    windowState: WindowState,
    filePath: MutableState<String?>,
    loadedHash: MutableState<Int?>,
    externalChange: MutableState<Int?>,
    productCandidates: MutableState<List<CustomProduct>>,
    showWelcome: MutableState<Boolean>,
    fileLoadError: MutableState<String?>,
    file: File,
) {
   
    scope.launch(Dispatchers.IO) {
        val result = readProjectFileResult( file)
        result.onSuccess { data ->
            val loaded = runCatching { store.loadProject(data) }
                .onFailure { System.err.println("LorlaNix: loadProject failed: ${it.message}") }
            loaded.exceptionOrNull()?.let { err ->
                SwingUtilities.invokeLater {
                    fileLoadError.value = ShowFileIO.friendlyOperationErrorMessage(err, "open")
                }
                return@onSuccess
            }
            store.mergeGlobalLogos(GlobalLogoStore.load())
            // These values are read after loadProject, so the candidates come from the opened
            // project. This step runs only when loadProject succeeded.
            val openedCustomProducts = store.customProducts.value
            val openedWalls = store.walls.value
            val catalogProductNames = ProductLibrary.load()
            // Only sane official products count, compared by display name.
            val officialProducts = DesktopCatalogStore.allProducts.value
                .filter { it.isSane }.map { it.displayName }.toSet()
            val candidates = newProductCandidates(
                openedCustomProducts, openedWalls, catalogProductNames, officialProducts)
            // The hash is taken from the bytes on disk. It becomes null if the read fails.
            val newHash = runCatching {
                java.util.Arrays.hashCode(file.readBytes())
            }.getOrNull()
            // Compose state and the window placement are only changed on the Swing event thread.
            SwingUtilities.invokeLater {
                // Apply the opened project's state on the UI thread.
                filePath.value     = file.absolutePath
                loadedHash.value   = newHash
                // The file on disk now matches what was loaded, so any pending external-change
                // marker is cleared.
                externalChange.value = null
                // Track in recent projects
                RecentProjectsStore.add(RecentProject(data.projectName, file.absolutePath))
                productCandidates.value = candidates
                // Only the first open from the welcome screen maximizes the window. Later opens
                // keep the current placement.
                if (showWelcome.value) {
                    showWelcome.value           = false
                    windowState.placement       = WindowPlacement.Maximized
                }
            }
        }
        // A failed read posts its message instead, with a file-named fallback when the exception
        // has none.
        result.exceptionOrNull()?.let { err ->
            SwingUtilities.invokeLater {
                fileLoadError.value = err.message ?: "Unknown error reading ${file.name}"
            }
        }
    }
}

/** [onSaved] runs on the UI thread once the file is written. */
internal fun saveToPath(
    scope: CoroutineScope,
    store: ProjectStore,
    filePath: MutableState<String?>,
    loadedHash: MutableState<Int?>,
    externalChange: MutableState<Int?>,
    autoSaveStatus: MutableState<String?>,
    path: String,
    isAutoSave: Boolean = false,
    onSaved: () -> Unit = {},
) {
    scope.launch(Dispatchers.IO) {
        runCatching {
            // The project name follows the file name, so "/work/Lobby.ledproject" saves as "Lobby".
            val name = java.io.File(path).nameWithoutExtension
            val data = snapshotProjectData(store).copy(projectName = name)
            writeProjectFile(data, java.io.File(path))
            // Record this save as the app's own write.
            ExternalFileOpens.noteSaved(java.io.File(path))
            RecentProjectsStore.add(RecentProject(name, path))
            // The hash is taken after the write, so loadedHash matches the bytes just saved.
            val newHash = runCatching {
                java.util.Arrays.hashCode(java.io.File(path).readBytes())
            }.getOrNull()
            // Only auto-saves produce a status label, formatted like "3:07 PM".
            val timeLabel = if (isAutoSave)
                java.time.LocalTime.now()
                    .format(java.time.format.DateTimeFormatter.ofPattern("h:mm a"))
            else null
            SwingUtilities.invokeLater {
                filePath.value       = path
                store.setProjectName(name)
                store.markClean()
                loadedHash.value     = newHash
                externalChange.value = null
                if (timeLabel != null) autoSaveStatus.value = "Auto-saved $timeLabel"
                onSaved()
            }
        }.onFailure { err ->
            SwingUtilities.invokeLater {
                JOptionPane.showMessageDialog(
                    null,
                    err.message ?: "Could not save ${java.io.File(path).name}",
                    "Save failed",
                    JOptionPane.ERROR_MESSAGE,
                )
            }
        }
    }
}

internal fun saveAs(
    scope: CoroutineScope,
    store: ProjectStore,
    filePath: MutableState<String?>,
    loadedHash: MutableState<Int?>,
    externalChange: MutableState<Int?>,
    autoSaveStatus: MutableState<String?>,
    onSaved: () -> Unit = {},
) {
    scope.launch(Dispatchers.IO) {
        // A cancelled dialog returns null and nothing is saved.
        val chosen = showSaveProjectDialog(store.projectName.value.ifEmpty { "Untitled" }) ?: return@launch
        val path = chosen.absolutePath

        // saveToPath starts its own coroutine on the same scope.
        saveToPath(scope, store, filePath, loadedHash, externalChange, autoSaveStatus, path, isAutoSave = false, onSaved = onSaved)
    }
}

/** Saves to the current file, or asks for a location when there is none yet. */
internal fun save(
    filePath: MutableState<String?>,
    scope: CoroutineScope,
    store: ProjectStore,
    loadedHash: MutableState<Int?>,
    externalChange: MutableState<Int?>,
    autoSaveStatus: MutableState<String?>,
    onSaved: () -> Unit = {},
) {
    val path = filePath.value
    if (path != null) {
        saveToPath(scope, store, filePath, loadedHash, externalChange, autoSaveStatus, path, onSaved = onSaved)
    } else {
        saveAs(scope, store, filePath, loadedHash, externalChange, autoSaveStatus, onSaved)
    }
}
