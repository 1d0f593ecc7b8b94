/*
 * Exports a group of screen walls as PNG files, either as one image per processor zone or as one
 * image per wall. The per-processor path renders the whole group canvas once, with panels, SMPTE
 * pattern, logo, titles and coordinates. It snapshots that canvas and crops it into vertical
 * strips between the split x positions, writing one file per strip. The per-wall path gives each
 * wall its own surface: panels, grid lines and labels are drawn shifted by the wall's manual
 * offset, and guides and the other overlays are drawn in surface coordinates. Both run on the IO
 * dispatcher and skip empty walls; they return early if no wall remains or the folder dialog
 * returns null.
 */
package com.lorlanix.ui.exports

import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

/**
 * Renders each processor zone of a ScreenWall group to its own PNG.
 * splitPx is a pixel x-offset within the group canvas where the split falls on the left processor.
 * All canvas-level overlays (labels, SMPTE, logo) are rendered at full canvas scale, then cropped.
 */
suspend fun exportGroupPerProcessorPngs(group: List<ScreenWall>, splitPx: Int, store: ProjectStore) =
    withContext(Dispatchers.IO) {
        // Empty walls are dropped before any sizing is done, and when none remain the function
        // returns before the folder dialog opens.
        val active = group.filter { !it.isEmpty }
        if (active.isEmpty()) return@withContext
        val firstWall = active[0]
        val pg = ProcessorGroup(firstWall.processorGroupID, active)
        // Both dimensions are kept at least 1 so the raster surface gets a positive size.
        val cW = pg.canvasPixelWidth.coerceAtLeast(1)
        val cH = pg.canvasPixelHeight.coerceAtLeast(1)
        val refWall = active.firstOrNull { it.groupName.isNotEmpty() }
        // The first non-empty group name is used, otherwise wall names are joined with underscores
        // and blank names become "Screen", so walls "A" and "" give "A_Screen".
        val groupName = refWall?.groupName ?: active.joinToString("_") { it.name.ifEmpty { "Screen" } }
        val dir = chooseOutputDirectory("Select Output Folder for Per-Processor PNGs", groupName) ?: return@withContext
        dir.mkdirs()
        val logoData  = store.exportLogoPng()
        val flags     = store.pngOverlayFlags()

        // ── Render full-canvas to surface ────────────────────────────────────────────────
        val fullSurf   = Surface.makeRasterN32Premul(cW, cH)
        val fullCanvas = fullSurf.canvas
        // The opaque dark fill sits under everything, so canvas areas that no wall covers still
        // come out filled in the crops.
        fullCanvas.clear(0xFF111111.toInt())

        drawGroupWallsRemapped(fullCanvas, active, flags)

        // SMPTE + logo at full canvas scale (shared across all zones)
        val refOv = active[0]
        // The first active wall's settings place these overlays for the whole group, and its
        // offsets are fractions of the canvas: smpteOffsetFX 0.25 on a 2000 px canvas gives x 500.
        if (flags.smpte) drawSmptePng(fullCanvas, cW.toFloat(), cH.toFloat(),
            refOv.smpteOffsetFX.toFloat() * cW, refOv.smpteOffsetFY.toFloat() * cH, refOv.smpteScale.toFloat())
        if (flags.logo && logoData != null) drawLogoPng(fullCanvas, logoData, cW.toFloat(), cH.toFloat(),
            refOv.logoOffsetFX.toFloat() * cW, refOv.logoOffsetFY.toFloat() * cH, refOv.logoScale.toFloat())

        // Per-wall titles / coords (full canvas)
        val mirrCluster = if (active.firstOrNull()?.groupMirrorMode == true && active.size > 1) active else null
        val coordPaint = Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true }
        val bgPaint    = Paint().apply { color = 0xCC000000.toInt() }
        if (flags.titles || flags.coords) {
            for (wall in active) {
                fullCanvas.save()
                // Each wall's overlays are shifted by its groupPanelCol and groupPanelRow, and
                // save/restore keeps these shifts from adding up across walls.
                fullCanvas.translate(wall.groupPanelCol.toFloat(), wall.groupPanelRow.toFloat())
                if (flags.titles) {
                    if (mirrCluster != null) {
                        if (wall == mirrCluster.first())
                            drawCombinedTitlePillPng(fullCanvas, mirrCluster,
                                wall.pixelWidth.toFloat(), wall.pixelHeight.toFloat(),
                                store.walls.value, 1f)
                    } else {
                        drawTitlePillPng(fullCanvas, wall, wall.pixelWidth, wall.pixelHeight, store.walls.value, 1f)
                    }
                }
                if (flags.coords) {
                    // The font size is 15% of pixelsWide, clamped to 12..24: 128 gives 19.2 and
                    // 200 gives 24.
                    val fs    = (wall.pixelsWide * 0.15f).coerceIn(12f, 24f)
                    val cf    = pngFont(fs); val coord = "(${wall.groupPanelCol}, ${wall.groupPanelRow})"
                    val cW2   = cf.measureTextWidth(coord)
                    // The backing box starts 4 px before the text and ends 4 px after it, with the
                    // baseline 6 px above the box bottom.
                    fullCanvas.drawRect(Rect.makeLTRB(4f, 4f, cW2 + 12f, cf.size + 10f), bgPaint)
                    fullCanvas.drawString(coord, 8f, cf.size + 4f, cf, coordPaint)
                }
                fullCanvas.restore()
            }
        }

        // The snapshot is taken once, after all overlays are drawn, and every zone is cropped from
        // it.
        val fullImg  = fullSurf.makeImageSnapshot()
        // Characters that are not allowed in file names become underscores.
        val safe = groupName.replace(Regex("[/\\\\:*?\"<>|]"), "_")

        // Determine split pixel positions
        val splitPxs = if (active.size == 1) active[0].effectiveProcessorSplits().map { it * active[0].pixelsWide + active[0].groupPanelCol - active[0].manualCanvasOffsetX }
        else listOf(splitPx)
        // With one wall, each split from effectiveProcessorSplits is multiplied by pixelsWide and
        // shifted by groupPanelCol minus manualCanvasOffsetX (split 2, 128 px, col 0, offset 0
        // gives 256); otherwise the caller's splitPx is used. The splits are clamped inside the
        // canvas, sorted, bracketed by 0 and cW and deduplicated, so cW 1000 with splits [600, 0]
        // gives [0, 1, 600, 1000].
        val boundaries = (listOf(0) + splitPxs.map { it.coerceIn(1, cW - 1) }.sorted() + listOf(cW)).distinct()
        // Adjacent boundaries form the zones, labelled Processor1, Processor2 and so on from left
        // to right.
        val zones = (0 until boundaries.size - 1).map { i -> "Processor${i + 1}" to (boundaries[i] to boundaries[i + 1]) }

        for ((label, range) in zones) {
            val (xStart, xEnd) = range
            val zW = xEnd - xStart; val zH = cH
            // Each crop is the zone's width and the full canvas height.
            val crop = Surface.makeRasterN32Premul(zW, zH)
            crop.canvas.drawImageRect(fullImg,
                Rect.makeLTRB(xStart.toFloat(), 0f, xEnd.toFloat(), cH.toFloat()),
                Rect.makeLTRB(0f, 0f, zW.toFloat(), zH.toFloat()))
            val cropImg = crop.makeImageSnapshot()
            // If encoding returns null, no file is written for that zone.
            cropImg.encodeToData(EncodedImageFormat.PNG)?.let { data ->
                File(dir, "${safe}_${label}.png").writeBytes(data.bytes)
                data.close()
            }
            cropImg.close(); crop.close()
        }

        // The full image and surface are released only after every zone has been cropped from
        // them.
        fullImg.close(); fullSurf.close()
    }

