package com.lorlanix.models

import com.lorlanix.livemonitor.MonitorLogEntry
import com.lorlanix.persistence.ProjectData
import com.lorlanix.platform.AppPreferences
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holds the open project: its screens and settings, the undo history and the dirty state.
 * Every view reads the flows; every change goes through a method here.
 */
class ProjectStore {
    /** Set right after construction; true only for the ETS build of the app. */
    var ETSBuild: Boolean = false

    private val _walls = MutableStateFlow<List<ScreenWall>>(emptyList())
    val walls: StateFlow<List<ScreenWall>> = _walls.asStateFlow()

    private val _projectName = MutableStateFlow("")
    val projectName: StateFlow<String> = _projectName.asStateFlow()

    private val _useMetric = MutableStateFlow(AppPreferences.getBoolean(METRIC_KEY, false))
    val useMetric: StateFlow<Boolean> = _useMetric.asStateFlow()

    private val _powerStandard = MutableStateFlow(defaultPowerStandard())
    val powerStandard: StateFlow<PowerStandard> = _powerStandard.asStateFlow()

    /** Wiring drawn as seen from behind the screens. */
    private val _wiringRearView = MutableStateFlow(false)
    val wiringRearView: StateFlow<Boolean> = _wiringRearView.asStateFlow()

    private val _expertMode = MutableStateFlow(false)
    val expertMode: StateFlow<Boolean> = _expertMode.asStateFlow()

    private val _customProducts = MutableStateFlow<List<CustomProduct>>(emptyList())
    val customProducts: StateFlow<List<CustomProduct>> = _customProducts.asStateFlow()

    /** Product images carried in the project file, keyed by product name (base64 PNG). */
    private val _productImages = MutableStateFlow<Map<String, String>>(emptyMap())
    val productImages: StateFlow<Map<String, String>> = _productImages.asStateFlow()

    private val _processorConfigs = MutableStateFlow<List<ProcessorConfig>>(emptyList())
    val processorConfigs: StateFlow<List<ProcessorConfig>> = _processorConfigs.asStateFlow()

    private val _logos = MutableStateFlow<List<LogoEntry>>(emptyList())
    val logos: StateFlow<List<LogoEntry>> = _logos.asStateFlow()

    private val _selectedLogoID = MutableStateFlow<UUID?>(null)
    val selectedLogoID: StateFlow<UUID?> = _selectedLogoID.asStateFlow()

    // ── Live monitor: its processors, stacks and alarm log, kept with the project ──
    private val _liveMonitorIps = MutableStateFlow<List<String>>(emptyList())
    val liveMonitorIps: StateFlow<List<String>> = _liveMonitorIps.asStateFlow()

    private val _liveMonitorStacks = MutableStateFlow<List<List<String>>>(emptyList())
    val liveMonitorStacks: StateFlow<List<List<String>>> = _liveMonitorStacks.asStateFlow()

    private val _liveMonitorLog = MutableStateFlow<List<MonitorLogEntry>>(emptyList())
    val liveMonitorLog: StateFlow<List<MonitorLogEntry>> = _liveMonitorLog.asStateFlow()

    /** Set once the Live Monitor has scanned on its first opening in this run of the app. */
    var hasAutoScannedLiveMonitor: Boolean = false
    /** The screens the layout exports (SVG, Arena, JSX) work on: every screen of the project. */
    val activeWalls: List<ScreenWall> get() = _walls.value

    // ── PNG overlay switches (a session setting, as the Summary tab sets them) ──
    var overlayShowTitles: Boolean = true
    var overlayShowLogo: Boolean = true
    var overlayShowProcessorZones: Boolean = true
    var overlayShowCoords: Boolean = true
    var overlayShowLabels: Boolean = true
    var overlayShowGuides: Boolean = true
    var overlayShowSmpte: Boolean = true
    var overlayShowArMarkers: Boolean = false

    // ── Undo, dirty state, revisions ─────────────────────────────────────────
    private val undoStack = ArrayDeque<List<ScreenWall>>()
    private val _canUndo = MutableStateFlow(false)
    val canUndo: StateFlow<Boolean> = _canUndo.asStateFlow()

    private val _isDirty = MutableStateFlow(false)
    fun isDirtyState(): StateFlow<Boolean> = _isDirty.asStateFlow()

    /** Bumps on every change of the project. */
    private val _revision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = _revision.asStateFlow()

    /** Bumps when another project replaces this one (new or loaded). */
    private val _projectGeneration = MutableStateFlow(0L)
    val projectGeneration: StateFlow<Long> = _projectGeneration.asStateFlow()

    private fun changed() {
        _isDirty.value = true
        _revision.value++
    }

