package com.lorlanix

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import com.lorlanix.ui.LorlaNixTheme
import com.lorlanix.ui.forceDarkFor
import com.lorlanix.ui.nav.AppMode
import com.lorlanix.ui.nav.NavTab
import com.lorlanix.ui.products.ProductImportDialog
import com.lorlanix.ui.products.ProductsDialog
import com.lorlanix.ui.snapshot.RecallSnapshotDialog
import com.lorlanix.ui.snapshot.SaveSnapshotDialog
import com.lorlanix.ui.welcome.WelcomeView
import java.awt.Desktop
import java.awt.GraphicsEnvironment
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.io.File
import java.util.prefs.Preferences
import javax.swing.SwingUtilities
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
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

    val showExpertModeConfirm = remember { mutableStateOf(false) }
    val showProducts = remember { mutableStateOf(false) }
    // A snapshot save or recall was started from the menu.
    val savingSnapshotFromMenu = remember { mutableStateOf(false) }
    val recallingSnapshotFromMenu = remember { mutableStateOf(false) }
    val pendingInventorySwitch = remember { mutableStateOf<String?>(null) }
    val pendingExitAction = remember { mutableStateOf<PendingExitAction?>(null) }
    val pendingExitOwner = remember { mutableStateOf<Window?>(null) }

    val expertMode = store.expertMode.collectAsState()

    // ── Desktop UI state ──────────────────────────────────────
    val isDirty = store.isDirtyState().collectAsState()
    // This is not keyed to projectGeneration, so the selected tab stays the same when another
    // project is loaded.
    val selectedTab = remember { mutableStateOf(NavTab.SCREEN_EDITOR) }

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

    // Always holds the latest quit handler.
    val onRequestQuit = rememberUpdatedState {
        // rememberUpdatedState lets the onRequestQuit lambda passed below keep one identity
        // while still reading the current isDirty. Here `this` is the ApplicationScope.
        requestQuitApp(isDirty, this, pendingExitOwner, pendingExitAction)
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
        title = windowTitleText,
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
            window = this,
            pendingInventorySwitch = pendingInventorySwitch,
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
    window: FrameWindowScope,
    pendingInventorySwitch: MutableState<String?>,
) {
    DisposableEffect(Unit) {
        quitHandlerEffect(quitAction)
    }

    window.MenuBar {
        menuBarContent(this, store, scope, windowState, isDirty, thisApplication, quitAction, currentFilePath, showWelcome, appMode, expertMode, selectedTab, showExpertConfirm, themeMode, pendingExitOwner, pendingExitAction, loadedFileHash, externalChangeHash, productImportCandidates, fileLoadError, autoSaveLabel, savingSnapshotFromMenu, recallingSnapshotFromMenu, showProducts, pendingInventorySwitch)
    }
    // Reading themeMode here means a theme change recomposes the whole themed body.
    LorlaNixTheme(forceDarkFor(themeModeValue(themeMode))) {
        themeContent(scope, store, fileLoadError, externalOpenRequest, windowState, isDirty, externalChangeHash, currentFilePath, loadedFileHash, fileTitle, productImportCandidates, appMode, showExpertConfirm, pendingExitAction, thisApplication, pendingExitOwner, showWelcome, selectedTab, autoSaveLabel, savingSnapshotFromMenu, recallingSnapshotFromMenu, showProducts, pendingInventorySwitch)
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
    pendingInventorySwitch: MutableState<String?>,
) = with(menuBar) {
    Menu("File") {
        MainMenuContent(store, scope, windowState, quitAction, currentFilePath, showWelcome, fileLoadError, isDirty, appMode, selectedTab, thisApplication, pendingExitOwner, pendingExitAction, loadedFileHash, externalChangeHash, productImportCandidates, autoSaveLabel)(this)
    }
    Menu("Edit") {
        menuItems(store, showWelcome, savingSnapshotFromMenu, recallingSnapshotFromMenu, appMode, showProducts, scope, pendingInventorySwitch)
    }
    Menu("Export") {
        MainMenuExportItems(store, scope, appMode)(this)
    }
    Menu("View") {
        with(ViewMenuContent(expertMode, store, appMode, selectedTab, showExpertConfirm, themeMode, showWelcome)) { invoke() }
    }
    Menu("Units") {
        UnitsMenu(store, store.useMetric.collectAsState(), store.powerStandard.collectAsState())(this)
    }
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
        onClick = remember(store) { { store.addWall() } },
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

// ── Themed body: dialogs, then the welcome screen or the main view ───────────

private val externalOpenTitle: @Composable () -> Unit = {
    Text("Open this show file?")
}
private val externalChangeTitle: @Composable () -> Unit = {
    Text("File changed on disk")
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
    pendingInventorySwitch: MutableState<String?> = remember { mutableStateOf(null) },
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
        // weight(1f) gives the main view all height left under the banners and notices.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            if (showWelcome.value) {
                WelcomeView(
                    store,
                    { path -> openProjectHandler(windowState, showWelcome, currentFilePath, path) },
                    { openProject(scope, store, windowState, currentFilePath, loadedFileHash, externalChangeHash, productImportCandidates, showWelcome, fileLoadError) },
                    { message -> fileLoadErrorHandler(fileLoadError, message) },
                    appMode.value,
                    { mode -> appModeHandler(appMode, mode) }
                )
            } else {
                LorlaNixApp(
                    store,
                    selectedTab.value,
                    { tab -> selectedTabHandler(selectedTab, tab) },
                    autoSaveLabel.value,
                    appMode.value
                )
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

// ── Project, mode, tab and exit handlers ─────────────────────────────────────

internal fun onNewProject(
    store: ProjectStore,
    windowState: WindowState,
    currentFilePath: MutableState<String?>,
    showWelcome: MutableState<Boolean>,
) {
    store.newProject()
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
    path: String?,
) {
    setShowWelcome(showWelcome, false)
    setCurrentFilePath(currentFilePath, path)
    // Opening a project always maximizes the window.
    windowState.placement = WindowPlacement.Maximized
}

private fun fileLoadErrorHandler(fileLoadError: MutableState<String?>, it: String) {
    setFileLoadError(fileLoadError, it)
}

private fun appModeHandler(appMode: MutableState<AppMode>, mode: AppMode) {
    setAppMode(appMode, mode)
    // The mode is stored by enum name, so renaming an AppMode constant changes the stored value.
    appPrefs.put("appMode", mode.name)
}

private fun selectedTabHandler(selectedTab: MutableState<NavTab>, it: NavTab) {
    setSelectedTab(selectedTab, it)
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

// ── State readers and writers ────────────────────────────────────────────────
// Paired getter and setter functions that read and write the main screen's state
// holders, such as dialog visibility flags, pending actions and the selected tab.

private fun isDirty(isDirtyDelegate: State<Boolean>): Boolean = isDirtyDelegate.value

private fun isExpertMode(expertModeDelegate: State<Boolean>): Boolean = expertModeDelegate.value

private fun isShowWelcome(showWelcomeDelegate: MutableState<Boolean>): Boolean = showWelcomeDelegate.value

private fun setShowWelcome(showWelcomeDelegate: MutableState<Boolean>, value: Boolean) {
    showWelcomeDelegate.value = value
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
            runCatching { store.loadProject(data) }
                .onFailure { System.err.println("LorlaNix: loadProject failed: ${it.message}") }
            store.mergeGlobalLogos(GlobalLogoStore.load())
            // These values are read after loadProject, so the candidates come from the opened
            // project. This step runs even when loadProject threw.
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