/**
 * Renders each ScreenWall in a group as a separate transparent PNG.
 */
suspend fun exportGroupIndividualPngs(group: List<ScreenWall>, store: ProjectStore) =
    withContext(Dispatchers.IO) {
        val active  = group.filter { !it.isEmpty }
        if (active.isEmpty()) return@withContext
        // Without any non-empty group name, the dialog's suggested name is "Group".
        val groupName = active.firstOrNull { it.groupName.isNotEmpty() }?.groupName ?: "Group"
        val dir = chooseOutputDirectory("Select Output Folder for Individual PNGs", groupName) ?: return@withContext
        dir.mkdirs()

        val logoData: ByteArray? = store.exportLogoPng()

        val flags = store.pngOverlayFlags()

        for (wall in active) {
            val panelW = wall.pixelsWide.toFloat()
            // The panel height is the panel width times panelAspect, and half of it is passed
            // along to the drawing helpers.
            val panelH = (panelW * wall.panelAspect.toFloat())
            val halfH  = panelH * 0.5f

            // The output size is the manual canvas size when one is set, otherwise the wall's
            // pixel size.
            val gridW = wall.manualCanvasWidth  ?: wall.pixelWidth
            val gridH = wall.manualCanvasHeight ?: wall.pixelHeight

            val offX = wall.manualCanvasOffsetX
            val offY = wall.manualCanvasOffsetY

            val surf   = Surface.makeRasterN32Premul(gridW, gridH)
            val canvas = surf.canvas

            // 1. Panels and grid lines
            canvas.save()
            canvas.translate(-offX.toFloat(), -offY.toFloat())

            drawPanelsPng(canvas, wall, panelW, panelH, halfH)
            drawGridLinesPng(canvas, wall, panelW, panelH, halfH)

            // 2. Pixel labels
            if (flags.labels) drawLabelsPng(canvas, wall, panelW, panelH, halfH)

            canvas.restore()

            // 3. Guide lines
            if (flags.guides) drawGuideLinesPng(canvas, gridW = gridW, gridH = gridH)

            // 4. Draw SMPTE + Logo + Titles / Coords

            if (flags.smpte) drawSmptePng(canvas, gridW.toFloat(), gridH.toFloat(),
                wall.smpteOffsetFX.toFloat() * gridW, wall.smpteOffsetFY.toFloat() * gridH, wall.smpteScale.toFloat())
            // The overlay offsets are fractions of this wall's own output size and come from the
            // wall's own settings.
            if (flags.logo && logoData != null) drawLogoPng(canvas, logoData, gridW.toFloat(), gridH.toFloat(),
                wall.logoOffsetFX.toFloat() * gridW, wall.logoOffsetFY.toFloat() * gridH, wall.logoScale.toFloat())

            if (flags.titles) drawTitlePillPng(canvas, wall, gridW, gridH, store.walls.value)
            if (flags.coords) {
                // This uses the same 12..24 clamp, based here on the panel width.
                val fs    = (panelW * 0.15f).coerceIn(12f, 24f)
                val cf    = pngFont(fs)
                val paint = Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true }
                val bg    = Paint().apply { color = 0xCC000000.toInt() }
                val coord = "(${wall.groupPanelCol}, ${wall.groupPanelRow})"
                val cW2   = cf.measureTextWidth(coord)
                canvas.drawRect(Rect.makeLTRB(4f, 4f, cW2 + 12f, cf.size + 10f), bg)
                canvas.drawString(coord, 8f, cf.size + 4f, cf, paint)
            }

            // Walls whose sanitized names match write to the same file, and the later wall
            // replaces the earlier one.
            val safeName = (wall.name.ifEmpty { "Screen" }).replace(Regex("[/\\\\:*?\"<>|]"), "_")
            val outFile  = File(dir, "$safeName.png")
            val skiaImg  = surf.makeImageSnapshot()

            // If encoding returns null, no file is written for this wall.
            skiaImg.encodeToData(org.jetbrains.skia.EncodedImageFormat.PNG)?.let { pngData ->
                outFile.writeBytes(pngData.bytes)
                pngData.close()
            }

            // The image and surface are released before moving on to the next wall.
            skiaImg.close()
            surf.close()
        }
    }
