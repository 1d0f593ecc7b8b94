package com.lorlanix.ui.tools

import androidx.compose.ui.graphics.Color
import com.lorlanix.color.ColorSpaceRef
import com.lorlanix.color.Mat3

/** One rendered gamut volume. */
data class GamutVolumeLayer(
    val name: String,
    val space: ColorSpaceRef,
    val matrix: Mat3,
    val accent: Color,
    val filled: Boolean = true,
)
