package com.lorlanix.ui.exports

import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.procNumLabel
import com.lorlanix.models.processorGroupKey
import com.lorlanix.routing.WiringAutoRouter
import com.lorlanix.ui.screen.TitlePillGeometry
import com.lorlanix.ui.screenDisplayName
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Font
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PathEffect
import org.jetbrains.skia.RRect
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface
import kotlin.math.ceil


/** Default title-pill scale multiplier for the PNG export. */
private const val PNG_PILL_SCALE = 1.0f

/** Re-encodes the logo as PNG with a soft drop shadow; null if the logo cannot be decoded. */
private fun pngLogoWithShadow(logoBytes: ByteArray, shadowPx: Int): ByteArray? {
    // Undecodable bytes make this return null instead of throwing.
    val orig = runCatching { Image.makeFromEncoded(logoBytes) }.getOrNull() ?: return null
    // Extra margin on every side so the shadow is not clipped
    val pad = shadowPx * 3
    // Pad is three times the shadow size on each side. With shadowPx 8 and a 100×50 logo, the
    // surface is 148×98.
    val surface = Surface.makeRasterN32Premul(orig.width + pad * 2, orig.height + pad * 2)
    val paint = Paint().apply {
        imageFilter = ImageFilter.makeDropShadow(
            shadowPx.toFloat(), shadowPx.toFloat(),
            shadowPx * 0.45f, shadowPx * 0.45f,
            0x3A000000
        )
    }
    surface.canvas.drawImage(orig, pad.toFloat(), pad.toFloat(), paint)
    val outImg = surface.makeImageSnapshot()
    // encodeToData can return null; use closes the Data after its bytes are copied out.
    val outBytes = outImg.encodeToData(EncodedImageFormat.PNG)?.use { it.bytes }
    outImg.close()
    surface.close()
    orig.close()
    return outBytes
}

private fun drawTitlePillPngCore(
    canvas: Canvas,
    name: String,
    resolution: String,
    pillOffsetFX: Double,
    pillOffsetFY: Double,
    pillScale: Double,
    gridW: Float,
    gridH: Float,
    panelPx: Float,
    pillScaleMul: Float = PNG_PILL_SCALE
) {
    // The effective scale stays within 0.3–3.0 whatever the wall's stored value is.
    val effScale = (pillScale.toFloat() * pillScaleMul).coerceIn(0.3f, 3.0f)
    val baseSize = TitlePillGeometry.titleSize(panelPx, effScale)

    val titleFont = pngFont(baseSize, true)
    val resFont   = pngFont(baseSize * 0.65f)

    // Compute pill dimensions from un-scaled measurements
    val hPadFrac = 1.0f
    val vPadFrac = 0.26f
    val unhPad   = baseSize * hPadFrac
    val uvPad    = baseSize * vPadFrac
    val uTitW    = titleFont.measureTextWidth(name)
    val uResW    = resFont.measureTextWidth(resolution)
    val uLH      = baseSize * 1.17f
    val uSH      = baseSize * 0.65f * 1.17f
    val uPillW   = maxOf(uTitW, uResW) + unhPad * 2f
    val uPillH   = uLH + uSH + uvPad * 2f

    // Shrink so the ENTIRE pill fits within the panel block (with a small margin)
    // so it never overlaps neighbouring panels.
    val maxW = gridW * 0.90f
    val maxH = gridH * 0.88f
    // The fit factor is capped at 1, so the pill only ever shrinks. A zero measurement leaves it
    // at 1 instead of dividing by zero. With gridW 200 and uPillW 300, maxW is 180 and fit is 0.6.
    val fit  = minOf(
        1f,
        if (uPillW > 0f) maxW / uPillW else 1f,
        if (uPillH > 0f) maxH / uPillH else 1f
    )
    val sizeF  = baseSize * fit
    val resFS  = sizeF * 0.65f
    val hPad   = sizeF * hPadFrac
    val vPad   = sizeF * vPadFrac

    // Fonts are rebuilt and text re-measured at the fitted size, so the pill is sized from the
    // same text that is drawn.
    val tf     = pngFont(sizeF, true)
    val sf     = pngFont(resFS)

    val titleW = tf.measureTextWidth(name)
    val resW   = sf.measureTextWidth(resolution)
    val titleH = sizeF * 1.17f
    val resH   = resFS  * 1.17f

    val pillW  = maxOf(titleW, resW) + hPad * 2f
    val pillH  = titleH + resH + vPad * 2f
    // A radius of half the height gives fully rounded ends.
    val corner = pillH / 2f
    // Offsets are fractions of the grid size, not pixels.
    val ox     = pillOffsetFX.toFloat() * gridW
    val oy     = pillOffsetFY.toFloat() * gridH
    val pillX  = gridW / 2f - pillW / 2f + ox
    val pillY  = gridH / 2f - pillH / 2f + oy

    // Pill background — dark, semi-opaque
    val pillBg = Paint().apply { color = 0xDD111111.toInt() }
    canvas.drawRRect(
        RRect.makeLTRB(pillX, pillY, pillX + pillW, pillY + pillH, corner),
        pillBg
    )

    val titlePaint = Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true }
    val subPaint   = Paint().apply { color = 0xFFBBBBCC.toInt(); isAntiAlias = true }

    // Center text horizontally with the pill offset, and vertically within the pill
    val textX  = gridW / 2f - titleW / 2f + ox
    val resX   = gridW / 2f - resW / 2f + ox
    // Skia ascent is negative, so subtracting it puts the glyph tops at pillY + vPad rather than
    // the baseline.
    val textY  = pillY + vPad - tf.metrics.ascent
    val resY   = pillY + vPad + titleH - sf.metrics.ascent

    canvas.drawString(name,       textX, textY, tf, titlePaint)
    canvas.drawString(resolution, resX,  resY,  sf, subPaint)
}

