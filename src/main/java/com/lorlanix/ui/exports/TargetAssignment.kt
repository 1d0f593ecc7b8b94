package com.lorlanix.ui.exports

/**
 * What the user set up for one raster output: the LP output port it starts at, the screen (or
 * aux screen, [screenCategory] 1) it goes to, and how its layer sits there.
 */
data class TargetAssignment(
    val lpPort: Int,
    val left: Boolean = false,
    val top: Boolean = false,
    val compress: Boolean = false,
    val screenCategory: Int = 0,
    val screenId: Int = 1,
    val aspectRatio: String? = null,
) {
    val isAux: Boolean get() = screenCategory == 1
}
