package com.lorlanix.ui.exports

import com.lorlanix.models.CornerPosition
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.cornerSpots
import com.lorlanix.models.groupRasterOriginX
import com.lorlanix.models.groupRasterOriginY
import com.lorlanix.models.hasTileGaps
import com.lorlanix.models.panelNumberLabel
import com.lorlanix.models.processorGroupKey
import com.lorlanix.models.tileGaps
import com.lorlanix.routing.WiringAutoRouter
import java.util.UUID
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.GradientStyle
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PathBuilder
import org.jetbrains.skia.PathEffect
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Shader
import org.jetbrains.skia.Surface

// This file is one part of a larger file-level class. It holds the grid PNG
// renderer for summary PDFs and the helper that builds per-group processor
// number lookups. The members below are declared in other parts and used here:
// private fun skiaFont(size: Float, bold: Boolean): Font  (bold has a default)
// private fun buildPdfTiles(active: List<ScreenWall>): List<PdfTile>
// private fun pdfProcNumberForLambda3(backupOwnNumber: Boolean, base: Int, gk: String?, offset: Int, configs: List<ProcessorConfig>, idx: Int): Double
// private val lightPalette: List<Int> and private val darkPalette: List<Int> also get their values in other parts.

// ── Palette (Skia ARGB) ───────────────────────────────────────────────────
private const val BG_DARK          = 0xFF111111.toInt()
private const val VESA_LINE        = 0xFFFFFFFF.toInt()

/**
 * Renders the group's non-empty walls to PNG bytes. Returns null when every wall is empty. Output
 * width is always cellW * 2 and height follows the canvas aspect ratio.
 */
