/*
 * Runs the guided onboarding tour as a list of steps and a current index. Moving through them
 * publishes where the app should be: a tab, a wiring sub-tab, a section to scroll to and an action
 * ID for the UI to carry out. All of this is snapshot state, so composables that read it redraw on
 * change. start installs a step list and activates the tour 200 ms later. next and back publish
 * the target step's navigation at once and move the index only after a short delay, so the screen
 * can change before the popover does. end stops the tour and records completion in JVM
 * Preferences. The default step lists for the full and the Producer(AC) tours are built at the
 * bottom.
 */
package com.lorlanix.ui.tour

import androidx.compose.runtime.mutableStateOf
import com.lorlanix.ui.TourPopoverHost
import com.lorlanix.ui.nav.NavTab
import java.util.prefs.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Drives the onboarding tour: tracks the current step and publishes the
 * navigation requests (tab, wiring mode, scroll target) each step needs.
 */
class TourManager : TourPopoverHost {

    // ── Public state ──────────────────────────────────────────────────────────

    private val _isActive = mutableStateOf(false)
    /**
     * Each public value is a read-only view of a private mutableStateOf. Only this class writes
     * it, and a composable that reads it recomposes when it changes.
     */
    val isActive: Boolean get() = _isActive.value

    /**
     * Starts at 0. start and end reset it straight away, while next and back change it only after
     * their delay.
     */
    private val _currentStep = mutableStateOf(0)
    val currentStep: Int get() = _currentStep.value

    /** Written by the tour to navigate the app. Starts as SCREEN_EDITOR. */
    private val _requestedTab = mutableStateOf(NavTab.SCREEN_EDITOR)
    /**
     * Only steps with a non-null navTab overwrite it, so a step without a tab keeps the last one
     * requested.
     */
    val requestedTab: NavTab get() = _requestedTab.value

    /** Wiring sub-tab (Signal/Power/Processing) the tour needs the wiring view on. */
    private val _requestedWiringMode = mutableStateOf("Signal")
    /**
     * Starts as "Signal". Only a non-null wiringSubTab changes it, so leaving the wiring steps
     * keeps the last mode. For example, the Gear List step after the Processing step leaves it at
     * "Processing".
     */
    val requestedWiringMode: String get() = _requestedWiringMode.value

    /** Tour anchor of the section the step is about; the Screen Editor scrolls it into view. */
    private val _scrollTarget = mutableStateOf<String?>(null)
    /**
     * Unlike the tab and wiring mode, every step overwrites this, so a step without a target
     * clears the previous one.
     */
    val scrollTarget: String? get() = _scrollTarget.value

    /** Whether the Continue button is enabled. */
    private val _canAdvance = mutableStateOf(true)
    /**
     * Starts true.
     */
    val canAdvance: Boolean get() = _canAdvance.value

    /**
     * Monotonic counter that bumps every time [start] is called, so observers
     * can reset their local state when the tour begins.
     */
    private val _startSignal = mutableStateOf(0)
    /**
     * Starts at 0, so the first start makes it 1. An observer can key its reset on this value.
     */
    val startSignal: Int get() = _startSignal.value

    /** Pending pre-action ID set by Continue; cleared via [clearPendingAction]. */
    private val _pendingActionID = mutableStateOf<String?>(null)
    /**
     * next sets it for any step with an action. back sets it only for demo actions. The tour
     * itself never clears it.
     */
    val pendingActionID: String? get() = _pendingActionID.value
    /**
     * Must be called once the action has run. Writing the same ID to snapshot state again does not
     * notify readers, so without clearing it the two consecutive edit_tiles_demo steps would not
     * be seen as a new request.
     */
    fun clearPendingAction() { _pendingActionID.value = null }

    /**
     * Starts false. It is written through the popoverShown setter, which reportShown also uses.
     */
    private val _popoverShown = mutableStateOf(false)
    /**
     * Exposed as a var, so both the host view and other callers can set it. Reads subscribe like
     * the other state values.
     */
    var popoverShown: Boolean
        get() = _popoverShown.value
        set(v) { _popoverShown.value = v }

    /** The view hosting the current step's popover reports whether it shows. */
    override fun reportShown(shown: Boolean) { popoverShown = shown }

