package com.lorlanix.ui.exports

import com.lorlanix.models.ProcUnitScreen
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ProcessorUnit
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.localOutputRaster
import com.lorlanix.ui.wiring.effectiveInputSelection
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

// ──────────────────────────────────────────────────────────────────────────────
// Composite export
// ──────────────────────────────────────────────────────────────────────────────

/**
 * Export all non-empty grid screens (cluster screens included) to a single composite PNG
 * chosen through a save dialog.
 */
suspend fun exportCompositePng(walls: List<ScreenWall>, store: ProjectStore) {
    withContext(Dispatchers.IO) {
        // Composite export uses the absolute CornerPin position. Screens without an initialized
        // producer position (`producerPositionInitialized=false`) fall back to their group seat.
        fun effCol(w: ScreenWall): Int =
            if (w.producerPositionInitialized) w.producerPanelCol else w.groupPanelCol
        fun effRow(w: ScreenWall): Int =
            if (w.producerPositionInitialized) w.producerPanelRow else w.groupPanelRow

        // Includes single-raster cluster members; guides, coord labels and title pills
        // (combined per-cluster) draw once per cluster.
        val active = walls.filter { !it.isEmpty }
        // Returning here is required: minOf and maxOf below throw on an empty list, and no dialog
        // or file appears when every screen is empty.
        if (active.isEmpty()) return@withContext

        val minX = active.minOf { effCol(it) }
        val minY = active.minOf { effRow(it) }
        // Extents include each screen's size. Screens at col 0 and 1920, both 1920 wide, give maxX
        // 3840 and compW 3840.
        val maxX = active.maxOf { effCol(it) + it.pixelWidth }
        val maxY = active.maxOf { effRow(it) + it.pixelHeight }
        // Keeps the surface at least 1×1 when every active screen has zero width or height.
        val compW = (maxX - minX).coerceAtLeast(1)
        val compH = (maxY - minY).coerceAtLeast(1)

        // Path-forbidden characters become "_", and a blank name falls back to "Project".
        val projectName = store.projectName.value.replace(Regex("""[/\\:*?"<>|]"""), "_").trim().ifEmpty { "Project" }

        val dlg = java.awt.FileDialog(null as java.awt.Frame?, "Save Composite PNG", java.awt.FileDialog.SAVE)
        dlg.file = "${projectName}_Composite.png"
        dlg.isVisible = true
        // Cancelling the dialog leaves file null, and nothing is rendered or written.
        val chosen = dlg.file ?: return@withContext
        // Appends the extension when it is missing, so "shot" becomes "shot.png".
        val outFile = File(dlg.directory, chosen).let { f ->
            if (f.name.endsWith(".png", ignoreCase = true)) f else File(f.parent, "${f.name}.png")
        }

        val logoPng   = exportLogoPng(store)
        val compFlags = pngOverlayFlags(store)

        val surface = Surface.makeRasterN32Premul(compW, compH)
        val canvas  = surface.canvas
        canvas.clear(0xFF111111.toInt())

        // Single-raster cluster: any screen sharing a processorGroupID with another
        // single-raster screen. Guides, titles and coord labels draw only on the cluster master.
        val byGroup = active
            .filter { it.isSingleRasterGroup && it.processorGroupID != null }
            .groupBy { it.processorGroupID!! }
            .filterValues { it.size > 1 }

        // ── Phase A: per-screen wall content (cells, lines, labels, AR markers) ──
        for (wall in active) {
            val panelW = wall.pixelsWide.toFloat()
            val panelH = panelW * wall.panelAspect.toFloat()
            val halfH  = panelH * 0.5f

            canvas.save()
            // Shifts by the minimum, so the top-left screen lands at (0,0) even when positions are
            // negative. With minX -200, col 100 draws at x 300.
            canvas.translate((effCol(wall) - minX).toFloat(), (effRow(wall) - minY).toFloat())

            drawPanelsPng(canvas, wall, panelW, panelH, halfH)
            drawGridLinesPng(canvas, wall, panelW, panelH, halfH)
            // Guides: cluster master gets one set spanning the whole cluster.
            // Non-cluster screens still get their own per-wall guides.
            val groupId = wall.processorGroupID
            val groupCluster = groupId?.let { byGroup[it] }
            // groupBy keeps the order of `active`, so the same first member is the master here and
            // in Phase C.
            val isMaster = groupCluster == null || wall === groupCluster.first()
            if (compFlags.guides && isMaster) {
                val gw: Int; val gh: Int
                if (groupCluster != null) {
                    val b = groupBoundsPx(groupCluster)
                    gw = (b.right - b.left).toInt(); gh = (b.bottom - b.top).toInt()
                } else {
                    gw = wall.pixelWidth; gh = wall.pixelHeight
                }
                drawGuideLinesPng(canvas, gw, gh)
            }
            // Per-wall labels only — coord labels are drawn separately in Phase C
            if (compFlags.labels) drawLabelsPng(canvas, wall, panelW, panelH, halfH)
            if (compFlags.arMarkers) drawArMarkersPng(canvas, wall, panelW)

            canvas.restore()
        }

        // ── Phase B: composite-level SMPTE & logo at (0,0) → compW×compH ──
        val ovP = active.first()
        if (compFlags.smpte) {
            drawSmptePng(canvas, compW.toFloat(), compH.toFloat(),
                ovP.smpteOffsetFX.toFloat() * compW, ovP.smpteOffsetFY.toFloat() * compH,
                ovP.smpteScale.toFloat(), ovP.overlayModulePx)
        }
        if (compFlags.logo && logoPng != null) {
            drawLogoPng(canvas, logoPng, compW.toFloat(), compH.toFloat(),
                ovP.logoOffsetFX.toFloat() * compW, ovP.logoOffsetFY.toFloat() * compH,
                ovP.logoScale.toFloat(), ovP.overlayModulePx)
        }

        // ── Phase C: per-screen labels on a clean layer (over all other content) ──
        // Coord label: dark box at top-left, font scales with screen size. Cluster: master only.
        // Title pill: for cluster masters a combined pill spans the full group bbox.
        val coordFill = Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true }
        val coordBg   = Paint().apply { color = 0xCC000000.toInt() }
        val shouldCombineTitle = compFlags.titles
        val shouldLabelCoords  = compFlags.coords

        if (shouldCombineTitle || shouldLabelCoords) {
            for (wall in active) {
                canvas.save()
                canvas.translate((effCol(wall) - minX).toFloat(), (effRow(wall) - minY).toFloat())

                val groupId = wall.processorGroupID
                val groupCluster = groupId?.let { byGroup[it] }
                val isMaster = groupCluster == null || wall === groupCluster.first()

                if (shouldCombineTitle) {
                    if (groupCluster != null) {
                        if (wall === groupCluster.first()) {
                            val b = groupBoundsPx(groupCluster)
                            canvas.save()
                            // This is applied on top of the wall's own shift, so the net offset is
                            // (b.left - minX, b.top - minY).
                            canvas.translate(b.left - effCol(wall), b.top - effRow(wall))
                            drawCombinedTitlePillPng(
                                canvas, groupCluster,
                                (b.right - b.left), (b.bottom - b.top),
                                store.walls.value
                            )
                            canvas.restore()
                        }
                    } else {
                        drawTitlePillPng(canvas, wall, wall.pixelWidth.toFloat(), wall.pixelHeight.toFloat(), store.walls.value)
                    }
                }

                if (shouldLabelCoords && isMaster) {
                    // Example: pixelsWide 100 gives 15. Below 80 it clamps to 12, and above 160 to
                    // 24.
                    val capSize = (wall.pixelsWide * 0.15f).coerceIn(12f, 24f)
                    val lf = pngFont(capSize)
                    val label = "(${effCol(wall)}, ${effRow(wall)})"
                    val textW = lf.measureTextWidth(label)
                    // Background box at (4,4); text is baseline-positioned inside it
                    canvas.drawRect(Rect.makeLTRB(4f, 4f, textW + 12f, lf.size + 10f), coordBg)
                    canvas.drawString(label, 8f, lf.size + 4f, lf, coordFill)
                }
                canvas.restore()
            }
        }

        val image = surface.makeImageSnapshot()
        val data  = image.encodeToData(org.jetbrains.skia.EncodedImageFormat.PNG)
        // If PNG encoding returns null, no file is written, but the native objects are still
        // closed.
        data?.let { it.bytes.let(outFile::writeBytes); it.close() }
        image.close()
        surface.close()
    }
}