private fun drawTitlePillPng(
    canvas: Canvas,
    wall: ScreenWall,
    gridW: Float,
    gridH: Float,
    allWalls: List<ScreenWall> = emptyList(),
    pillScaleMul: Float = PNG_PILL_SCALE
) {
    val name = screenDisplayName(wall, allWalls)
    val canvasW = wall.manualCanvasWidth  ?: wall.pixelWidth
    val canvasH = wall.manualCanvasHeight ?: wall.pixelHeight
    // Removes the space, giving e.g. "1920×1080", the same form as the combined pill.
    val resolution = "${canvasW}× ${canvasH}".replace("× ", "×")
    // Scales panel height from canvas pixels to grid pixels. With pixelsTall 128, gridW 960 and
    // canvasW 1920, this gives 64. The floor of 1 avoids dividing by zero.
    val panelPx = wall.pixelsTall * gridW / canvasW.toFloat().coerceAtLeast(1f)
    drawTitlePillPngCore(canvas, name, resolution, wall.pillOffsetFX, wall.pillOffsetFY,
        wall.pillScale, gridW, gridH, panelPx, pillScaleMul)
}

/** Draw the title pill for a combined group (one pill, all member names joined). */
private fun drawCombinedTitlePillPng(canvas: Canvas, walls: List<ScreenWall>, gridW: Float, gridH: Float, allWalls: List<ScreenWall> = emptyList(), pillScaleMul: Float = PNG_PILL_SCALE) {
    // first() throws on an empty list, so callers must pass at least one wall. Resolution, offset
    // and scale come from this wall only.
    val primary = walls.first()
    val name = walls.joinToString(" + ") { screenDisplayName(it, allWalls) }
    val canvasW = primary.manualCanvasWidth  ?: primary.pixelWidth
    val canvasH = primary.manualCanvasHeight ?: primary.pixelHeight
    val resolution = "$canvasW\u00D7$canvasH"
    val panelPx = primary.pixelsTall * gridW / canvasW.toFloat().coerceAtLeast(1f)
    drawTitlePillPngCore(canvas, name, resolution, primary.pillOffsetFX, primary.pillOffsetFY,
        primary.pillScale, gridW, gridH, panelPx, pillScaleMul)
}

