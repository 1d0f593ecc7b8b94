package com.lorlanix.routing

import kotlin.math.cos
import kotlin.math.sin

/**
 * The top-down plan of a curved wall in mm: each section (a panel, or half a panel when [intra]
 * bends at both edges of each panel) laid along a heading that turns by each angle in
 * [curveAngles] (degrees) between sections. Starts at (0, 0) heading along x.
 */
fun curvePolyline(panelWidthMM: Double, curveAngles: List<Double>, intra: Boolean): List<Pair<Double, Double>> {
    val length = if (intra) panelWidthMM / 2 else panelWidthMM
    val points = mutableListOf(0.0 to 0.0)
    var heading = 0.0
    for (i in 0..curveAngles.size) {
        if (i > 0) heading += Math.toRadians(curveAngles[i - 1])
        val (x, y) = points.last()
        points += (x + length * cos(heading)) to (y + length * sin(heading))
    }
    return points
}