    /** Records the current screens so that the next [undo] returns to them. */
    fun pushUndo() {
        undoStack.addLast(_walls.value)
        if (undoStack.size > MAX_UNDO) undoStack.removeFirst()
        _canUndo.value = true
    }

    fun undo() {
        val previous = undoStack.removeLastOrNull() ?: return
        _walls.value = previous
        _canUndo.value = undoStack.isNotEmpty()
        changed()
    }

    fun markClean() {
        _isDirty.value = false
    }

    // ── Screens ──────────────────────────────────────────────────────────────
    /**
     * Replaces the whole list of screens as one undoable change; with [undoable] false the caller
     * has recorded the undo step itself.
     */
    fun updateWalls(walls: List<ScreenWall>, undoable: Boolean = true) {
        if (walls == _walls.value) return
        if (undoable) pushUndo()
        _walls.value = walls
        changed()
    }

    /**
     * Appends a new, empty screen with the next colour of the palette, on a Brompton SX40 with
     * redundant signal, as the tour tells a new user; [onCanvas] (Producer mode) places it on the
     * global canvas right of the previous screen.
     */
    fun addWall(onCanvas: Boolean = false) {
        val current = _walls.value
        val next = (current.maxOfOrNull { it.colorIndex } ?: -1) + 1
        val wall = ScreenWall(name = "Screen ${current.size + 1}", colorIndex = next,
            processorType = ProcessorType.BROMPTON_SX40, signalRedundant = true)
        updateWalls(current + if (onCanvas) wall.placedRightOf(current.lastOrNull()) else wall)
    }

    fun deleteWall(id: String) {
        updateWalls(_walls.value.filterNot { it.id.toString() == id })
    }

    /**
     * Moves screen [id] to just before screen [targetId]. This and [moveWallToEnd] run live during
     * the sidebar drag, which records one undo step for the whole gesture.
     */
    fun reorderWall(id: String, targetId: String) {
        if (id == targetId) return
        val list = _walls.value.toMutableList()
        val moving = list.firstOrNull { it.id.toString() == id } ?: return
        list.remove(moving)
        val at = list.indexOfFirst { it.id.toString() == targetId }
        if (at < 0) return
        list.add(at, moving)
        updateWalls(list, undoable = false)
    }

    fun moveWallToEnd(id: String) {
        val list = _walls.value.toMutableList()
        val moving = list.firstOrNull { it.id.toString() == id } ?: return
        list.remove(moving)
        list.add(moving)
        updateWalls(list, undoable = false)
    }

    // ── Project settings ─────────────────────────────────────────────────────
    fun setProjectName(name: String) {
        if (name == _projectName.value) return
        _projectName.value = name
        changed()
    }

    /** Also kept as the default for the next new project. */
    fun setUseMetric(metric: Boolean) {
        AppPreferences.putBoolean(METRIC_KEY, metric)
        if (metric == _useMetric.value) return
        _useMetric.value = metric
        changed()
    }

    /** Also kept as the default for the next new project. */
    fun setPowerStandard(standard: PowerStandard) {
        AppPreferences.put(POWER_KEY, standard.name)
        if (standard == _powerStandard.value) return
        _powerStandard.value = standard
        changed()
    }

    fun setWiringRearView(rear: Boolean) {
        if (rear == _wiringRearView.value) return
        _wiringRearView.value = rear
        changed()
    }

    /** Sets the hand config of one processor unit (by its key), replacing an earlier one. */
    fun setProcessorConfig(config: ProcessorConfig) {
        _processorConfigs.value = _processorConfigs.value.filterNot { it.unitKey == config.unitKey } + config
        changed()
    }

    /** Expert mode lifts the editors' safety limits; it is a session setting, not saved. */
    fun setExpertMode(enabled: Boolean) {
        _expertMode.value = enabled
    }

    /**
     * Adds the app-wide logos the project does not hold yet (same id or name). The project's own
     * logos stay first; this does not count as an edit.
     */
    fun mergeGlobalLogos(global: List<LogoEntry>) {
        val current = _logos.value
        val extra = global.filter { g -> current.none { it.id == g.id || it.name == g.name } }
        if (extra.isNotEmpty()) _logos.value = current + extra
    }

    /** Adds [logo] to the project's logos (same id or name: replaced) and draws it on the exports. */
    fun addLogo(logo: LogoEntry) {
        _logos.value = _logos.value.filterNot { it.id == logo.id || it.name == logo.name } + logo
        _selectedLogoID.value = logo.id
        changed()
    }

    /** Drops logo [id]; when it was the one drawn, the exports fall back to the bundled logo. */
    fun removeLogo(id: UUID) {
        _logos.value = _logos.value.filterNot { it.id == id }
        if (_selectedLogoID.value == id) _selectedLogoID.value = null
        changed()
    }

