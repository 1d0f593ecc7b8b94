package com.lorlanix.ui.exports

import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.deriveProcessorUnits
import com.lorlanix.models.procNumLabel
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

/**
 * Writes one PNG per processor that drives a non-ghost screen of the group, named
 * `{groupName}_Processor{N}.png`.
 */
suspend fun exportGroupPerProcessorPngs(group: List<ScreenWall>, store: ProjectStore) =
    withContext(Dispatchers.IO) {
        // Walls flagged isEmpty are skipped; if none remain, no folder prompt appears and nothing
        // is written.
        val populated = group.filter { !it.isEmpty }
        if (populated.isEmpty()) return@withContext

        val groupWallIds = populated.mapTo(HashSet()) { it.id }
        val allWalls = store.walls.value
        val configs = store.processorConfigs.value
        // Keeps only processors driving at least one non-ghost screen on a wall of this group.
        // Each kept processor is still rendered whole.
        val exportUnits = processorExportUnits(
            units = deriveProcessorUnits(allWalls, configs),
            walls = allWalls,
            configs = configs,
        ).filter { (unit, _, _) ->
            unit.screens.any { !it.isGhost && it.wallID in groupWallIds }
        }
        if (exportUnits.isEmpty()) return@withContext

        // Uses the first non-empty groupName. Otherwise wall names are joined, so walls "A" and ""
        // give "A_Screen".
        val groupOrFirstWallName = populated.firstNotNullOfOrNull { it.groupName.takeIf { it.isNotEmpty() } }
            ?: populated.joinToString("_") { it.name.ifEmpty { "Screen" } }

        // A null result ends the export with nothing written.
        val outDir = chooseOutputDirectory(
            "Select Output Folder for Per-Processor PNGs",
            groupOrFirstWallName,
        ) ?: return@withContext
        val root = outDir
        root.mkdirs()

        // Replaces path separators and reserved file-name characters, so "A/B" becomes "A_B".
        val safePrefix = groupOrFirstWallName.replace(Regex("""[/\\:*?"<>|]"""), "_")
        exportUnits.forEach { (unit, canvasW, canvasH) ->
            val bytes = renderProcessorRasterPngBytes(unit, canvasW, canvasH, store)
            // A processor whose render returns null gets no file, and the loop continues.
            if (bytes != null) {
                val file = File(root, "${safePrefix}_Processor${procNumLabel(unit.number)}.png")
                file.writeBytes(bytes)
            }
        }
    }

/**
 * Exports each non-empty wall in the group as an individual PNG with its overlays.
 * Prompted for a single output folder covering all walls in the group.
 */
suspend fun exportGroupIndividualPngs(group: List<ScreenWall>, store: ProjectStore) =
    withContext(Dispatchers.IO) {
        val populated = group.filter { !it.isEmpty }
        if (populated.isEmpty()) return@withContext

        val groupName = populated.firstNotNullOfOrNull { it.groupName.takeIf { it.isNotEmpty() } } ?: "Group"

        val outDir = chooseOutputDirectory(
            "Select Output Folder for Individual PNGs",
            groupName,
        ) ?: return@withContext
        val root = outDir
        root.mkdirs()

        val logoPng = exportLogoPng(store)
        val flags = pngOverlayFlags(store)

        populated.forEach { wall ->
            val panelW = wall.pixelsWide.toFloat()
            // Panel height follows from the aspect, so 128 px wide at 0.5 gives 64.
            val panelH = panelW * wall.panelAspect.toFloat()
            val halfH = panelH * 0.5f
            // A manual canvas size, when set, overrides the wall's own pixel size.
            val gridW = wall.manualCanvasWidth ?: wall.pixelWidth
            val gridH = wall.manualCanvasHeight ?: wall.pixelHeight
            val manualOffsetX = wall.manualCanvasOffsetX
            val manualOffsetY = wall.manualCanvasOffsetY

            val surface = Surface.makeRasterN32Premul(gridW, gridH)
            val canvas = surface.canvas
            // Panels are drawn in wall coordinates, shifted by the manual canvas offset.
            canvas.save()
            // Shifts by the negative offset, so wall x 100 lands at canvas x 0 for offset 100.
            canvas.translate(-manualOffsetX.toFloat(), -manualOffsetY.toFloat())
            drawPanelsPng(canvas, wall, panelW, panelH, halfH)
            drawGridLinesPng(canvas, wall, panelW, panelH, halfH)
            if (flags.labels) drawLabelsPng(canvas, wall, panelW, panelH, halfH)
            if (flags.arMarkers) drawArMarkersPng(canvas, wall, panelW)
            // Restoring first keeps the overlays in grid coordinates, not shifted wall
            // coordinates.
            canvas.restore()

            // Overlays are drawn onto the grid-sized canvas.
            if (flags.guides) drawGuideLinesPng(canvas, gridW, gridH)
            if (flags.smpte) {
                // Offsets are fractions of the grid, so 0.25 on a 1920-wide grid is 480.
                drawSmptePng(
                    canvas, gridW.toFloat(), gridH.toFloat(),
                    wall.smpteOffsetFX.toFloat() * gridW, wall.smpteOffsetFY.toFloat() * gridH,
                    wall.smpteScale.toFloat(), wall.getOverlayModulePx(),
                )
            }
            if (flags.logo && logoPng != null) {
                drawLogoPng(
                    canvas, logoPng, gridW.toFloat(), gridH.toFloat(),
                    wall.logoOffsetFX.toFloat() * gridW, wall.logoOffsetFY.toFloat() * gridH,
                    wall.logoScale.toFloat(), wall.getOverlayModulePx(),
                )
            }
            if (flags.titles) drawTitlePillPng(canvas, wall, gridW.toFloat(), gridH.toFloat(), store.walls.value)
            if (flags.coords) {
                // Font size is 15% of panel width, clamped to 12–24, so a 64 px panel gets 12.
                val coordFont = pngFont((panelW * 0.15f).coerceIn(12f, 24f))
                val coordPaint = Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true }
                val coordBgPaint = Paint().apply { color = 0xCC000000.toInt() }
                val coordText = "(${wall.groupPanelCol}, ${wall.groupPanelRow})"
                val textW = coordFont.measureTextWidth(coordText)
                canvas.drawRect(Rect.makeLTRB(4f, 4f, textW + 12f, coordFont.size + 10f), coordBgPaint)
                canvas.drawString(coordText, 8f, coordFont.size + 4f, coordFont, coordPaint)
            }

            // Walls with the same cleaned name write the same file, and the later wall replaces
            // the earlier.
            val safeName = (wall.name.ifEmpty { "Screen" }).replace(Regex("""[/\\:*?"<>|]"""), "_")
            val file = File(root, "$safeName.png")
            val image = surface.makeImageSnapshot()
            val data = image.encodeToData(EncodedImageFormat.PNG)
            if (data != null) {
                file.writeBytes(data.bytes)
                data.close()
            }
            image.close()
            surface.close()
        }
    }
