package com.lorlanix.ui.exports

/**
 * Edges in pixels; nothing here checks left <= right or top <= bottom.
 */
private data class GroupBoundsPx(val left: Float, val top: Float, val right: Float, val bottom: Float)
