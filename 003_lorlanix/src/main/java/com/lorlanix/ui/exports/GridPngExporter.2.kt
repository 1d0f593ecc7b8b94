/*
 * Paints the layers of a screen-wall PNG export onto a Skia canvas: checkerboard panel fills,
 * panel outlines, row.column labels, processor zone dividers with captions, diagonal guide lines,
 * colour bars and a logo. The three per-panel routines walk each column top-down over its visual
 * rows and add either the full or the half panel height to y, so companion and half-height rows
 * stack with no gaps. They subtract startCol from x, so a slice of columns is drawn from the
 * canvas's left edge. drawPanelsPng paints opaque rectangles, so outlines and labels drawn before
 * it would be covered. The overlays place themselves from grid size, optional offsets and a scale.
 */
package com.lorlanix.ui.exports

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.screen.OverlayGeometry
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Font
import org.jetbrains.skia.GradientStyle
import org.jetbrains.skia.Image
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Shader
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

// Drawing helpers for processor zones, panel fills, grid lines,
// guide lines, panel labels, SMPTE colour bars and the logo.
//
// Members used here but declared in other parts of this file:
// private fun pngFont(size: Float, bold: Boolean): Font
// private fun pngLogoWithShadow(logoBytes: ByteArray, shadowPx: Int): ByteArray?
private val palLight = IntArray(9) { i ->
    val hue = (i * 360f / 9f)
    // Nine hues spaced 40° apart (0, 40, 80 … 320) at medium lightness. Together with palDark
    // below, they give the two alternating checkerboard shades for each colour index.
    Color.hsl(hue, 0.5f, 0.35f).toArgb()
}
private val palDark = IntArray(9) { i ->
    val hue = (i * 360f / 9f)
    Color.hsl(hue, 0.4f, 0.18f).toArgb()
}

/**
 * Draws the zone dividers, then one caption pill per column zone along the top edge, and returns
 * early when there are no boundaries.
 */
private fun drawProcessorZonesPng(canvas: Canvas, wall: ScreenWall, panelW: Float, panelH: Float) {
    val w = wall.widthPanels
    val isRemapSplit = wall.canvasSplitRows > 1
    val isColDisplace = wall.canvasSplitCols > 1

    // Content-column split boundaries (source↔canvas remapping or column-band split)
    val splitCols = when {
        isRemapSplit -> {
            // Column boundaries when the canvas is split into rows: w=10 with 3 split rows gives
            // colsPerRow=4 and boundaries [4, 8]. With w=4 and 3 split rows, colsPerRow=2 and 4 is
            // dropped because it is not less than w, leaving [2].
            val colsPerRow = ceil(w.toDouble() / wall.canvasSplitRows).toInt()
            (1 until wall.canvasSplitRows).mapNotNull { i -> (i * colsPerRow).takeIf { it < w } }
        }
        else -> wall.effectiveProcessorSplits()
    }
    // Horizontal split boundaries (row-displacement: same columns, different rows)
    val hSplitYs: List<Int> = if (isColDisplace) {
        // The floor of 1 keeps boundaries distinct when there are more sections than rows:
        // heightRows=2 with 3 split columns gives spacing 1 and boundaries [1], since 2 is not
        // below 2.
        val rowsPerSection = maxOf(1, wall.heightRows / wall.canvasSplitCols)
        (1 until wall.canvasSplitCols).mapNotNull { i -> (i * rowsPerSection).takeIf { it < wall.heightRows } }
    } else emptyList()

    if (splitCols.isEmpty() && hSplitYs.isEmpty()) return

    val totalH = wall.heightPanels * panelH
    val totalW = w * panelW

    // Dividers are subtle white in normal splits; yellow in canvas-split mode
    val lineArgb = if (isRemapSplit || isColDisplace) 0xB3FFFF00.toInt() else 0x8CFFFFFF.toInt()
    val linePaint = Paint().apply {
        color = lineArgb; mode = PaintMode.STROKE
        // Stroke grows with panel width but never drops below 2 px.
        strokeWidth = max(panelW * 0.04f, 2f); isAntiAlias = true
    }
    splitCols.forEach { sc -> canvas.drawLine(sc * panelW, 0f, sc * panelW, totalH, linePaint) }
    hSplitYs.forEach  { ry -> canvas.drawLine(0f, ry * panelH, totalW, ry * panelH, linePaint) }

    // Zone labels
    val zones = listOf(0) + splitCols
    // zones always contains column 0. With horizontal bands but no column boundaries, one caption
    // spans the full width.
    if (zones.size <= 1 && hSplitYs.isEmpty()) return

    // Caption size is 13% of panel width, kept between 10 and 40: panelW=200 gives 26.
    val labelSize  = (panelW * 0.13f).coerceIn(10f, 40f)
    val font       = pngFont(labelSize, bold = true)
    val shortName  = wall.processorType.shortName
    val isDualHelios = wall.processorType == ProcessorType.MEGAPIXEL_HELIOS &&
                       wall.processorRedundancy

    val textPaint = Paint().apply { color = lineArgb; isAntiAlias = true }
    val pillPaint = Paint().apply { color = 0x73000000 }  // translucent dark backing, same for all modes

    zones.forEachIndexed { idx, startCol ->
        val endCol  = if (idx + 1 < zones.size) zones[idx + 1] else w
        val zoneCols = endCol - startCol
        // A zone from column 4 to 10 has zoneCols=6, so midX = 7 × panelW.
        val midX    = (startCol + zoneCols / 2f) * panelW

        val label = when {
            isRemapSplit -> "Row ${idx + 1}"
            isColDisplace -> "Band ${idx + 1}"
            // In the redundant case each zone names two processors offset by the zone count: with
            // two zones, zone 1 reads P1 & P3.
            isDualHelios -> "$shortName P${idx + 1} & P${idx + 1 + zones.size} · ${zoneCols}c"
            else         -> "$shortName P${idx + 1} · ${zoneCols}c"
        }
        val tw = font.measureTextWidth(label)
        val lx = midX - tw / 2f
        // The backing pill extends 4 px past the text on each side and runs from y=2 to
        // labelSize+8. The text baseline sits at 4+labelSize.
        canvas.drawRect(Rect.makeXYWH(lx - 4f, 2f, tw + 8f, labelSize + 6f), pillPaint)
        canvas.drawString(label, lx, 4f + labelSize, font, textPaint)
    }
}

