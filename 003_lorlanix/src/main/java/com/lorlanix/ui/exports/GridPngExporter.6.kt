/*
 * Renders groups of screen walls into PNG bytes with Skia. renderGroupCombinedPngBytes paints one
 * group's walls onto a single raster canvas sized by a ProcessorGroup. It then adds the SMPTE
 * pattern, logo, per-wall titles, coordinates and processor zones, each only when its
 * PngOverlayFlags flag is set. renderCompositeAllGroupsPng renders each group, decodes the result
 * once to measure it, then decodes it again to draw it scaled into a grid cell. Both functions
 * encode a snapshot of the surface to PNG and close the snapshot and surface before returning.
 */
package com.lorlanix.ui.exports

import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.screenDisplayName
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

/**
 * Returns null when every wall is empty or when PNG encoding yields no data.
 */
private fun renderGroupCombinedPngBytes(
    group: List<ScreenWall>,
    logoPng: ByteArray?,
    flags: PngOverlayFlags,
    allWalls: List<ScreenWall> = emptyList(),
    configs: List<ProcessorConfig> = emptyList()
): ByteArray? {
    val active = group.filter { !it.isEmpty }
    if (active.isEmpty()) return null

    // The group is keyed by the first active wall's processorGroupID, and its canvas size comes
    // from the non-empty walls only.
    val pg = ProcessorGroup(active.first().processorGroupID, active)
    // coerceAtLeast(1) keeps the raster surface size positive when the group reports zero width or
    // height.
    val canvasW = pg.getCanvasPixelWidth().coerceAtLeast(1)
    val canvasH = pg.getCanvasPixelHeight().coerceAtLeast(1)

    val surface   = Surface.makeRasterN32Premul(canvasW, canvasH)
    val canvasApi = surface.canvas
    canvasApi.clear(0xFF111111.toInt())

    drawGroupWallsRemapped(canvasApi, active, flags)

    // Overlay offsets and scales come only from the first active wall; fractional offsets are
    // scaled by canvas size, e.g. smpteOffsetFX 0.25 on a 1920-wide canvas gives 480.
    val ovP = active.first()
    if (flags.smpte) {
        drawSmptePng(canvasApi, canvasW.toFloat(), canvasH.toFloat(),
            ovP.smpteOffsetFX.toFloat() * canvasW, ovP.smpteOffsetFY.toFloat() * canvasH,
            ovP.smpteScale.toFloat())
    }
    if (flags.logo && logoPng != null) {
        drawLogoPng(canvasApi, logoPng, canvasW.toFloat(), canvasH.toFloat(),
            ovP.logoOffsetFX.toFloat() * canvasW, ovP.logoOffsetFY.toFloat() * canvasH,
            ovP.logoScale.toFloat())
    }

    val coordBgPaint = Paint().apply { color = 0xCC000000.toInt() }
    val coordPaint   = Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true }

    // A mirrored group of several walls gets one combined title pill, drawn on its first wall.
    val mirrorCluster: List<ScreenWall>? =
        if (active.first().groupMirrorMode && active.size > 1) active else null

    if (flags.titles || flags.coords) {
        active.forEach { wall ->
            canvasApi.save()
            // Shifting to the wall's panel position minus its manual offset lets titles and
            // coordinates be drawn in wall-local space; save and restore undo the shift for each
            // wall.
            canvasApi.translate(
                (wall.groupPanelCol - wall.manualCanvasOffsetX).toFloat(),
                (wall.groupPanelRow - wall.manualCanvasOffsetY).toFloat(),
            )
            // A manual canvas size, when set, takes precedence over the wall's pixel size.
            val cw = (wall.manualCanvasWidth  ?: wall.pixelWidth).toFloat()
            val ch = (wall.manualCanvasHeight ?: wall.pixelHeight).toFloat()

            if (flags.titles) {
                if (mirrorCluster != null) {
                    if (wall === mirrorCluster.first()) drawCombinedTitlePillPng(canvasApi, mirrorCluster, cw, ch, allWalls, 1f)
                } else {
                    drawTitlePillPng(canvasApi, wall, cw, ch, allWalls, 1f)
                }
            }
            if (flags.coords) {
                // Font size is 15% of pixelsWide clamped to 12–24, e.g. 100 gives 15 and 200 gives
                // 24.
                val coordFont = pngFont((wall.pixelsWide * 0.15f).coerceIn(12f, 24f))
                val coordText = "(${wall.groupPanelCol}, ${wall.groupPanelRow})"
                val tw        = coordFont.measureTextWidth(coordText)
                // The backing box starts 4 px in and extends 8 px past the measured text, which is
                // drawn at x 8.
                canvasApi.drawRect(
                    Rect.makeLTRB(4f, 4f, tw + 12f, coordFont.size + 10f),
                    coordBgPaint,
                )
                canvasApi.drawString(coordText, 8f, coordFont.size + 4f, coordFont, coordPaint)
            }
            canvasApi.restore()
        }
    }

    // Zones are drawn last, so they appear above walls, overlays and labels.
    if (flags.zones) drawGroupProcessorZonesPng(canvasApi, active, canvasW, canvasH, procNumber = pngProcNumberFor(active, configs))

    val outImg   = surface.makeImageSnapshot()
    // use releases the encoded Data after its bytes are copied out.
    val outBytes = outImg.encodeToData(EncodedImageFormat.PNG)?.use { it.bytes }
    outImg.close(); surface.close()
    return outBytes
}

