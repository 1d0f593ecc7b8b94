package com.lorlanix.ui.exports

import com.lorlanix.models.ProcessorUnit
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.procNumLabel
import com.lorlanix.ui.wiring.layoutPalette
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Renders the live screens of every processor in a clone family onto one raster of
 * the given size and returns it as PNG bytes, or null when the raster is empty or
 * there are no units.
 */
fun renderCloneFamilyRasterPngBytes(
    units: List<ProcessorUnit>,
    rasterW: Int,
    rasterH: Int,
    store: ProjectStore,
    overlayFlags: PngOverlayFlags = pngOverlayFlags(store),
    showRasterCoords: Boolean = true,
    coordFontPx: Float? = null,
    tintByProcessor: Boolean = false,
): ByteArray? {
    // A zero or negative size cannot back a raster surface, and with no units there is nothing to
    // draw, so both cases return null.
    if (rasterW <= 0 || rasterH <= 0 || units.isEmpty()) return null
    val surface = org.jetbrains.skia.Surface.makeRasterN32Premul(rasterW, rasterH)
    val canvas = surface.canvas
    canvas.clear(0xFF0A0D12.toInt())
    val bigDim = maxOf(rasterW, rasterH).toFloat()
    val walls = store.walls.value
    val idToW = walls.associateBy { it.id }
    // Draw every processor's real screens — never the cloned ghost placeholders.
    // With tintByProcessor each family member is tinted its own colour, so you can
    // tell which panels belong to which processor.
    for (p in units) {
        for (scr in p.screens.filter { !it.isGhost }) {
            // Screens whose wall is not in the store cannot be placed and are skipped silently.
            val wall = idToW[scr.wallID] ?: continue
            drawProcScreenPng(
                canvas, scr, wall, store,
                if (tintByProcessor) overlayFlags.copy(palette = layoutPalette(p, scr)) else overlayFlags,
            )
        }
    }
    // Dashed outer border
    val bPaint = org.jetbrains.skia.Paint().apply {
        color = 0x55FFFFFF
        mode = org.jetbrains.skia.PaintMode.STROKE
        // Scales with the larger side but never goes below 2 px; a 4000 px side gives 4.8 px.
        strokeWidth = maxOf(2f, bigDim * 0.0012f)
        // Dash 1% on and 0.6% off of the larger side; for 4000 px that is 40 on and 24 off.
        pathEffect = org.jetbrains.skia.PathEffect.makeDash(floatArrayOf(bigDim * 0.01f, bigDim * 0.006f), 0f)
        isAntiAlias = true
    }
    canvas.drawRect(org.jetbrains.skia.Rect.makeXYWH(0f, 0f, rasterW.toFloat(), rasterH.toFloat()), bPaint)
    // Title — centred over the union of the family's screens, with a backdrop so it reads over panels.
    var titleRect: org.jetbrains.skia.Rect? = null
    val fam = units.flatMap { u -> u.screens.filter { !it.isGhost } }
    if (fam.isNotEmpty()) {
        val minX = fam.minOf { it.rasterX }.toFloat()
        // Uses right edges, so the title centres over the full width of the union.
        val maxX = fam.maxOf { it.rasterX + it.pixelWidth }.toFloat()
        val cx = (minX + maxX) / 2f
        val minY = fam.minOf { it.rasterY }.toFloat()
        // 3% of the height, kept within 14 to 44; a 1080 px height gives 32.4.
        val fs = (rasterH * 0.03f).coerceIn(14f, 44f)
        val bold = pngFont(fs, bold = true)
        val title = "Processors " +
            units.joinToString(" + ") { "P${procNumLabel(it.number)}" } + "  ·  one shared feed"
        val tw = bold.measureTextWidth(title)
        // translucent backdrop behind the title
        val rr = org.jetbrains.skia.RRect.makeXYWH(cx - tw / 2f - fs * 0.6f, minY + fs * 0.5f, tw + fs * 1.2f, fs * 1.5f, fs * 0.75f)
        canvas.drawRRect(rr, org.jetbrains.skia.Paint().apply { color = 0xC8000000.toInt(); isAntiAlias = true })
        canvas.drawString(title, cx - tw / 2f, minY + fs * 1.6f, bold,
            org.jetbrains.skia.Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true })
        // Same bounds as the backdrop, minus the rounding, so coordinate labels keep clear of it.
        titleRect = org.jetbrains.skia.Rect.makeXYWH(cx - tw / 2f - fs * 0.6f, minY + fs * 0.5f, tw + fs * 1.2f, fs * 1.5f)
    }
    if (showRasterCoords) {
        // One label block per live screen, tagged with its processor; labels avoid the title.
        val labeled = units.flatMap { u ->
            u.screens.filter { !it.isGhost }.map { listOf(it) to "P${procNumLabel(u.number)}" }
        }
        drawProcAnnotationsPng(canvas, labeled, rasterH,
            coordFontPx = coordFontPx, titleRect = titleRect)
    }
    val snap = surface.makeImageSnapshot()
    val data = snap.encodeToData(org.jetbrains.skia.EncodedImageFormat.PNG)
    // Bytes are read before the native data is closed; a failed encode yields null.
    val bytes = data?.bytes
    data?.close()
    snap.close(); surface.close()
    return bytes
}

/**
 * Saves the processor raster PNG to a file chosen via dialog.
 */
suspend fun exportProcessorRasterPng(
    unit: ProcessorUnit,
    rasterW: Int,
    rasterH: Int,
    store: ProjectStore,
    ghostLabel: String? = null,
) = withContext(Dispatchers.IO) {
    val bytes = renderProcessorRasterPngBytes(unit, rasterW, rasterH, store, ghostLabel = ghostLabel)
    if (bytes == null) {
        return@withContext
    }
    val projName = store.projectName.value.ifEmpty { "Project" }
        .replace(Regex("[/\\\\:*?\"<>|]"), "_")
    val chooser = java.awt.FileDialog(null as java.awt.Frame?, "Save Processor PNG", java.awt.FileDialog.SAVE)
    chooser.file = "${projName}_Processor${procNumLabel(unit.number)}.png"
    chooser.isVisible = true
    // A cancelled dialog leaves the file null and nothing is written.
    val chosen = chooser.file?.let { java.io.File(chooser.directory, it) } ?: return@withContext
    // Adds ".png" when the chosen name lacks it in any letter case.
    val out = if (chosen.name.endsWith(".png", true)) chosen
              else java.io.File(chosen.parent, "${chosen.name}.png")
    out.writeBytes(bytes)
}

/**
 * Batch-saves the raster PNG for every processor to one chosen folder.
 */
suspend fun exportAllProcessorRasterPngs(
    units: List<Triple<ProcessorUnit, Int, Int>>,
    store: ProjectStore,
) = withContext(Dispatchers.IO) {
    if (units.isEmpty()) return@withContext
    val projName = store.projectName.value.ifEmpty { "Project" }
        .replace(Regex("[/\\\\:*?\"<>|]"), "_")
    val outDir = chooseOutputDirectory(
        "Select Output Folder for Processor PNGs",
        "${projName}_Processors",
    ) ?: return@withContext
    outDir.mkdirs()
    for ((unit, rasterW, rasterH) in units) {
        // Units that render nothing are skipped and do not stop the batch.
        val bytes = renderProcessorRasterPngBytes(unit, rasterW, rasterH, store) ?: continue
        val out = java.io.File(outDir, "${projName}_Processor${procNumLabel(unit.number)}.png")
        out.writeBytes(bytes)
    }
}