private fun drawPanelsPng(
    canvas: Canvas,
    wall: ScreenWall,
    panelW: Float,
    panelH: Float,
    halfH: Float,
    startCol: Int = 0,
    numCols: Int = wall.widthPanels,
) {
    // The modulo wraps any colour index onto the nine palette entries.
    val ci = wall.colorIndex % palLight.size
    val paint = Paint()
    val overlay = Paint()
    for (col in startCol until startCol + numCols) {
        var y = 0f
        val visualRows = wall.visualRowCount(col)
        for (vRow in 0 until visualRows) {
            val isCompanion = wall.isCompanionRow(vRow, col)
            val h = if (isCompanion) halfH else {
                val logical = wall.logicalRow(vRow, col)
                // When no logical row is mapped, the visual row index decides half height.
                if (wall.isHalfHeightPanel(logical ?: vRow, col)) halfH else panelH
            }
            val x = (col - startCol) * panelW
            val logical = wall.logicalRow(vRow, col)
            // Checkerboard parity uses the logical row. An unmapped visual row 1 counts as row 0,
            // and any other unmapped row counts as the last row.
            val parityRow = logical ?: if (vRow == 1) 0 else wall.heightRows - 1
            // Out-of-canvas panels keep their checkerboard colour at reduced alpha.
            val inCanvas = wall.isColumnWithinCanvas(col) && wall.isVisualRowWithinCanvas(vRow, col)
            val alpha = if (inCanvas) 0xFF else 0x44
            val baseColor = if ((parityRow + col) % 2 == 0) palLight[ci] else palDark[ci]
            // Keeps the palette RGB and replaces its alpha: 0xFF inside the canvas, 0x44 outside.
            paint.color = (baseColor and 0x00FFFFFF) or (alpha shl 24)
            canvas.drawRect(Rect.makeXYWH(x, y, panelW, h), paint)
            if (inCanvas) {
                // Adds a diagonal sheen from 25% white at the top-left to transparent at the
                // bottom-right, only on in-canvas panels. The shader is then cleared on the reused
                // paint.
                overlay.shader = Shader.makeLinearGradient(
                    x, y, x + panelW, y + h,
                    intArrayOf(0x40FFFFFF, 0x00FFFFFF),
                    null, GradientStyle.DEFAULT,
                )
                canvas.drawRect(Rect.makeXYWH(x, y, panelW, h), overlay)
                overlay.shader = null
            }
            // Advances by this row's own height, so the next row starts directly below it.
            y += h
        }
    }
}

