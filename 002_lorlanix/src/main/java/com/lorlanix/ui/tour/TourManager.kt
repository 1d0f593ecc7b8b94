package com.lorlanix.ui.tour

import androidx.compose.runtime.mutableStateOf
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
class TourManager {

    // ── Public state ──────────────────────────────────────────────────────────

    private val _isActive = mutableStateOf(false)
    val isActive: Boolean get() = _isActive.value

    private val _currentStep = mutableStateOf(0)
    val currentStep: Int get() = _currentStep.value

    /** Written by the tour to navigate the app. Starts as SCREEN_EDITOR. */
    private val _requestedTab = mutableStateOf(NavTab.SCREEN_EDITOR)
    val requestedTab: NavTab get() = _requestedTab.value

    /** Wiring-mode tab (Signal/Canvas) the tour needs the wiring diagram on. */
    private val _requestedWiringMode = mutableStateOf("Signal")
    val requestedWiringMode: String get() = _requestedWiringMode.value

    /** Section-header scroll target (panel name) for the Signal wiring ScrollView. */
    private val _scrollTarget = mutableStateOf<String?>(null)
    val scrollTarget: String? get() = _scrollTarget.value

    /** Whether the Continue button is enabled. */
    private val _canAdvance = mutableStateOf(true)
    val canAdvance: Boolean get() = _canAdvance.value

    /**
     * Monotonic counter that bumps every time [start] is called, so observers
     * can reset their local state when the tour begins.
     */
    private val _startSignal = mutableStateOf(0)
    val startSignal: Int get() = _startSignal.value

    /** Pending pre-action ID set by Continue; cleared via [clearPendingAction]. */
    private val _pendingActionID = mutableStateOf<String?>(null)
    val pendingActionID: String? get() = _pendingActionID.value
    fun clearPendingAction() { _pendingActionID.value = null }

    private val _popoverShown = mutableStateOf(false)
    var popoverShown: Boolean
        get() = _popoverShown.value
        set(v) { _popoverShown.value = v }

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

    var hasCompletedOnboarding: Boolean
        get() = prefs.getBoolean("hasCompletedOnboarding", false)
        set(v) { prefs.putBoolean("hasCompletedOnboarding", v) }

    // ── Step data ─────────────────────────────────────────────────────────────

    private var _steps: List<TourStep> = makeTourSteps()
    val steps: List<TourStep> get() = _steps

    val totalSteps: Int get() = _steps.size
    /**
     * Out-of-range indices fall back to the last step; an empty list throws.
     */
    val currentTourStep: TourStep get() = _steps.getOrElse(currentStep) { _steps.last() }
    val isLastStep: Boolean get() = currentStep == totalSteps - 1

    // ── Navigation ────────────────────────────────────────────────────────────

    fun start(steps: List<TourStep> = makeTourSteps()) {
        _steps = steps
        _currentStep.value = 0
        // Bumped even when restarting an active tour, so observers always see a new value.
        _startSignal.value = _startSignal.value + 1
        _shouldSelectFirstWall.value = true
        // isActive turns true only after the first step's tab and scroll target are published, 200
        // ms later.
        scope.launch {
            delay(200)
            applyStep(_steps[0], isFirst = true)
            _isActive.value = true
        }
    }

    fun next() {
        // Stays on the last step; only end() closes the tour.
        if (isLastStep) return
        val nextIdx = currentStep + 1
        val nextStep = steps[nextIdx]
        applyNavigation(nextStep)
        // Steps with a scrollTarget get a longer delay so the ScrollView can
        // scroll before the step changes.
        nextStep.actionID?.let { _pendingActionID.value = it }
        // For example, 100 ms when the step scrolls and 20 ms otherwise; both only defer the index
        // change.
        val delayMs: Long = if (nextStep.scrollTarget != null) 100 else 20
        scope.launch {
            delay(delayMs)
            // nextIdx is captured before the delay, so a second call within it still reads the old
            // index and targets the same step.
            _currentStep.value = nextIdx
        }
    }

    fun back() {
        if (currentStep == 0) return
        val prevIdx = currentStep - 1
        val prevStep = steps[prevIdx]
        applyNavigation(prevStep)
        // Re-fire only pre-action IDs (those ending in "_demo") when going back.
        prevStep.actionID?.takeIf { it.endsWith("_demo") }?.let {
            _pendingActionID.value = it
        }
        val delayMs: Long = if (prevStep.scrollTarget != null) 100 else 20
        scope.launch {
            delay(delayMs)
            _currentStep.value = prevIdx
        }
    }

    fun end() {
        // Takes effect immediately with no delay, and onboarding is marked complete even when
        // ending early.
        _isActive.value = false
        _currentStep.value = 0
        // Once the tour ends, mark onboarding complete.
        hasCompletedOnboarding = true
    }

    // ── Advance gates (no-ops) ────────────────────────────────────────────────
    fun scheduleNameAdvance(@Suppress("UNUSED_PARAMETER") name: String) = Unit
    fun scheduleDimensionAdvance(@Suppress("UNUSED_PARAMETER") widthPanels: Int, @Suppress("UNUSED_PARAMETER") heightRows: Int) = Unit
    fun updateDimensionGate(@Suppress("UNUSED_PARAMETER") widthPanels: Int, @Suppress("UNUSED_PARAMETER") heightRows: Int) = Unit

    // ── Internals ─────────────────────────────────────────────────────────────

    private fun applyNavigation(step: TourStep) {
        // A null tab or wiring mode keeps the previous request, but a null scrollTarget clears it.
        step.navigateTab?.let { _requestedTab.value = it }
        step.navigateWiringMode?.let { _requestedWiringMode.value = it }
        _scrollTarget.value = step.scrollTarget
    }

    private fun applyStep(step: TourStep, isFirst: Boolean = false) {
        // Pre-action IDs are not fired here; only next() / back() set them.
        if (!isFirst) {
            applyNavigation(step)
        } else {
            // On the first step, only the tab and scroll target are applied.
            step.navigateTab?.let { _requestedTab.value = it }
            _scrollTarget.value = step.scrollTarget
        }
    }
}
