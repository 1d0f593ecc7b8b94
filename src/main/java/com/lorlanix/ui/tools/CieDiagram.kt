/*
 * Draws a zoomable, square CIE xy chart on a Compose Canvas. The background image, grid and
 * spectral locus are clipped to the unzoomed plot box; the axes, ticks, Planckian curve, gamut
 * polygons and optional white-point tag are drawn after that clip is removed. Every element goes
 * through one local px mapping, rebuilt on each draw from the current zoom, so all layers stay
 * aligned. Zoom gestures update remembered state, which triggers a redraw, and the overlay
 * composable sits above the canvas in the same Box.
 */
package com.lorlanix.ui.tools

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.sp

import com.lorlanix.color.Chromaticity
import com.lorlanix.color.Planckian
import com.lorlanix.color.SMOOTH_LOCUS

/**
 * CIE 1931 xy chromaticity diagram. Draws the spectral locus, the Planckian locus and
 * any number of [GamutLayer]s as labelled polygons, plus an optional reference
 * [whitePoint] marked with its name and coordinates.
 */
@Composable
fun CieDiagram(
    layers: List<GamutLayer>,
    whitePoint: Chromaticity? = null,
    whitePointLabel: String = "",
    modifier: Modifier = Modifier,
    /** Extra composables drawn over the plot area. */
    overlay: @Composable BoxScope.() -> Unit = {},
) {
    // Each factor passed to the zoom callback multiplies this scale, which is clamped to 0.6–4.
    // For example, 3.5 × 1.5 = 5.25 is stored as 4.
    var zoom by remember { mutableStateOf(1f) }
    val gridColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.16f)
    val locusColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
    val fillColor = MaterialTheme.colorScheme.onSurface
    val axisColor = MaterialTheme.colorScheme.onSurfaceVariant
    val background = MaterialTheme.colorScheme.surface
    val measurer = rememberTextMeasurer()
    val tick = TextStyle(color = axisColor, fontSize = 9.sp)
    // Remembered so the bitmap is built once for this composable, not on every recomposition.
    val chromaticityImage = remember { chromaticityImageBitmap() }
    Box(modifier = modifier) {
    // The canvas is forced square. clipToBounds keeps content that spreads past the edges at high
    // zoom inside the canvas.
    Canvas(modifier = Modifier.fillMaxSize().aspectRatio(1f).clipToBounds().chartScrollZoom { f -> zoom = (zoom * f).coerceIn(0.6f, 4f) }) {
        // The plot box leaves the full pad on the left for y labels, 0.4 × pad at the top, and 0.4
        // × pad on the right and bottom after subtracting 1.4 × pad.
        val pad = 34f
        val baseW = size.width - pad * 1.4f
        // On a 400 px canvas, baseW and baseH are 400 − 47.6 = 352.4.
        val baseH = size.height - pad * 1.4f
        // Zoom about the diagram centre.
        val w = baseW * zoom
        val h = baseH * zoom
        // Shifting by half the growth keeps the centre fixed. At zoom 2, w = 704.8, so ox = 34 +
        // (352.4 − 704.8) / 2 = −142.2.
        val ox = pad + (baseW - w) / 2f
        val oy = pad * 0.4f + (baseH - h) / 2f
        val clipTop = oy
        // Maps x over 0–0.8 and y over 0–0.9 to the plot box, flipping y because canvas y grows
        // downward. The point (0.4, 0.45) lands at the box centre.
        fun px(c: Chromaticity) = Offset(ox + (c.x / 0.80).toFloat() * w, oy + h - (c.y / 0.90).toFloat() * h)

        // Image, grid and spectral locus stay inside the unzoomed plot area.
        drawContext.canvas.save()
        // Clips to the unzoomed plot box. The restore below undoes this, so the axes and labels
        // drawn later can use the padding.
        drawContext.canvas.clipRect(pad, pad * 0.4f, pad + baseW, pad * 0.4f + baseH)
        // Background CIE 1931 chromaticity image.
        drawImage(chromaticityImage, dstOffset = IntOffset(ox.toInt(), clipTop.toInt()),
            dstSize = IntSize(w.toInt(), h.toInt()), filterQuality = FilterQuality.High)
        // Grid, then the spectral locus on top.
        var g = 0.1
        // Vertical grid lines step by 0.1 from x = 0.1 while below the axis end.
        while (g < 0.8) {
            val gx = px(Chromaticity(g, 0.0)).x
            drawLine(gridColor, Offset(gx, oy), Offset(gx, oy + h), strokeWidth = 1f)
            g += 0.1
        }
        g = 0.1
        while (g < 0.9) {
            val gy = px(Chromaticity(0.0, g)).y
            drawLine(gridColor, Offset(ox, gy), Offset(ox + w, gy), strokeWidth = 1f)
            g += 0.1
        }
        // Closes each path, so the last point joins the first. Used for both the spectral locus
        // and the gamut polygons.
        fun pathOf(pts: List<Chromaticity>) = Path().apply {
            pts.forEachIndexed { idx, c -> val o = px(c); if (idx == 0) moveTo(o.x, o.y) else lineTo(o.x, o.y) }
            close()
        }
        drawPath(pathOf(SMOOTH_LOCUS), color = locusColor, style = Stroke(width = 1.4f))
        drawContext.canvas.restore()
        // Axes + tick labels.
        drawLine(axisColor.copy(alpha = 0.6f), Offset(ox, oy + h), Offset(ox + w, oy + h), strokeWidth = 1.2f)  // x
        drawLine(axisColor.copy(alpha = 0.6f), Offset(ox, oy), Offset(ox, oy + h), strokeWidth = 1.2f)            // y
        // Ticks only at even tenths, formatted by trim.
        for (i in listOf(0.2, 0.4, 0.6, 0.8)) {
            val p = px(Chromaticity(i, 0.0))
            drawText(measurer, trim(i), Offset(p.x - 8f, oy + h + 3f), tick)
        }
        for (i in listOf(0.2, 0.4, 0.6, 0.8)) {
            val p = px(Chromaticity(0.0, i))
            drawText(measurer, trim(i), Offset(ox - 24f, p.y - 6f), tick)
        }
        drawText(measurer, "x", Offset(ox + w - 6f, oy + h + 3f),
            TextStyle(color = fillColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold))
        drawText(measurer, "y", Offset(ox - 22f, oy - 4f),
            TextStyle(color = fillColor, fontSize = 11.sp, fontWeight = FontWeight.SemiBold))

        // Planckian (blackbody) locus in white.
        val planck = Planckian.curve(40)
        // Joins consecutive curve points with separate segments, leaving the curve open, unlike
        // the closed paths above.
        planck.zipWithNext { a, b ->
            drawLine(Color.White.copy(alpha = 0.5f), px(Chromaticity(a.x, a.y)),
                px(Chromaticity(b.x, b.y)), strokeWidth = 1.2f)
        }

        // Each gamut layer as a distinctly-styled 2D polygon (fill + stroke + vertices).
        layers.forEach { layer ->
            if (layer.polygon.points.size < 3) return@forEach
            // Layers with fewer than three points were skipped just above, so every path here is
            // at least a triangle.
            val path = pathOf(layer.polygon.points)
            if (layer.filled) drawPath(path, color = layer.color.copy(alpha = 0.22f))
            val strokeWidth = if (layer.filled) 2.4f else 1.8f
            // Outline: dark underlay + coloured line for contrast.
            val edge = if (layer.dashed) PathEffect.dashPathEffect(floatArrayOf(7f, 5f)) else null
            // A wider black stroke is drawn first so the coloured stroke on top gets a dark
            // border. Both strokes share the same dash effect, so their dashes line up.
            drawPath(path, color = Color.Black.copy(alpha = 0.55f),
                style = Stroke(width = if (layer.filled) 4.5f else 3.5f, pathEffect = edge))
            drawPath(path, color = layer.color,
                style = Stroke(width = strokeWidth, pathEffect = edge))
            layer.polygon.points.forEach { p ->
                val o = px(p)
                drawCircle(Color.Black.copy(alpha = 0.6f), 4.5f, o)
                drawCircle(layer.color, 3f, o)
            }
            // Layer name chip on a background, anchored to the rightmost vertex.
            val anchor = layer.polygon.points.maxByOrNull { px(it).x } ?: return@forEach
            val text = measurer.measure(layer.label, TextStyle(fontSize = 9.sp, fontWeight = FontWeight.SemiBold))
            // The chip sits 7 px right of and 7 px above the anchor vertex.
            val at = px(anchor) + Offset(7f, -7f)
            drawRoundRect(
                color = layer.color,
                topLeft = at,
                size = Size(text.size.width + 9f, text.size.height + 3f),
                cornerRadius = CornerRadius(3f, 3f),
            )
            // The text uses the surface colour so it contrasts with the chip, which is filled with
            // the layer colour.
            drawText(measurer, layer.label, at + Offset(4.5f, 1.5f),
                TextStyle(color = background, fontSize = 9.sp, fontWeight = FontWeight.SemiBold))
        }

        // Reference white point, named and with its coordinates.
        whitePoint?.let { wp ->
            val wo = px(wp)
            // A dark halo, then a white ring and centre dot, keep the marker visible over any
            // background colour.
            drawCircle(Color.Black.copy(alpha = 0.6f), 6f, wo)
            drawCircle(Color.White, 5f, wo, style = Stroke(width = 1.8f))
            drawCircle(Color.White, 1.8f, wo)
            // A blank label leaves only the marker, with no tag.
            if (whitePointLabel.isNotBlank()) {
                val tag = "$whitePointLabel · ${trim4(wp.x)}, ${trim4(wp.y)}"
                val text = measurer.measure(tag, TextStyle(fontSize = 9.sp))
                val at = wo + Offset(9f, -16f)
                drawRoundRect(Color.Black.copy(alpha = 0.75f), topLeft = at,
                    size = Size(text.size.width + 10f, text.size.height + 4f),
                    cornerRadius = CornerRadius(3f, 3f))
                drawText(measurer, tag, at + Offset(5f, 2f),
                    TextStyle(color = Color.White, fontSize = 9.sp))
            }
        }

    }
        // Composed after the Canvas inside the Box, so it draws on top of the chart.
        overlay()
    }
}

/**
 * Keeps one decimal by truncation and assumes v is below 1. For example, 0.8 gives 8, which
 * becomes "0.8".
 */
private fun trim(v: Double) = "0." + (v * 10).toInt().toString()

/**
 * Truncates to four decimals, and the padding keeps leading zeros. For example, 0.05 gives 500,
 * which pads to "0500" and becomes "0.0500".
 */
private fun trim4(v: Double) = "0." + (v * 10000).toInt().toString().padStart(4, '0')