/**
 * Outlines every panel with the same row-height walk as drawPanelsPng, so the outlines match the
 * fills.
 */
private fun drawGridLinesPng(
    canvas: Canvas,
    wall: ScreenWall,
    panelW: Float,
    panelH: Float,
    halfH: Float,
    startCol: Int = 0,
    numCols: Int = wall.widthPanels,
) {
    val lineColor = -0x1  // white
    val paint = Paint().apply {
        color = lineColor; mode = PaintMode.STROKE
        strokeWidth = 4f
    }
    for (col in startCol until startCol + numCols) {
        var y = 0f
        val visualRows = wall.visualRowCount(col)
        for (vRow in 0 until visualRows) {
            val isCompanion = wall.isCompanionRow(vRow, col)
            val h = if (isCompanion) halfH else {
                val logical = wall.logicalRow(vRow, col)
                if (wall.isHalfHeightPanel(logical ?: vRow, col)) halfH else panelH
            }
            val x = (col - startCol) * panelW
            // Each rectangle is inset 1 px, and its 4 px stroke straddles the path, so
            // neighbouring outlines overlap into one thicker seam.
            canvas.drawRect(Rect.makeXYWH(x + 1f, y + 1f, panelW - 2f, h - 2f), paint)
            y += h
        }
    }
}

/**
 * Draws both full diagonals and the largest centred circle as alignment guides.
 */
private fun drawGuideLinesPng(canvas: Canvas, gridW: Int, gridH: Int) {
    val paint = Paint().apply {
        color = 0x40FFFFFF; mode = PaintMode.STROKE
        // The stroke is 1 px up to 1500 px of grid width and scales beyond: gridW=3000 gives 2 px.
        strokeWidth = max(1f, gridW / 1500f)
    }
    val w = gridW.toFloat(); val h = gridH.toFloat()
    canvas.drawLine(0f, 0f, w, h, paint)          // TL → BR
    canvas.drawLine(0f, h, w, 0f, paint)          // BL → TR
    canvas.drawCircle(w / 2f, h / 2f, min(w, h) / 2f, paint)  // inscribed circle
}

/**
 * Writes a 1-based visualRow.column label in each panel's bottom-left corner, inset by 6% of width
 * and 7% of height.
 */
private fun drawLabelsPng(
    canvas: Canvas,
    wall: ScreenWall,
    panelW: Float,
    panelH: Float,
    halfH: Float,
    startCol: Int = 0,
    numCols: Int = wall.widthPanels,
) {
    // Label size is 22% of panel width, clamped to 8–48: panelW=100 gives 22.
    val fontSize = (panelW * 0.22f).coerceIn(8f, 48f)
    val font = pngFont(fontSize, bold = true)
    val paint = Paint().apply { color = -0x1; isAntiAlias = true }  // white
    val padX = panelW * 0.06f
    val padY = panelH * 0.07f
    for (col in startCol until startCol + numCols) {
        var y = 0f
        val visualRows = wall.visualRowCount(col)
        for (vRow in 0 until visualRows) {
            val isCompanion = wall.isCompanionRow(vRow, col)
            val h = if (isCompanion) halfH else {
                val logical = wall.logicalRow(vRow, col)
                if (wall.isHalfHeightPanel(logical ?: vRow, col)) halfH else panelH
            }
            val x = (col - startCol) * panelW
            // Uses the visual row, not the logical one: visual row 0 in column 2 reads 1.3.
            val lbl = "${vRow + 1}.${col + 1}"
            canvas.drawString(lbl, x + padX, y + h - padY, font, paint)
            y += h
        }
    }
}

// ─── Overlays ───────────────────────────────────────────────────────────────

/** SMPTE-style color bars + grayscale pluge.
 *  When [smpteOX]/[smpteOY]/[smpteScale] are supplied the overlay is drawn at the alignment position.
 */
