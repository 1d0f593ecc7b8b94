/*
 * Renders a group of screen walls as a PNG preview image with Skia and returns its bytes, or null
 * when every wall is empty. The walls are cut into tiles by buildPdfTiles; the union of tile
 * extents and any manual canvas override on the first wall sets the canvas-pixel bounds, and one
 * scale maps that box onto an image twice cellW wide. Each tile is then drawn in layers:
 * checkerboard panel cells with gradient and outline, rounded corner masks, diagonal guides,
 * row.column labels and a coordinate badge. Dashed manual canvas boxes and single-wall processor
 * split lines go on top, then the surface is snapshotted and encoded.
 */
package com.lorlanix.ui.exports

import com.lorlanix.models.CornerPosition
import com.lorlanix.models.ScreenWall
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.GradientStyle
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PathBuilder
import org.jetbrains.skia.PathEffect
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Shader
import org.jetbrains.skia.Surface
import kotlin.math.max
import kotlin.math.min

// ── Light-mode tile colours ──────────────────────────────────────────────
private val lightPalette = listOf(
    0xFFE8F4FD.toInt(), 0xFFF4FDE8.toInt(),
    0xFFFDF4E8.toInt(), 0xFFF4E8FD.toInt(),
    0xFFE8FDF4.toInt(), 0xFFFDE8E8.toInt(),
)
// ── Dark-mode tile colours ───────────────────────────────────────────────
private val darkPalette = listOf(
    0xFF1A3050.toInt(), 0xFF1A3520.toInt(),
    0xFF352010.toInt(), 0xFF281A38.toInt(),
    0xFF1A3530.toInt(), 0xFF381A1A.toInt(),
)

