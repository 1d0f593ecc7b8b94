package com.lorlanix.ui.arwiring

import androidx.compose.ui.geometry.Offset
import com.lorlanix.models.CornerPosition
import com.lorlanix.models.ScreenWall

/**
 * An AR marker on a screen: a square QR code of [side] centred at [center], both in panel widths
 * from the screen's top-left corner, identifying the screen [corner] it sits at.
 */
data class ArMarkerPlacement(val corner: CornerPosition, val center: Offset, val side: Float)

/**
 * One marker in each corner panel of the screen, centred on that panel and 80% of its smaller
 * side; corners that share a panel (a screen one panel wide or high) share one marker.
 */
fun arMarkerPlacements(wall: ScreenWall): List<ArMarkerPlacement> {
    if (wall.isEmpty || wall.pixelsWide <= 0) return emptyList()
    val aspect = wall.panelAspect.toFloat()
    return CornerPosition.entries.map { corner ->
        val col = if (corner.isLeft) 0 else wall.widthPanels - 1
        val rows = wall.visualRowCount(col)
        val heights = (0 until rows).map { r ->
            val half = wall.isCompanionRow(r, col) || wall.isHalfHeightPanel(wall.logicalRow(r, col) ?: r, col)
            if (half) aspect / 2f else aspect
        }
        val row = if (corner.isTop) 0 else rows - 1
        val top = heights.take(row).sum()
        val rowH = heights.getOrElse(row) { aspect }
        ArMarkerPlacement(corner, Offset(col + 0.5f, top + rowH / 2f), 0.8f * minOf(1f, rowH))
    }.distinctBy { it.center }
}

/** The text a marker's QR code holds: the screen, the corner and the screen's raster size. */
fun arMarkerPayload(wall: ScreenWall, corner: CornerPosition): String =
    "lorlanix-ar:1;screen=${wall.id};corner=${corner.rawValue};raster=${wall.pixelWidth}x${wall.pixelHeight}"