// Renders the wall's local output raster (tinted with the screen's colour) without overlays
// and pastes the screen's source region into its raster slot, optionally with reduced opacity.
private fun drawProcScreenPng(
    canvas: Canvas,
    s: ProcUnitScreen,
    wall: ScreenWall,
    store: ProjectStore,
    flags: PngOverlayFlags,
    alpha: Float = 1f,
) {
    // Copies the wall raster with the screen's colour index so the output is tinted with that
    // screen's colour.
    val own = wall.localOutputRaster().copy(colorIndex = s.colorIndex)
    val surf = runCatching {
        // Any failure while building the surface skips this screen silently.
        buildScreenGridSurface(own, store, false, flags.copy(smpte = false))
    }.getOrNull() ?: return

    val img = surf.makeImageSnapshot()
    // Converts the source position into surface coordinates. srcXpx 500 with offset 100 reads from
    // x 400.
    val src = Rect.makeXYWH(
        (s.srcXpx - own.manualCanvasOffsetX).toFloat(),
        (s.srcYpx - own.manualCanvasOffsetY).toFloat(),
        s.pixelWidth.toFloat(),
        s.pixelHeight.toFloat()
    )
    val dst = Rect.makeXYWH(s.rasterX.toFloat(), s.rasterY.toFloat(), s.pixelWidth.toFloat(), s.pixelHeight.toFloat())
    if (alpha >= 1f) {
        canvas.drawImageRect(img, src, dst)
    } else {
        canvas.drawImageRect(img, src, dst, Paint().apply { alphaf = alpha })
    }
    img.close()
    surf.close()
}

/** Export raster size of a processor: input width × input count by input height, raised to the type's minimum canvas dimension. */
fun processorExportRaster(u: ProcessorUnit, walls: List<ScreenWall>, configs: List<ProcessorConfig>): Pair<Int, Int> {
    val sel = effectiveInputSelection(u, walls, configs)
    // Example: three 1920-wide inputs give 5760. The minimum raises each dimension on its own.
    var w = sel.width * sel.inputCount
    var h = sel.height
    u.processorType.minCanvasDimension?.let {
        w = maxOf(w, it)
        h = maxOf(h, it)
    }
    return w to h
}