    /** The logo drawn on the exports; null draws the bundled one. */
    fun selectLogo(id: UUID?) {
        if (id == _selectedLogoID.value) return
        _selectedLogoID.value = id
        changed()
    }

    /** Carries a custom product a screen uses in the project (once per name). */
    fun addCustomProduct(product: CustomProduct) {
        if (_customProducts.value.any { it.displayName == product.displayName }) return
        _customProducts.value = _customProducts.value + product
        changed()
    }

    /** The monitored processors' addresses; a change is an edit of the project. */
    fun updateLiveMonitorIps(ips: List<String>) {
        if (ips == _liveMonitorIps.value) return
        _liveMonitorIps.value = ips
        changed()
    }

    fun updateLiveMonitorStacks(stacks: List<List<String>>) {
        if (stacks == _liveMonitorStacks.value) return
        _liveMonitorStacks.value = stacks
        changed()
    }

    /** The alarm log is saved with the project, but a new entry is not an edit. */
    fun updateLiveMonitorLog(log: List<MonitorLogEntry>) {
        _liveMonitorLog.value = log
    }

    /** Registers product images that came with an opened file; existing names are kept. */
    fun addProductImages(images: Map<String, String>) {
        _productImages.value = images + _productImages.value
    }

    // ── Gear list ────────────────────────────────────────────────────────────
    /** The user's changes to project gear lines, by item name. */
    private val _gearOverrides = MutableStateFlow<Map<String, GearOverride>>(emptyMap())
    val gearOverrides: StateFlow<Map<String, GearOverride>> = _gearOverrides.asStateFlow()

    /** The user's changes to per-screen gear lines: processor-group key to item name to change. */
    private val _perScreenOverrides = MutableStateFlow<Map<String, Map<String, GearOverride>>>(emptyMap())
    val perScreenOverrides: StateFlow<Map<String, Map<String, GearOverride>>> = _perScreenOverrides.asStateFlow()

    private val _manualAdditions = MutableStateFlow<List<ManualAddition>>(emptyList())
    val manualAdditions: StateFlow<List<ManualAddition>> = _manualAdditions.asStateFlow()

    // ── Export versions ──────────────────────────────────────────────────────
    /** Summary PDFs written for this project; the next one is shown as version this + 1. */
    private val _summaryPDFVersion = MutableStateFlow(0)
    val summaryPDFVersion: StateFlow<Int> = _summaryPDFVersion.asStateFlow()

    /** Media bundles written for this project. */
    private val _mediaGuideVersion = MutableStateFlow(0)
    val mediaGuideVersion: StateFlow<Int> = _mediaGuideVersion.asStateFlow()

    fun setSummaryPDFVersion(version: Int) {
        _summaryPDFVersion.value = version
    }

    fun setMediaGuideVersion(version: Int) {
        _mediaGuideVersion.value = version
    }

    /** The processor groups of the screens as they stand now. */
    val processorGroups: List<ProcessorGroup> get() = processorGroupsOf(_walls.value)

    /** Changes the override of gear line [key] ([GearItem.key]); an override left empty is dropped. */
    private fun editOverride(key: String, change: (GearOverride) -> GearOverride) {
        fun Map<String, GearOverride>.edited(name: String): Map<String, GearOverride> {
            val o = change(this[name] ?: GearOverride())
            return if (o.isEmpty) this - name else this + (name to o)
        }
        val at = key.indexOf(GEAR_KEY_SEPARATOR)
        if (at < 0) _gearOverrides.value = _gearOverrides.value.edited(key)
        else {
            val screen = key.substring(0, at)
            val lines = (_perScreenOverrides.value[screen] ?: emptyMap()).edited(key.substring(at + GEAR_KEY_SEPARATOR.length))
            _perScreenOverrides.value = if (lines.isEmpty()) _perScreenOverrides.value - screen else _perScreenOverrides.value + (screen to lines)
        }
        changed()
    }

    /** Sets the quantity and/or spare of gear line [key]; a null leaves that value as it is. */
    fun setGearOverride(key: String, qty: Int? = null, spare: Int? = null) =
        editOverride(key) { it.copy(qty = qty ?: it.qty, spare = spare ?: it.spare) }

    /** Puts the line's quantity, spare and description back to the calculated ones; the note stays. */
    fun clearGearOverride(key: String) = editOverride(key) { it.copy(qty = null, spare = null, description = null) }

    fun setGearItemNote(key: String, note: String) = editOverride(key) { it.copy(userNote = note.ifEmpty { null }) }

