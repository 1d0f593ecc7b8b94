package com.lorlanix.ui.exports

import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.groupRasterOriginX
import com.lorlanix.models.groupRasterOriginY
import com.lorlanix.models.hasTileGaps
import com.lorlanix.models.localOutputRaster
import com.lorlanix.models.tileGaps
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.GradientStyle
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Shader
import org.jetbrains.skia.Surface

private val palLight =
        intArrayOf(
                0xFFBFDBFE.toInt(),
                0xFFA7F3D0.toInt(),
                0xFFFDE68A.toInt(),
                0xFFDDD6FE.toInt(),
                0xFFFBCFE8.toInt(),
                0xFFC7D2FE.toInt(),
        )

private val palDark =
        intArrayOf(
                0xFF93C5FD.toInt(),
                0xFF6EE7B7.toInt(),
                0xFFFCD34D.toInt(),
                0xFFC4B5FD.toInt(),
                0xFFF9A8D4.toInt(),
                0xFFA5B4FC.toInt(),
        )

// ── Screen grid ───────────────────────────────────────────────────────────────

private fun buildScreenGridSurface(
        screenWall: ScreenWall,
        store: ProjectStore,
        drawSplitLines: Boolean,
        flags: PngOverlayFlags
): Surface {
    val wall = screenWall.localOutputRaster()
    val panelW = wall.pixelsWide.toFloat()
    val panelH = (panelW * wall.panelAspect).toFloat()
    val halfH = panelH * 0.5f
    val gridW = wall.manualCanvasWidth ?: wall.pixelWidth
    val gridH = wall.manualCanvasHeight ?: wall.pixelHeight
    val gridOffsetX = wall.manualCanvasOffsetX
    val gridOffsetY = wall.manualCanvasOffsetY

    val surface = Surface.makeRasterN32Premul(gridW, gridH)
    val canvas = surface.canvas

    canvas.save()
    // Shift the wall so the pixel at the manual canvas offset lands at the surface origin. Panels
    // left of or above the offset fall outside the surface.
    canvas.translate(-gridOffsetX.toFloat(), -gridOffsetY.toFloat())

    drawPanelsPng(canvas, wall, panelW, panelH, halfH, palette = flags.panelPalette)
    drawGridLinesPng(canvas, wall, panelW, panelH, halfH)
    drawTileCutoutsPng(canvas, wall, panelW)
    if (flags.labels) drawLabelsPng(canvas, wall, panelW, panelH, halfH)
    if (flags.arMarkers) drawArMarkersPng(canvas, wall, panelW)
    if (drawSplitLines && flags.zones) drawProcessorZonesPng(canvas, wall, panelW, panelH)

    // Restore before the guides, SMPTE, logo, title and coordinate overlays, so they are placed in
    // surface pixels and not shifted by the manual canvas offset.
    canvas.restore()

    if (flags.guides) drawGuideLinesPng(canvas, gridW, gridH)

    if (flags.smpte) {
        drawSmptePng(
                canvas,
                gridW.toFloat(),
                gridH.toFloat(),
                wall.smpteOffsetFX.toFloat() * gridW,
                wall.smpteOffsetFY.toFloat() * gridH,
                wall.smpteScale.toFloat(),
                getOverlayModulePx(wall)
        )
    }

    val logoData = store.exportLogoPng()
    if (flags.logo && logoData != null) {
        drawLogoPng(
                canvas,
                logoData,
                gridW.toFloat(),
                gridH.toFloat(),
                wall.logoOffsetFX.toFloat() * gridW,
                wall.logoOffsetFY.toFloat() * gridH,
                wall.logoScale.toFloat(),
                getOverlayModulePx(wall)
        )
    }

    if (flags.titles)
            drawTitlePillPng(canvas, wall, gridW.toFloat(), gridH.toFloat(), store.walls.value)

    if (flags.coords) {
        val label = "(0, 0)"
        // Scales with panel width but stays between 12 and 24, e.g. panelW 200 gives 30, clamped
        // to 24.
        val fontSize = (panelW * 0.15f).coerceIn(12f, 24f)
        val font = pngFont(fontSize)
        val textPaint = Paint().apply {
            color = 0xFFFFFFFF.toInt()
            isAntiAlias = true
        }
        val pillPaint = Paint().apply { color = 0xCC000000.toInt() }
        val pillX = 4f
        val pillY = 4f
        val textW = font.measureTextWidth(label)
        canvas.drawRect(
                Rect.makeLTRB(
                        pillX,
                        pillY,
                        pillX + textW + 8f,
                        10f + font.size + 8f
                ),
                pillPaint
        )
        canvas.drawString(label, pillX + 4f, pillY + 4f + font.size, font, textPaint)
    }

    // Masking runs last so the black rects also cover any overlay drawn above a disabled tile. The
    // offset translation is applied again because it was restored earlier.
    if (wall.hasTileGaps) {
        canvas.save()
        canvas.translate(-gridOffsetX.toFloat(), -gridOffsetY.toFloat())
        maskDisabledTilesPng(canvas, wall, panelW, panelH, halfH)
        canvas.restore()
    }
    return surface
}

