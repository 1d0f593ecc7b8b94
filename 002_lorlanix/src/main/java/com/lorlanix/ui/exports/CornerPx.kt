package com.lorlanix.ui.exports

/**
 * All fields are Int, so fractional positions must be rounded before construction.
 */
private data class CornerPx(val x: Int, val y: Int, val h: Int, val r: Int, val topY: Int)
