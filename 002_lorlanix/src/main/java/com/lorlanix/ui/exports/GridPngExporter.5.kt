package com.lorlanix.ui.exports

import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.groupRasterOriginX
import com.lorlanix.models.groupRasterOriginY
import com.lorlanix.models.hasVisibleOutput
import com.lorlanix.models.localOutputRaster
import com.lorlanix.models.processorGroupKey
import com.lorlanix.models.procNumLabel
import com.lorlanix.routing.WiringAutoRouter
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlin.math.ceil
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PathEffect
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

/**
 * Draws the SMPTE/logo overlays, title pills and coordinate labels of a group canvas,
 * honouring the user's overlay flags.
 */
private fun drawGroupOverlays(
    canvas: org.jetbrains.skia.Canvas,
    active: List<ScreenWall>,
    flags: PngOverlayFlags,
    allWalls: List<ScreenWall>,
    logoPng: ByteArray?,
    canvasW: Int,
    canvasH: Int,
    memberOriginOffset: (ScreenWall) -> Pair<Float, Float> = { 0f to 0f },
    memberBoxSize: (ScreenWall) -> Pair<Float, Float> =
        { w -> w.widthCm.coerceAtLeast(0.01f) to w.derivedHeightCm.coerceAtLeast(0.01f) },
) {
    // Logo + SMPTE: per stitched cluster, or across the whole canvas when there is none.
    val clusters = singleRasterClusters(active)
    val clusteredIds = clusters.flatten().map { it.id }.toSet()
    // Without clusters the first active wall's overlay settings apply to the whole canvas; callers
    // must pass a non-empty list, since first() throws on empty.
    if (clusters.isEmpty()) {
        // No stitched clusters: the whole canvas carries the overlays of the first wall.
        val ovP = active.first()
        if (flags.smpte) {
            drawSmptePng(
                canvas, canvasW.toFloat(), canvasH.toFloat(),
                ovP.smpteOffsetFX.toFloat() * canvasW, ovP.smpteOffsetFY.toFloat() * canvasH,
                ovP.smpteScale.toFloat(), ovP.overlayModulePx
            )
        }
        if (flags.logo && logoPng != null) {
            drawLogoPng(
                canvas, logoPng, canvasW.toFloat(), canvasH.toFloat(),
                ovP.logoOffsetFX.toFloat() * canvasW, ovP.logoOffsetFY.toFloat() * canvasH,
                ovP.logoScale.toFloat(), ovP.overlayModulePx
            )
        }
    } else {
        clusters.forEach { cluster ->
            val b = groupBoundsPx(cluster)
            val bw = b.right - b.left
            val bh = b.bottom - b.top
            val primary = cluster.first()
            // Each cluster draws in its own translated frame; restore keeps the next cluster at
            // the canvas origin.
            canvas.save()
            canvas.translate(b.left, b.top)
            if (flags.smpte) {
                drawSmptePng(
                    canvas, bw, bh,
                    primary.smpteOffsetFX.toFloat() * bw, primary.smpteOffsetFY.toFloat() * bh,
                    primary.smpteScale.toFloat(), primary.overlayModulePx
                )
            }
            if (flags.logo && logoPng != null) {
                drawLogoPng(
                    canvas, logoPng, bw, bh,
                    primary.logoOffsetFX.toFloat() * bw, primary.logoOffsetFY.toFloat() * bh,
                    primary.logoScale.toFloat(), primary.overlayModulePx
                )
            }
            canvas.restore()
        }
    }

    // Title pills + coordinate labels.
    if (!flags.titles && !flags.coords) return
    val coordPaint = org.jetbrains.skia.Paint().apply {
        color = 0xFFFFFFFF.toInt()
        isAntiAlias = true
    }
    val coordBgPaint = org.jetbrains.skia.Paint().apply {
        color = 0xCC000000.toInt()
    }
    // One combined title pill and coordinate label per cluster, at the cluster's origin.
    clusters.forEach { cluster ->
        val b = groupBoundsPx(cluster)
        canvas.save()
        canvas.translate(b.left, b.top)
        if (flags.titles) drawCombinedTitlePillPng(canvas, cluster, b.right - b.left, b.bottom - b.top, allWalls, 1.0f)
        // Drawing sits at the translated origin, while the printed coordinates are the cluster's
        // canvas position.
        if (flags.coords) drawGroupOverlaysDrawCoord(canvas, coordBgPaint, coordPaint, 0f, 0f, cluster.first().pixelsWide, b.left.toInt(), b.top.toInt())
        canvas.restore()
    }

    // Singles: every visible member outside a cluster gets its own pill and label.
    active.forEach { member ->
        if (member.id in clusteredIds || !member.hasVisibleOutput) return@forEach
        val (offX, offY) = memberOriginOffset(member)
        val wall = localOutputRaster(member)
        canvas.save()
        canvas.translate(wall.groupPanelCol - offX, wall.groupPanelRow - offY)
        if (flags.titles) {
            // The default box size clamps each side to at least 0.01 so a zero-sized wall still
            // yields a box.
            val (bw, bh) = memberBoxSize(wall)
            drawTitlePillPng(canvas, wall, bw, bh, allWalls, 1.0f)
        }
        if (flags.coords) drawGroupOverlaysDrawCoord(
            canvas,
            coordBgPaint,
            coordPaint,
            0f,
            0f,
            wall.pixelsWide,
            wall.groupPanelCol,
            wall.groupPanelRow
        )
        canvas.restore()
    }
}

