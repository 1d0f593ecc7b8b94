/*
 * One gamut polygon to draw, with its color and label. Filling and dashing are both off by
 * default.
 */
package com.lorlanix.ui.tools

import androidx.compose.ui.graphics.Color
import com.lorlanix.color.GamutPolygon

data class GamutLayer(
    val polygon: GamutPolygon,
    val color: Color,
    val label: String,
    val filled: Boolean = false,
    val dashed: Boolean = false
)