// Lays out every group's render in a grid of one or two columns, with the group's label under each cell.
private fun renderCompositeAllGroupsPng(
    groups: List<List<ScreenWall>>,
    logoPng: ByteArray?,
    flags: PngOverlayFlags,
    allWalls: List<ScreenWall> = emptyList(),
    configs: List<ProcessorConfig> = emptyList()
): ByteArray? {
    data class Cell(val bytes: ByteArray, val scaledH: Int, val label: String)

    val CELL_W = 2048; val PAD = 28; val LABEL_H = 48
    // A single group gets one column; any other count gets two.
    val cols = if (groups.size == 1) 1 else 2

    val cells = groups.mapNotNull { group ->
        val active = group.filter { !it.isEmpty }
        if (active.isEmpty()) return@mapNotNull null
        // Multi-wall groups use the combined render; a lone wall uses renderSingleWallPng.
        val bytes = (if (active.size > 1) renderGroupCombinedPngBytes(active, logoPng, flags, allWalls, configs)
                    else renderSingleWallPng(active.first(), logoPng, flags, allWalls))
                    ?: return@mapNotNull null
        // This decode only measures the render; a failed decode drops the group.
        val img = runCatching { Image.makeFromEncoded(bytes) }.getOrNull() ?: return@mapNotNull null
        // Height keeps the aspect ratio at CELL_W, e.g. 1920x1080 gives 1080*2048/1920 = 1152;
        // Long math avoids overflow.
        val scaledH = if (img.width > 0) ((img.height.toLong() * CELL_W / img.width).toInt()).coerceAtLeast(1) else CELL_W
        img.close()
        val label = active.firstNotNullOfOrNull { it.groupName.takeIf(String::isNotEmpty) }
            ?: active.firstNotNullOfOrNull { it.name.takeIf(String::isNotEmpty) }
            ?: screenDisplayName(active.first(), allWalls)
        Cell(bytes, scaledH, label)
    }
    if (cells.isEmpty()) return null

    // Ceiling division, e.g. 5 cells in 2 columns gives 3 rows.
    val numRows    = (cells.size + cols - 1) / cols
    // A row is as tall as its tallest cell; the empty slot in an odd last row is skipped.
    val rowHeights = (0 until numRows).map { row ->
        (0 until cols).mapNotNull { col -> cells.getOrNull(row * cols + col)?.scaledH }.maxOrNull() ?: 0
    }
    val totalW = PAD + cols * (CELL_W + PAD)
    // Each row adds PAD above and LABEL_H below, e.g. two rows of 1152 give 28 + 2*76 + 2304 =
    // 2484.
    val totalH = PAD + numRows * (PAD + LABEL_H) + rowHeights.sum()

    val surface   = Surface.makeRasterN32Premul(totalW, totalH)
    val canvasApi = surface.canvas
    canvasApi.clear(0xFF0D0D0D.toInt())

    val labelFont  = pngFont(22f, bold = true)
    val labelPaint = Paint().apply { color = 0xFFCCCCCC.toInt(); isAntiAlias = true }

    cells.forEachIndexed { idx, cell ->
        val col = idx % cols; val row = idx / cols
        val x   = PAD + col * (CELL_W + PAD)
        var y   = PAD + (0 until row).sumOf { rowHeights[it] + PAD + LABEL_H }
        val ch  = cell.scaledH
        // The stored bytes are decoded again and stretched to CELL_W by scaledH; if decoding
        // fails, the label is still drawn.
        runCatching { Image.makeFromEncoded(cell.bytes) }.getOrNull()?.let { img ->
            canvasApi.drawImageRect(img,
                Rect.makeXYWH(x.toFloat(), y.toFloat(), CELL_W.toFloat(), ch.toFloat()))
        }
        val lw = labelFont.measureTextWidth(cell.label)
        // The label is centered under the image, with its baseline at 68% of the label band.
        canvasApi.drawString(cell.label, x + (CELL_W - lw) / 2f, y + ch + LABEL_H * 0.68f,
            labelFont, labelPaint)
    }

    val outImg   = surface.makeImageSnapshot()
    val outBytes = outImg.encodeToData(EncodedImageFormat.PNG)?.use { it.bytes }
    outImg.close(); surface.close()
    return outBytes
}