// ── Canvas-split-aware PNG export ─────────────────────────────────────────

/** A panel-column slice of a wall (one canvas region), with its physical placement. */
private data class GroupPngTile(
    val wall: ScreenWall,
    val canvasXPx: Int,   // physical X of this tile within the режим group
    val canvasYPx: Int,   // physical Y of this tile within the режим group
    val startCol: Int,    // first panel column drawn for this wall
    val numCols: Int      // number of panel columns drawn
)

/**
 * Expands each active wall into one or more [GroupPngTile]s:
 *  - horizontal canvas split  → left + right halves, the right half shifted by
 *    canvasSplitOffsetX / canvasSplitOffsetY;
 *  - vertical canvas split    → canvasSplitRows horizontal stacked rows;
 *  - otherwise                → a single whole wall.
 * Row stepping uses canvasRowSpacingY.
 */
private fun buildGroupPngTiles(active: List<ScreenWall>): List<GroupPngTile> {
    val tiles = mutableListOf<GroupPngTile>()
    active.forEach { wall ->
        val hs = wall.canvasSplitCol
        when {
            // Splits only when the column lies strictly inside the wall. With hs 4 and pixelsWide
            // 128, the right half starts 512 px right of groupPanelCol, plus canvasSplitOffsetX.
            hs != null && hs > 0 && hs < wall.widthPanels -> {
                tiles += GroupPngTile(wall, wall.groupPanelCol,
                    wall.groupCanvasY, 0, hs)
                tiles += GroupPngTile(wall,
                    wall.groupPanelCol + hs * wall.pixelsWide + wall.canvasSplitOffsetX,
                    wall.groupCanvasY + wall.canvasSplitOffsetY,
                    hs, wall.widthPanels - hs)
            }
            wall.canvasSplitRows > 1 -> {
                // Ceiling division, so the last row may be short: 10 panels over 3 rows gives 4, 4
                // and 2 columns. With 5 panels over 4 rows (2 per row) the fourth row would start
                // at column 6, so nc is negative and that row is skipped.
                val cpr = ceil(wall.widthPanels.toDouble() / wall.canvasSplitRows).toInt()
                // A groupCanvasY of 0 counts as unset and falls back to groupPanelRow, so a wall
                // placed exactly at canvas Y 0 takes its panel-row value instead.
                val baseY = if (wall.groupCanvasY != 0) wall.groupCanvasY else wall.groupPanelRow
                repeat(wall.canvasSplitRows) { row ->
                    val startCol = row * cpr
                    val nc = minOf(cpr, wall.widthPanels - startCol)
                    if (nc <= 0) return@repeat
                    tiles += GroupPngTile(wall, wall.groupPanelCol,
                        baseY + row * (wall.pixelHeight + wall.canvasRowSpacingY), startCol, nc)
                }
            }
            else -> {
                val effY = if (wall.groupCanvasY != 0) wall.groupCanvasY else wall.groupPanelRow
                tiles += GroupPngTile(wall, wall.groupPanelCol, effY, 0, wall.widthPanels)
            }
        }
    }
    return tiles
}

