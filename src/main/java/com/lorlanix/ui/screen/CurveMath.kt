package com.lorlanix.ui.screen

import androidx.compose.runtime.MutableState
import com.lorlanix.models.CurveMode
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import kotlin.math.asin

// A curve here is the depth (mm, plan view) of the wall at each section boundary, left to
// right: sections + 1 values. The wall's angles follow from it.

/** Sketch pad width per section, in pad units. */
const val WALL_CURVE_CANVAS_TARGET = 60f

/** Sections of [wall] along its width: panels, or half panels when it bends at panel edges. */
fun curveSections(wall: ScreenWall): Int =
    if (wall.curveMode == CurveMode.INTRA_PANEL) wall.widthPanels * 2 else wall.widthPanels

/** The length of one section, mm. */
fun sectionMinPitchMm(wall: ScreenWall): Double =
    if (wall.curveMode == CurveMode.INTRA_PANEL) wall.panelWidthMM / 2 else wall.panelWidthMM

/** Where an x fraction of the pad falls along the sections in edge mode (kept on the wall). */
fun sectionIntraXFrac(xFrac: Float, seams: Int): Float = xFrac.coerceIn(0f, 1f)

/**
 * The depth of a drawn stroke (x as a fraction of the wall's width, y in mm) at each of the
 * [seams] + 1 section boundaries, by linear interpolation; beyond the stroke's ends its end depth
 * holds. No section may rise more than its own length [minPitch].
 */
fun sectionFitPositionsToStroke(xFrac: List<Float>, yMm: List<Double>, seams: Int, minPitch: Double): List<Double> {
    if (xFrac.isEmpty() || seams < 1) return emptyList()
    val pts = xFrac.zip(yMm).sortedBy { it.first }
    val raw = (0..seams).map { k ->
        val x = k.toFloat() / seams
        val after = pts.indexOfFirst { it.first >= x }
        when {
            after <= 0 -> if (after == 0) pts.first().second else pts.last().second
            else -> {
                val (x0, y0) = pts[after - 1]
                val (x1, y1) = pts[after]
                if (x1 == x0) y1 else y0 + (y1 - y0) * (x - x0) / (x1 - x0)
            }
        }
    }
    val out = mutableListOf(raw.first())
    for (k in 1..seams) out += raw[k].coerceIn(out.last() - minPitch, out.last() + minPitch)
    return out
}

/** The same curve, moved so that it starts at depth 0. */
fun sectionMmFromCurvePreserve(curve: List<Double>): List<Double> =
    if (curve.isEmpty()) curve else curve.map { it - curve.first() }

/** Less than a millimetre between the deepest and the shallowest point. */
fun isNearFlatSweep(curve: List<Double>): Boolean =
    curve.isEmpty() || (curve.max() - curve.min()) < 1.0

/** The slider's value for a curve: how far its middle stands off the line between its ends, mm. */
fun curveShapeAmountFromCurve(curve: List<Double>): Float {
    if (curve.size < 2) return 0f
    val mid = curve.size / 2
    val t = mid.toDouble() / (curve.size - 1)
    return (curve[mid] - (curve.first() + (curve.last() - curve.first()) * t)).toFloat()
}

/** A smooth bow across [sections] sections whose middle stands [bulgeMm] off the chord. */
fun curveFromShapeAmount(sections: Int, bulgeMm: Float): List<Double> =
    (0..sections).map { k -> val t = k.toDouble() / sections; 4.0 * bulgeMm * t * (1 - t) }

/** Seam angles (degrees) of a curve whose sections are [sectionMm] long, each at most [maxDeg]. */
fun anglesFromCurve(curve: List<Double>, sectionMm: Double, maxDeg: Double): List<Double> {
    if (curve.size < 3 || sectionMm <= 0) return emptyList()
    val headings = curve.zipWithNext { a, b -> Math.toDegrees(asin(((b - a) / sectionMm).coerceIn(-1.0, 1.0))) }
    return headings.zipWithNext { a, b -> (b - a).coerceIn(-maxDeg, maxDeg) }
}

/** Keeps [curve] as the wall's hand-drawn curve and gives the wall the angles it makes. */
fun setCurveSectionManual(manual: MutableState<List<Double>>, store: ProjectStore, wallId: String, curve: List<Double>) {
    manual.value = curve
    store.updateWalls(store.walls.value.map { w ->
        if (w.id.toString() != wallId) w
        else w.copy(curveAngles = anglesFromCurve(curve, sectionMinPitchMm(w), w.maxCurveDeg))
    })
}
