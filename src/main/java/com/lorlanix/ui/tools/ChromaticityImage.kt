/*
 * Builds one 320x360 chromaticity bitmap lazily on first use and returns that same ImageBitmap to
 * every caller.
 */
package com.lorlanix.ui.tools

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.lorlanix.color.chromaticityImageRgba
import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageInfo

private const val WIDTH = 320

private const val HEIGHT = 360

private val cached: ImageBitmap by lazy {
    val pixels = chromaticityImageRgba(WIDTH, HEIGHT)
    // The pixel bytes are tagged as unpremultiplied RGBA, so color channels are not pre-scaled by
    // alpha.
    val info = ImageInfo(WIDTH, HEIGHT, ColorType.RGBA_8888, ColorAlphaType.UNPREMUL)
    // The row stride is four bytes per pixel, giving 320 * 4 = 1280 bytes per row.
    Image.makeRaster(info, pixels, WIDTH * 4).toComposeImageBitmap()
}

fun chromaticityImageBitmap(): ImageBitmap = cached
