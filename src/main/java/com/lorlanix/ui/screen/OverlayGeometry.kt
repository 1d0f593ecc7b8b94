package com.lorlanix.ui.screen

import kotlin.math.floor

/**
 * Sizes of the overlays drawn on a screen's canvas (SMPTE bars, logo), shared by the canvas
 * preview and the PNG exports. Sizes snap to whole modules (panels) where a module size is given,
 * so the overlays line up with the panel grid.
 */
object OverlayGeometry {
    /** SMPTE strip: bar width and height, pluge height and the vertical centre. */
    data class SmpteMetrics(val stripW: Float, val stripH: Float, val plugeH: Float, val centerY: Float)

    /** The module of a screen: the smaller side of one panel, in canvas pixels (at least 1). */
    fun modulePx(panelW: Int, panelH: Float): Float = minOf(panelW.toFloat(), panelH).coerceAtLeast(1f)

    /** Rounds [v] down to whole modules, keeping at least one module. */
    private fun snap(v: Float, modulePx: Float): Float =
        if (modulePx > 0f) (floor(v / modulePx) * modulePx).coerceAtLeast(modulePx) else v

    /**
     * Bars half the canvas wide (× [scale], at most the canvas), a quarter of that high, with a
     * pluge a quarter of the bars below, centred on the canvas; the whole strip keeps to 80% of
     * the canvas height.
     */
    fun smpteMetrics(gridW: Float, gridH: Float, scale: Float, modulePx: Float = 0f): SmpteMetrics {
        var stripW = snap((gridW * 0.5f * scale).coerceAtMost(gridW), modulePx).coerceAtMost(gridW)
        var stripH = stripW * 0.25f
        val fit = (gridH * 0.8f) / (stripH * 1.25f)
        if (fit < 1f) { stripW *= fit; stripH *= fit }
        return SmpteMetrics(stripW, stripH, stripH * 0.25f, gridH / 2f)
    }

    /** The box a logo is fitted into: 30% of the canvas wide and 20% high (× [scale]), in whole modules. */
    fun logoBox(gridW: Float, gridH: Float, modulePx: Float, scale: Float): Pair<Int, Int> {
        val w = snap(gridW * 0.3f * scale, modulePx).coerceAtMost(gridW)
        val h = snap(gridH * 0.2f * scale, modulePx).coerceAtMost(gridH)
        return w.toInt().coerceAtLeast(1) to h.toInt().coerceAtLeast(1)
    }
}

/** Text size of a screen's title pill. */
object TitlePillGeometry {
    /** 40% of a panel's height (× [scale]), at least 10 px. */
    fun titleSize(panelPx: Float, scale: Float): Float = (panelPx * 0.4f * scale).coerceAtLeast(10f)
}