fun renderGridPng(
    group: List<ScreenWall>,
    cellW: Int,
    panelPx: Int,
): ByteArray? {
    // Empty walls are dropped before tiling; if none remain there is nothing to draw and the
    // caller gets null.
    val active = group.filter { !it.isEmpty }
    if (active.isEmpty()) return null
    val tiles = buildPdfTiles(active)
    // active is non-empty here, so wall is non-null and the later wall!! cannot fail; only the
    // first wall's override is considered.
    val wall = active.firstOrNull()
    val ovr = if (
        wall?.manualCanvasWidth != null ||
        wall?.manualCanvasHeight != null ||
        wall?.manualCanvasOffsetX != 0 ||
        wall?.manualCanvasOffsetY != 0
    ) {
        val baseX = wall!!.groupPanelCol
        // A zero groupCanvasY falls back to groupPanelRow as the vertical base.
        val baseY = wall.groupCanvasY.takeIf { it != 0 } ?: wall.groupPanelRow
        val gW = wall.manualCanvasWidth  ?: wall.pixelWidth
        val gH = wall.manualCanvasHeight ?: wall.pixelHeight
        // ovr holds left, top, right, bottom in canvas pixels, with width and height falling back
        // to the wall's own pixel size.
        intArrayOf(baseX + wall.manualCanvasOffsetX, baseY + wall.manualCanvasOffsetY,
                   baseX + wall.manualCanvasOffsetX + gW, baseY + wall.manualCanvasOffsetY + gH)
    } else null
    // Int.MAX_VALUE and 0 are neutral fallbacks, so a missing override never moves the min or max;
    // with no tiles the box is 0..1.
    val minX = minOf(
        tiles.minOfOrNull { it.canvasXPx } ?: 0,
        ovr?.get(0) ?: Int.MAX_VALUE,
    )
    val minY = minOf(
        tiles.minOfOrNull { it.canvasYPx } ?: 0,
        ovr?.get(1) ?: Int.MAX_VALUE,
    )
    val maxX = maxOf(
        tiles.maxOfOrNull { it.canvasXPx + it.numCols * it.wall.pixelsWide } ?: 1,
        ovr?.get(2) ?: 0,
    )
    val maxY = maxOf(
        tiles.maxOfOrNull { it.canvasYPx + it.wall.pixelHeight } ?: 1,
        ovr?.get(3) ?: 0,
    )
    // Example: minX 0, maxX 1200, cellW 300 gives renderW 600 and scale 0.5; physH 500 then gives
    // renderH 250.
    val physW = maxOf(maxX - minX, 1)
    val physH = maxOf(maxY - minY, 1)
    val renderW = cellW * 2
    val scale = renderW.toFloat() / physW
    // The height never drops below 4 pixels, even for very wide, flat walls.
    val renderH = maxOf((physH * scale).toInt(), 4)
    val surface = Surface.makeRasterN32Premul(renderW, renderH)
    try {
        val canvas = surface.canvas
        canvas.clear(0xFF111111.toInt())   // neutral viewport background
        val paint = Paint()                 // reused for tile background fills
        val ovPaint = Paint()               // reused for gradient overlay
        val linePaint = Paint().apply { color = 0xFFFFFFFF.toInt(); mode = PaintMode.STROKE }
        val guidePaint = Paint().apply { color = 0x40FFFFFF; mode = PaintMode.STROKE }
        for (tile in tiles) {
            val w = tile.wall
            val panelW = w.pixelsWide * scale
            // Panel height follows panelAspect, so cells keep the wall's panel proportions
            // whatever the scale.
            val panelH = panelW * w.panelAspect.toFloat()
            val halfH  = panelH * 0.5f
            val ox = (tile.canvasXPx - minX) * scale
            val oy = (tile.canvasYPx - minY) * scale
            // The colour index wraps at the palette size, e.g. colorIndex 7 picks entry 1; both
            // palettes must keep the same length.
            val ci = w.colorIndex % lightPalette.size
            // Stroke widths grow with panel size but never go below 0.5 pixel.
            linePaint.strokeWidth  = max(0.5f, panelW * 0.018f)
            guidePaint.strokeWidth = max(0.5f, panelW * 0.012f)
            // A tile covers only columns startCol until startCol + numCols of its wall; localCol
            // places them from the tile's left edge.
            for (col in tile.startCol until tile.startCol + tile.numCols) {
                val localCol  = col - tile.startCol
                val visualRows = w.visualRowCount(col)
                var localY = 0f
                for (vRow in 0 until visualRows) {
                    // Rows are stacked top-down, so each cell's height decides where the next one
                    // starts; the same height rule is repeated for corners and labels and all
                    // three must stay in step.
                    val h = when {
                        w.isCompanionRow(vRow, col) -> halfH
                        w.isHalfHeightPanel(w.logicalRow(vRow, col) ?: vRow, col) -> halfH
                        else -> panelH
                    }
                    val x = localCol * panelW
                    // When logicalRow gives no row, visual row 1 counts as row 0 and any other as
                    // the last wall row; this only affects the checkerboard parity.
                    val pr = w.logicalRow(vRow, col) ?: if (vRow == 1) 0 else w.heightRows - 1
                    // Pixel alpha: dim tiles outside the manual canvas boundary.
                    val inCv = w.isColumnWithinCanvas(col) && w.isVisualRowWithinCanvas(vRow, col)
                    val alpha = if (inCv) 0xFF else 0x44
                    // Light and dark shades alternate by row plus column parity, e.g. row 0,
                    // column 1 is dark.
                    val baseClr = if ((pr + col) % 2 == 0) lightPalette[ci] else darkPalette[ci]
                    // The alpha replaces the colour's top byte, so cells outside the canvas draw
                    // at 0x44 over the background.
                    paint.color = (alpha shl 24) or (baseClr and 0x00FFFFFF)
                    canvas.drawRect(Rect.makeXYWH(ox + x, oy + localY, panelW, h), paint)
                    // Gradient overlay on each tile
                    ovPaint.shader = Shader.makeLinearGradient(
                        ox + x, oy + localY, ox + x + panelW, oy + localY + h,
                        intArrayOf(0x40_FFFFFF, 0x00_FFFFFF),
                        null, GradientStyle.DEFAULT,
                    )
                    canvas.drawRect(Rect.makeXYWH(ox + x, oy + localY, panelW, h), ovPaint)
                    // The gradient is made per cell, so it is cleared before the paint is reused.
                    ovPaint.shader = null
                    // The outline is inset by one pixel on each side so neighbouring cell borders
                    // do not overlap.
                    canvas.drawRect(Rect.makeXYWH(ox + x + 1, oy + localY + 1, panelW - 2f, h - 2f), linePaint)
                    localY += h
                }
            }
            // Corner arc overlays, including quarter-panel cells shifted by companion rows.
            val arcFill   = Paint().apply { color = 0xFF111111.toInt(); isAntiAlias = true }
            val arcStroke = Paint().apply { color = 0xFFFFFFFF.toInt(); mode = PaintMode.STROKE; strokeWidth = max(1.5f, panelW * 0.03f); isAntiAlias = true }
            for (corner in w.activeCornerTiles) {
                // Left corners sit in column 0 and right corners in the last column; a tile that
                // does not contain that column skips the corner.
                val cornerCol = if (corner.isLeft) 0 else w.widthPanels - 1
                if (cornerCol !in tile.startCol until tile.startCol + tile.numCols) continue
                val localCol  = cornerCol - tile.startCol
                // Top corners use the first visual row, bottom corners the last one in that
                // column.
                val cVisualRow = if (corner.isTop) 0 else w.visualRowCount(cornerCol) - 1
                // cx is always the cell's left edge.
                val cx = ox + localCol * panelW
                // cy depends on how many visual rows come before cVisualRow:
                // companion rows are halfH, so count their actual heights.
                var cy = oy
                for (r in 0 until cVisualRow) {
                    cy += when {
                        w.isCompanionRow(r, cornerCol) -> halfH
                        w.isHalfHeightPanel(w.logicalRow(r, cornerCol) ?: r, cornerCol) -> halfH
                        else -> panelH
                    }
                }
                // cellH is the height of this specific cell — halfH if it is
                // a companion row or a halfHeightRows row, panelH otherwise.
                val cellH = when {
                    w.isCompanionRow(cVisualRow, cornerCol) -> halfH
                    w.isHalfHeightPanel(w.logicalRow(cVisualRow, cornerCol) ?: cVisualRow, cornerCol) -> halfH
                    else -> panelH
                }
                // The arc radius is a full panel width, so the rounding spans the whole cell
                // width.
                val r = panelW
                // For bottom corners the arc ends on the physical bottom of the cell,
                // also when the cell is shorter than panelH.
                val bCy = if (corner.isTop) cy else cy + cellH - r
                val path = PathBuilder()
                val bx1: Float; val by1: Float; val bx2: Float; val by2: Float; val bs: Float; val bsw: Float
                when (corner) {
                    // Each shape runs from the cell's corner along an edge to where the arc
                    // starts; closing it back to the corner gives the region between corner and
                    // arc, filled with the background colour to mask the cell.
                    CornerPosition.TL -> { bx1=cx; by1=cy; bx2=cx+2*r; by2=cy+2*r; bs=270f; bsw=-90f; path.moveTo(cx,cy); path.lineTo(cx+r,cy) }
                    CornerPosition.TR -> { bx1=cx-r; by1=cy; bx2=cx+r; by2=cy+2*r; bs=270f; bsw=90f;  path.moveTo(cx+r,cy); path.lineTo(cx,cy)   }
                    CornerPosition.BL -> { bx1=cx; by1=bCy-r; bx2=cx+2*r; by2=bCy+r; bs=180f; bsw=-90f; path.moveTo(cx,cy+cellH); path.lineTo(cx,bCy) }
                    // Example BR: the box's right point (cx+r, bCy) is the arc start at 0 degrees
                    // and the sweep of 90 ends at (cx, bCy+r), which equals the cell bottom
                    // cy+cellH.
                    CornerPosition.BR -> { bx1=cx-r; by1=bCy-r; bx2=cx+r; by2=bCy+r; bs=0f;  bsw=90f;  path.moveTo(cx+r,cy+cellH); path.lineTo(cx+r,bCy)   }
                }
                // Passing false joins the arc to the line drawn before it, so the fill shape is
                // one closed contour.
                path.arcTo(Rect.makeLTRB(bx1,by1,bx2,by2), bs, bsw, false)
                path.closePath()
                canvas.drawPath(path.detach(), arcFill)
                val bp = PathBuilder()
                // Passing true starts a fresh contour, so only the arc itself is stroked in white.
                bp.arcTo(Rect.makeLTRB(bx1,by1,bx2,by2), bs, bsw, true)
                canvas.drawPath(bp.detach(), arcStroke)
            }
            // Centre guides — both diagonals plus a circle inscribed in the tile
            val sw = tile.numCols * panelW; val sh = w.pixelHeight * scale
            canvas.drawLine(ox,oy,ox+sw,oy+sh,guidePaint)
            canvas.drawLine(ox,oy+sh,ox+sw,oy,guidePaint)
            canvas.drawCircle(ox+sw/2,oy+sh/2,min(sw,sh)/2,guidePaint)
            // Coordinate labels — "1.1", "1.2" on every panel
            val fs = (panelW * 0.22f).coerceIn(5f, 18f)
            val lFont = skiaFont(fs, bold = true)
            val lPaint = Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true }
            val padX = panelW * 0.06f; val padY = panelH * 0.09f
            for (col in tile.startCol until tile.startCol + tile.numCols) {
                val localCol  = col - tile.startCol
                val visualRows = w.visualRowCount(col)
                var localY = 0f
                for (vRow in 0 until visualRows) {
                    val h = when {
                        w.isCompanionRow(vRow, col) -> halfH
                        w.isHalfHeightPanel(w.logicalRow(vRow, col) ?: vRow, col) -> halfH
                        else -> panelH
                    }
                    // "visualRow.column" — 1-indexed, consistent for corner and companion panels
                    canvas.drawString("${vRow+1}.${col+1}",
                        ox+localCol*panelW+padX, oy+localY+h-padY,
                        lFont, lPaint)
                    localY += h
                }
            }
            // Canvas coordinate badge — "(x, y)" on semi-transparent black
            val coordFt = skiaFont((panelW * 0.16f).coerceIn(6f, 12f))
            val coordPnt = Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true }
            val coordBg  = Paint().apply { color = 0xCC000000.toInt() }
            val coordText = "(${tile.canvasXPx}, ${tile.canvasYPx})"
            // Measure the text width for the background rect
            val tw = coordFt.measureTextWidth(coordText)
            // The background starts 2 px in and extends 8 px past the text, whose left edge is at
            // 4 px.
            canvas.drawRect(Rect.makeLTRB(ox+2, oy+2, ox+tw+10, oy+coordFt.size+8), coordBg)
            canvas.drawString(coordText, ox+4f, oy+coordFt.size+4f, coordFt, coordPnt)
        }

        // ── Manual canvas dashed rectangles ────────────────────────────────────
        val dashPaint = Paint().apply {
            color = 0xFFFFFFFF.toInt()
            mode = PaintMode.STROKE
            strokeWidth = max(1.5f, renderW * 0.003f)
            pathEffect = PathEffect.makeDash(floatArrayOf(8f, 5f), 0f)
        }
        for (tile in tiles) {
            val w = tile.wall
            // This test treats any nonzero offset as an override, as ovr above does.
            val hasOverride = w.manualCanvasOffsetY != 0 || w.manualCanvasOffsetX != 0 ||
                    w.manualCanvasWidth != null || w.manualCanvasHeight != null
            if (!hasOverride) continue
            val panelW = w.pixelsWide * scale
            val ox = (tile.canvasXPx - minX) * scale
            val oy = (tile.canvasYPx - minY) * scale
            val tileW  = tile.numCols * panelW
            // Dashed rectangle for the manual canvas boundary.
            val cTop    = oy + w.manualCanvasOffsetY * scale
            val cBottom = oy + (w.manualCanvasOffsetY + (w.manualCanvasHeight ?: w.pixelHeight)) * scale
            // The offset is measured from the wall's first column while ox is this tile's origin,
            // so earlier columns are subtracted; e.g. startCol 3, pixelsWide 100, offset 50 puts
            // the left edge 250 canvas pixels left of the tile.
            val cLeft   = ox + (w.manualCanvasOffsetX - tile.startCol * w.pixelsWide) * scale
            val cRight  = cLeft + (w.manualCanvasWidth ?: w.pixelWidth) * scale
            // Without a group override, clip the dashes to this tile's own column
            // range so that each tile only shows the top edge for its visible columns
            // (continuation tiles must not draw a full top edge from startCol 0).
            val clampL = if (ovr != null) 0f else ox
            // With a group override the box may cross tiles, so it is clipped only to the whole
            // image width.
            val clampR = if (ovr != null) renderW.toFloat() else ox + tileW
            val drawL = cLeft.coerceIn(clampL, clampR)
            val drawR = cRight.coerceIn(clampL, clampR)
            // Top and bottom are clipped only to the image height, never to the tile.
            val drawT = cTop.coerceAtLeast(0f)
            val drawB = cBottom.coerceAtMost(renderH.toFloat())
            canvas.drawLine(drawL, drawT, drawR, drawT, dashPaint)  // top
            canvas.drawLine(drawL, drawB, drawR, drawB, dashPaint)  // bottom
            // Left/right borders only where that edge is not clipped away.
            if (cLeft >= clampL)
                canvas.drawLine(drawL, drawT, drawL, drawB, dashPaint)
            if (cRight <= clampR)
                canvas.drawLine(drawR, drawT, drawR, drawB, dashPaint)
        }

        // ── Processor split lines (single-wall only) ───────────────────────────
        val singleSplits = active.singleOrNull()?.effectiveProcessorSplits() ?: emptyList()
        if (singleSplits.isNotEmpty()) {
            val splitPaint = Paint().apply {
                color = 0xE6FFFFFF.toInt()
                mode = PaintMode.STROKE
                strokeWidth = max(1.5f, renderW * 0.004f)
            }
            val sw2 = active.single()   // safe: singleSplits non-empty guarantees single wall
            for (sc in singleSplits) {
                // Example: groupPanelCol 0, split 2, pixelsWide 128, minX 0, scale 0.5 puts the
                // line at x 128.
                val sx = ((sw2.groupPanelCol + sc * sw2.pixelsWide) - minX) * scale
                canvas.drawLine(sx, 0f, sx, renderH.toFloat(), splitPaint)
            }
        }

        val img = surface.makeImageSnapshot()
        // Encoding may yield null, which becomes the result; the snapshot is closed whether or not
        // encoding succeeds.
        return try { img.encodeToData(EncodedImageFormat.PNG)?.use { it.bytes } } finally { img.close() }
    } finally {
        // The surface is released on every path, including when drawing throws.
        surface.close()
    }
}
