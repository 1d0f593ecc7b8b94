package com.lorlanix.ui.tools

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.lorlanix.color.BatchBelief
import com.lorlanix.color.BatchCoherence
import com.lorlanix.color.CapabilityPlan
import com.lorlanix.color.Chromaticity
import com.lorlanix.color.CoherenceResult
import com.lorlanix.color.ColorSpaceRef
import com.lorlanix.color.GamutOption
import com.lorlanix.color.MatchResult
import com.lorlanix.color.MatchSolver
import com.lorlanix.color.ProcessorColor
import com.lorlanix.color.ScreenSample
import com.lorlanix.color.SignalAuditResult
import com.lorlanix.color.SignalFinding
import com.lorlanix.color.SignalPath
import com.lorlanix.color.SignalPathAudit
import com.lorlanix.color.Standards
import com.lorlanix.color.Targets
import com.lorlanix.color.WallMeasurement
import com.lorlanix.color.WhitePointOption
import com.lorlanix.models.deriveProcessorUnits
import com.lorlanix.models.processorUnitKey
import com.lorlanix.models.ProjectStore
import kotlin.math.abs

/**
 * Shared, live state for the colour lab.
 *
 * The state is keyed by a stable processor key rather than by `ProcessorUnit`
 * instances.
 */
class ColorLabState(private val store: ProjectStore) {

    // ── Units ───────────────────────────────────────────────────────────────────

    /** Host processors only; units that mirror another processor are left out. */
    val units: List<ColorLabUnit> = store.walls.value
        .deriveProcessorUnits(store.processorConfigs.value)
        .filter { it.mirrorsNumber == null }
        .map { u ->
            ColorLabUnit(
                key = processorUnitKey(u.groupKey, u.localIndex),
                label = "Processor ${formatNumber(u.number)}",
                processorLabel = u.processorType.serialName,
                screenNames = u.screens.map { it.displayName },
                capability = ProcessorColor.capabilityOf(u.processorType),
                unit = u,
            )
        }

    /** Which units are part of the current calibration. Selected by default. */
    private val selected = mutableStateMapOf<String, Boolean>().apply {
        // Every host unit starts selected.
        units.forEach { put(it.key, true) }
    }

    /**
     * A key that was never added reads as unselected.
     */
    fun isSelected(key: String): Boolean = selected[key] ?: false
    fun toggle(key: String) { selected[key] = !(selected[key] ?: false) }

    val selectedUnits: List<ColorLabUnit> get() = units.filter { isSelected(it.key) }

    // ── 1. Signal (per selected unit) ───────────────────────────────────────────

    private val paths = mutableStateMapOf<String, SignalPath>()

    /**
     * An unset path falls back to a default without writing it. Only updatePath stores a path.
     */
    fun pathFor(u: ColorLabUnit): SignalPath = paths[u.key] ?: SignalPath(
        u.key,
        u.label,
        "",
        null,
    )

    fun updatePath(u: ColorLabUnit, transform: SignalPath.() -> SignalPath) {
        // The first edit transforms the default path and stores the result. Later edits build on
        // that stored value.
        paths[u.key] = pathFor(u).transform()
    }

    /** Audit across every selected unit at once. */
    val audit: SignalAuditResult
        get() = SignalPathAudit.audit(selectedUnits.map { pathFor(it) })

    // ── 2. Scope (per selected unit) ────────────────────────────────────────────

    private val declared = mutableStateMapOf<String, BatchBelief>()

    /** Default belief is "unknown". */
    fun beliefFor(u: ColorLabUnit): BatchBelief = declared[u.key] ?: BatchBelief.UNKNOWN

    fun setBelief(u: ColorLabUnit, b: BatchBelief) { declared[u.key] = b }

    // ── 3. Coherence (per wall) ─────────────────────────────────────────────────

    private val samples = mutableStateMapOf<Pair<String, String>, ScreenSample>()

    fun sampleFor(unitKey: String, screenName: String): ScreenSample? = samples[unitKey to screenName]

    /**
     * Samples are keyed by processor and screen name, so a new sample replaces any earlier one
     * for the same screen on the same processor.
     */
    fun putSample(s: ScreenSample) { samples[s.unitKey to s.screenName] = s }

    fun coherenceFor(u: ColorLabUnit): CoherenceResult? {
        // Screens without a sample are skipped, so the analysis sees only the screens measured so
        // far.
        val taken = u.screenNames.mapNotNull { samples[u.key to it] }
        // Coherence compares screens against each other, so it needs at least two samples. With
        // fewer, the result is null and the unit never counts as an unresolved split.
        if (taken.size < 2) return null
        return BatchCoherence.analyse(u.key, u.label, taken, u.capability, true)
    }

    /** Multi-screen units whose coherence result still needs a decision. */
    val unresolvedBatchSplits: List<ColorLabUnit>
        get() = multiScreenUnits.filter { coherenceFor(it)?.needsDecision == true }

