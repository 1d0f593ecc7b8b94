package com.lorlanix.ui.exports

import com.lorlanix.models.ScreenWall

/**
 * A canvas pixel position and a column span of wall; nothing here checks the span fits.
 */
private data class GroupPngTile(
    val wall: ScreenWall, val canvasXPx: Int, val canvasYPx: Int,
    val startCol: Int, val numCols: Int
)
