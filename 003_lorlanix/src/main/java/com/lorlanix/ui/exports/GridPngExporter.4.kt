/*
 * Renders the non-empty screens of a group into one raster image sized to the group's combined
 * canvas, asks the user where to save it, and writes it as a PNG. The work runs on the IO
 * dispatcher. Walls are drawn first. Optional layers chosen by the store's overlay flags follow in
 * a fixed order: SMPTE, logo, titles and coordinates, then processor zones, so each later layer
 * paints over the earlier ones. Overlay offsets and scales come from the first active screen.
 */
package com.lorlanix.ui.exports

import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

/**
 * Export a single group to a combined PNG, with the group picked explicitly by the caller.
 */
suspend fun exportCombinedGroupPng(group: List<ScreenWall>, store: ProjectStore) =
    withContext(Dispatchers.IO) {
        // Empty screens are dropped, and if none remain the function returns before any dialog
        // opens.
        val active = group.filter { !it.isEmpty }
        if (active.isEmpty()) return@withContext

        val pg = ProcessorGroup(active.first().processorGroupID, active)
        // Canvas sizes are raised to at least 1, so a 0×0 group still gets a 1×1 surface.
        val cW = pg.canvasPixelWidth.coerceAtLeast(1)
        val cH = pg.canvasPixelHeight.coerceAtLeast(1)

        val wall = active.firstOrNull { it.groupName.isNotEmpty() }
        // Without a group name, screen names are joined, e.g. "A" and "" give "A_Screen".
        val groupName = wall?.groupName ?: active.joinToString("_") { it.name.ifEmpty { "Screen" } }

        val fd = FileDialog(null as Frame?, "Save Combined Grid PNG", FileDialog.SAVE)
        fd.file = "${groupName}_Combined.png"
        fd.isVisible = true
        // Cancelling the dialog leaves file null and exits before anything is drawn.
        val filePath = fd.file ?: return@withContext
        val rawFile = File(fd.directory, filePath)
        // ".png" is appended only when missing, case-insensitively, so "wall.PNG" is kept and
        // "wall" becomes "wall.png".
        val file = if (rawFile.name.endsWith(".png", true)) rawFile else File(rawFile.parent, "${rawFile.name}.png")

        val logoData = store.exportLogoPng()
        val flags    = store.pngOverlayFlags()

        val surface = Surface.makeRasterN32Premul(cW, cH)
        val cv = surface.canvas
        cv.clear(0xFF111111.toInt())

        drawGroupWallsRemapped(cv, active, flags)

        val ovPrimary = active.first()
        // Offsets are fractions of the canvas, e.g. 0.25 × 1920 gives 480.
        if (flags.smpte) drawSmptePng(
            cv, cW.toFloat(), cH.toFloat(),
            ovPrimary.smpteOffsetFX.toFloat() * cW,
            ovPrimary.smpteOffsetFY.toFloat() * cH,
            ovPrimary.smpteScale.toFloat()
        )
        if (flags.logo && logoData != null) drawLogoPng(
            cv, logoData, cW.toFloat(), cH.toFloat(),
            ovPrimary.logoOffsetFX.toFloat() * cW,
            ovPrimary.logoOffsetFY.toFloat() * cH,
            ovPrimary.logoScale.toFloat()
        )

        // In mirror mode the whole group shares one title pill, drawn on its first wall.
        val mirrorCluster = if (active.first().groupMirrorMode && active.size > 1) active else null

        val cvPaint = Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true }
        val cbgPaint = Paint().apply { color = 0xCC000000.toInt() }

        if (flags.titles || flags.coords) {
            for (s in active) {
                cv.save()
                // Each screen's labels are drawn in local coordinates, and the restore below
                // undoes this translate.
                cv.translate(s.groupPanelCol.toFloat(), s.groupPanelRow.toFloat())

                if (flags.titles && mirrorCluster != null) {
                    // The identity check draws the shared pill only once.
                    if (s === mirrorCluster.first())
                        drawCombinedTitlePillPng(cv, mirrorCluster, s.pixelWidth.toFloat(), s.pixelHeight.toFloat(), store.walls.value, 1.0f)
                } else if (flags.titles) {
                    drawTitlePillPng(cv, s, s.pixelWidth.toFloat(), s.pixelHeight.toFloat(), store.walls.value, 1.0f)
                }

                if (flags.coords) {
                    // Font size is 15% of pixelsWide clamped to 12–24, e.g. 200 gives 30, then 24.
                    val coordFont = pngFont((s.pixelsWide.toFloat() * 0.15f).coerceIn(12f, 24f))
                    val coordStr  = "(${s.groupPanelCol}, ${s.groupPanelRow})"
                    val sw2   = coordFont.measureTextWidth(coordStr)
                    cv.drawRect(Rect.makeLTRB(4f, 4f, sw2 + 12f, coordFont.size + 10f), cbgPaint)
                    cv.drawString(coordStr, 8f, coordFont.size + 4f, coordFont, cvPaint)
                }
                cv.restore()
            }
        }

        if (flags.zones) {
            val procNumberFor = pngProcNumberFor(active, store.processorConfigs.value)
            drawGroupProcessorZonesPng(cv, active, cW, cH) { procNumberFor(it) }
        }

        val skImage = surface.makeImageSnapshot()
        val data = skImage.encodeToData(EncodedImageFormat.PNG)
        // If encoding yields null, no file is written, but the image and surface are still closed.
        if (data != null) { file.writeBytes(data.bytes); data.close() }
        skImage.close()
        surface.close()
    }