/**
 * Splits each wall into the tiles it occupies on the group canvas: two tiles for a
 * column split, one tile per row for a row split, otherwise the whole wall.
 */
private fun buildGroupPngTiles(active: List<ScreenWall>): List<GroupPngTile> {
    val tiles = mutableListOf<GroupPngTile>()
    for (w in active) {
        val splitCol = w.canvasSplitCol
        // A column split applies only when 0 < splitCol < widthPanels; any other value falls
        // through to the row-split or whole-wall cases.
        if (splitCol != null && splitCol > 0 && splitCol < w.widthPanels) {
            tiles.add(GroupPngTile(w, w.groupPanelCol, w.groupCanvasY, 0, splitCol))
            tiles.add(
                GroupPngTile(
                    w,
                    w.groupPanelCol + splitCol * w.pixelsWide + w.canvasSplitOffsetX,
                    w.groupCanvasY + w.canvasSplitOffsetY,
                    splitCol,
                    w.widthPanels - splitCol
                )
            )
            continue
        }
        if (w.canvasSplitRows > 1) {
            // Columns per row, rounded up so every panel lands in some row.
            val cpr = ceil(w.widthPanels.toDouble() / w.canvasSplitRows).toInt()
            // A groupCanvasY of 0 counts as unset, so a wall placed exactly at y 0 falls back to
            // groupPanelRow.
            val baseY = if (w.groupCanvasY != 0) w.groupCanvasY else w.groupPanelRow
            for (i in 0 until w.canvasSplitRows) {
                val sc = i * cpr
                val nc = min(cpr, w.widthPanels - sc)
                // Rounding up can leave trailing rows empty, e.g. 5 panels over 4 rows gives rows
                // of 2, 2 and 1, so fewer tiles than canvasSplitRows can be emitted.
                if (nc <= 0) break
                tiles.add(
                    GroupPngTile(w, w.groupPanelCol, baseY + i * (w.pixelHeight + w.canvasRowSpacingY), sc, nc)
                )
            }
            continue
        }
        // Same rule as above: groupCanvasY 0 means use groupPanelRow.
        val effY = if (w.groupCanvasY != 0) w.groupCanvasY else w.groupPanelRow
        tiles.add(GroupPngTile(w, w.groupPanelCol, effY, 0, w.widthPanels))
    }
    return tiles
}

