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
 * Renders all non-empty walls in [group] combined into a single PNG at the
 * group's full canvas resolution.  Guide lines, overlays, and processor zone
 * borders are drawn once for the whole group — not per-panel.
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
    val pg = ProcessorGroup(active.first().processorGroupID, active)
    // Each side is at least 1 px so the raster surface always gets positive dimensions, even for a
    // group that reports a zero-size canvas.
    val canvasW = pg.canvasPixelWidth.coerceAtLeast(1)
    val canvasH = pg.canvasPixelHeight.coerceAtLeast(1)
    val surface = Surface.makeRasterN32Premul(canvasW, canvasH)
    val canvas = surface.canvas
    canvas.clear(0xFF111111.toInt())

    drawGroupWallsRemapped(canvas, active, flags)
    if (flags.guides) drawGuideLinesPng(canvas, canvasW, canvasH)

    drawGroupOverlays(
        canvas, active, flags, allWalls, logoPng, canvasW, canvasH,
        loadOverlay = ::readOverlayImage,
        loadElement = ::readElementOverlayImage
    )

    if (flags.zones) {
        val procNumFor = pngProcNumberFor(active, configs)
        drawGroupProcessorZonesPng(canvas, active, canvasW, canvasH, procNumFor = procNumFor)
    }

    // The disabled mask runs last so it covers walls, overlays and zone borders alike.
    maskDisabledGroupPng(canvas, active)

    val image = surface.makeImageSnapshot()
    val bytes = image.encodeToData(EncodedImageFormat.PNG)?.use { it.bytes }
    image.close()
    surface.close()
    return bytes
}

/**
 * Composites **all** screen-wall groups onto one grid PNG, each group labelled
 * below its panel.
 *
 * Layout: up to 2 groups per row, each group scaled to 2048 px wide.
 */
private fun renderCompositeAllGroupsPng(
    groups: List<List<ScreenWall>>,
    logoPng: ByteArray?,
    flags: PngOverlayFlags,
    allWalls: List<ScreenWall> = emptyList(),
    configs: List<ProcessorConfig> = emptyList()
): ByteArray? {
    val CELL_W = 2048
    val PAD    = 28
    val LABEL_H = 48
    // Two columns at 2048 px each (28 + 2×(2048 + 28) = 4180 px wide).
    val cols = when {
        groups.size == 1 -> 1
        else             -> 2
    }

    data class Cell(val bytes: ByteArray, val scaledH: Int, val label: String)

    val cells = groups.mapNotNull { group ->
        val active = group.filter { !it.isEmpty }
        if (active.isEmpty()) return@mapNotNull null
        val bytes = if (active.size > 1)
            renderGroupCombinedPngBytes(active, logoPng, flags, allWalls, configs)
        else
            renderSingleWallPng(active.first(), logoPng, flags, allWalls)
        if (bytes == null) return@mapNotNull null
        val img = runCatching { Image.makeFromEncoded(bytes) }.getOrNull()
            ?: return@mapNotNull null
        /**
         * Long math keeps height × 2048 from overflowing Int. For example, a 4096×1152 render
         * gives 1152 × 2048 / 4096 = 576. A zero width falls back to a square 2048 cell.
         */
        val scaledH = if (img.width > 0)
            (img.height.toLong() * CELL_W / img.width).toInt().coerceAtLeast(1)
        else CELL_W
        /**
         * Label order is the first non-empty group name, then the first non-empty wall name, then
         * the display name.
         */
        val label = active.firstNotNullOfOrNull { it.groupName.takeIf { g -> g.isNotEmpty() } }
            ?: active.firstNotNullOfOrNull { it.name.takeIf { n -> n.isNotEmpty() } }
            ?: screenDisplayName(active.first(), allWalls)
        Cell(bytes, scaledH, label)
    }
    if (cells.isEmpty()) return null

    // Ceiling division, so 3 cells in 2 columns take 2 rows.
    val rows        = (cells.size + cols - 1) / cols
    // Each row is as tall as its tallest cell. The last row may be partly filled, hence getOrNull.
    val rowHeights  = (0 until rows).map { r ->
        (0 until cols).mapNotNull { c -> cells.getOrNull(r * cols + c)?.scaledH }.maxOrNull() ?: 0
    }
    val totalW = PAD + cols * (CELL_W + PAD)
    // For example, two rows of 576 and 1024 px give 28 + 2 × (28 + 48) + 1600 = 1780 px.
    val totalH = PAD + rows * (PAD + LABEL_H) + rowHeights.sum()

    val surface = Surface.makeRasterN32Premul(totalW, totalH)
    val canvas  = surface.canvas
    canvas.clear(0xFF0D0D0D.toInt())

    val labelFont  = pngFont(22f, bold = true)
    val labelPaint = Paint().apply { color = 0xFFCCCCCC.toInt(); isAntiAlias = true }

    cells.forEachIndexed { idx, cell ->
        val col    = idx % cols
        val row    = idx / cols
        val x      = PAD + col * (CELL_W + PAD)
        val y      = PAD + (0 until row).sumOf { rowHeights[it] + PAD + LABEL_H }
        val scaledH = cell.scaledH
        // If the image fails to decode, its slot is left blank but the label is still drawn.
        runCatching { Image.makeFromEncoded(cell.bytes) }.getOrNull()?.let { img ->
            canvas.drawImageRect(img, Rect.makeXYWH(x.toFloat(), y.toFloat(), CELL_W.toFloat(), scaledH.toFloat()))
        }
        val lw = labelFont.measureTextWidth(cell.label)
        // The label is centred under the image, with its baseline 68% of the way down the label
        // band.
        canvas.drawString(cell.label, x + (CELL_W - lw) / 2f, y.toFloat() + scaledH + LABEL_H * 0.68f, labelFont, labelPaint)
    }

    val image = surface.makeImageSnapshot()
    val bytes = image.encodeToData(EncodedImageFormat.PNG)?.use { it.bytes }
    image.close()
    surface.close()
    return bytes
}