    val multiScreenUnits: List<ColorLabUnit>
        get() = selectedUnits.filter { it.screenNames.size > 1 }

    /** Screens a colorimeter should be pointed at for batch-coherence purposes. */
    fun screensNeedingCheck(u: ColorLabUnit): List<String> =
        if (beliefFor(u) == BatchBelief.SAME_BATCH) emptyList() else u.screenNames

    // ── 4. Target (global) ──────────────────────────────────────────────────────

    var gamut: GamutOption by mutableStateOf(Targets.defaultGamut)
    var whitePoint: WhitePointOption by mutableStateOf(Targets.defaultWhitePoint)

    /** `null` when the native gamut is chosen. */
    val requestedSpace: ColorSpaceRef?
        get() = if (gamut.isNative) null
        else Targets.resolve(gamut, whitePoint)

    /** Which reference spaces are shown. Rec.709 is on by default. */
    private val visibleRefs = mutableStateMapOf<String, Boolean>().apply {
        // Entries are matched by name, so only the reference named like Rec.709 starts visible.
        Targets.referenceSpaces.forEach { put(it.name, it.name == Standards.REC709.name) }
    }

    fun isRefVisible(name: String): Boolean = visibleRefs[name] ?: false
    fun toggleRef(name: String) { visibleRefs[name] = !(visibleRefs[name] ?: false) }

    val visibleReferences: List<ColorSpaceRef>
        get() = Targets.referenceSpaces.filter { isRefVisible(it.name) && !isSameAsTarget(it) }

    /** True when the reference has the same primaries as the requested space. */
    fun isSameAsTarget(ref: ColorSpaceRef): Boolean {
        // A native gamut has no requested space, so no reference is ever hidden as a duplicate.
        val t = requestedSpace ?: return false
        return sameChromaticity(ref.red, t.red) &&
            sameChromaticity(ref.green, t.green) &&
            sameChromaticity(ref.blue, t.blue)
    }

    /**
     * Each coordinate may differ by less than 1e-6. For example, x values 0.64 and 0.6400005 count
     * as the same.
     */
    private fun sameChromaticity(a: Chromaticity, b: Chromaticity): Boolean =
        abs(a.x - b.x) < 1e-6 && abs(a.y - b.y) < 1e-6

    // ── 5. Measure (per selected unit) ──────────────────────────────────────────

    private val measured = mutableStateMapOf<String, WallMeasurement>()

    /**
     * Measurements of deselected units stay stored but are excluded here, so selecting a unit
     * again brings its measurement back.
     */
    val measurements: List<WallMeasurement> get() = selectedUnits.mapNotNull { measured[it.key] }

    /**
     * A new measurement replaces any earlier one with the same wallId.
     */
    fun putMeasurement(m: WallMeasurement) { measured[m.wallId] = m }

    /** Computed only once at least two units are measured and every selected unit has a measurement. */
    val matchResult: MatchResult?
        get() {
            val m = measurements
            // Every selected unit must be measured first. For example, with three selected and two
            // measured this returns null.
            if (m.size < 2 || m.size != selectedUnits.size) return null
            return MatchSolver.solve(m, requestedSpace, whitePoint.chromaticity)
        }

    val capabilityPlan: CapabilityPlan
        get() = ProcessorColor.planFor(selectedUnits.map { it.label to it.unit.processorType })

    // ── Conductor ───────────────────────────────────────────────────────────────

    /** Blocking findings from the signal audit. */
    val blockingIssues: List<SignalFinding> get() = audit.blockers

    /** Gate the "advance" button from the *previous* step. */
    fun canAdvanceFrom(s: ColorLabStep): Boolean = when (s) {
        ColorLabStep.SIGNAL -> true // advisory only; audit shows, never blocks
        // Matching compares units with each other, so at least two must be selected.
        ColorLabStep.SCOPE -> selectedUnits.size >= 2
        ColorLabStep.COHERENCE -> true
        ColorLabStep.TARGET -> true
        // The result needs every selected unit measured.
        ColorLabStep.MEASURE -> matchResult != null
        // The last step has nowhere to advance to.
        ColorLabStep.RESULT -> false
    }

    var step: ColorLabStep by mutableStateOf(ColorLabStep.SIGNAL)

    fun advance() {
        val i = ColorLabStep.ordered.indexOf(step)
        // Stays on the last step. An index of -1 (step not in the list) also leaves the step
        // unchanged.
        if (i in 0 until ColorLabStep.ordered.lastIndex) step = ColorLabStep.ordered[i + 1]
    }

    fun back() {
        val i = ColorLabStep.ordered.indexOf(step)
        // Stays on the first step, and also when the step is not in the list.
        if (i > 0) step = ColorLabStep.ordered[i - 1]
    }

    /** Whole numbers are shown without a fractional part. */
    private fun formatNumber(n: Double): String =
        if (n == n.toLong().toDouble()) n.toLong().toString() else n.toString()
}
