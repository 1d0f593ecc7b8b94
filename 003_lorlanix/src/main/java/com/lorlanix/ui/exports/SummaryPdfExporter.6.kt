/*
 * Draws one row of wall-group previews onto a PDF canvas and advances the canvas pen past it. Each
 * cell gets a grid image, or a grey box when none is rendered, plus a name and a resolution, size
 * and aspect line. Non-parent cells also get a frequency line and a pixel-clock estimate with
 * processor tiers. The row starts at cv.pen and leaves the pen 10 below its tallest cell. The
 * small helpers below pad strings into fixed-width text cells for numbered L/R tables.
 */
package com.lorlanix.ui.exports

import com.lowagie.text.Image
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.aspectRatioLabel
import com.lorlanix.models.rounded1
import java.awt.Color

// Lays out one row of screen-wall grid previews with their labels and clock figures.
private fun renderGridRow(
    cv: PDFCanvas, labelH: Float, cellW: Float, gridGap: Float,
    allWalls: List<ScreenWall>, useMetric: Boolean, pair: List<List<ScreenWall>>
) {
    // Image height is capped by the page space left after the labels and a 20 gap, and by 46% of
    // the printable height, but never drops below 60. Example: remaining 300 with labelH 60 leaves
    // 220, and pageH 842 with margin 36 gives about 354, so the cap is 220.
    val availH = cv.remaining - labelH - 20
    val quadrantH = (cv.pageH - 2 * cv.margin) * 0.46f
    val maxGridH = maxOf(60f, minOf(availH, quadrantH))
    val rowStartY = cv.pen
    var rowMaxH = 0f
    pair.forEachIndexed { colIdx, group ->
        val primary = group.first()
        // The image is rendered at twice the cell width so it stays sharp when scaled down.
        val imgBytes = renderGridPng(group, cellW.toInt() * 2, 64)
        val imgH: Float
        val imgW: Float
        if (imgBytes != null) {
            val img = Image.getInstance(imgBytes)
            // The image is scaled to the cell width; if that height is capped, the width shrinks
            // by the same ratio to keep its aspect. Example: cellW 200 and a 400×300 image give
            // natH 150, and a cap of 100 gives 100 high by about 133 wide.
            val natH = img.height * (cellW / img.width)
            imgH = minOf(natH, maxGridH)
            imgW = if (natH > 0f) minOf(cellW, cellW * imgH / natH) else cellW
        } else {
            imgH = minOf(80f, maxGridH)
            imgW = cellW
        }
        val gridX = cv.left + colIdx * (cellW + gridGap)
        // The image is centred horizontally within its column.
        val imgX = gridX + (cellW - imgW) / 2
        if (imgBytes != null) {
            cv.drawPng(imgBytes, imgX, rowStartY, imgW, imgH)
        } else {
            cv.fillRect(imgX, rowStartY, imgW, imgH, 0.92f)
        }

        // A cell is a parent group when any of its walls belongs to a subgroup.
        val isParentGroupCell = group.any { it.subgroupID != null }
        val name = groupDisplayName(group, allWalls)
        val pg = ProcessorGroup(primary.processorGroupID, group)
        val isMulti = group.size > 1
        // Parent cells take the first non-empty wall's manual canvas size, else the group's
        // bounding pixel size.
        val bW = if (isParentGroupCell) {
            group.firstOrNull { !it.isEmpty }?.manualCanvasWidth ?: boundingPixelWidth(group)
        } else {
            pg.canvasPixelWidth
        }
        val bH = if (isParentGroupCell) {
            group.firstOrNull { !it.isEmpty }?.manualCanvasHeight ?: boundingPixelHeight(group)
        } else {
            pg.canvasPixelHeight
        }

        val zones = primary.processorColumnZones
        val splits = primary.effectiveProcessorSplits()
        // Per-zone widths are listed only when there is exactly one split fewer than zones. A
        // manual width is divided evenly; otherwise each zone's width is its panel span times
        // pixelWidth / widthPanels. Example: 10 panels, 1920 px and splits [4] give 768 and 1152.
        val singleRes = if (zones > 1 && splits.size == zones - 1) {
            val combinedW = primary.manualCanvasWidth ?: primary.pixelWidth
            val combinedH = primary.manualCanvasHeight ?: primary.pixelHeight
            val perSplit = if (primary.manualCanvasWidth != null) {
                (1..zones).joinToString("  ") { "${combinedW / zones} \u00d7 $combinedH" }
            } else {
                val bounds = listOf(0) + splits + listOf(primary.widthPanels)
                (0 until bounds.size - 1).joinToString("  ") { i ->
                    "${(bounds[i + 1] - bounds[i]) * primary.pixelWidth / primary.widthPanels} \u00d7 $combinedH"
                }
            }
            "$combinedW \u00d7 $combinedH px combined  \u00b7  $perSplit"
        } else {
            // With no manual width, a positive X offset is taken off the pixel width.
            val cW = primary.manualCanvasWidth
                ?: if (primary.manualCanvasOffsetX > 0) primary.pixelWidth - primary.manualCanvasOffsetX
                else primary.pixelWidth
            val cH = primary.manualCanvasHeight
                ?: if (primary.manualCanvasOffsetY > 0) primary.pixelHeight - primary.manualCanvasOffsetY
                else primary.pixelHeight
            "$cW \u00d7 $cH px"
        }
        val res = if (isMulti) "$bW \u00d7 $bH px combined" else singleRes
        // Physical size is left out for parent cells and for single walls split into zones.
        val resSized = if (isParentGroupCell) res
            else if (!isMulti && primary.processorColumnZones > 1) res
            else res + "  \u00b7  " + primary.dimensions(useMetric)
        val freq = "${primary.frequency.hzLabel} Hz \u00b7 ${primary.bitDepth.bits} bit"
        val aspectW = if (!isMulti && !isParentGroupCell) pg.canvasPixelWidth else bW
        val aspectH = if (!isMulti && !isParentGroupCell) pg.canvasPixelHeight else bH
        val resSizedAr = resSized + "  \u00b7  " + aspectRatioLabel(aspectW, aspectH)

        cv.label(name, imgX, rowStartY + imgH + 4, 9.5f, true)
        cv.label(resSizedAr, imgX, rowStartY + imgH + 17, 8f, color = Color.GRAY, useTopY = true)

        if (!isParentGroupCell) {
            val procMin = primary.processorType.minCanvasDimension
            val cW = pg.canvasPixelWidth
            val cH = pg.canvasPixelHeight
            // Each axis is raised to the processor's minimum canvas dimension when one is set.
            val eW = procMin?.let { maxOf(cW, it) } ?: cW
            val eH = procMin?.let { maxOf(cH, it) } ?: cH
            // Pixel clock in MHz with 10% blanking overhead.
            val totalMhz = (eW.toLong() * eH * primary.frequency.hz * 110L / 100_000_000L).toInt()
            // With redundancy the processor count is halved, and it is kept at least 1. Example: 4
            // redundant processors give 2, each carrying half the clock.
            val primaryCount = maxOf(1, (primary.processorsNeededAlone ?: 1) / (if (primary.processorRedundancy) 2 else 1))
            val perMhz = totalMhz / primaryCount.coerceAtLeast(1)
            val clockLine = if (primaryCount > 1)
                "~$perMhz MHz \u00d7$primaryCount \u00b7 E2: $primaryCount\u00d7${pdfBarcoTier(perMhz)} \u00b7 AW: Cap${pdfAwCap(totalMhz)} \u00b7 $primaryCount\u00d7Cap${pdfAwCap(perMhz)}"
            else
                "~$totalMhz MHz \u00b7 E2: ${pdfBarcoTier(totalMhz)} \u00b7 AW: Cap${pdfAwCap(totalMhz)}"
            cv.label(freq, imgX, rowStartY + imgH + 29, 8f, color = Color.GRAY, useTopY = true)
            cv.label(clockLine, imgX, rowStartY + imgH + 41, 7f, color = Color.GRAY, useTopY = true)
            // The warning shifts the curve note down by 12 and adds 14 to the cell height.
            val brUnder720 = procMin != null && (pg.canvasPixelWidth < procMin || pg.canvasPixelHeight < procMin)
            if (brUnder720) {
                cv.label(
                    "\u26a0 Brompton min ${procMin}px/axis \u2014 output at $eW\u00d7${eH}px",
                    imgX, rowStartY + imgH + 53, 6.5f, color = Color(184, 94, 0)
                )
            }
            var curveExtra = 0f
            if (primary.curveGeometry != null) {
                cv.label(
                    "\u2193 See curve plan view below", imgX,
                    rowStartY + imgH + (if (brUnder720) 65f else 53f), 7f, color = Color(138, 109, 59)
                )
                curveExtra = 12f
            }
            // The row height tracks the tallest cell, including any extra warning or curve lines.
            rowMaxH = maxOf(rowMaxH, imgH + labelH + (if (brUnder720) 14f else 0f) + curveExtra)
            return@forEachIndexed
        }

        // Counts distinct non-null processor group IDs among the walls.
        val childGroupCount = group.map { it.processorGroupID }.distinct().count { it != null }
        cv.label(
            "$childGroupCount child groups \u00b7 ${group.size} screens",
            imgX, rowStartY + imgH + 29, 8f, color = Color.GRAY, useTopY = true
        )
        rowMaxH = maxOf(rowMaxH, imgH + labelH)
    }
    // The pen moves below the tallest cell plus a 10 gap.
    cv.pen = rowStartY + rowMaxH + 10
}

