package com.lorlanix.ui.exports

import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ProcessorUnit
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.procNumLabel
import com.lorlanix.models.resolvedProcessorIp
import com.lorlanix.ui.wiring.layoutPalette
import java.awt.Color

// Height of a tile's label block: fixed header lines, one line per processor,
// then one legend row per non-ghost screen.
private fun buildPdfLabelBlockH(legendRowH: Float, tile: List<ProcessorUnit>): Float {
    val excl = tile.sumOf { u -> u.screens.count { !it.isGhost } }
    // Example: two processors with three non-ghost screens and legendRowH 10 give 15+24+22+3+30+6
    // = 100 pt.
    return 15f + 24f + 11f * tile.size + 3f + excl * legendRowH + 6f
}

private fun buildPdfRenderProcRow(
    cv: PDFCanvas,
    procCellW: Float,
    legendRowH: Float,
    allWalls: List<ScreenWall>,
    procConfigs: List<ProcessorConfig>,
    store: ProjectStore,
    noOverlays: PngOverlayFlags,
    procGap: Float,
    procIpDefaults: Map<String, String>,
    row: List<List<ProcessorUnit>>,
    first: Boolean,
) {
    // A single clone family alone in its row takes the full content width.
    val cellW = if (row.size == 1 && row.single().size > 1) cv.contentW else procCellW

    // Tallest label block among the row's tiles.
    val maxLabelBlockH = row.maxOf { buildPdfLabelBlockH(legendRowH, it) }

    // Cap every processor image at 46% of the page's usable height (at least 60 pt).
    val maxGridH = maxOf(60f, (cv.pageH - 2 * cv.margin) * 0.46f)
    fun capScreen(natH: Float): Float = when {
        natH > 0f -> minOf(natH, maxGridH)
        else -> minOf(80f, maxGridH)
    }
    // Start a new page when the row's tallest (capped) image plus its label block,
    // the trailing gap and heading room doesn't fit the remaining page.
    val computedRowH = row.maxOf { u ->
        val sel = buildPdfEffectiveSelection(allWalls, procConfigs, u.first())
        val (rw, rh) = buildPdfEffectiveRaster(u.first(), sel)
        // With zero raster width the height falls back to the cell width.
        val natH = if (rw > 0) rh.toFloat() * (cellW / rw) else cellW
        capScreen(natH)
    }
    val needed = computedRowH + maxLabelBlockH + 10f + (if (first) 22f else 0f)
    // The page breaks only if the pen is more than 40 pt below the top margin, so a row too tall
    // even for an empty page is drawn there rather than forcing page after page.
    if (needed > cv.remaining && cv.pen > cv.margin + 40f) {
        cv.newPage()
        cv.line(if (first) "PROCESSOR LAYOUT" else "PROCESSOR LAYOUT (cont.)", size = 6.5f, bold = true, color = Color.GRAY)
        cv.gap(8f)
    } else if (first) {
        cv.line("PROCESSOR LAYOUT", size = 6.5f, bold = true, color = Color.GRAY)
        cv.gap(8f)
    }

    val rowTopY = cv.pen
    var rowBottom = rowTopY

    for ((i, tile) in row.withIndex()) {
        val head = tile.first()
        val sel = buildPdfEffectiveSelection(allWalls, procConfigs, head)
        val (rw, rh) = buildPdfEffectiveRaster(head, sel)
        val otherN = tile.size - 1
        val hasOthers = otherN > 0

        // Scale to the column width, cap the height at maxGridH and centre horizontally;
        // the image is never stretched.
        val natH = if (rw > 0) rh.toFloat() * (cellW / rw) else cellW
        val pdfScreenH = capScreen(natH)
        // Width shrinks by the same ratio as the capped height, keeping the aspect ratio. Example:
        // natH 400, cap 300 and cellW 200 give a 150 pt wide image.
        val pdfScreenW = if (natH > 0f) minOf(cellW, cellW * pdfScreenH / natH) else cellW
        val pdfCellScale = (pdfScreenW / rw).coerceAtLeast(0.01f)
        // Coordinate text size is given in raster pixels so it lands near 7 pt on the page. A
        // scale of 0.1 gives 70 px, and the result is clamped to 10–140.
        val pdfCoordPx = (7f / pdfCellScale).coerceIn(10f, 140f)

        val pngBytes = if (hasOthers)
            renderCloneFamilyRasterPngBytes(tile, rw, rh, store, noOverlays, coordPx = pdfCoordPx, labels = true)
        else
            renderProcessorRasterPngBytes(head, rw, rh, store, noOverlays, coordPx = pdfCoordPx, labels = true)

        val cellX = cv.left + i * (cellW + procGap)
        val screenX = cellX + (cellW - pdfScreenW) / 2f
        val cellTopY = rowTopY
        if (pngBytes != null) {
            cv.drawPng(pngBytes, screenX, cellTopY, pdfScreenW, pdfScreenH)
        } else {
            cv.fillRect(screenX, cellTopY, pdfScreenW, pdfScreenH, 0.1f)
        }

        var yy = cellTopY + pdfScreenH + 4f
        val title = if (hasOthers) {
            "Processors " + tile.joinToString(" + ") { procNumLabel(it.number) } +
                "  ·  " + head.processorType.shortName
        } else {
            "Processor ${procNumLabel(head.number)}  ·  " + head.processorType.shortName
        }
        cv.label(cv.ellipsize(title, cellW, 9.5f, true), screenX, yy, 9.5f, bold = true)
        yy += 13f

        val connShort = sel.connector?.serialName ?: "-"
        val familySummary = if (hasOthers) "  ·  one feed, ${tile.size} boxes (clone)" else ""
        cv.label(
            "$connShort  ·  $rw×$rh$familySummary",
            screenX, yy, 8f, color = Color.GRAY, mono = true,
        )
        yy += 12f

        // Refresh rate, bit depth and estimated pixel clock for this tile's raster.
        val allScreens = tile.flatMap { u -> u.screens.filter { !it.isGhost } }
        // Screens whose wall id matches no wall are skipped, and each wall counts once.
        val nodeWalls = allScreens.mapNotNull { s -> allWalls.firstOrNull { it.id == s.wallID } }.distinctBy { it.id }
        val freqs = nodeWalls.map { it.frequency }.distinct()
        if (freqs.isNotEmpty()) {
            val bits = nodeWalls.map { it.bitDepth }.distinct()
            val topHz = freqs.maxOf { it.hz }
            // Estimated pixel clock in MHz is width × height × top refresh rate plus 10% overhead,
            // truncated to a whole number. Long arithmetic keeps the product from overflowing Int.
            // Example: 1920×1080 at 60 Hz gives 136.
            val clkMhz = (rw.toLong() * rh * topHz * 110L / 100_000_000L).toInt()
            val tier = pdfBarcoTier(clkMhz); val aw = pdfAwCap(clkMhz)
            val clkLine = "${freqs.joinToString("/") { "${it.hz}" }} Hz · " +
                "${bits.joinToString("/") { it.label }} bit  ·  ~$clkMhz MHz · E2: $tier · AW: Cap$aw"
            cv.label(cv.ellipsize(clkLine, cellW, 7.5f), screenX, yy, 7.5f, color = Color.GRAY, mono = true)
            yy += 11f
        }

        // One line per processor in this tile.
        for (u in tile) {
            val ports = u.screens.count { !it.isGhost }
            val lineText = "P${procNumLabel(u.number)}  $ports screen" +
                (if (ports == 1) "" else "s") + "  ·  ${u.portsUsed}/${u.portsTotal} ports" +
                "  ·  ${resolvedProcessorIp(u, procConfigs, procIpDefaults)}"
            cv.label(cv.ellipsize(lineText, cellW, 7.5f), screenX, yy, 7.5f, color = Color.GRAY, mono = true)
            yy += 11f
        }
        yy += 3f

        for (u in tile) {
            for (s in u.screens.filter { !it.isGhost }) {
                val wall = allWalls.firstOrNull { it.id == s.wallID }
                val (argb, _) = layoutPalette(u, s)
                // Only the RGB bytes are used and the alpha byte is dropped.
                val c = java.awt.Color((argb shr 16) and 0xFF, (argb shr 8) and 0xFF, argb and 0xFF)
                cv.fillRect(screenX, yy, 6.5f, 6.5f, color = c)
                cv.strokeRect(screenX, yy, 6.5f, 6.5f, 0.65f, 0.4f)

                // Legend text is capped at 210 pt, with 37 pt kept for the swatch offset and the
                // right-aligned processor label.
                val maxSpan = minOf(cellW, 210f)
                cv.label(
                    cv.ellipsize(s.displayName, maxSpan - 37f, 7.5f),
                    screenX + 11f, yy + 0.5f, 7.5f,
                )
                if (hasOthers) {
                    cv.labelRight(
                        "P${procNumLabel(u.number)}",
                        screenX + maxSpan, yy + 0.5f, 7.5f, bold = true, color = Color.DARK_GRAY,
                    )
                }
                yy += legendRowH
            }
        }
        // Keep the lowest bottom across tiles so the pen moves past the tallest one.
        rowBottom = maxOf(rowBottom, yy + 4f)
    }

    cv.pen = rowBottom + 10f
}