    /** Set to true when the tour starts, requesting that the first wall be selected. */
    private val _shouldSelectFirstWall = mutableStateOf(false)
    /**
     * start() sets it; only this setter clears it.
     */
    var shouldSelectFirstWall: Boolean
        get() = _shouldSelectFirstWall.value
        set(v) { _shouldSelectFirstWall.value = v }

    /**
     * SupervisorJob keeps one failed launch from cancelling the other pending step changes.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // ── Onboarding persistence ────────────────────────────────────────────────

    /** Backed by JVM Preferences so the value survives app restarts. */
    private val prefs by lazy { Preferences.userRoot().node("com/lorlanix/tour") }

    /**
     * Reads and writes go straight to Preferences under the "hasCompletedOnboarding" key, which
     * defaults to false. It is not snapshot state, so a composable reading it is not recomposed
     * when it changes.
     */
    var hasCompletedOnboarding: Boolean
        get() = prefs.getBoolean("hasCompletedOnboarding", false)
        set(v) { prefs.putBoolean("hasCompletedOnboarding", v) }

    // ── Step data ─────────────────────────────────────────────────────────────

    private var _steps: List<TourStep> = makeTourSteps()
    /**
     * Replaced by each start call. Until then it holds the default full-tour list.
     */
    val steps: List<TourStep> get() = _steps

    /**
     * The default full tour has 22 steps, so valid indices run from 0 to 21.
     */
    val totalSteps: Int get() = _steps.size
    /**
     * Out-of-range indices fall back to the last step; an empty list throws.
     */
    val currentTourStep: TourStep get() = _steps.getOrElse(currentStep) { _steps.last() }
    /**
     * With the 22 default steps this is true only at index 21. With an empty list it compares
     * against -1 and is never true.
     */
    val isLastStep: Boolean get() = currentStep == totalSteps - 1

    // ── Navigation ────────────────────────────────────────────────────────────

    fun start(steps: List<TourStep> = makeTourSteps()) {
        // The list is swapped at once, so currentTourStep already reads from the new list during
        // the 200 ms before the tour becomes active.
        _steps = steps
        // The index is reset before the delay, so observers reacting to the new startSignal
        // already see step 0.
        _currentStep.value = 0
        // Bumped even when restarting an active tour, so observers always see a new value.
        _startSignal.value = _startSignal.value + 1
        // Cleared only through the public setter, so whoever selects the wall must set it back to
        // false or it stays requested.
        _shouldSelectFirstWall.value = true
        // isActive turns true only after the first step's tab and scroll target are published, 200
        // ms later.
        scope.launch {
            // This gives observers of startSignal and shouldSelectFirstWall 200 ms to react before
            // the first step's navigation is published.
            delay(200)
            // _steps is read after the delay, so if start is called again within it, this launch
            // uses the newer list.
            applyStep(_steps[0], isFirst = true)
            // Set last, so the tour appears only once its first tab and scroll target are already
            // requested. A tour that was already active stays active during the delay, because
            // nothing here sets it to false.
            _isActive.value = true
        }
    }

    fun next() {
        // Stays on the last step; only end() closes the tour.
        if (isLastStep) return
        // next and back do not check isActive, so they move the index even when no tour is
        // showing.
        val nextIdx = currentStep + 1
        // steps and _steps are the same list, so this reads the list installed by the latest
        // start.
        val nextStep = steps[nextIdx]
        // Navigation is published before the delay, so the tab switch and scroll start first and
        // the popover moves to the new step 20 or 100 ms later.
        applyNavigation(nextStep)
        // Steps with a scrollTarget get a longer delay so the ScrollView can
        // scroll before the step changes.
        nextStep.action?.let { _pendingActionID.value = it }
        // For example, 100 ms when the step scrolls and 20 ms otherwise; both only defer the index
        // change.
        val delayMs: Long = if (nextStep.scrollTarget != null) 100 else 20
        // Runs on Dispatchers.Main, so the index write happens on the UI thread.
        scope.launch {
            // The delay is 100 ms when the next step names a scroll target and 20 ms otherwise.
            delay(delayMs)
            // nextIdx is captured before the delay, so a second call within it still reads the old
            // index and targets the same step.
            _currentStep.value = nextIdx
        }
    }