// Formats a length given in millimetres as metres or feet.
private fun l(useMetric: Boolean, mm: Double): String =
    if (useMetric) "${(mm / 1000).rounded1} m" else "${(mm / 304.8).rounded1} ft"

/**
 * Odd padding puts the extra space on the right, and strings longer than w get no padding.
 * Example: "7" in width 4 gives one space, then 7, then two spaces.
 */
private fun center(s: String, w: Int): String {
    val p = (w - s.length).coerceAtLeast(0)
    val l = p / 2
    return " ".repeat(l) + s + " ".repeat(p - l)
}

/**
 * A panel number is centred across both its L and R columns.
 */
private fun panelNumberCell(cw: Int, it: Int): CharSequence =
    center((it + 1).toString(), 2 * cw)

private fun lrHeaderCell(cw: Int): CharSequence =
    "L".padStart(cw) + "R".padStart(cw)

/**
 * Tokens 2·it and 2·it+1 fill the L and R columns, and a missing token becomes a blank column.
 */
private fun tokenPairCell(tokens: List<String>, cw: Int, it: Int): CharSequence =
    tokens.getOrElse(it * 2) { "" }.padStart(cw) + tokens.getOrElse(it * 2 + 1) { "" }.padStart(cw)

/**
 * Indexes are shown 1-based and right-aligned.
 */
private fun indexCell(cw: Int, it: Int): CharSequence =
    (it + 1).toString().padStart(cw)
