package com.lorlanix.ui.exports

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.lorlanix.models.BigTrianglePosition
import com.lorlanix.models.CornerPosition
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.TrianglePosition
import com.lorlanix.models.getBigTriangleSpots
import com.lorlanix.models.getCornerSpots
import com.lorlanix.models.getTriangleSpots
import com.lorlanix.models.panelNumberLabel
import com.lorlanix.ui.arwiring.arMarkerPayload
import com.lorlanix.ui.arwiring.arMarkerPlacements
import com.lorlanix.ui.screen.OverlayGeometry
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PathBuilder
import org.jetbrains.skia.Rect
import kotlin.math.floor
import kotlin.math.round

/**
 * Bars are drawn left to right in this order. Their width is stripW / 7, so the list must keep
 * seven entries.
 */
private val PNG_SMPTE_COLORS = intArrayOf(
    0xFFBFBFBF.toInt(), 0xFFBFBF00.toInt(), 0xFF00BFBF.toInt(), 0xFF00BF00.toInt(),
    0xFFBF00BF.toInt(), 0xFFBF0000.toInt(), 0xFF0000BF.toInt(),
)

/** Cutout areas drawn as solid black on the PNG, outlined in white. */
private fun drawTileCutoutsPng(canvas: Canvas, wall: ScreenWall, panelW: Float) {
    // panelAspect is used as height per width, and halfH is the height of half-height rows.
    val panelH = panelW * wall.panelAspect.toFloat()
    val halfH = panelH * 0.5f
    val lastCol = wall.widthPanels - 1

    val cut    = Paint().apply { color = 0xFF000000.toInt(); isAntiAlias = true }
    val border = Paint().apply { color = 0xFFFFFFFF.toInt(); mode = PaintMode.STROKE; strokeWidth = 2.0f; isAntiAlias = true }

    // ── Corner / 1/4 / 3/4 ellipses ──────────────────────────────────────────
    val cornerTiles = getCornerSpots(wall)
    if (cornerTiles.isNotEmpty()) {
        val r = panelW
        for (spot in cornerTiles) {
            // This cast expects getCornerSpots to yield only corner positions; any other type
            // throws.
            val tile = spot.pos as CornerPosition
            val c = spot.col
            val vRow = spot.vRow
            val cellX = c * panelW
            val cellY = rowYAtPng(vRow, c, wall, panelH, halfH)
            val cellH = rowHAtPng(vRow, c, wall, panelH, halfH)
            // Bottom tiles put their r-high square at the bottom of the cell, so in a cell taller
            // than r the cut sits below an uncut section.
            val cornerTopY = if (tile.isTop()) cellY else cellY + cellH - r
            val oval: Rect
            val startSweep: Pair<Float, Float>

            val fillPath = PathBuilder()
            when (tile) {
                // Each corner cut is the corner of an r-by-r square minus the quarter disc centred
                // on that square's opposite corner. For TL the oval is centred at (cellX + r,
                // cellY + r), and the arc runs from the top-edge point to the left-edge point
                // before the path closes back to the cell corner.
                CornerPosition.TL -> { oval = Rect.makeLTRB(cellX,       cellY,  cellX + 2*r, cellY + 2*r);   startSweep = 270f to -90f; fillPath.moveTo(cellX,       cellY);  fillPath.lineTo(cellX + r, cellY) }
                CornerPosition.TR -> { oval = Rect.makeLTRB(cellX - r,   cellY,  cellX + r,   cellY + 2*r);   startSweep = 270f to  90f; fillPath.moveTo(cellX + r,   cellY);  fillPath.lineTo(cellX,     cellY) }
                CornerPosition.BL -> { oval = Rect.makeLTRB(cellX,       cornerTopY - r, cellX + 2*r, cornerTopY + r); startSweep = 180f to -90f; fillPath.moveTo(cellX, cellY + cellH); fillPath.lineTo(cellX, cornerTopY) }
                CornerPosition.BR -> { oval = Rect.makeLTRB(cellX - r,   cornerTopY - r, cellX + r, cornerTopY + r); startSweep = 0f   to  90f; fillPath.moveTo(cellX + r, cellY + cellH); fillPath.lineTo(cellX + r, cornerTopY) }
            }
            // With forceMoveTo false the arc joins the last point, which already equals the arc's
            // start, so no extra edge is added.
            fillPath.arcTo(oval, startSweep.first, startSweep.second, false); fillPath.closePath()
            canvas.drawPath(fillPath.detach(), cut)

            val borderPath = PathBuilder()
            // forceMoveTo true starts a fresh contour, so only the curved edge gets the white
            // outline and the cell edges do not.
            borderPath.arcTo(oval, startSweep.first, startSweep.second, true)
            canvas.drawPath(borderPath.detach(), border)

            // 1/4 / 3/4 divider line
            if (tile.isTop() && cellH > r + 1f) {
                // The divider marks where the r-high square ends. The 1 px margin keeps it off the
                // cell edge when the heights match up to rounding.
                canvas.drawLine(cellX,     cellY + r, cellX + r, cellY + r, border)
            } else if (!tile.isTop() && cornerTopY > cellY + 1f) {
                canvas.drawLine(cellX,     cornerTopY, cellX + r, cornerTopY, border)
            }
        }
    }

    // ── Half triangles ────────────────────────────────────────────────────────
    val triTiles = getTriangleSpots(wall)
    if (triTiles.isNotEmpty()) {
        val r = panelW
        for (spot in triTiles) {
            val tile = spot.pos as TrianglePosition
            val c = spot.col
            val vRow = spot.vRow
            val cellX = c * panelW
            val cellY = rowYAtPng(vRow, c, wall, panelH, halfH)
            val cellH = rowHAtPng(vRow, c, wall, panelH, halfH)
            val cornerTopY = if (tile.isTop()) cellY else cellY + cellH - r
            // sectionY is the top of the r-high square that the triangle half-fills. It is the
            // cell top for top tiles, otherwise the start of the bottom r.
            val sectionY   = if (tile.isTop()) cellY else cornerTopY

            val fillPath = PathBuilder()
            when (tile) {
                TrianglePosition.TL -> {
                    fillPath.moveTo(cellX,          sectionY)
                    fillPath.lineTo(cellX + panelW, sectionY)
                    fillPath.lineTo(cellX,          sectionY + r)
                }
                TrianglePosition.TR -> {
                    fillPath.moveTo(cellX,          sectionY)
                    fillPath.lineTo(cellX + panelW, sectionY)
                    fillPath.lineTo(cellX + panelW, sectionY + r)
                }
                TrianglePosition.BL -> {
                    fillPath.moveTo(cellX,          sectionY)
                    fillPath.lineTo(cellX,          sectionY + r)
                    fillPath.lineTo(cellX + panelW, sectionY + r)
                }
                TrianglePosition.BR -> {
                    fillPath.moveTo(cellX + panelW, sectionY)
                    fillPath.lineTo(cellX,          sectionY + r)
                    fillPath.lineTo(cellX + panelW, sectionY + r)
                }
            }
            fillPath.closePath()
            canvas.drawPath(fillPath.detach(), cut)

            // Only the diagonal gets the white outline.
            when (tile) {
                TrianglePosition.TL, TrianglePosition.BR ->
                    canvas.drawLine(cellX + panelW, sectionY, cellX, sectionY + r, border)
                TrianglePosition.TR, TrianglePosition.BL ->
                    canvas.drawLine(cellX, sectionY, cellX + panelW, sectionY + r, border)
            }

            // 1/4 / 3/4 divider line
            if (tile.isTop() && cellH > r + 1f) {
                canvas.drawLine(cellX, cellY + r, cellX + panelW, cellY + r, border)
            } else if (!tile.isTop() && cornerTopY > cellY + 1f) {
                canvas.drawLine(cellX, cornerTopY, cellX + panelW, cornerTopY, border)
            }
        }
    }

    // ── Big triangles ────────────────────────────────────────────────────────
    val bigTriTiles = getBigTriangleSpots(wall)
    if (bigTriTiles.isNotEmpty()) {
        for (spot in bigTriTiles) {
            // Big triangles span the whole cell, so no divider is drawn.
            val tile = spot.pos as BigTrianglePosition
            val c = spot.col
            val vRow = spot.vRow
            val cellX = c * panelW
            val cellY = rowYAtPng(vRow, c, wall, panelH, halfH)
            val cellW = panelW
            val cellH = rowHAtPng(vRow, c, wall, panelH, halfH)

            val fillPath = PathBuilder()
            when (tile) {
                BigTrianglePosition.TL -> {
                    fillPath.moveTo(cellX,          cellY)
                    fillPath.lineTo(cellX + cellW,  cellY)
                    fillPath.lineTo(cellX,          cellY + cellH)
                }
                BigTrianglePosition.TR -> {
                    fillPath.moveTo(cellX,          cellY)
                    fillPath.lineTo(cellX + cellW,  cellY)
                    fillPath.lineTo(cellX + cellW,  cellY + cellH)
                }
                BigTrianglePosition.BL -> {
                    fillPath.moveTo(cellX,          cellY)
                    fillPath.lineTo(cellX,          cellY + cellH)
                    fillPath.lineTo(cellX + cellW,  cellY + cellH)
                }
                BigTrianglePosition.BR -> {
                    fillPath.moveTo(cellX + cellW,  cellY)
                    fillPath.lineTo(cellX,          cellY + cellH)
                    fillPath.lineTo(cellX + cellW,  cellY + cellH)
                }
            }
            fillPath.closePath()
            canvas.drawPath(fillPath.detach(), cut)

            when (tile) {
                BigTrianglePosition.TL, BigTrianglePosition.BR ->
                    canvas.drawLine(cellX + cellW, cellY, cellX,         cellY + cellH, border)
                BigTrianglePosition.TR, BigTrianglePosition.BL ->
                    canvas.drawLine(cellX,         cellY, cellX + cellW,  cellY + cellH, border)
            }
        }
    }
}