    /**
     * Stays on the first step. Only end closes the tour.
     */
    fun back() {
        if (currentStep == 0) return
        // As in next, the target index is taken from the current index before any delay.
        val prevIdx = currentStep - 1
        val prevStep = steps[prevIdx]
        // Going back publishes the earlier step's navigation, so the app returns to that step's
        // tab and scroll position.
        applyNavigation(prevStep)
        // Re-fire only the demo actions (IDs holding "_demo", such as "wave_demo" and
        // "create_combine_demo_screens") when going back.
        prevStep.action?.takeIf { "_demo" in it }?.let {
            // Going back from "Combine the Screens" sets create_combine_demo_screens again. Going
            // back to "Product & Dimensions" leaves its default_screen_name unset.
            _pendingActionID.value = it
        }
        // The same 100 ms or 20 ms rule as in next, decided by the step being returned to.
        val delayMs: Long = if (prevStep.scrollTarget != null) 100 else 20
        scope.launch {
            delay(delayMs)
            // Like next, this write is not tied to the step still being current. It lands whenever
            // the delay ends.
            _currentStep.value = prevIdx
        }
    }

    fun end() {
        // Takes effect immediately with no delay, and onboarding is marked complete even when
        // ending early.
        _isActive.value = false
        // Only the index is reset. The requested tab, wiring mode, scroll target, pending action
        // and first-wall flag keep their last values.
        _currentStep.value = 0
        // Once the tour ends, mark onboarding complete.
        hasCompletedOnboarding = true
    }

    // ── Advance gates (no-ops) ────────────────────────────────────────────────
    fun scheduleNameAdvance(@Suppress("UNUSED_PARAMETER") name: String) = Unit
    /**
     * Takes the same width and height arguments as updateDimensionGate.
     */
    fun scheduleDimensionAdvance(@Suppress("UNUSED_PARAMETER") widthPanels: Int, @Suppress("UNUSED_PARAMETER") heightRows: Int) = Unit
    fun updateDimensionGate(@Suppress("UNUSED_PARAMETER") widthPanels: Int, @Suppress("UNUSED_PARAMETER") heightRows: Int) = Unit

    // ── Internals ─────────────────────────────────────────────────────────────

    private fun applyNavigation(step: TourStep) {
        // A null tab or wiring mode keeps the previous request, but a null scrollTarget clears it.
        step.navTab?.let { _requestedTab.value = it }
        // Sets the wiring mode only when the step names one, so the value sticks across steps that
        // leave it null.
        step.wiringSubTab?.let { _requestedWiringMode.value = it }
        // Assigned even when null, which is how a step without a target clears the previous scroll
        // request.
        _scrollTarget.value = step.scrollTarget
    }

    /**
     * start is the only caller in this class, and it always passes isFirst = true.
     */
    private fun applyStep(step: TourStep, isFirst: Boolean = false) {
        // Pre-action IDs are not fired here; only next() / back() set them.
        if (!isFirst) {
            // For later steps this does the same as next and back, publishing tab, wiring mode and
            // scroll target.
            applyNavigation(step)
        } else {
            // On the first step, only the tab and scroll target are applied.
            step.navTab?.let { _requestedTab.value = it }
            // The wiring mode is not applied on the first step, so it stays as it was: "Signal" on
            // a new manager, or whatever a previous tour left, such as "Processing".
            _scrollTarget.value = step.scrollTarget
        }
    }
}

/**
 * Builds the default full tour of 22 steps in display order: ten Screen Editor steps, three Wiring
 * steps (Signal, Power, Processing), two Gear List steps and four Summary steps. Every step names
 * a tab, and only the Wiring steps name a sub-tab. Action IDs appear on Product & Dimensions,
 * Signal Processor, both Edit Tiles steps, the curve demo and Combining Screens.
 * makeProducerTourSteps builds a nine-step list in the same form, and either list can be passed to
 * start.
 */
