package com.lorlanix.ui.exports

import com.lorlanix.models.ScreenWall

/**
 * As a data class, segments with equal fields compare and hash as equal.
 */
private data class CanvasSegment(
  val wall: ScreenWall,
  val label: String,
  val canvasX: Int, val canvasY: Int,
  val segW: Int, val segH: Int,
)