private fun drawGridLinesPng(
    canvas: Canvas, wall: ScreenWall,
    panelW: Float, panelH: Float, halfH: Float,
    startCol: Int = 0, numCols: Int = wall.widthPanels
) {
    val p = Paint().apply {
        color       = 0xFFFFFFFF.toInt()
        mode        = PaintMode.STROKE
        strokeWidth = 4f
    }
    // A numCols of 0 gives an empty range and nothing is drawn.
    val lastCol = startCol + numCols - 1
    for (c in startCol..lastCol) {
        // y restarts for each column because columns can differ in row count and in half-height
        // rows.
        var y = 0f
        for (vRow in 0 until wall.visualRowCount(c)) {
            // Companion rows are always half height. A row with no logical mapping is looked up by
            // its visual index.
            val isHalf = if (wall.isCompanionRow(vRow, c)) true else {
                val aRow = wall.logicalRow(vRow, c) ?: vRow
                wall.isHalfHeightPanel(aRow, c)
            }
            val h = if (isHalf) halfH else panelH
            // x is relative to startCol, so the exported range begins at 0. The 4 px stroke on a 1
            // px inset reaches past the cell edge and overlaps the neighbouring cell's stroke.
            canvas.drawRect(Rect.makeXYWH((c - startCol) * panelW + 1f, y + 1f, panelW - 2f, h - 2f), p)
            y += h
        }
    }
}

