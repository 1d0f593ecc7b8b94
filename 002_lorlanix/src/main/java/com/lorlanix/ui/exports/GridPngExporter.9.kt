package com.lorlanix.ui.exports

import com.lorlanix.models.ProcUnitScreen
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ProcessorUnit
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.procNumLabel
import com.lorlanix.ui.wiring.layoutPalette
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PathEffect
import org.jetbrains.skia.RRect
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

// ── Processor-panel exports: each processor is drawn on its own canvas. ──

/**
 * The export rasters for a processor layout, one per processor. A backup unit
 * is exported with its primary's layout, renumbered to the backup's numbers.
 */
fun processorExportUnits(
    units: List<ProcessorUnit>,
    walls: List<ScreenWall>,
    configs: List<ProcessorConfig>,
): List<Triple<ProcessorUnit, Int, Int>> = units.map { u ->
    val primary = if (u.isBackup) {
        // A backup takes the first non-backup unit whose number equals its mirrorsNumber; with no
        // such unit it is exported with its own layout.
        units.firstOrNull { !it.isBackup && it.number == u.mirrorsNumber }
    } else {
        null
    }
    if (primary != null) {
        val (pw, ph) = processorExportRaster(primary, walls, configs)
        // The raster size and screens come from the primary, but the number is the backup's, so
        // the title shows the backup.
        Triple(primary.copy(number = u.number, autoNumber = u.autoNumber), pw, ph)
    } else {
        val (w, h) = processorExportRaster(u, walls, configs)
        Triple(u, w, h)
    }
}

/**
 * Draws a coordinate pill at the top-left of every block and, when a tag is
 * given, a tag pill centred on the block (moved beside or below the
 * coordinates when they would overlap), keeping both clear of [avoid].
 */
private fun drawProcAnnotationsPng(
    canvas: Canvas,
    blocks: List<Pair<List<ProcUnitScreen>, String?>>,
    rasterH: Int,
    dim: Boolean = false,
    fontPx: Float? = null,
    avoid: Rect? = null,
) {
    if (blocks.isEmpty()) return
    // Font size is 2.2% of the raster height, clamped to 10–26 px: 1080 gives 23.76 px, and 2160
    // is capped at 26.
    val fs = fontPx ?: (rasterH * 0.022f).coerceIn(10f, 26f)
    val font = pngFont(fs, bold = true)
    val pillH = fs * 1.45f
    val pad = fs * 0.35f
    val fill = Paint().apply {
        color = if (dim) 0x77000000 else 0xC8000000.toInt()
        isAntiAlias = true
    }
    val ink = Paint().apply {
        color = if (dim) 0x99FFFFFF.toInt() else 0xFFFFFFFF.toInt()
        isAntiAlias = true
    }
    blocks.forEach { (block, procTag) ->
        val x = block.minOf { it.rasterX }
        val y = block.minOf { it.rasterY }
        val right = block.maxOf { it.rasterX + it.pixelWidth }.toFloat()
        val coordText = "($x, $y)"
        val coordW = font.measureTextWidth(coordText) + fs * 0.9f
        val coordY = drawProcAnnotationsPngClearOfTitle(avoid, pillH, pad, x + pad, y + pad, coordW)
        drawProcAnnotationsPngPill(font, fs, canvas, pillH, fill, ink, x + pad, coordY, coordText)
        if (procTag != null) {
            val tagW = font.measureTextWidth(procTag) + fs * 0.9f
            var tagX = (x + right) / 2f - tagW / 2f
            var tagY = y + pad
            // The tag moves only when it would start left of the coordinate pill's right edge and
            // that pill stayed on the top row.
            if (tagX < x + pad + coordW + pad && coordY <= y + pad) {
                // It goes beside the coordinates if it still ends a pad short of the block's right
                // edge; otherwise it goes under them.
                if (x + pad + coordW + pad + tagW <= right - pad) {
                    tagX = x + pad + coordW + pad
                } else {
                    tagX = x + pad
                    tagY = coordY + pillH + pad * 0.6f
                }
            }
            drawProcAnnotationsPngPill(
                font, fs, canvas, pillH, fill, ink, tagX,
                drawProcAnnotationsPngClearOfTitle(avoid, pillH, pad, tagX, tagY, tagW), procTag,
            )
        }
    }
}

