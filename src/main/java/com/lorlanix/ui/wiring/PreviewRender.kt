package com.lorlanix.ui.wiring

import androidx.compose.ui.graphics.ImageBitmap
import com.lorlanix.models.PreviewFitMode

/**
 * One prepared preview render: the [image] plus how to paint it.
 * @param mode        how the image is fitted to the canvas.
 * @param srcW        source raster width.
 * @param srcH        source raster height.
 * @param spanAll     `true` when the image spans all screens.
 * @param alpha       blend amount of the render.
 */
data class PreviewRender(
    val image: ImageBitmap,
    val mode: PreviewFitMode,
    val srcW: Int,
    val srcH: Int,
    val spanAll: Boolean,
    val alpha: Float,
)
