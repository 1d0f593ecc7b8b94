/*
 * Renders one processor's non-ghost screens into a single PNG raster and writes it to disk, either
 * as one file picked in a save dialog or as a batch into a picked folder. For each screen, its
 * wall's grid is rendered through buildScreenGridSurface, and the slice at the screen's source
 * offset is copied to the screen's raster position. A dashed border and a title pill are then
 * drawn over the result. Both exporters run on the IO dispatcher and share the renderer and the
 * filename cleanup.
 */
package com.lorlanix.ui.exports

import com.lorlanix.models.ProcessorUnit
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.procNumLabel

import java.awt.FileDialog
import java.awt.Frame
import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PathEffect
import org.jetbrains.skia.RRect
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

private fun renderProcessorRasterPngBytes(
    unit: ProcessorUnit,
    rasterW: Int,
    rasterH: Int,
    store: ProjectStore
): ByteArray? {
    // A zero or negative size yields null, so the single export writes nothing and the batch
    // export skips that unit.
    if (rasterW <= 0 || rasterH <= 0) return null
    val surf = Surface.makeRasterN32Premul(rasterW, rasterH)
    val canvas = surf.canvas
    canvas.clear(0xFF0A0D12.toInt())
    // Border sizes scale with the longer side: at 1920x1080 the scale is 1920, the stroke is
    // max(2, 2.304) = 2.304, and dashes are 19.2 on and 11.52 off.
    val scale = maxOf(rasterW, rasterH).toFloat()
    val flags = store.pngOverlayFlags()
    // Render each screen's grid into the raster
    val wallById = store.walls.value.associateBy { it.id }
    val screens = unit.screens.filter { !it.isGhost }
    for (s in screens) {
        val wall = wallById[s.wallID] ?: continue
        // If a screen's wall id is not found or its grid fails to render, that screen is skipped
        // and its area keeps the background colour.
        val wallSurf = runCatching {
            buildScreenGridSurface(wall, store, drawZones = false, overlays = flags)
        }.getOrNull() ?: continue
        val wallImg = wallSurf.makeImageSnapshot()
        // Draw wall image clipped to the portion assigned to this screen
        val srcRect = Rect.makeXYWH(s.srcXpx.toFloat(), 0f, s.pixelWidth.toFloat(), s.pixelHeight.toFloat())
        val dstRect = Rect.makeXYWH(s.rasterX.toFloat(), s.rasterY.toFloat(), s.pixelWidth.toFloat(), s.pixelHeight.toFloat())
        canvas.drawImageRect(wallImg, srcRect, dstRect)
        // Closing per iteration frees each wall's native raster before the next wall is rendered.
        wallImg.close()
        wallSurf.close()
    }
    // Border around entire raster
    val strokePaint = Paint().apply {
        color = 0x55FFFFFF.toInt()
        mode = PaintMode.STROKE
        strokeWidth = maxOf(2f, scale * 0.0012f)
        pathEffect = PathEffect.makeDash(floatArrayOf(scale * 0.010f, scale * 0.006f), 0f)
        isAntiAlias = true
    }
    canvas.drawRect(Rect.makeXYWH(0f, 0f, rasterW.toFloat(), rasterH.toFloat()), strokePaint)
    // Title pill centred horizontally at the top of the area covered by the screens
    if (screens.isNotEmpty()) {
        val minX = screens.minOf { it.rasterX }.toFloat()
        val maxX = screens.maxOf { it.rasterX + it.pixelWidth }.toFloat()
        val minY = screens.minOf { it.rasterY }.toFloat()
        val cx = (minX + maxX) / 2f
        // Font size is 3% of the raster height, clamped to 14 to 44: at 1080 it is 32.4, giving a
        // pill height of 48.6 and a baseline 35.64 below the pill top.
        val labelFs = (rasterH * 0.030f).coerceIn(14f, 44f)
        val labelFont = pngFont(labelFs, bold = true)
        val procLabel = "Processor " + procNumLabel(unit.number)
        val labelW = labelFont.measureTextWidth(procLabel)
        val boxW = labelW + labelFs * 1.2f
        val boxH = labelFs * 1.5f
        val lx = cx - boxW / 2f
        val ly = minY + labelFs * 0.5f
        val bgPaint = Paint().apply { color = 0xC8000000.toInt(); isAntiAlias = true }
        canvas.drawRRect(RRect.makeXYWH(lx, ly, boxW, boxH, boxH / 2f), bgPaint)
        val textPaint = Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true }
        canvas.drawString(procLabel, cx - labelW / 2f, ly + labelFs * 1.1f, labelFont, textPaint)
    }
    val img = surf.makeImageSnapshot()
    val data = img.encodeToData(EncodedImageFormat.PNG)
    val bytes = data?.bytes
    // If encoding returns null, bytes stays null and callers treat it like a failed render.
    data?.close(); img.close(); surf.close()
    return bytes
}

suspend fun exportProcessorRasterPng(
    unit: ProcessorUnit,
    rasterW: Int,
    rasterH: Int,
    store: ProjectStore
) = withContext(Dispatchers.IO) {
    val bytes = renderProcessorRasterPngBytes(unit, rasterW, rasterH, store) ?: return@withContext
    // An empty project name becomes "Project", and characters that are not allowed in filenames
    // become underscores.
    val safe = store.projectName.value.ifEmpty { "Project" }.replace(Regex("""[/\\:*?"<>|]"""), "_")
    val dlg = FileDialog(null as Frame?, "Save Processor PNG", FileDialog.SAVE).apply {
        file = "${safe}_Processor${procNumLabel(unit.number)}.png"
        isVisible = true
    }
    // Cancelling the dialog leaves file null, so nothing is written.
    val fname = dlg.file ?: return@withContext
    // ".png" is appended when the chosen name lacks it, compared case-insensitively.
    val out = File(dlg.directory, fname).let { f ->
        if (f.name.endsWith(".png", ignoreCase = true)) f else File(f.parent, "${f.name}.png")
    }
    out.writeBytes(bytes)
}

suspend fun exportAllProcessorRasterPngs(
    units: List<Triple<ProcessorUnit, Int, Int>>,
    store: ProjectStore
) = withContext(Dispatchers.IO) {
    if (units.isEmpty()) return@withContext
    val safe = store.projectName.value.ifEmpty { "Project" }.replace(Regex("""[/\\:*?"<>|]"""), "_")
    // A null result means the folder choice was cancelled.
    val dir = chooseOutputDirectory("Select Output Folder for Processor PNGs", "${safe}_Processors")
        ?: return@withContext
    dir.mkdirs()
    for ((unit, rw, rh) in units) {
        val bytes = renderProcessorRasterPngBytes(unit, rw, rh, store) ?: continue
        // Units with the same number share a filename, so a later one overwrites an earlier one.
        File(dir, "${safe}_Processor${procNumLabel(unit.number)}.png").writeBytes(bytes)
    }
}