fun renderGridPng(group: List<ScreenWall>, cellW: Int, panelPx: Int): ByteArray? {
    val active = group.filter { !it.isEmpty }
    if (active.isEmpty()) return null

    val allWalls   = active
    val singleRasterGroupIds = allWalls.filter { it.isSingleRasterGroup }.mapNotNull { it.processorGroupID }.distinct()
    // Keeps only single-raster group ids that appear on more than one wall here. Together with the
    // label check further down, such a cluster gets one coordinate label instead of one per tile.
    val singleRasterGroupIdSet = singleRasterGroupIds.filter { gid -> allWalls.count { it.processorGroupID == gid } > 1 }.toSet()
    val emittedSingleRasterGroupClusterIds = mutableSetOf<UUID>()

    val tiles = buildPdfTiles(active)

    // Canvas override rect [left, top, right, bottom]: the group crop first, else the first wall's manual canvas
    val groupOvr = active.firstOrNull()?.let { w ->
        w.groupCanvasCrop?.let { crop ->
            intArrayOf(
                w.groupRasterOriginX, w.groupRasterOriginY,
                w.groupRasterOriginX + (crop.x2 - crop.x1), w.groupRasterOriginY + (crop.y2 - crop.y1)
            )
        }
    }
    val ovr = groupOvr ?: active.firstOrNull()
        ?.takeIf { it.manualCanvasWidth != null || it.manualCanvasHeight != null || it.manualCanvasOffsetX != 0 || it.manualCanvasOffsetY != 0 }
        ?.let { w ->
            val baseX = w.groupPanelCol
            // A groupCanvasY of 0 counts as unset and falls back to groupPanelRow.
            val baseY = if (w.groupCanvasY != 0) w.groupCanvasY else w.groupPanelRow
            val mw = w.manualCanvasWidth ?: w.pixelWidth
            val mh = w.manualCanvasHeight ?: w.pixelHeight
            intArrayOf(
                baseX + w.manualCanvasOffsetX, baseY + w.manualCanvasOffsetY,
                baseX + w.manualCanvasOffsetX + mw, baseY + w.manualCanvasOffsetY + mh
            )
        }

    // The override rect widens the bounds. Int.MAX_VALUE and 0 leave min/max unchanged when there
    // is none. Example: tiles spanning x 0..1920 with override [100, 0, 2020, 1080] give minX 0
    // and maxX 2020.
    val minX  = minOf(tiles.minOfOrNull { it.canvasXPx } ?: 0, if (ovr != null) ovr[0] else Int.MAX_VALUE)
    val minY  = minOf(tiles.minOfOrNull { it.canvasYPx } ?: 0, if (ovr != null) ovr[1] else Int.MAX_VALUE)
    val maxX  = maxOf(tiles.maxOfOrNull { it.canvasXPx + it.numCols * it.wall.pixelsWide } ?: 1, if (ovr != null) ovr[2] else 0)
    val maxY  = maxOf(tiles.maxOfOrNull { it.canvasYPx + it.wall.pixelHeight } ?: 1, if (ovr != null) ovr[3] else 0)

    // Floored at 1 so the scale division below never divides by zero.
    val physCanvasW = (maxX - minX).coerceAtLeast(1)
    val physCanvasH = (maxY - minY).coerceAtLeast(1)

    val renderW = cellW * 2
    // Example: cellW 400 gives renderW 800. A 1920 x 1080 canvas then gives scale ≈ 0.4167 and
    // renderH 450.
    val scale   = renderW.toFloat() / physCanvasW
    val renderH = (physCanvasH * scale).toInt().coerceAtLeast(4)

    val surface = Surface.makeRasterN32Premul(renderW, renderH)
    try {
        val canvas = surface.canvas
        canvas.clear(BG_DARK)

        val srcP = Paint(); val ovP = Paint()
        val linePF = Paint().also { it.color = VESA_LINE; it.mode = PaintMode.STROKE }
        val guideP = Paint().also { it.color = 0x40FFFFFF; it.mode = PaintMode.STROKE }

        // ── Panels ────────────────────────────────────────────────────────
        val allPdfWalls = tiles.map { it.wall }.distinctBy { it.id }
        tiles.forEach { tile ->
            val w      = tile.wall
            val panelW = w.pixelsWide * scale
            // Height comes from width times panel aspect, not from pixelHeight, so half rows and
            // full rows share one ratio.
            val panelH = panelW * w.panelAspect.toFloat()
            val halfH  = panelH * 0.5f
            val ox     = (tile.canvasXPx - minX) * scale
            val oy     = (tile.canvasYPx - minY) * scale
            val ci     = w.colorIndex % lightPalette.size
            linePF.strokeWidth = maxOf(0.5f, panelW * 0.018f)

            for (c in 0 until tile.numCols) {
                val col = tile.startCol + c
                var yOff = 0f
                for (r in 0 until w.visualRowCount(col)) {
                    val isHalf = w.isCompanionRow(r, col) ||
                        w.isHalfHeightPanel(w.logicalRow(r, col) ?: r, col)
                    val h = if (isHalf) halfH else panelH
                    val ax = c * panelW; val ay = yOff
                    val mathRow = w.logicalRow(r, col)
                        ?: if (r == 1) 0 else w.heightRows - 1
                    // Cells outside the wall's canvas are drawn at alpha 68 instead of 255, so
                    // they show dimmed.
                    val pIs = if (w.isColumnWithinCanvas(col) && w.isVisualRowWithinCanvas(r, col)) 255 else 68
                    // Row plus column parity alternates light and dark shades as a checkerboard.
                    val pColor = if ((mathRow + col) % 2 == 0) lightPalette[ci] else darkPalette[ci]
                    srcP.color = (pIs shl 24) or (pColor and 0xFFFFFF)
                    canvas.drawRect(Rect.makeXYWH(ox + ax, oy + ay, panelW, h), srcP)
                    ovP.shader = Shader.makeLinearGradient(
                        ox + ax, oy + ay, ox + ax + panelW, oy + ay + h,
                        intArrayOf(0x40FFFFFF, 0x00FFFFFF), null, GradientStyle.DEFAULT
                    )
                    canvas.drawRect(Rect.makeXYWH(ox + ax, oy + ay, panelW, h), ovP)
                    ovP.shader = null
                    // Inset by 1 px on each side so the stroke stays inside the cell and does not
                    // spill into its neighbour.
                    canvas.drawRect(Rect.makeXYWH(ox + ax + 1, oy + ay + 1, panelW - 2f, h - 2f), linePF)
                    yOff += h
                }
            }

            val cornerBgP = Paint().apply { color = BG_DARK; isAntiAlias = true }
            val cornerLinePF = Paint().apply {
                color = VESA_LINE; mode = PaintMode.STROKE
                strokeWidth = maxOf(1.5f, panelW * 0.03f)
                isAntiAlias = true
            }
            w.cornerSpots.forEach { spot ->
                val corner = spot.pos
                val col = spot.col
                // A corner spot is drawn only by the tile whose column range holds it. Tiles split
                // from the same wall therefore never draw it twice.
                if (col >= tile.startCol && col < tile.startCol + tile.numCols) {
                    val c  = col - tile.startCol; val vr = spot.vRow
                    val ax = ox + c * panelW
                    // Accumulate actual row heights (half panels are half-height in visual rows)
                    var ay = oy
                    // The y position is the sum of the rows above, because half-height rows make a
                    // plain vr * panelH wrong.
                    for (r in 0 until vr) {
                        val isHalf = w.isCompanionRow(r, col) || w.isHalfHeightPanel(w.logicalRow(r, col) ?: r, col)
                        ay += if (isHalf) halfH else panelH
                    }
                    val cellH = if (w.isCompanionRow(vr, col) || w.isHalfHeightPanel(w.logicalRow(vr, col) ?: vr, col)) halfH else panelH
                    val r  = panelW  // full panel-width radius
                    val isTop = corner.isTop()
                    // For bottom corners, the arc's top is placed one radius above the cell
                    // bottom.
                    val arcTopY = if (isTop) ay else ay + cellH - r

                    // The background shape is a short edge line closed by the arc; the arc alone is then stroked.
                    val edgePath = PathBuilder()
                    val arcRect: Rect
                    val arcStart: Float; val arcSweep: Float
                    when (corner) {
                        CornerPosition.TL -> {
                            arcRect    = Rect.makeLTRB(ax, ay, ax + 2f*r, ay + 2f*r)
                            arcStart   = 270f; arcSweep = -90f
                            edgePath.moveTo(ax, ay)
                            edgePath.lineTo(ax + r, ay)
                        }
                        CornerPosition.TR -> {
                            arcRect    = Rect.makeLTRB(ax - r, ay, ax + r, ay + 2f*r)
                            arcStart   = 270f; arcSweep = 90f
                            edgePath.moveTo(ax + r, ay)
                            edgePath.lineTo(ax, ay)
                        }
                        CornerPosition.BL -> {
                            arcRect    = Rect.makeLTRB(ax, arcTopY - r, ax + 2f*r, arcTopY + r)
                            arcStart   = 180f; arcSweep = -90f
                            edgePath.moveTo(ax, ay + cellH)
                            edgePath.lineTo(ax, arcTopY)
                        }
                        CornerPosition.BR -> {
                            arcRect    = Rect.makeLTRB(ax - r, arcTopY - r, ax + r, arcTopY + r)
                            arcStart   = 0f; arcSweep = 90f
                            edgePath.moveTo(ax + r, ay + cellH)
                            edgePath.lineTo(ax + r, arcTopY)
                        }
                    }
                    val cornerBgPath = edgePath.apply {
                        // forceMoveTo = false joins the arc to the edge line, so the closed fill
                        // covers the corner area.
                        arcTo(arcRect, arcStart, arcSweep, forceMoveTo = false)
                        closePath()
                    }.detach()
                    canvas.drawPath(cornerBgPath, cornerBgP)
                    // A separate path with forceMoveTo = true strokes only the arc, without the
                    // straight edge. It is drawn after the fill so the fill cannot hide it.
                    val strokePath = PathBuilder()
                        .apply { arcTo(arcRect, arcStart, arcSweep, forceMoveTo = true) }
                        .detach()
                    canvas.drawPath(strokePath, cornerLinePF)
                }
            }

            val fs = (panelW * 0.22f).coerceIn(5f, 18f)
            val labelF  = skiaFont(fs, bold = true)
            val labelPF = Paint().also { it.color = 0xFFFFFFFF.toInt(); it.isAntiAlias = true }
            val mX      = panelW * 0.06f; val mY = panelH * 0.09f

            for (c in 0 until tile.numCols) {
                val col = tile.startCol + c
                var yOff = 0f
                for (r in 0 until w.visualRowCount(col)) {
                    val isHalf = w.isCompanionRow(r, col) ||
                        w.isHalfHeightPanel(w.logicalRow(r, col) ?: r, col)
                    val h      = if (isHalf) halfH else panelH
                    val pTxt   = panelNumberLabel(w, r, col, allPdfWalls)
                    canvas.drawString(pTxt, ox + c * panelW + mX, oy + yOff + h - mY, labelF, labelPF)
                    yOff += h
                }
            }

            val wgid = tile.wall.processorGroupID
            // Short-circuit order matters: add() runs only for clustered ids and returns true just
            // once. So the first tile drawn for a cluster carries the label and later tiles skip
            // it.
            val shouldDrawLabel = wgid == null || wgid !in singleRasterGroupIdSet || emittedSingleRasterGroupClusterIds.add(wgid)
            if (shouldDrawLabel) {
                val coordF = skiaFont((panelW * 0.16f).coerceIn(6f, 12f))
                val coordP = Paint().also { it.color = 0xFFFFFFFF.toInt(); it.isAntiAlias = true }
                val coordBg = Paint().also { it.color = 0xCC000000.toInt() }
                // Shows raw canvas pixel coordinates, not the minX/minY-shifted drawing position.
                val coordText = "(${tile.canvasXPx}, ${tile.canvasYPx})"
                val txtW = coordF.measureTextWidth(coordText)
                canvas.drawRect(Rect.makeLTRB(ox + 2, oy + 2, ox + txtW + 10, oy + coordF.size + 8), coordBg)
                canvas.drawString(coordText, ox + 4f, oy + coordF.size + 4f, coordF, coordP)
            }
        }

        // ── Manual-canvas offscreen shading ───────────────────────────────
        val offscreenShadePaint = Paint().also { it.color = 0xA6111111.toInt() }
        tiles.forEach { tile ->
            val w = tile.wall
            val hasManualOffset = w.manualCanvasOffsetY != 0 || w.manualCanvasOffsetX != 0 ||
                w.manualCanvasWidth != null || w.manualCanvasHeight != null
            if (!hasManualOffset) return@forEach

            val ox      = (tile.canvasXPx - minX) * scale
            val oy      = (tile.canvasYPx - minY) * scale
            val tileBr2 = ox + tile.numCols * w.pixelsWide * scale
            val tileBot = oy + w.pixelHeight * scale

            // All four edges are clamped to the tile, so shading never spills onto neighbouring
            // tiles.
            val ct = (oy + w.manualCanvasOffsetY * scale).coerceIn(oy, tileBot)
            val cb = (oy + (w.manualCanvasOffsetY + (w.manualCanvasHeight ?: w.pixelHeight)) * scale).coerceIn(oy, tileBot)
            // The manual offset is measured from column 0 of the wall, so the tile's own start is
            // subtracted. Example: startCol 2, pixelsWide 128, offset 300 puts the edge 44 px into
            // the tile.
            val cl = (ox + (w.manualCanvasOffsetX - tile.startCol * w.pixelsWide) * scale).coerceIn(ox, tileBr2)
            val cr = (cl + (w.manualCanvasWidth ?: w.pixelWidth) * scale).coerceIn(ox, tileBr2)

            // Shade the four strips of the tile that lie outside the manual canvas rect
            // (clipped to the tile).
            if (ct > oy)           canvas.drawRect(Rect.makeLTRB(ox, oy, tileBr2, ct),       offscreenShadePaint)
            if (cb < tileBot)      canvas.drawRect(Rect.makeLTRB(ox, cb, tileBr2, tileBot), offscreenShadePaint)
            // The side strips span only ct..cb, so the translucent shade does not overlap the top
            // and bottom strips and darken the corners twice.
            if (cl > ox)           canvas.drawRect(Rect.makeLTRB(ox, ct, cl, cb),             offscreenShadePaint)
            if (cr < tileBr2)      canvas.drawRect(Rect.makeLTRB(cr, ct, tileBr2, cb),       offscreenShadePaint)
        }

        // Guide diagonals and circle over the override rect, or over the whole image when there is none
        guideP.strokeWidth = maxOf(0.5f, renderW * 0.0015f)
        val gL = ovr?.let { (it[0] - minX) * scale } ?: 0f
        val gT = ovr?.let { (it[1] - minY) * scale } ?: 0f
        val gR = ovr?.let { (it[2] - minX) * scale } ?: renderW.toFloat()
        val gB = ovr?.let { (it[3] - minY) * scale } ?: renderH.toFloat()
        canvas.drawLine(gL, gT, gR, gB, guideP)
        canvas.drawLine(gL, gB, gR, gT, guideP)
        val cx = (gL + gR) / 2f; val cy = (gT + gB) / 2f
        // The diameter is the shorter side of the rect, so the circle always fits inside it.
        canvas.drawCircle(cx, cy, minOf(gR - gL, gB - gT) / 2f, guideP)

        // ── Tile gap overlays: removed cells are painted in the background
        //    colour; structural gaps get a dark fill plus a faint outline. ──
        val removedPaint     = Paint().also { it.color = BG_DARK }
        val structuralFill   = Paint().also { it.color = 0xFF242424.toInt() }
        val structuralStroke = Paint().also { it.color = 0x30FFFFFF; it.mode = PaintMode.STROKE; it.strokeWidth = 1f }
        tiles.forEach { tile ->
            val w = tile.wall
            if (!w.hasTileGaps) return@forEach
            val panelW = w.pixelsWide * scale
            val panelH = panelW * w.panelAspect.toFloat()
            val ox = (tile.canvasXPx - minX) * scale
            val oy = (tile.canvasYPx - minY) * scale
            // Removed cells are gathered into one path and filled once per tile. Structural gaps
            // are drawn straight away.
            val removedPath = PathBuilder()
            w.tileGaps.forEach { g ->
                val cell = g.cell
                if (cell.col >= tile.startCol && cell.col < tile.startCol + tile.numCols) {
                    // topUnits and heightUnits count in full panel heights.
                    val top = panelH * g.topUnits
                    val h   = panelH * g.heightUnits
                    val x   = ox + (cell.col - tile.startCol) * panelW
                    if (g.structural) {
                        canvas.drawRect(Rect.makeXYWH(x, oy + top, panelW, h), structuralFill)
                        canvas.drawRect(Rect.makeXYWH(x + 1f, oy + top + 1f, panelW - 2f, h - 2f), structuralStroke)
                    } else {
                        removedPath.addRect(Rect.makeXYWH(x, oy + top, panelW, h))
                    }
                }
            }
            canvas.drawPath(removedPath.detach(), removedPaint)
        }

        // ── Dashed canvas boundary lines (white) on any manually resized wall ──
        val dashPaint = Paint().also {
            it.color = 0xFFFFFFFF.toInt(); it.mode = PaintMode.STROKE
            it.strokeWidth = maxOf(1.5f, renderW * 0.003f)
            it.pathEffect = PathEffect.makeDash(floatArrayOf(8f, 5f), 0f)
        }
        tiles.forEach { tile ->
            val w = tile.wall
            // Unlike the shading pass, only positive offsets trigger the dashed boundary here.
            val hasOverride = w.manualCanvasOffsetY > 0 || w.manualCanvasOffsetX > 0
                || w.manualCanvasWidth != null || w.manualCanvasHeight != null
            if (!hasOverride) return@forEach
            val panelW = w.pixelsWide * scale
            val tleRawX = (tile.canvasXPx - minX) * scale
            val tleRawY = (tile.canvasYPx - minY) * scale
            val tleW    = tile.numCols * panelW
            val cBoundTop    = tleRawY + w.manualCanvasOffsetY * scale
            val cBoundBottom = tleRawY + (w.manualCanvasOffsetY + (w.manualCanvasHeight ?: w.pixelHeight)) * scale
            val cBoundLeft   = tleRawX + (w.manualCanvasOffsetX - tile.startCol * w.pixelsWide) * scale
            val cBoundRight  = cBoundLeft + (w.manualCanvasWidth ?: w.pixelWidth) * scale
            // With an override rect, horizontal lines may run across the whole image. Without one,
            // they are clipped to the tile. Vertical extent is clipped only to the image.
            val fullDraw = ovr != null
            val minDrawX = if (fullDraw) 0f else tleRawX
            val maxDrawX = if (fullDraw) renderW.toFloat() else tleRawX + tleW
            val drawLeft   = cBoundLeft.coerceIn(minDrawX, maxDrawX)
            val drawRight  = cBoundRight.coerceIn(minDrawX, maxDrawX)
            val drawTop    = cBoundTop.coerceAtLeast(0f)
            val drawBottom = cBoundBottom.coerceAtMost(renderH.toFloat())
            canvas.drawLine(drawLeft, drawTop, drawRight, drawTop, dashPaint)
            canvas.drawLine(drawLeft, drawBottom, drawRight, drawBottom, dashPaint)
            // Each side line is drawn only when its bound lies in the allowed range. A clamped
            // side would otherwise show as a false edge.
            if (cBoundLeft >= minDrawX) canvas.drawLine(drawLeft, drawTop, drawLeft, drawBottom, dashPaint)
            if (cBoundRight <= maxDrawX) canvas.drawLine(drawRight, drawTop, drawRight, drawBottom, dashPaint)
        }

        // ── Cut lines at split points ─────────────────────────────────────
        active.singleOrNull()?.let { w ->
            val splits = w.displayProcessorSplits()
            if (splits.isNotEmpty()) {
                val redP = Paint().also { p ->
                    p.color = 0xE6FFFFFF.toInt(); p.mode = PaintMode.STROKE
                    p.strokeWidth = maxOf(1.5f, renderW * 0.004f)
                }
                splits.forEach { v ->
                    val sc = v.toInt(); val sx = (w.groupPanelCol + sc * w.pixelsWide - minX) * scale
                    canvas.drawLine(sx, 0f, sx, renderH.toFloat(), redP)
                }
            }
        }

        // Returns null when PNG encoding yields no data.
        return surface.makeImageSnapshot().use { img -> img.encodeToData(EncodedImageFormat.PNG)?.use { it.bytes } }
    } finally {
        surface.close()
    }
}

// ══ Processor mapping (PDF) ════════════════════════════════════════════════

private fun pdfProcNumberFor(group: List<ScreenWall>, offset: Int, configs: List<ProcessorConfig>): (Int) -> Double {
    // Builds the index-to-number lookup for one group. The group key and backup rule come from the
    // first non-empty wall. With no such wall, gk is null and backups get no own number.
    val firstWall = group.firstOrNull { !it.isEmpty }
    val gk = firstWall?.let { processorGroupKey(it.subgroupID, it.processorGroupID, it.id) }
    // Floored at 1 so even an all-empty group has a base count of at least 1.
    val base = maxOf(1, WiringAutoRouter.baseProcessorCount(group.filter { !it.isEmpty }))
    val backupOwnNumber = firstWall?.processorType?.backupGetsOwnProcessorNumber ?: false
    return { idx: Int -> pdfProcNumberForLambda3(backupOwnNumber, base, gk, offset, configs, idx) }
}
