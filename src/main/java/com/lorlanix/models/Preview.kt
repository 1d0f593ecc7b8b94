package com.lorlanix.models

import kotlinx.serialization.Serializable
import kotlin.math.roundToInt

/** How a preview still is fitted to a processor raster. */
@Serializable
enum class PreviewFitMode(val label: String, val blurb: String) {
    FIT("Fit", "The whole image shows; bars where the aspects differ."),
    FILL("Fill", "The raster is covered; what overhangs is cropped."),
    STRETCH("Stretch", "Both axes scaled to the raster; the picture distorts when the aspects differ."),
    NATIVE("1:1", "One image pixel per LED pixel, centred."),
}

/** The preview still laid behind a raster: which image, its size override, fit and pan. */
@Serializable
data class PreviewSettings(
    val imageId: String,
    /** Source size override; 0 uses the image's native size. */
    val srcW: Int = 0,
    val srcH: Int = 0,
    val mode: PreviewFitMode = PreviewFitMode.FIT,
    /** One image across all processors' rasters instead of one per raster. */
    val spanAll: Boolean = false,
    val panX: Double = 0.0,
    val panY: Double = 0.0,
)

/** Where the image lands on the raster, in raster pixels. */
data class PreviewPlacement(val x: Float, val y: Float, val w: Float, val h: Float)

/**
 * Places an image of [srcW] × [srcH] on a raster of [rasterW] × [rasterH] by [mode], centred and
 * moved by the pan; an image larger than the raster keeps its edges beyond the raster's, a smaller
 * one stays inside it.
 */
fun placePreview(srcW: Int, srcH: Int, rasterW: Int, rasterH: Int, mode: PreviewFitMode, panX: Float = 0f, panY: Float = 0f): PreviewPlacement {
    val sw = srcW.coerceAtLeast(1).toFloat()
    val sh = srcH.coerceAtLeast(1).toFloat()
    val (w, h) = when (mode) {
        PreviewFitMode.FIT -> minOf(rasterW / sw, rasterH / sh).let { sw * it to sh * it }
        PreviewFitMode.FILL -> maxOf(rasterW / sw, rasterH / sh).let { sw * it to sh * it }
        PreviewFitMode.STRETCH -> rasterW.toFloat() to rasterH.toFloat()
        PreviewFitMode.NATIVE -> sw to sh
    }
    fun axis(free: Float, pan: Float) = (free / 2 + pan).coerceIn(minOf(0f, free), maxOf(0f, free))
    return PreviewPlacement(axis(rasterW - w, panX), axis(rasterH - h, panY), w, h)
}

private fun PreviewPlacement.visibleArea(rasterW: Int, rasterH: Int): Float {
    val vw = (minOf(x + w, rasterW.toFloat()) - maxOf(x, 0f)).coerceAtLeast(0f)
    val vh = (minOf(y + h, rasterH.toFloat()) - maxOf(y, 0f)).coerceAtLeast(0f)
    return vw * vh
}

/** Share of the image outside the raster, in whole percent. */
fun PreviewPlacement.previewCroppedPercent(rasterW: Int, rasterH: Int): Int =
    if (w * h <= 0f) 0 else (100 * (1 - visibleArea(rasterW, rasterH) / (w * h))).roundToInt()

/** Share of the raster the image leaves black, in whole percent. */
fun PreviewPlacement.previewUncoveredPercent(rasterW: Int, rasterH: Int): Int =
    if (rasterW * rasterH <= 0) 0 else (100 * (1 - visibleArea(rasterW, rasterH) / (rasterW.toFloat() * rasterH))).roundToInt()

/** Drawn at exactly its own pixel size. */
fun PreviewPlacement.previewIsPixelPerfect(srcW: Int, srcH: Int): Boolean =
    w.roundToInt() == srcW && h.roundToInt() == srcH

/** Drawn width as a percentage of the source width. */
fun PreviewPlacement.previewScalePercent(srcW: Int, srcH: Int): Int =
    if (srcW <= 0) 100 else (100 * w / srcW).roundToInt()

/** "16:9" for sizes that reduce to small terms, else "2.37:1". */
fun aspectLabel(w: Int, h: Int): String {
    if (w <= 0 || h <= 0) return "—"
    tailrec fun gcd(a: Int, b: Int): Int = if (b == 0) a else gcd(b, a % b)
    val g = gcd(w, h)
    return if (w / g <= 32 && h / g <= 32) "${w / g}:${h / g}" else "%.2f:1".format(w.toDouble() / h)
}