/**
 * Draws every tile of the group at its canvas position, shifted by [baseX]/[baseY].
 */
private fun drawGroupWallsRemapped(
    canvas: Canvas,
    active: List<ScreenWall>,
    flags: PngOverlayFlags,
    baseX: Int = 0,
    baseY: Int = 0,
) {
    for (tile in buildGroupPngTiles(active)) {
        val w = tile.wall
        val panelW = w.pixelsWide.toFloat()
        // Panel height follows from width and aspect, e.g. 128 px at aspect 0.5 gives 64 px.
        val panelH = panelW * w.panelAspect.toFloat()
        val halfH = panelH * 0.5f
        canvas.save()
        // Tile positions are in group-raster space, so subtracting the wall's raster origin and
        // the base offset maps them onto this canvas.
        canvas.translate(
            (tile.canvasXPx - w.groupRasterOriginX - baseX).toFloat(),
            (tile.canvasYPx - w.groupRasterOriginY - baseY).toFloat()
        )
        drawPanelsPng(canvas, w, panelW, panelH, halfH, tile.startCol, tile.numCols)
        drawGridLinesPng(canvas, w, panelW, panelH, halfH, tile.startCol, tile.numCols)
        if (flags.labels) drawLabelsPng(canvas, w, panelW, panelH, halfH, tile.startCol, tile.numCols, active)
        if (flags.arMarkers) drawArMarkersPng(canvas, w, panelW, tile.startCol, tile.numCols)
        canvas.restore()
    }
}

/**
 * Maps a zone's processor index to the processor number shown on its badge.
 * Without configured processors the number is simply index + 1.
 */
private fun pngProcNumberFor(group: List<ScreenWall>, configs: List<ProcessorConfig>): (Int) -> Double {
    if (configs.isEmpty()) return { it + 1.0 }
    val primary = group.firstOrNull { !it.isEmpty }
    // gk is null when every wall is empty, and only configs whose groupKey is also null then
    // match.
    val gk = primary?.let { processorGroupKey(it.subgroupID, it.processorGroupID, it.id) }
    return { idx ->
        configs.filter { it.groupKey == gk }.getOrNull(idx)?.number ?: (idx + 1).toDouble()
    }
}

/**
 * Draws dashed dividers between adjacent processor zones and a "P<number>" badge per
 * zone. Nothing is drawn when the group has at most one zone. [procNumberFor] maps a
 * zone's processor index to its processor number; when null, index + 1 is used.
 */
private fun drawGroupProcessorZonesPng(
    canvas: Canvas,
    active: List<ScreenWall>,
    canvasW: Int,
    canvasH: Int,
    baseX: Int = 0,
    procNumberFor: ((Int) -> Double)? = null,
) {
    val zones = WiringAutoRouter.processorZonesPhysical(active)
    // With zero or one zone there is no boundary, so neither dividers nor badges are drawn.
    if (zones.size <= 1) return
    val zoneArgb = 0xE6FFEB3B.toInt()
    // Dashes scale with width but have floors: at 3840 px they are about 23/15 px with a 6.1 px
    // stroke, and at 1000 px they clamp to 6/4 px with a 2 px stroke.
    val dashOn = (canvasW * 0.006f).coerceAtLeast(6f)
    val dashOff = (canvasW * 0.004f).coerceAtLeast(4f)
    val linePaint = Paint().apply {
        color = zoneArgb
        mode = PaintMode.STROKE
        isAntiAlias = true
        strokeWidth = (canvasW * 0.0016f).coerceIn(2f, 8f)
        pathEffect = PathEffect.makeDash(floatArrayOf(dashOn, dashOff), 0f)
    }
    // Divider halfway between one zone's right edge and the next zone's left edge.
    for (i in 0 until zones.size - 1) {
        // For example, zones ending at 1920 and starting at 2000 get a divider at x 1960 before
        // the base shift.
        val x = (zones[i].maxX + zones[i + 1].minX) / 2f - baseX
        canvas.drawLine(x, 0f, x, canvasH.toFloat(), linePaint)
    }
    // Font size is 5% of height within 12 to 60, so 1080 px gives 54 and 2160 px clamps to 60.
    val fs = (canvasH * 0.05f).coerceIn(12f, 60f)
    val font = pngFont(fs, true)
    val textPaint = Paint().apply {
        color = zoneArgb
        isAntiAlias = true
    }
    val pillPaint = Paint().apply {
        color = 0x99000000.toInt()
    }
    for (zone in zones) {
        val procNum = if (procNumberFor != null) procNumberFor(zone.processorIndex) else (zone.processorIndex + 1).toDouble()
        val label = "P" + procNumLabel(procNum)
        val x = zone.minX - baseX + 6f
        val tw = font.measureTextWidth(label)
        canvas.drawRect(Rect.makeXYWH(x - 3f, 3f, tw + 6f, fs + 6f), pillPaint)
        canvas.drawString(label, x, 3f + fs, font, textPaint)
    }
}