fun renderProcessorRasterPngBytes(
    unit: ProcessorUnit,
    rasterW: Int,
    rasterH: Int,
    store: ProjectStore,
    overlayFlags: PngOverlayFlags = pngOverlayFlags(store),
    showGhosts: Boolean = true,
    ghostLabel: String? = null,
    showRasterCoords: Boolean = true,
    coordFontPx: Float? = null,
    tintByProcessor: Boolean = false,
): ByteArray? {
    // Zero or negative sizes return null before any surface is made.
    if (rasterW <= 0 || rasterH <= 0) return null
    val surface = Surface.makeRasterN32Premul(rasterW, rasterH)
    val canvas = surface.canvas
    canvas.clear(0xFF0A0D12.toInt())
    val bigDim = maxOf(rasterW, rasterH).toFloat()
    val flags = overlayFlags
    val wallById = store.walls.value.associateBy { it.id }
    val ownScreens = unit.screens.filter { !it.isGhost }
    val ghostScreens = if (showGhosts) unit.screens.filter { it.isGhost } else emptyList()
    // Ghost screens first (faded, dashed outline), then own screens on top.
    for (s in ghostScreens) {
        // Screens whose wall is not in the store are skipped.
        val wall = wallById[s.wallID] ?: continue
        drawProcScreenPng(canvas, s, wall, store, flags, alpha = 0.28f)
        canvas.drawRect(Rect.makeXYWH(s.rasterX.toFloat(), s.rasterY.toFloat(), s.pixelWidth.toFloat(), s.pixelHeight.toFloat()), Paint().apply {
            color = 0x66FFFFFFL.toInt(); mode = PaintMode.STROKE
            // The stroke is at least 1.5 px, and the dashes scale with the larger side: at 3840
            // the dash is 23 px and the gap 15.4 px.
            strokeWidth = maxOf(1.5f, bigDim * 0.0008f)
            pathEffect = PathEffect.makeDash(floatArrayOf(bigDim * 0.006f, bigDim * 0.004f), 0f)
            isAntiAlias = true
        })
    }
    for (s in ownScreens) {
        val wall = wallById[s.wallID] ?: continue
        val screenFlags = if (tintByProcessor) {
            flags.copy(palette = layoutPalette(unit, s))
        } else {
            flags
        }
        drawProcScreenPng(canvas, s, wall, store, screenFlags)
    }
    // Dashed border marking the raster extent.
    canvas.drawRect(Rect.makeXYWH(0f, 0f, rasterW.toFloat(), rasterH.toFloat()), Paint().apply {
        color = 0x55FFFFFFL.toInt(); mode = PaintMode.STROKE
        strokeWidth = maxOf(2f, bigDim * 0.0012f)
        pathEffect = PathEffect.makeDash(floatArrayOf(bigDim * 0.01f, bigDim * 0.006f), 0f)
        isAntiAlias = true
    })
    // Title pill centred above the processor's own screens.
    var titleRect: Rect? = null
    // Without own screens there is no title, and titleRect stays null, so the pills are never
    // shifted for it.
    if (ownScreens.isNotEmpty()) {
        val minX = ownScreens.minOf { it.rasterX }.toFloat()
        val maxX = ownScreens.maxOf { it.rasterX + it.pixelWidth }.toFloat()
        val minY = ownScreens.minOf { it.rasterY }.toFloat()
        val cx = (minX + maxX) / 2f
        // 3% of the height, clamped to 14–44 px: 1080 gives 32.4 px.
        val titleFs = (rasterH * 0.03f).coerceIn(14f, 44f)
        val font = pngFont(titleFs, bold = true)
        val mergedName = "Processor ${procNumLabel(unit.number)}"
        val textW = font.measureTextWidth(mergedName)
        val pillW = textW + titleFs * 1.2f
        val pillH = titleFs * 1.5f
        val pillX = cx - pillW / 2f
        // The pill sits inside the screens' top edge, half a font size below it.
        val pillY = minY + titleFs * 0.5f
        canvas.drawRRect(RRect.makeXYWH(pillX, pillY, pillW, pillH, pillH / 2f), Paint().apply { color = 0xC8000000.toInt(); isAntiAlias = true })
        canvas.drawString(mergedName, cx - textW / 2f, pillY + titleFs * 1.1f, font, Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true })
        titleRect = Rect.makeXYWH(pillX, pillY, pillW, pillH)
    }
    if (showRasterCoords) {
        val ghostLab = ghostLabel ?: (unit.cloneOfNumber?.let { "P${procNumLabel(it)}" } ?: "clone")
        // Ghost pills are drawn first so that own pills paint over them.
        drawProcAnnotationsPng(canvas, ghostScreens.map { listOf(it) to ghostLab }, rasterH, dim = true, fontPx = coordFontPx, avoid = titleRect)
        drawProcAnnotationsPng(canvas, ownScreens.map { listOf(it) to null }, rasterH, dim = false, fontPx = coordFontPx, avoid = titleRect)
    }
    val img = surface.makeImageSnapshot()
    val pngData = img.encodeToData(EncodedImageFormat.PNG)
    // The bytes are read before the data is closed and are null when encoding fails.
    val bytes = pngData?.bytes
    pngData?.close(); img.close(); surface.close()
    return bytes
}
