package com.lorlanix.ui.exports

import com.lorlanix.models.BrickFrameSystem

/**
 * barThick is band minus 3, so a band of 20f gives a bar 17f thick.
 */
private class BrickDrawGeom(
  val layout: List<BrickFrameSystem.Placement>,
  val minRow: Int,
  val maxRow: Int,
  val scale: Float,
  val band: Float,
  val totalCols: Int,
) { val barThick: Float get() = band - 3f }