/** Translucent white guide X and circle across the full wall.
 *  [gridW]x[gridH] is the image size. */
private fun drawGuideLinesPng(canvas: Canvas, gridW: Int, gridH: Int) {
    val p = Paint().apply {
        color       = 0x40FFFFFF
        mode        = PaintMode.STROKE
        // For example, a 3000 px wide image gets a 2 px line, and anything below 1500 px stays at
        // 1 px.
        strokeWidth = maxOf(1f, gridW / 1500f)
    }
    val w = gridW.toFloat(); val h = gridH.toFloat()
    canvas.drawLine(0f, 0f, w, h, p)
    canvas.drawLine(0f, h, w, 0f, p)
    // The radius is half the shorter side, so the circle touches the two nearer edges.
    canvas.drawCircle(w / 2f, h / 2f, minOf(w, h) / 2f, p)
}

/** QR markers encoding arMarkerPayload() for every AR marker placement whose
 *  centre column lies in the exported column range. */
private fun drawArMarkersPng(
    canvas: Canvas, wall: ScreenWall, panelW: Float,
    startCol: Int = 0, numCols: Int = wall.widthPanels,
) {
    // Anti-aliasing is off so module edges stay hard.
    val white = Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = false }
    val black = Paint().apply { color = 0xFF000000.toInt(); isAntiAlias = false }
    val hints = mapOf(
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        EncodeHintType.MARGIN to 0,   // we draw the quiet zone ourselves
    )
    for (placement in arMarkerPlacements(wall)) {
        // A marker is kept or dropped by the column its centre falls in. For example, floor maps
        // 3.7 to column 3.
        if (floor(placement.center.x).toInt() !in startCol until startCol + numCols) continue
        val matrix = runCatching {
            // With zero width, zero height and a zero margin, ZXing returns one matrix cell per
            // module, so matrix.width is the module count. A failed encode skips only this marker.
            QRCodeWriter().encode(arMarkerPayload(wall, placement.corner), BarcodeFormat.QR_CODE, 0, 0, hints)
        }.getOrNull() ?: continue
        val n = matrix.width
        val quiet = 2   // quiet zone in modules, per side
        // Whole-pixel module size (at least 1 px) so the pattern stays crisp.
        val module = floor(placement.side * panelW / (n + 2 * quiet)).coerceAtLeast(1f)
        val size = module * (n + 2 * quiet)
        // Rounding the origin keeps every module edge on whole pixels. Both axes scale by panelW,
        // so placement coordinates are in panel widths.
        val x0 = round(placement.center.x * panelW - size / 2f)
        val y0 = round(placement.center.y * panelW - size / 2f)
        // The white square forms the quiet zone and background. The dark modules are painted over
        // it, so it must be drawn first.
        canvas.drawRect(Rect.makeXYWH(x0, y0, size, size), white)
        // Dark modules of the encoded matrix.
        for (y in 0 until n) for (x in 0 until n) {
            if (matrix[x, y]) {
                canvas.drawRect(
                    Rect.makeXYWH(x0 + (x + quiet) * module, y0 + (y + quiet) * module, module, module),
                    black,
                )
            }
        }
    }
}