internal fun makeTourSteps() = buildList {

    // ── 1. Sidebar ────────────────────────────────────────────────────────────
    add(TourStep(
        anchorIds = listOf("tour-sidebar"),
        title = "Welcome to LorlaNix!",
        body = "This quick tour takes about three minutes. Let's get you started with your first project. " +
                "In our sidebar you can see the name of your project at the top and the list of screens " +
                "available to configure below it.\n\nClick Next when you're ready.",
        navTab = NavTab.SCREEN_EDITOR,
        wiringSubTab = null,
        null,
        false,
        calloutPosition = CalloutPosition.RIGHT,
    ))

    // ── 2. Header bar ─────────────────────────────────────────────────────────
    add(TourStep(
        anchorIds = listOf("tour-brightness", "tour-editor-header"),
        title = "Name Your Screen",
        body = "Here you can set your screen's name and adjust brightness. " +
                "Go ahead and click the Screen Name field and give it a name, then click Next when you're ready.",
        navTab = NavTab.SCREEN_EDITOR,
        wiringSubTab = null,
        null,
        false,
        calloutPosition = CalloutPosition.BELOW,
    ))

    // ── 3. Dimensions + LED product (merged panel) ───────────────────────────
    add(TourStep(
        anchorIds = listOf("tour-dimensions", "tour-product", "tour-special-fixtures"),
        title = "Product & Dimensions",
        body = "Here you select the LED product and set your screen's dimensions in panels wide by panels tall. " +
                "You can also include built-in special fixtures, currently only functional for the ROE Visuals Graphite product line.\n\n" +
                "Fill in the width and height fields, then click Next.",
        navTab = NavTab.SCREEN_EDITOR,
        wiringSubTab = null,
        null,
        false,
        calloutPosition = CalloutPosition.RIGHT,
        action = "default_screen_name",
    ))

    // ── 4. Processor ──────────────────────────────────────────────────────────
    add(TourStep(
        anchorIds = listOf("tour-processor", "tour-signal-settings"),
        title = "Signal Processor & Settings",
        body = "Your grid and screen statistics are already generated to the right! " +
                "The Brompton SX40 is selected by default, but you can switch to any processor in your inventory.\n\n" +
                "Signal redundancy is enabled by default, our recommendation for safety and reliability. " +
                "Below the processor selection you can see the maximum panel capacity per port, " +
                "which adjusts based on Frequency and Bit Depth.",
        navTab = NavTab.SCREEN_EDITOR,
        wiringSubTab = null,
        "tour-processor",
        false,
        calloutPosition = CalloutPosition.RIGHT,
        action = "default_screen_size",
    ))

    // ── 5. Options & display color ────────────────────────────────────────────
    add(TourStep(
        anchorIds = listOf("tour-options", "tour-color"),
        title = "Installation Method & Display Color",
        body = "These sections let you set how the screen will be installed, flown in the air or ground-supported on the floor. " +
                "Display Color lets you change the color of the grid shown in the canvas to the right and in the Summary page, " +
                "making it easy to distinguish screens at a glance.",
        navTab = NavTab.SCREEN_EDITOR,
        wiringSubTab = null,
        "tour-options",
        false,
        calloutPosition = CalloutPosition.RIGHT,
    ))

    // ── 5a. Snapshots ─────────────────────────────────────────────────────────
    add(TourStep(
        anchorIds = listOf("tour-sidebar"),
        title = "Snapshots",
        body = "Snapshots let you save and recall a screen's full configuration, panel count, product, processor, wiring, and gear, at any point during design.\n\n" +
                "Right-click any screen or group in the sidebar and select Save as Snapshot to capture its current state. " +
                "To restore a saved snapshot, go to Edit → Recall Snapshot in the menu bar.\n\n" +
                "Use snapshots to compare options, save a baseline before experimenting, or quickly restore a known-good configuration.",
        navTab = NavTab.SCREEN_EDITOR,
        wiringSubTab = null,
        null,
        false,
        calloutPosition = CalloutPosition.RIGHT,
    ))

    // ── 6. Statistics panel ───────────────────────────────────────────────────
    add(TourStep(
        anchorIds = listOf("tour-stats-panel"),
        title = "Screen Statistics",
        body = "With the screen built and processor configured, all relevant stats are calculated live on the right. " +
                "Signal ports and the number of processor and XD distribution boxes required are computed automatically.\n\n" +
                "These numbers also update in real time as you adjust the wiring configuration, which is where we're heading next.",
        navTab = NavTab.SCREEN_EDITOR,
        wiringSubTab = null,
        null,
        false,
        calloutPosition = CalloutPosition.BELOW,
    ))

    // ── Edit Tiles — build a unique screen ────────────────────────────────────
    add(TourStep(
        anchorIds = emptyList(),
        title = "Edit Tiles: Build a Unique Screen",
        body = "Real screens are rarely perfect rectangles. We've added a demo screen, Stair Step, " +
                "and opened Edit Tiles on it.\n\n" +
                "Its top corners are switched off to make steps, and the tiles at each step are half tiles, " +
                "so the top edge climbs in half-tile steps.\n\n" +
                "• Tiles: paint tiles off or back on for steps, notches and cut-outs around set pieces\n" +
                "• Special Fixtures: round corners and triangles (ROE Graphite family)\n" +
                "• Half Tiles: click the top or bottom half of any tile to keep just that half\n" +
                "• Reset All, Undo / Redo (⌘Z)\n\n" +
                "Try it: pick Switch Off and drag across a few tiles. The pointer becomes a paint roller.",
        navTab = NavTab.SCREEN_EDITOR,
        wiringSubTab = null,
        null,
        false,
        calloutPosition = CalloutPosition.CENTER,
        action = "edit_tiles_demo",
        actionAnchorId = "edit-tiles",
    ))

    // ── Edit Tiles — shape follows everywhere ─────────────────────────────────
    add(TourStep(
        anchorIds = emptyList(),
        title = "Wiring & Gear Follow the Shape",
        body = "A switched-off tile simply isn't there, and LorlaNix updates everything to match:\n\n" +
                "• Wiring: signal and power re-route around the shape, so no port or circuit is spent on a " +
                "missing tile or the empty half of a half tile\n" +
                "• Gear List: tile counts, jumpers, half tiles and fixtures are counted from the shape. " +
                "Hanging bars follow each step: neighbouring columns at the same height share a 2-wide bar, " +
                "a lone column gets a 1-wide bar\n" +
                "• Weight, tile numbering, the Summary, PDF and every export use the real footprint\n" +
                "• Resolution shrinks only when whole outer rows or columns are switched off\n\n" +
                "When an edit leaves an uneven top or bottom edge, LorlaNix asks how the screen should hang " +
                "or stand, so the rigging is always buildable.",
        navTab = NavTab.SCREEN_EDITOR,
        wiringSubTab = null,
        null,
        false,
        calloutPosition = CalloutPosition.CENTER,
        action = "edit_tiles_demo",
        actionAnchorId = "edit-tiles",
    ))

    // ── Draw the Curve: interactive curve demo ────────────────────────────────
    add(TourStep(
        anchorIds = emptyList(),
        title = "Draw the Curve: A Wave",
        body = "Products that bend get a Curve card in the editor. Here's a demo: Wave, an extra-wide " +
                "ROE Topaz-C screen. Topaz-C bends at both edges of every tile, so it can make true waves and S-curves.\n\n" +
                "This is Draw the curve. The wave you see was built from the product's real detents (up to 15° per edge), " +
                "alternating concave and convex along the screen.\n\n" +
                "• Draw on the pad like a pencil: sketch the shape as seen from above, audience at the bottom, " +
                "in one stroke. LorlaNix snaps it to the nearest angles the product can build\n" +
                "• Fine-tune any edge with \u2212 / +, or click a value and type. Tab jumps to the next one\n\n" +
                "Try drawing a new shape. Each stroke replaces the curve.",
        navTab = NavTab.SCREEN_EDITOR,
        wiringSubTab = null,
        null,
        false,
        calloutPosition = CalloutPosition.CENTER,
        action = "wave_demo",
        actionAnchorId = "curve",
    ))

    // ── 7. Create demo combine screens ───────────────────────────────────────
    add(TourStep(
        anchorIds = listOf("tour-sidebar"),
        title = "Combining Screens",
        body = "Some shows need screens that can't be built as simple rectangles: L-frames, U-frames, or marquee borders. " +
                "LorlaNix's Combine feature lets you group individual screens that share one processor zone.\n\n" +
                "Three demo screens have been added to the sidebar: Leg 1 (2×5 panels), Header (27×1 panels), and Leg 2 (2×5 panels). " +
                "Together they form a simple marquee frame.\n\n" +
                "Select 'Leg 1' in the sidebar and click Next.",
        navTab = NavTab.SCREEN_EDITOR,
        wiringSubTab = null,
        null,
        false,
        calloutPosition = CalloutPosition.RIGHT,
        action = "create_combine_demo_screens",
    ))

    // ── 8. Combine button ─────────────────────────────────────────────────────
    add(TourStep(
        anchorIds = listOf("tour-combine-btn"),
        title = "Combine the Screens",
        body = "With Leg 1 selected, the Combine button is highlighted below the processor info. Click it to open the combine dialog.\n\n" +
                "Select them in order: Leg 1, then Header, then Leg 2, the order sets their left-to-right position on the combined canvas.\n\n" +
                "Click Apply to create the combined group. The three screens merge into a single group entry in the sidebar.",
        navTab = NavTab.SCREEN_EDITOR,
        wiringSubTab = null,
        "tour-combine-btn",
        false,
        calloutPosition = CalloutPosition.RIGHT,
    ))

    // ── 9. Brightness / group name (explain remap location) ──────────────────
    add(TourStep(
        anchorIds = listOf("tour-editor-header"),
        title = "Group Name & Canvas Remap",
        body = "Your combined group has a Group Name field at the top of the editor, this name appears on all exports for the group. " +
                "If you leave it blank, the group automatically uses the name of its first screen.\n\n" +
                "Each screen inside the group keeps its own individual name for internal reference.\n\n" +
                "If the combined canvas exceeds your processor's pixel width, an Auto-Fit button will appear, use it to automatically " +
                "remap screens into stacked rows that fit within a single processor.",
        navTab = NavTab.SCREEN_EDITOR,
        wiringSubTab = null,
        "tour-brightness",
        false,
        calloutPosition = CalloutPosition.RIGHT,
    ))

    // ── 10. Wiring: Signal ────────────────────────────────────────────────────
    add(TourStep(
        anchorIds = listOf("tour-wiring-left"),
        title = "Signal Wiring: Already Done!",
        body = "Congratulations, your signal wiring is already complete! Everything is automatically routed based on the simplest flow.\n\n" +
                "If you want to customize the layout you can change direction, delete ports, and adjust wiring paths for each screen.\n\n" +
                "NOTE: All screens default to View from Rear. You can switch to View from Front if that is how you prefer to work.",
        navTab = NavTab.WIRING,
        wiringSubTab = "Signal",
        null,
        false,
        calloutPosition = CalloutPosition.RIGHT,
    ))

    // ── 11. Wiring: Power ─────────────────────────────────────────────────────
    add(TourStep(
        anchorIds = listOf("tour-wiring-left"),
        title = "Power Wiring",
        body = "The power wiring tab is also automatically configured. Quantities and circuit limits are set according to power safety standards " +
                "chosen during setup (or adjustable in the Units menu in the menu bar), based on your product's maximum power draw.",
        navTab = NavTab.WIRING,
        wiringSubTab = "Power",
        null,
        false,
        calloutPosition = CalloutPosition.RIGHT,
    ))

    // ── Processing tab ────────────────────────────────────────────────────────
    add(TourStep(
        anchorIds = listOf("tour-processing"),
        title = "The Processing Tab",
        body = "Processing shows what each processor actually receives, and what you call it on the paperwork.\n\n" +
                "• Renumber processors to match your rack labels, set IPs, and make clones that share one feed\n" +
                "• Pick the input connector and resolution, then Snap to screens to remove black space\n" +
                "• Drag screens around the input raster, fold a too-wide screen with Canvas Remap\n" +
                "• Video Preview lays a still image over the raster to check what lands where\n" +
                "• Export a PNG per processor for your content team\n\n" +
                "It's a labelling and planning layer: it never changes your wiring unless a control says so.",
        navTab = NavTab.WIRING,
        wiringSubTab = "Processing",
        null,
        false,
        calloutPosition = CalloutPosition.CENTER,
    ))

    // ── 12. Gear list ─────────────────────────────────────────────────────────
    add(TourStep(
        anchorIds = listOf("tour-gear-top3"),
        title = "Gear List",
        body = "Most necessary items are already populated based on your screen's size, weight, and wiring. " +
                "Quantities and spares are preset, click any number to adjust it manually.\n\n" +
                "Click the grey description under any item to rewrite it in your own words (↺ puts it back).",
        navTab = NavTab.GEAR_LIST,
        wiringSubTab = null,
        null,
        false,
        calloutPosition = CalloutPosition.ABOVE,
    ))

    // ── 13. Per Screen view & Gear Rules ──────────────────────────────────────
    add(TourStep(
        anchorIds = listOf("tour-gear-toolbar"),
        title = "Per Screen & Gear Rules",
        body = "Entire Project / Per Screen switches between one list for the whole show and a list broken out by screen. " +
                "It's only a view: edits made in either stay where you put them.\n\n" +
                "With an inventory loaded, Gear Rules… lets your own stock drive the list: match your item names to what " +
                "LorlaNix calculates, give items their own rules (per tile, per column, per circuit, by load and more), " +
                "set spares, case sizes and kits. Add a Weight column to your inventory CSV and weights and sandbag ballast " +
                "use your real numbers.",
        navTab = NavTab.GEAR_LIST,
        wiringSubTab = null,
        null,
        false,
        calloutPosition = CalloutPosition.BELOW,
    ))

    // ── 14. Summary tab ───────────────────────────────────────────────────────
    add(TourStep(
        anchorIds = emptyList(),
        title = "The Summary Tab",
        body = "The Summary tab brings everything together in one view, all stats, screen grids, and the full gear list. " +
                "It is your go-to reference for the whole project.",
        navTab = NavTab.SUMMARY,
        wiringSubTab = null,
        null,
        false,
        calloutPosition = CalloutPosition.CENTER,
    ))

    // ── 15. Grid overlays ─────────────────────────────────────────────────────
    add(TourStep(
        anchorIds = listOf("tour-summary-grids"),
        title = "Screen Grids & Exports",
        body = "Above each grid you can toggle customizable overlays for your exports, " +
                "test patterns for your processor or media server, custom logos for your company or client, and more.\n\n" +
                "Export All Grids produces a folder with individual test patterns for every screen, plus a single composite image of all screens together.",
        navTab = NavTab.SUMMARY,
        wiringSubTab = null,
        "tour-summary-grids",
        false,
        calloutPosition = CalloutPosition.ABOVE,
    ))

    // ── 16. Media Guide + PDF ─────────────────────────────────────────────────
    add(TourStep(
        anchorIds = listOf("tour-summary-exports"),
        title = "Media Guide & Summary PDF",
        body = "LorlaNix offers two powerful exports:\n\n" +
                "Media Guide, recommended settings for After Effects, Photoshop, Illustrator, and other tools optimized for live production and broadcast display.\n\n" +
                "Summary PDF, a complete printable package with all stats, wiring diagrams, and the full gear list, ready to take to site.",
        navTab = NavTab.SUMMARY,
        wiringSubTab = null,
        "tour-summary-exports",
        false,
        calloutPosition = CalloutPosition.BELOW,
    ))

    // ── 17. Done / Save ───────────────────────────────────────────────────────
    add(TourStep(
        anchorIds = emptyList(),
        title = "You're All Set!",
        body = "That is the end of the tour, your first screen project is complete!\n\n" +
                "Save your project with File → Save (⌘S). You can name it whatever you like and choose where to keep it.\n\n" +
                "For deeper configuration options and expert mode, check the User Manual in the Help menu. Feedback is always welcome!",
        navTab = NavTab.SUMMARY,
        wiringSubTab = null,
        null,
        false,
        calloutPosition = CalloutPosition.CENTER,
    ))
}