private fun drawProcessorZonesPng(
        canvas: Canvas,
        wall: ScreenWall,
        panelW: Float,
        panelH: Float
) {
    val W = wall.widthPanels
    val heliosZones = wall.canvasSplitRows
    val autoSplits = wall.canvasSplitCols > 1

    val splitCols: List<Int>
    if (heliosZones > 1) {
        // Columns per Helios zone are rounded up, e.g. W=10 and 3 zones give 4, so the splits are
        // at 4 and 8. Splits at or past W are dropped, e.g. W=5 and 4 zones give splits 2 and 4
        // only.
        val zoneCols = Math.ceil(W.toDouble() / heliosZones).toInt()
        splitCols = (1 until heliosZones).mapNotNull { i -> (i * zoneCols).takeIf { it < W } }
    } else {
        splitCols = wall.displayProcessorSplits()
    }

    // Horizontal processor band splits
    val hSplitYs: List<Int>
    if (autoSplits) {
        // At least one row per band. Integer division, e.g. 7 rows and 3 bands give 2, so the
        // splits are at rows 2 and 4.
        val rowsPerZone = maxOf(1, wall.heightRows / wall.canvasSplitCols)
        hSplitYs = (1 until wall.canvasSplitCols).mapNotNull { i -> (i * rowsPerZone).takeIf { it < wall.heightRows } }
    } else {
        hSplitYs = emptyList()
    }

    if (splitCols.isEmpty() && hSplitYs.isEmpty()) return

    val gridH = wall.heightPanels * panelH
    val gridW = W * panelW
    val isAutoOrHelios = heliosZones > 1 || autoSplits
    val lineColor = if (isAutoOrHelios) 0xB3FFFF00.toInt() else 0x8CFFFFFF.toInt()

    val linePaint = Paint().apply {
        color = lineColor
        mode = PaintMode.STROKE
        // Never thinner than 2 px, so splits stay visible on narrow panels.
        strokeWidth = (panelW * 0.04f).coerceAtLeast(2f)
        isAntiAlias = true
    }
    for (col in splitCols) {
        val x = col * panelW
        canvas.drawLine(x, 0f, x, gridH, linePaint)
    }
    for (y in hSplitYs) {
        val py = y * panelH
        canvas.drawLine(0f, py, gridW, py, linePaint)
    }

    val zones = listOf(0) + splitCols
    // With no column splits this still continues when horizontal bands exist, labelling the single
    // zone that spans all columns.
    if (zones.size <= 1 && hSplitYs.isEmpty()) return

    val labelFontSize = (panelW * 0.13f).coerceIn(10f, 40f)
    val labelFont = pngFont(labelFontSize, bold = true)
    val shortName = wall.processorType.shortName
    val isDualHelios = wall.processorType == ProcessorType.MEGAPIXEL_HELIOS &&
            wall.processorRedundancy

    val textPaint = Paint().apply {
        color = lineColor
        isAntiAlias = true
    }
    val pillPaint = Paint().apply { color = 0x73000000 }

    // One pill per column zone, centred along the top edge.
    for ((idx, zoneStart) in zones.withIndex()) {
        val zoneEnd = if (idx + 1 < zones.size) zones[idx + 1] else W
        val zoneCols = zoneEnd - zoneStart
        val midX = (zoneStart + zoneCols / 2f) * panelW
        val label = when {
            heliosZones > 1 -> "Row ${idx + 1}"
            autoSplits -> "Band ${idx + 1}"
            // The redundant processor of each zone is numbered after all primaries, e.g. with 3
            // zones zone 1 reads "P1 & P4".
            isDualHelios -> "$shortName P${idx + 1} & P${idx + 1 + zones.size} · ${zoneCols}c"
            else -> "$shortName P${idx + 1} · ${zoneCols}c"
        }
        val tw = labelFont.measureTextWidth(label)
        val lx = midX - tw / 2f
        canvas.drawRect(Rect.makeXYWH(lx - 4f, 2f, tw + 8f, labelFontSize + 6f), pillPaint)
        canvas.drawString(label, lx, 4f + labelFontSize, labelFont, textPaint)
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
        palette: Pair<Int, Int>? = null
) {
    // Wraps colorIndex onto the six palette entries, so walls with indices 0 and 6 share a colour.
    val paletteOffset = wall.colorIndex % palLight.size
    val paint = Paint()
    val shimmerPaint = Paint()
    for (col in startCol until startCol + numCols) {
        var y = 0f
        for (vRow in 0 until wall.visualRowCount(col)) {
            // Companion rows are always half height. Other rows are half height only when their
            // logical row is a half-height panel.
            val h = if (!wall.isCompanionRow(vRow, col)) {
                if (!wall.isHalfHeightPanel(wall.logicalRow(vRow, col) ?: vRow, col)) panelH else halfH
            } else halfH
            val x = (col - startCol) * panelW
            // A visual row with no logical row takes its parity from row 0 when it is visual row
            // 1, otherwise from the last row.
            val effectiveRow = wall.logicalRow(vRow, col) ?: if (vRow == 1) 0 else wall.heightRows - 1
            val isValid = wall.isColumnWithinCanvas(col) && wall.isVisualRowWithinCanvas(vRow, col)
            // Panels outside the canvas are drawn faded
            val opacity = if (isValid) 0xFF else 0x44
            // Alternating light and dark entries form a checkerboard over logical row and column.
            val isLightSquare = (effectiveRow + col) % 2 == 0
            
            val baseColor = if (palette != null) {
                if (isLightSquare) palette.first else palette.second
            } else {
                if (isLightSquare) palLight[paletteOffset] else palDark[paletteOffset]
            }
            // Keeps the palette RGB and replaces its alpha, e.g. 0xFFBFDBFE at 0x44 becomes
            // 0x44BFDBFE.
            val fill = (baseColor and 0x00FFFFFF) or (opacity shl 24)
            
            paint.color = fill
            canvas.drawRect(Rect.makeXYWH(x, y, panelW, h), paint)
            
            // Shimmer / sheen overlay
            if (isValid) {
                val shimmerColors = intArrayOf(0x40FFFFFF, 0x00FFFFFF)
                // Diagonal sheen over each panel, fading from 25% white at the top-left to
                // transparent.
                shimmerPaint.setShader(Shader.makeLinearGradient(x, y, x + panelW, y + h, shimmerColors, null, GradientStyle.DEFAULT))
                canvas.drawRect(Rect.makeXYWH(x, y, panelW, h), shimmerPaint)
                // Cleared so the reused paint carries no shader after the loop.
                shimmerPaint.setShader(null)
            }
            
            // Rows stack downward, so each row starts where the previous one ended.
            y += h
        }
    }
}

// ── Disabled-tile masking ─────────────────────────────────────────────────────

/** PNG row-stack helpers (screen tile coords = logical [wall] rows). */

private fun rowYAtPng(vRow: Int, col: Int, wall: ScreenWall, panelH: Float, halfH: Float): Float {
    // Sums the heights of the rows above, using the same rule as the panel drawing. For example,
    // with panelH 100, one full row and one half row, vRow 2 starts at 150.
    var y = 0f
    for (r in 0 until vRow) {
        val logRow = wall.logicalRow(r, col) ?: r
        y += if (!wall.isCompanionRow(r, col) && !wall.isHalfHeightPanel(logRow, col)) panelH else halfH
    }
    return y
}

private fun rowHAtPng(vRow: Int, col: Int, wall: ScreenWall, panelH: Float, halfH: Float): Float {
    val logRow = wall.logicalRow(vRow, col) ?: vRow
    return if (!wall.isCompanionRow(vRow, col) && !wall.isHalfHeightPanel(logRow, col)) panelH else halfH
}

/**
 * Covers every disabled tile of [wall] in columns [startCol] until [startCol] + [numCols] with a
 * black rect. [startCol] is 0 for a single-wall grid or the start col of a group tile strip.
 */
private fun maskDisabledTilesPng(
        canvas: Canvas,
        wall: ScreenWall,
        panelW: Float,
        panelH: Float,
        halfH: Float,
        startCol: Int = 0,
        numCols: Int = wall.widthPanels
) {
    if (!wall.hasTileGaps) return
    val black = Paint().apply { color = 0xFF000000.toInt() }
    wall.tileGaps.forEach { g ->
        val cell = g.cell
        if (cell.col >= startCol && cell.col < startCol + numCols) {
            // x is measured from the strip's first column, not from column 0.
            val x = (cell.col - startCol) * panelW
            // Gap placement comes from topUnits and heightUnits in panel-height units, not from
            // the row stack. For example, topUnits 1.5 with panelH 200 gives y 300.
            val y = panelH * g.topUnits
            val h = panelH * g.heightUnits
            canvas.drawRect(Rect.makeXYWH(x, y, panelW, h), black)
        }
    }
}

/**
 * Group stitch: masks the disabled tiles of each wall at its tile's canvas placement, shifted by
 * [baseX]/[baseY].
 */
private fun maskDisabledGroupPng(canvas: Canvas, active: List<ScreenWall>, baseX: Int = 0, baseY: Int = 0) {
    if (active.none { it.hasTileGaps }) return
    val tiles = buildGroupPngTiles(active)
    tiles.forEach { t ->
        val w = t.wall
        // Only walls with gaps are masked; other tiles draw nothing.
        if (!w.hasTileGaps) return@forEach
        val panelW = w.pixelsWide.toFloat()
        // Panel size is derived the same way as in buildScreenGridSurface, so the masks line up
        // with the drawn panels.
        val panelH = panelW * w.panelAspect.toFloat()
        canvas.save()
        // Move the wall's group raster origin to the tile's canvas position, minus the base offset.
        canvas.translate(t.canvasXPx - w.groupRasterOriginX - baseX, t.canvasYPx - w.groupRasterOriginY - baseY)
        maskDisabledTilesPng(canvas, w, panelW, panelH, panelH * 0.5f, t.startCol, t.numCols)
        canvas.restore()
    }
}
