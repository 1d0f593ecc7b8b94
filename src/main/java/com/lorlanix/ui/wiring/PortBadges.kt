package com.lorlanix.ui.wiring

import com.lorlanix.models.PanelCoord
import com.lorlanix.models.SignalAssignment

/** Where a port badge sits (its centre) and how far it is shrunk to fit its panel. */
data class PortBadgeSpot(val x: Float, val y: Float, val scale: Float)

/**
 * The badge of each chain in [assignments] (same order; null for a chain with no panel drawn):
 * centred on the chain's first panel, shrunk so it fits that panel ([panelSize] gives its width
 * and height), and spread side by side where several chains start on the same panel.
 */
fun portBadgeSpots(
    assignments: List<SignalAssignment>,
    centerForCoord: (PanelCoord) -> Pair<Float, Float>?,
    firstPanelCenter: (PanelCoord) -> Pair<Float, Float>?,
    size: Float,
): List<PortBadgeSpot?> {
    val byStart = assignments.indices.groupBy { assignments[it].panelChain.firstOrNull() }
    return assignments.mapIndexed { i, a ->
        val first = a.panelChain.firstOrNull() ?: return@mapIndexed null
        val (cx, cy) = centerForCoord(first) ?: return@mapIndexed null
        val sharing = byStart[first].orEmpty()
        val (pw, ph) = firstPanelCenter(first) ?: (size * 2 to size * 2)
        // Badges of one panel share its width; each fits its share and the panel's height.
        val fit = minOf(pw / sharing.size, ph) / (size * 2.2f)
        val scale = fit.coerceIn(0.35f, 1f)
        val step = size * 2.2f * scale
        val k = sharing.indexOf(i)
        PortBadgeSpot(cx + (k - (sharing.size - 1) / 2f) * step, cy, scale)
    }
}

/** The input link a processor input of [InputSelection] needs, by its data rate. */
enum class InputConnector(val serialName: String) {
    SDI_3G("3G-SDI"), SDI_6G("6G-SDI"), SDI_12G("12G-SDI");

    companion object {
        /** 3G carries 1080p60, 6G 2160p30, 12G 2160p60 (pixels a second). */
        fun forRate(pixelsPerSecond: Long): InputConnector = when {
            pixelsPerSecond <= 1920L * 1080 * 60 -> SDI_3G
            pixelsPerSecond <= 3840L * 2160 * 30 -> SDI_6G
            else -> SDI_12G
        }
    }
}

/** The link one input of this selection needs. */
val InputSelection.connector: InputConnector? get() = InputConnector.forRate(width.toLong() * height * fps)
