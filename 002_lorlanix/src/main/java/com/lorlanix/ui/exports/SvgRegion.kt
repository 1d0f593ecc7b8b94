package com.lorlanix.ui.exports

import com.lorlanix.models.ScreenWall

/** Geometry of a single screen region within an artboard */
private data class SvgRegion(
    val wall: ScreenWall,
    val nativeW: Int,
    val nativeH: Int,
    val nativeOffX: Int,
    val nativeOffY: Int,
    val designOffX: Int,
    val designOffY: Int,
    val designW: Int,
    val designH: Int,
    val scale: Double,
)