// ── Producer(AC) Mode tour ───────────────────────────────────────────────────

fun makeProducerTourSteps() = buildList {

    // ── 1. Sidebar ────────────────────────────────────────────────────────────
    add(TourStep(
        anchorIds = listOf("tour-sidebar"),
        title = "Your Screens",
        body = "This tour walks you through Producer(AC) Mode, LorlaNix's canvas layout and media planning view. It takes about two minutes.\n\n" +
                "The sidebar lists all screens in the project. Three screens are pre-configured: Stage Left, Center, and Stage Right, " +
                "arranged side-by-side on the canvas.\n\n" +
                "Add more screens with the + button, reorder by drag-and-drop, and rename or duplicate via right-click.",
        navTab = NavTab.SCREEN_EDITOR,
        wiringSubTab = null,
        null,
        false,
        calloutPosition = CalloutPosition.RIGHT,
    ))

    // ── 2. Header bar ─────────────────────────────────────────────────────────
    add(TourStep(
        anchorIds = listOf("tour-brightness", "tour-editor-header"),
        title = "Screen Name & Brightness",
        body = "The screen name appears on all exports. The brightness slider scales power calculations, " +
                "useful for comparing peak draw at 100% vs. typical operating levels.",
        navTab = NavTab.SCREEN_EDITOR,
        wiringSubTab = null,
        null,
        false,
        calloutPosition = CalloutPosition.BELOW,
    ))

    // ── 3. Dimensions + Product ───────────────────────────────────────────────
    add(TourStep(
        anchorIds = listOf("tour-dimensions", "tour-product"),
        title = "Dimensions & Product",
        body = "Set the screen size in panels wide by panels tall. " +
                "Product selection drives pixel resolution, physical size, power draw, and weight, " +
                "all calculated instantly in the stats panel on the right.",
        navTab = NavTab.SCREEN_EDITOR,
        wiringSubTab = null,
        null,
        false,
        calloutPosition = CalloutPosition.RIGHT,
        action = "default_screen_name",
    ))

    // ── 4. Canvas Position ────────────────────────────────────────────────────
    add(TourStep(
        anchorIds = listOf("tour-producer-position"),
        title = "Canvas Position",
        body = "X and Y Offset position each screen on the global canvas in pixels. " +
                "LorlaNix automatically places new screens to the right of the previous one, " +
                "adjust these fields to set gaps or create custom arrangements.\n\n" +
                "The canvas preview on the right updates in real time.",
        navTab = NavTab.SCREEN_EDITOR,
        wiringSubTab = null,
        "tour-producer-position",
        false,
        calloutPosition = CalloutPosition.RIGHT,
        action = "default_screen_size",
    ))

    // ── 5. Canvas preview ─────────────────────────────────────────────────────
    add(TourStep(
        anchorIds = listOf("tour-producer-canvas"),
        title = "Canvas Preview",
        body = "The right panel shows all configured screens together on the global canvas, " +
                "a live preview of how your full array will look in a venue.\n\n" +
                "Drag any screen tile to reposition it interactively, or use the X/Y Offset fields on the left. " +
                "Zoom with the controls above.",
        navTab = NavTab.SCREEN_EDITOR,
        wiringSubTab = null,
        null,
        false,
        calloutPosition = CalloutPosition.CENTER,
    ))

    // ── 6. Summary tab ────────────────────────────────────────────────────────
    add(TourStep(
        anchorIds = emptyList(),
        title = "The Summary Tab",
        body = "The Summary tab brings everything together. When multiple screens are arranged, " +
                "a composite canvas view appears at the top showing the full array, " +
                "followed by individual screen grids and your export options.",
        navTab = NavTab.SUMMARY,
        wiringSubTab = null,
        null,
        false,
        calloutPosition = CalloutPosition.CENTER,
    ))

    // ── 7. Grid overlays ──────────────────────────────────────────────────────
    add(TourStep(
        anchorIds = listOf("tour-summary-grids"),
        title = "Screen Grids & Export All Grids",
        body = "Each screen card shows a live grid preview. Toggle overlays to add logos, coordinates, guides, and more.\n\n" +
                "Export All Grids saves individual test patterns for every screen plus a composite image of the full canvas, " +
                "ready to send to your content or video team.",
        navTab = NavTab.SUMMARY,
        wiringSubTab = null,
        "tour-summary-grids",
        false,
        calloutPosition = CalloutPosition.ABOVE,
    ))

    // ── 8. Media Bundle + PDF ─────────────────────────────────────────────────
    add(TourStep(
        anchorIds = listOf("tour-summary-exports"),
        title = "Media Bundle & Summary PDF",
        body = "Export Media Bundle delivers a folder with SVGs, a JSX file for After Effects, " +
                "and a Media Guide PDF, everything a content team needs to build for your screens.\n\n" +
                "Summary PDF produces a printable project overview with specs and screen grids.",
        navTab = NavTab.SUMMARY,
        wiringSubTab = null,
        "tour-summary-exports",
        false,
        calloutPosition = CalloutPosition.BELOW,
    ))

    // ── 9. Mode switching / Done ──────────────────────────────────────────────
    add(TourStep(
        anchorIds = emptyList(),
        title = "You're All Set!",
        body = "That's the Producer(AC) Mode tour!\n\n" +
                "When you're ready to add signal processing, wiring, and gear planning, switch to Engineer Mode via " +
                "File → Switch to Engineer Mode. Both modes work on the same project file.\n\n" +
                "Save with ⌘S (Ctrl+S on Windows). See the User Manual in Help for full documentation.",
        navTab = NavTab.SUMMARY,
        wiringSubTab = null,
        null,
        false,
        calloutPosition = CalloutPosition.CENTER,
    ))
}