    /** Replaces the generated description of a line; null puts it back. */
    fun setGearItemDescription(key: String, description: String?) = editOverride(key) { it.copy(description = description) }

    fun addManualAdditions(additions: List<ManualAddition>) {
        if (additions.isEmpty()) return
        _manualAdditions.value = _manualAdditions.value + additions
        changed()
    }

    fun removeManualAddition(id: String) {
        _manualAdditions.value = _manualAdditions.value.filterNot { it.id == id }
        changed()
    }

    /** Changes the quantity, spare and/or category of addition [id]; a null leaves that value as it is. */
    fun updateManualAddition(id: String, qty: Int? = null, spare: Int? = null, category: GearItem.GearCategory? = null) {
        _manualAdditions.value = _manualAdditions.value.map {
            if (it.id == id) it.copy(qty = qty ?: it.qty, spare = spare ?: it.spare, category = category ?: it.category) else it
        }
        changed()
    }

    /** Drops every hand addition and every gear override (before another client's inventory comes in). */
    fun clearManualAdditionsAndOverrides() {
        _manualAdditions.value = emptyList()
        _gearOverrides.value = emptyMap()
        _perScreenOverrides.value = emptyMap()
        changed()
    }

    // ── Lifecycle ────────────────────────────────────────────────────────────
    /** The project as the file format holds it. */
    fun toProjectData(): ProjectData = ProjectData(
        projectName = _projectName.value,
        walls = _walls.value,
        useMetric = _useMetric.value,
        wiringRearView = _wiringRearView.value,
        powerStandard = _powerStandard.value,
        customProducts = _customProducts.value,
        processorConfigs = _processorConfigs.value,
        productImages = _productImages.value,
        logos = _logos.value,
        selectedLogoID = _selectedLogoID.value?.toString(),
        liveMonitorIps = _liveMonitorIps.value,
        liveMonitorStacks = _liveMonitorStacks.value,
        liveMonitorLog = _liveMonitorLog.value,
        gearOverrides = _gearOverrides.value,
        perScreenOverrides = _perScreenOverrides.value,
        manualAdditions = _manualAdditions.value,
    )

    /** Replaces the open project with [data]; the result is clean, with no undo history. */
    fun loadProject(data: ProjectData) {
        clear()
        _projectName.value = data.projectName
        _walls.value = data.walls
        _useMetric.value = data.useMetric
        _wiringRearView.value = data.wiringRearView
        _powerStandard.value = data.powerStandard
        _customProducts.value = data.customProducts
        _processorConfigs.value = data.processorConfigs
        _productImages.value = data.productImages
        _logos.value = data.logos
        _selectedLogoID.value = data.selectedLogoID?.let { runCatching { UUID.fromString(it) }.getOrNull() }
        _liveMonitorIps.value = data.liveMonitorIps
        _liveMonitorStacks.value = data.liveMonitorStacks
        _liveMonitorLog.value = data.liveMonitorLog
        _gearOverrides.value = data.gearOverrides
        _perScreenOverrides.value = data.perScreenOverrides
        _manualAdditions.value = data.manualAdditions
    }

    /** Empties the project: no screens, no name, no undo history, clean. */
    fun clear() {
        _walls.value = emptyList()
        _projectName.value = ""
        _customProducts.value = emptyList()
        _processorConfigs.value = emptyList()
        _productImages.value = emptyMap()
        _logos.value = emptyList()
        _selectedLogoID.value = null
        _liveMonitorIps.value = emptyList()
        _liveMonitorStacks.value = emptyList()
        _liveMonitorLog.value = emptyList()
        _gearOverrides.value = emptyMap()
        _perScreenOverrides.value = emptyMap()
        _manualAdditions.value = emptyList()
        _summaryPDFVersion.value = 0
        _mediaGuideVersion.value = 0
        undoStack.clear()
        _canUndo.value = false
        _isDirty.value = false
        _projectGeneration.value++
        _revision.value++
    }

    /** Puts the settings back to the user's defaults. */
    fun resetToFactoryDefaults() {
        _useMetric.value = AppPreferences.getBoolean(METRIC_KEY, false)
        _powerStandard.value = defaultPowerStandard()
        _wiringRearView.value = false
        _expertMode.value = false
    }

    /** Starts an empty project with the default settings. */
    fun newProject() {
        clear()
        resetToFactoryDefaults()
    }

    private companion object {
        const val MAX_UNDO = 100
        const val METRIC_KEY = "units.metric"
        const val POWER_KEY = "units.powerStandard"

        fun defaultPowerStandard(): PowerStandard =
            PowerStandard.entries.firstOrNull { it.name == AppPreferences.get(POWER_KEY, "") } ?: PowerStandard.USA
    }
}