suspend fun exportCombinedGroupPng(
    group: List<ScreenWall>,
    store: ProjectStore
) = withContext(Dispatchers.IO) {
    // Empty walls never reach the canvas; if none remain, no dialog is shown.
    val active = group.filter { !it.isEmpty }
    if (active.isEmpty()) return@withContext

    val pg = ProcessorGroup(active.first().processorGroupID, active)
    // Both sides are at least 1 so the raster surface always has a non-zero size.
    val canvasW = pg.canvasPixelWidth.coerceAtLeast(1)
    val canvasH = pg.canvasPixelHeight.coerceAtLeast(1)
    // With no group name, member names are joined, e.g. "Left_Screen" when the second name is
    // blank.
    val groupName = active.firstNotNullOfOrNull { it.groupName.takeIf { n -> n.isNotEmpty() } }
        ?: active.joinToString("_") { it.name.ifEmpty { "Screen" } }

    val dialog = FileDialog(null as Frame?, "Save Combined Grid PNG", FileDialog.SAVE)
    dialog.file = "${groupName}_Combined.png"
    dialog.isVisible = true
    // A cancelled dialog leaves file null, and nothing is rendered or written.
    val file = dialog.file ?: return@withContext

    val outFile = File(dialog.directory, file).let {
        // The extension check ignores case, so "grid" becomes "grid.png" while "grid.PNG" is kept.
        if (it.name.endsWith(".png", ignoreCase = true)) it else File(it.parent, it.name + ".png")
    }

    val logoPng = exportLogoPng(store)
    val flags = pngOverlayFlags(store)

    val surface = Surface.makeRasterN32Premul(canvasW, canvasH)
    val canvas = surface.canvas
    canvas.clear(0xFF111111.toInt())

    drawGroupWallsRemapped(canvas, active, flags)

    if (flags.guides) drawGuideLinesPng(canvas, canvasW, canvasH)
    drawGroupOverlays(
        canvas,
        active,
        flags,
        store.walls.value,
        logoPng,
        canvasW,
        canvasH
    )
    if (flags.zones) drawGroupProcessorZonesPng(canvas, active, canvasW, canvasH, procNumberFor = pngProcNumberFor(active, store.processorConfigs.value))
    // The mask runs after walls, guides, overlays and zones, so it paints over all of them.
    maskDisabledGroupPng(canvas, active)

    val image = surface.makeImageSnapshot()
    val pngData = image.encodeToData(EncodedImageFormat.PNG)
    // If encoding returns null, no file is written and nothing is reported.
    if (pngData != null) {
        outFile.writeBytes(pngData.bytes)
        pngData.close()
    }

    // Image and surface hold native Skia memory, so they are closed after the bytes are written.
    image.close()
    surface.close()
}