private fun drawSmptePng(
    canvas: Canvas,
    gridW: Float,
    gridH: Float,
    smpteOX: Float = 0f,
    smpteOY: Float = 0f,
    smpteScale: Float = 1f,
) {
    val barArgb = intArrayOf(
        0xFFBFBFBF.toInt(),   // 75% white
        0xFFBFBF00.toInt(),   // 75% yellow
        0xFF00BFBF.toInt(),   // 75% cyan
        0xFF00BF00.toInt(),   // 75% green
        0xFFBF00BF.toInt(),   // 75% magenta
        0xFFBF0000.toInt(),   // 75% red
        0xFF0000BF.toInt(),   // 75% blue
    )
    // Strip and pluge dimensions and the vertical centre come from OverlayGeometry for this grid
    // and scale.
    val m = OverlayGeometry.smpteMetrics(gridW, gridH, smpteScale)
    val stripW = m.stripW; val barW = stripW / 7f
    val stripH = m.stripH
    val plugeH = m.plugeH
    // The strip is centred horizontally on the grid. The combined block of bars and pluge is
    // centred vertically on m.centerY, and both are then shifted by the offsets.
    val stripX = gridW / 2f - stripW / 2f + smpteOX
    val stripY = m.centerY - (stripH + plugeH) / 2f + smpteOY
    val plugeY = stripY + stripH

    val paint = Paint()
    barArgb.forEachIndexed { i, c ->
        paint.color = c
        canvas.drawRect(Rect.makeXYWH(stripX + i * barW, stripY, barW, stripH), paint)
    }
    // Grayscale pluge
    val gBarW = stripW / 14f
    for (i in 0 until 14) {
        // Fourteen even steps from black to white: i=0 gives 0, i=1 gives 19, i=13 gives 255.
        val v = (i / 13f * 255).toInt()
        paint.color = (0xFF shl 24) or (v shl 16) or (v shl 8) or v
        canvas.drawRect(Rect.makeXYWH(stripX + i * gBarW, plugeY, gBarW, plugeH), paint)
    }
    // Translucent white border
    paint.mode = PaintMode.STROKE; paint.strokeWidth = 0.5f
    paint.color = 0x40FFFFFF.toInt()
    canvas.drawRect(Rect.makeXYWH(stripX, stripY, stripW, stripH), paint)
    canvas.drawRect(Rect.makeXYWH(stripX, plugeY, stripW, plugeH), paint)
}

/** Logo centered near the top, at most 25% wide and 18% tall. Transparent background preserved.
 *  [logoOX]/[logoOY]/[logoScale] shift the draw position for alignment adjustment.
 */
private fun drawLogoPng(
    canvas: Canvas,
    logoData: ByteArray,
    gridW: Float,
    gridH: Float,
    logoOX: Float = 0f,
    logoOY: Float = 0f,
    logoScale: Float = 1f,
) {
    // If the logo bytes fail to decode, nothing is drawn.
    val origImg = runCatching { Image.makeFromEncoded(logoData) }.getOrNull() ?: return

    val maxLogoW = gridW * 0.25f * logoScale
    val maxLogoH = gridH * 0.18f * logoScale
    // The height is floored at 1 so that a zero-height image cannot divide by zero.
    val aspect = origImg.width / origImg.height.toFloat().coerceAtLeast(1f)
    var logoW = maxLogoW; var logoH = logoW / aspect
    // Fits within both limits: on a 4000×2000 grid at scale 1, the box is 1000×360. A 400×200 logo
    // first gets 1000×500, then is capped to 720×360.
    if (logoH > maxLogoH) { logoH = maxLogoH; logoW = logoH * aspect }

    // Bake a drop shadow into the image.
    // Shadow radius scales with export resolution (≈ 0.5% of grid width, clamped to 4–18 px).
    val shadowPx = (gridW * 0.005f).coerceIn(4f, 18f).toInt()
    val pad      = shadowPx * 3   // extra border around the shadowed image

    val shadowData = pngLogoWithShadow(logoData, shadowPx)
    val drawImg    = shadowData?.let { runCatching { Image.makeFromEncoded(it) }.getOrNull() }

    if (drawImg != null) {
        // Scale the padded image proportionally so the logo body renders at logoW
        val scale = logoW / origImg.width
        val sx = gridW / 2f - drawImg.width * scale / 2f + logoOX
        // Subtracting pad × scale lifts the image so that, given a pad-wide border, the logo
        // body's top lands at 8% of grid height, the same as the fallback.
        val sy = gridH * 0.08f - pad * scale + logoOY
        canvas.drawImageRect(drawImg, Rect.makeXYWH(sx, sy, drawImg.width * scale, drawImg.height * scale))
    } else {
        // Fallback: draw without shadow if shadow rendering fails
        val lx = gridW / 2f - logoW / 2f + logoOX
        val ly = gridH * 0.08f + logoOY
        canvas.drawImageRect(origImg, Rect.makeXYWH(lx, ly, logoW, logoH))
    }
}
