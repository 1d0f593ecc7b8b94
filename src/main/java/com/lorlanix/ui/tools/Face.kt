/*
 * One polygon to draw, with an optional fill, wire color and depth.
 */
package com.lorlanix.ui.tools

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path

internal data class Face(
    val path: Path,
    val fill: Color?,
    val wire: Color,
    val z: Float
)
