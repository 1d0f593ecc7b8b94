package com.lorlanix.ui.screen

import com.lorlanix.models.ScreenWall

// Fit a freshly-drawn stroke back into seam positions.
// Live preview only; not committed.
private fun curveSectionSketchFit(
    seams: Int, isIntra: Boolean, sorted: List<Double>, wall: ScreenWall,
): (List<Pair<Float, Float>>) -> List<Double> = { points: List<Pair<Float, Float>> ->
    val canvasMax = WALL_CURVE_CANVAS_TARGET * maxOf(1, seams)
    val h = ((wall.screenHeightMm ?: wall.heightMm).toDouble()) * wall.hm
    val xFrac = points.map { it.first / canvasMax }.map { if (isIntra) sectionIntraXFrac(it, seams) else it }
    val yMm = points.map { h / 2.0 - it.second.toDouble() }
    sectionFitPositionsToStroke(xFrac, yMm, seams, sectionMinPitchMm(wall))
}
