package com.lorlanix.ui.exports

import com.lorlanix.models.ScreenWall

/**
 * Canvas pixel position of a wall tile spanning numCols columns from startCol.
 */
private data class PdfTile(
    val wall: ScreenWall,
    val canvasXPx: Int,
    val canvasYPx: Int,
    val startCol: Int,
    val numCols: Int,
)