private fun drawLabelsPng(
    canvas: Canvas, wall: ScreenWall,
    panelW: Float, panelH: Float, halfH: Float,
    startCol: Int = 0, numCols: Int = wall.widthPanels,
    groupWalls: List<ScreenWall> = emptyList(),
) {
    // For example, panelW 100 gives a font size of 22. Small panels stay at 8 and large ones cap
    // at 48.
    val fontSize = (panelW * 0.22f).coerceIn(8f, 48f)
    val font = pngFont(fontSize, bold = true)
    val textPaint = Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true }
    val pad = panelW * 0.06f
    val padY = panelH * 0.07f
    val lastCol = startCol + numCols - 1
    for (c in startCol..lastCol) {
        var y = 0f
        for (vRow in 0 until wall.visualRowCount(c)) {
            val isHalf = if (wall.isCompanionRow(vRow, c)) true else {
                val aRow = wall.logicalRow(vRow, c) ?: vRow
                wall.isHalfHeightPanel(aRow, c)
            }
            val h = if (isHalf) halfH else panelH
            val cellX = (c - startCol) * panelW
            val lbl = panelNumberLabel(wall, vRow, c, groupWalls)
            // The baseline sits padY above the cell bottom, which puts labels in the bottom-left
            // corner.
            canvas.drawString(lbl, cellX + pad, y + h - padY, font, textPaint)
            y += h
        }
    }
}

// ── Overlay geometry ─────────────────────────────────────────────────────────

private val ScreenWall.overlayModulePx: Float
    get() = OverlayGeometry.modulePx(pixelsWide, pixelsWide * panelAspect.toFloat())

private fun drawSmptePng(
    canvas: Canvas, gridW: Float, gridH: Float,
    smpteOX: Float, smpteOY: Float, smpteScale: Float, modulePx: Float,
) {
    val M = OverlayGeometry.smpteMetrics(gridW, gridH, smpteScale, modulePx)
    val stripW = M.stripW
    val barW   = stripW / 7f
    val stripH = M.stripH
    val plugeH = M.plugeH
    // The strip is centred horizontally and the bars plus pluge are centred vertically on centerY,
    // then both are shifted by the offsets.
    val left   = gridW / 2f - stripW / 2f + smpteOX
    val top    = M.centerY - (stripH + plugeH) / 2f + smpteOY
    val plugeY = top + stripH
    val paint  = Paint()
    PNG_SMPTE_COLORS.forEachIndexed { i, c ->
        paint.color = c
        canvas.drawRect(Rect.makeXYWH(left + i * barW, top, barW, stripH), paint)
    }
    val grayW = stripW / 14f
    repeat(14) { i ->
        val v = (i / 13f * 255).toInt()
        paint.color = 0xFF000000.toInt() or (v shl 16) or (v shl 8) or v
        canvas.drawRect(Rect.makeXYWH(left + i * grayW, plugeY, grayW, plugeH), paint)
    }
    // The shared paint switches to stroke only after all fills, so the outlines land on top of the
    // bars.
    paint.mode        = PaintMode.STROKE
    paint.strokeWidth = 0.5f
    paint.color       = 0x40FFFFFF
    canvas.drawRect(Rect.makeXYWH(left, top,    stripW, stripH), paint)
    canvas.drawRect(Rect.makeXYWH(left, plugeY, stripW, plugeH), paint)
}
