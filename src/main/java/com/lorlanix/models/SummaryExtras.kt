package com.lorlanix.models

import com.lorlanix.routing.WiringAutoRouter
import com.lorlanix.routing.curvePolyline
import java.util.UUID
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.sin

// Screen, processor and port figures the summary exports print beside the canvas members.

/** Rounded to one decimal. */
val Double.rounded1: Double get() = Math.round(this * 10) / 10.0

/** "16:9" for a ratio of small whole numbers, else the ratio to one ("2.35:1"). */
fun aspectRatioLabel(width: Int, height: Int): String {
    if (width <= 0 || height <= 0) return "-"
    tailrec fun gcd(a: Int, b: Int): Int = if (b == 0) a else gcd(b, a % b)
    val g = gcd(width, height)
    val w = width / g
    val h = height / g
    return if (w <= 32 && h <= 32) "$w:$h" else "${(width.toDouble() / height).rounded1}:1"
}

// ── Curves ───────────────────────────────────────────────────────────────────

/**
 * The plan of a curved screen (millimetres): the total bend, the radius of a circular arc (null
 * when the bends differ), the width along the curve, the straight span and the depth of the bow.
 */
class CurveGeometry(
    val sweepDeg: Double,
    val radiusMM: Double?,
    val developedWidthMM: Double,
    val chordMM: Double,
    val depthMM: Double,
)

/** The plan of the screen's curve; null for a flat screen. */
val ScreenWall.curveGeometry: CurveGeometry?
    get() {
        if (!isCurved) return null
        val pts = curvePolyline(panelWidthMM, curveAngles, curveModeResolved == CurveMode.INTRA_PANEL)
        if (pts.size < 2) return null
        val (x0, y0) = pts.first()
        val (x1, y1) = pts.last()
        val chord = hypot(x1 - x0, y1 - y0)
        // Depth: the farthest point from the chord line.
        val depth = if (chord == 0.0) 0.0 else pts.maxOf { (x, y) -> abs((x1 - x0) * (y0 - y) - (x0 - x) * (y1 - y0)) / chord }
        val sweep = curveAngles.sum()
        // Equal bends put every bend point on one circle: a segment of length s turning by θ
        // gives the radius s / (2 sin(θ / 2)).
        val circular = curveAngles.distinct().size == 1 && sweep != 0.0
        val s = hypot(pts[1].first - x0, pts[1].second - y0)
        val radius = if (circular) s / (2 * sin(Math.toRadians(abs(curveAngles.first())) / 2)) else null
        return CurveGeometry(abs(sweep), radius, widthMm, chord, depth)
    }

// ── Canvas crop, tiles and fixtures ──────────────────────────────────────────

/** A crop of a group's canvas (pixels); x2/y2 are exclusive. */
data class CanvasCrop(val x1: Int, val y1: Int, val x2: Int, val y2: Int)

/** No group canvas is cropped in this build. */
val ScreenWall.groupCanvasCrop: CanvasCrop? get() = null

/** A cell taken out of the screen (no panel, no structure). */
fun isTileRemoved(wall: ScreenWall, col: Int, vRow: Int): Boolean =
    wall.tileGaps.any { !it.structural && it.cell.col == col && it.cell.row == vRow }

/** A cell that holds structure (a pole) instead of a panel. */
fun isStructuralTile(wall: ScreenWall, col: Int, vRow: Int): Boolean =
    wall.tileGaps.any { it.structural && it.cell.col == col && it.cell.row == vRow }

fun getCornerSpots(wall: ScreenWall): List<FixtureSpot> = wall.cornerSpots

// ── Processors ───────────────────────────────────────────────────────────────

/** Processor zones across the screen: one more than its splits. */
val ScreenWall.displayProcessorZones: Int get() = displayProcessorSplits().size + 1

/** The low-latency mode line of the processor summary; this build has none. */
val ScreenWall.ullSummaryLabel: String? get() = null

/** Site notes printed above the signal wiring; this build keeps none. */
val ScreenWall.ullSiteNotes: String? get() = null

/**
 * The distribution-box label of output [port] (from 1): its section letter and place in the
 * section ("B3" for port 13), or null for a processor without boxes.
 */
fun ScreenWall.cvtPortLabel(port: Int): String? =
    processorType?.distributionBoxName?.let { "${XDSection.entries[((port - 1) / 10).coerceIn(0, 3)]}${(port - 1) % 10 + 1}" }

/** Distribution boxes the group's own (drawn) wiring needs: a box per ten ports of a processor; null without drawn wiring. */
val ProcessorGroup.xdBoxesFromWiringCombined: Int?
    get() {
        val wiring = walls.firstOrNull()?.signalWiring ?: return null
        if (walls.first().processorType?.distributionBoxName == null) return 0
        return wiring.assignments.map { it.portID }.distinct().groupBy { it.processorIndex }.values.sumOf { (it.size + 9) / 10 }
    }

/** Distribution boxes the default wiring needs. */
val ProcessorGroup.xdBoxesNeeded: Int
    get() {
        if (walls.firstOrNull()?.processorType?.distributionBoxName == null) return 0
        return WiringAutoRouter.signalWiringFor(walls).assignments.map { it.portID }.distinct()
            .groupBy { it.processorIndex }.values.sumOf { (it.size + 9) / 10 }
    }

/**
 * The number of processor [chainIndex] of group [areaChainKey]: the one set by hand for that
 * unit, else [screenNumber].
 */
fun effectiveProcessorNumber(screenNumber: Int, areaChainKey: String, chainIndex: Int, configs: List<ProcessorConfig>): Double =
    configs.firstOrNull { it.unitKey == processorUnitKey(areaChainKey, chainIndex) }?.number ?: screenNumber.toDouble()

/** Addresses of units with none set by hand: this build assigns none, so the map is empty. */
fun defaultProcessorIps(units: List<ProcessorUnit>): Map<String, String> = emptyMap()

/** The unit's address: set by hand, else from [defaults], else "IP not set". */
fun resolvedProcessorIp(unit: ProcessorUnit, configs: List<ProcessorConfig>, defaults: Map<String, String>): String {
    val key = processorUnitKey(unit.groupKey, unit.localIndex)
    return configs.firstOrNull { it.unitKey == key }?.ip?.takeIf { it.isNotBlank() } ?: defaults[key] ?: "IP not set"
}

// ── Ports ────────────────────────────────────────────────────────────────────

/** A port shown under another number than the wiring gives (a hand-assigned port). */
data class ProcPortLabel(val portID: XDPortID, val procNumber: Double)

/** Key of [port] feeding a chain that starts on wall [wallID]. */
fun portLabelKey(wallID: UUID, port: XDPortID): String = "$wallID:${port.processorIndex}.${port.port}"

/** Ports assigned by hand to another processor: this build assigns none. */
fun handAssignedPortLabels(walls: List<ScreenWall>, configs: List<ProcessorConfig>): Map<String, ProcPortLabel> = emptyMap()