/** Draw the walls of one режим group at canvas-split-aware offsets (so split canvases render). */
private fun drawGroupWallsRemapped(
    canvas: Canvas,
    active: List<ScreenWall>,
    flags: PngOverlayFlags,
    baseX: Int = 0,
    baseY: Int = 0
) {
    buildGroupPngTiles(active).forEach { tile ->
        val wall = tile.wall
        val panelW = wall.pixelsWide.toFloat()
        val panelH = panelW * wall.panelAspect.toFloat()
        val panelHHalf = panelH / 2f
        // The save/restore pair keeps each tile's translate from carrying into the next tile.
        canvas.save()
        // Shifts each tile so the group's base and the wall's manual canvas offset map to the
        // export origin.
        canvas.translate(
            (tile.canvasXPx - wall.manualCanvasOffsetX - baseX).toFloat(),
            (tile.canvasYPx - wall.manualCanvasOffsetY - baseY).toFloat()
        )
        drawPanelsPng(canvas, wall, panelW, panelH, panelHHalf, tile.startCol, tile.numCols)
        drawGridLinesPng(canvas, wall, panelW, panelH, panelHHalf, tile.startCol, tile.numCols)
        if (flags.guides) drawGuideLinesPng(canvas, tile.numCols * wall.pixelsWide, wall.pixelHeight)
        if (flags.labels) drawLabelsPng(canvas, wall, panelW, panelH, panelHHalf, tile.startCol, tile.numCols)
        canvas.restore()
    }
}

/** Build the proc‑number lookup for a режим group from the processor configs. */
private fun pngProcNumberFor(group: List<ScreenWall>, configs: List<ProcessorConfig>): (Int) -> Double {
    if (configs.isEmpty()) return { idx -> defaultPngProcNumber(idx) }
    // The key comes from the first non-empty wall; it is null when every wall is empty.
    val gk = group.firstOrNull { !it.isEmpty }?.let {
        processorGroupKey(it.subgroupID, it.processorGroupID, it.id)
    }
    return { idx -> pngProcNumberForGroup(gk, configs, idx) }
}

/** Draws dashed dividers between processor zones and a "P<n>" label on each zone. */
private fun drawGroupProcessorZonesPng(
    canvas: Canvas,
    active: List<ScreenWall>,
    canvasW: Int,
    canvasH: Int,
    baseX: Int = 0,
    procNumberFor: ((Int) -> Double)? = null
) {
    // Split-aware zones in physical coordinates.
    val zones = WiringAutoRouter.processorZonesPhysical(active)
    // With one zone or none there are no dividers, so nothing is drawn, labels included.
    if (zones.size <= 1) return

    val zoneColor = 0xE6FFEB3B.toInt()
    // Dash and gap lengths grow with canvas width, but never fall below 6 and 4 px.
    val dash = floatArrayOf(
        (canvasW * 0.006f).coerceAtLeast(6f),
        (canvasW * 0.004f).coerceAtLeast(4f)
    )

    val divPaint = Paint().apply {
        color       = zoneColor
        mode        = PaintMode.STROKE
        isAntiAlias = true
        strokeWidth = (canvasW * 0.0016f).coerceIn(2f, 8f)
        pathEffect  = PathEffect.makeDash(dash, 0f)
    }
    for (i in 0 until zones.size - 1) {
        // Each divider sits midway across the gap between one zone's right edge and the next
        // zone's left edge.
        val gapMid = (zones[i].maxX + zones[i + 1].minX) / 2f
        val x = gapMid - baseX
        canvas.drawLine(x, 0f, x, canvasH.toFloat(), divPaint)
    }

    // Top-left pill label for each zone.
    val fontSize = (canvasH * 0.05f).coerceIn(12f, 60f)
    val font  = pngFont(fontSize, bold = true)
    val txt   = Paint().apply { color = zoneColor; isAntiAlias = true }
    val bg    = Paint().apply { color = 0x99000000.toInt() }
    zones.forEach { zone ->
        val procIdx = zone.processorIndex
        // Without a lookup, processors are numbered from 1.
        val procNum = procNumberFor?.invoke(procIdx) ?: (procIdx + 1).toDouble()
        val label = "P" + procNumLabel(procNum)
        val lx = zone.minX - baseX + 6f
        val lw = font.measureTextWidth(label)
        canvas.drawRect(Rect.makeXYWH(lx - 3f, 3f, lw + 6f, fontSize + 6f), bg)
        canvas.drawString(label, lx, 3f + fontSize, font, txt)
    }
}
