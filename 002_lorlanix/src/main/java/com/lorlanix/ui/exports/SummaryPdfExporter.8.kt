package com.lorlanix.ui.exports

import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProcessorUnit
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.aspectRatioLabel
import com.lorlanix.models.rounded1
import com.lorlanix.ui.wiring.InputSelection
import com.lorlanix.ui.wiring.effectiveInputSelection
import java.awt.Color
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.roundToInt

// Lays out one row of screen grid cells in the summary PDF: the grid images, then their name,
// resolution and warning labels.
private fun renderGridRow(
    cv: PDFCanvas, labelH: Float, cellW: Float, gridGap: Float,
    allWalls: List<ScreenWall>, useMetric: Boolean, pair: List<List<ScreenWall>>, first: Boolean,
) {
    // Cap every grid image at just under half the usable page height.
    val maxGridH = maxOf(60f, (cv.pageH - 2 * cv.margin) * 0.46f)

    // Pre-compute images, their scaled heights and widths (for centering), and the row height.
    val images = pair.map { group -> renderGridPng(group, (cellW.toInt()) * 2, 64) }
    val heights = images.map { bytes ->
        if (bytes != null) {
            val img  = com.lowagie.text.Image.getInstance(bytes)
            val natH = img.height * (cellW / img.width)
            val h    = kotlin.math.min(natH, maxGridH)
            // The width shrinks with a capped height to keep the aspect ratio. With cellW 200,
            // natural height 300 and cap 250, the width is 200·250/300 ≈ 167. The natH > 0 check
            // avoids dividing by zero.
            val w    = if (natH > 0f) kotlin.math.min(cellW, cellW * h / natH) else cellW
            h to w
        } else {
            // A missing image gets an 80pt placeholder box, still capped at maxGridH.
            kotlin.math.min(80f, maxGridH) to cellW
        }
    }
    val rowH    = heights.maxOf { it.first }
    // The extra 22pt reserves room for the section heading on the first row.
    val needed  = rowH + labelH + 24f + if (first) 22f else 0f
    // A break is skipped when the pen is already within 40pt of the top margin, so a row taller
    // than a page is drawn anyway instead of forcing blank pages.
    if (needed > cv.remaining && cv.pen > cv.margin + 40f) {
        cv.newPage(); cv.line(if (first) "SCREEN GRID LAYOUTS" else "SCREEN GRID LAYOUTS (cont.)", pt = 6.5f, bold = true, color = Color.GRAY); cv.gap(8f)
    } else if (first) { cv.line("SCREEN GRID LAYOUTS", pt = 6.5f, bold = true, color = Color.GRAY); cv.gap(8f) }

    val rowY0   = cv.pen
    var rowBot  = 0f

    pair.forEachIndexed { ci, group ->
        val primary = group.first()
        val imgBytes = images[ci]
        val (imgH, imgW) = heights[ci]
        val cx      = cv.left + ci * (cellW + gridGap)
        val imgX    = cx + (cellW - imgW) / 2           // centre the (possibly narrower) image

        if (imgBytes != null)
            cv.drawPng(imgBytes, imgX, rowY0, imgW, imgH)
        else
            cv.fillRect(imgX, rowY0, imgW, imgH, 0.92f)

        val isGroup = group.any { it.subgroupID != null }
        val name    = groupDisplayName(group, allWalls)
        val pg      = ProcessorGroup(primary.processorGroupID, group)
        val isMulti = group.size > 1
        val bW      = if (isGroup) group.firstOrNull { !it.isEmpty }?.manualCanvasWidth ?: boundingPixelWidth(group)  else pg.canvasPixelWidth
        val bH      = if (isGroup) group.firstOrNull { !it.isEmpty }?.manualCanvasHeight ?: boundingPixelHeight(group) else pg.canvasPixelHeight

        // Resolution cell. A wall split across processor zones lists its combined canvas followed
        // by one entry per zone; otherwise "W × H px".
        val isFixed   = primary.displayProcessorZones > 1
        val splitsC   = primary.displayProcessorSplits()
        // The per-zone listing is used only when there are exactly zones − 1 split points; any
        // other count falls back to the plain "W × H px".
        val singleRes = if (isFixed && splitsC.size == primary.displayProcessorZones - 1) {
            val cw = primary.manualCanvasWidth ?: primary.pixelWidth
            val ch = primary.manualCanvasHeight ?: primary.pixelHeight
            val segs = if (primary.manualCanvasWidth != null) {
                (1..primary.displayProcessorZones).joinToString("  ") {
                    renderGridRowFixedLabel(cw, primary.displayProcessorZones, ch, it)
                }
            } else {
                // Split points are panel indices bracketed by 0 and the panel width. For example,
                // splits [4] on 10 panels give [0, 4, 10], which is two zones.
                val bounds = listOf(0) + splitsC + listOf(primary.widthPanels)
                (0 until bounds.size - 1).joinToString("  ") {
                    renderGridRowBoundsLabel(bounds, primary, ch, it)
                }
            }
            "${cw} × ${ch} px combined  ·  $segs"
        } else {
            val cw = primary.manualCanvasWidth
                ?: if (primary.manualCanvasOffsetX > 0) primary.pixelWidth - primary.manualCanvasOffsetX else primary.pixelWidth
            val ch = primary.manualCanvasHeight
                ?: if (primary.manualCanvasOffsetY > 0) primary.pixelHeight - primary.manualCanvasOffsetY else primary.pixelHeight
            "${cw} × ${ch} px"
        }
        val res = if (isMulti) "$bW × $bH px combined" else singleRes
        // Trailing size (m/ft), omitted for group cells and for a single wall split across
        // processor zones.
        val resSized = if (isGroup) res
            else if (!isMulti && primary.displayProcessorZones > 1) res
            else "$res  ·  ${primary.dimensions(useMetric)}"
        val resSizedAr = "$resSized  ·  ${aspectRatioLabel(if (isMulti || isGroup) bW else pg.canvasPixelWidth, if (isMulti || isGroup) bH else pg.canvasPixelHeight)}"

        cv.label(name, imgX, rowY0 + imgH + 4, 9.5f, bold = true)
        cv.label(resSizedAr, imgX, rowY0 + imgH + 17, 8f, color = Color.GRAY, mono = true)

        if (!isGroup) {
            // When an output is below its processor's minimum canvas, the effective canvas is
            // bumped to the minimum, so flag it and show the actual output resolution.
            val minDim = primary.processorType.minCanvasDimension
            // With a minimum of 640, a 1920×360 canvas outputs at 1920×640.
            val effW = if (minDim != null) maxOf(pg.canvasPixelWidth, minDim) else pg.canvasPixelWidth
            val effH = if (minDim != null) maxOf(pg.canvasPixelHeight, minDim) else pg.canvasPixelHeight
            val underMin = minDim != null && (pg.canvasPixelWidth < minDim || pg.canvasPixelHeight < minDim)
            if (underMin) {
                cv.label("⚠ Brompton min ${minDim}px/axis, output at ${effW}×${effH}px", imgX, rowY0 + imgH + 29, 6.5f, color = Color(184, 94, 0))
            }
            if (primary.curveGeometry != null) {
                // Moves down one line when the warning above occupies the first extra line.
                cv.label("↓ See curve plan view below", imgX, rowY0 + imgH + if (underMin) 41 else 29, 7f, color = Color(138, 109, 59))
            }
            // The row height follows the tallest cell, adding 12 for each extra warning line.
            rowBot = max(rowBot, imgH + labelH + (if (underMin) 12f else 0f) + (if (primary.curveGeometry != null) 12f else 0f))
        } else {
            // Counts distinct processor group IDs, ignoring walls without one.
            val childGroups = group.map { it.processorGroupID }.distinct().count { it != null }
            cv.label("$childGroups child groups · ${group.size} screens", imgX, rowY0 + imgH + 29, 8f, color = Color.GRAY, mono = true)
            rowBot = max(rowBot, imgH + labelH)
        }
    }

    cv.pen = rowY0 + rowBot + 10
}

// Length in metres or feet, from millimetres.
private fun lengthLabel(useMetric: Boolean, mm: Double): String =
    if (useMetric) "${(mm / 1000).rounded1} m" else "${(mm / 304.8).rounded1} ft"

// Centres [s] in a field [w] characters wide, padding with spaces.
private fun center(s: String, w: Int): String {
    // A string longer than the field is returned unpadded. An odd pad puts the extra space on the
    // right, so center("7", 4) gives " 7  ".
    val p = (w - s.length).coerceAtLeast(0)
    val left = p / 2
    return " ".repeat(left) + s + " ".repeat(p - left)
}

// Table cells for the monospaced text blocks: one column number spanning an L/R pair.
private fun pairedColumnHeader(cw: Int, it: Int): CharSequence =
    center((it + 1).toString(), 2 * cw)

private fun leftRightHeader(cw: Int, it: Int): CharSequence =
    "L".padStart(cw) + "R".padStart(cw)

// Tokens 2·it and 2·it+1, blank where the list runs out.
private fun pairedTokenCell(tokens: List<String>, cw: Int, it: Int): CharSequence =
    tokens.getOrElse(it * 2) { "" }.padStart(cw) + tokens.getOrElse(it * 2 + 1) { "" }.padStart(cw)

private fun columnHeader(cw: Int, it: Int): CharSequence =
    (it + 1).toString().padStart(cw)

/**
 * Unlike pairedTokenCell, this throws when it is past the end of tokens.
 */
private fun tokenCell(tokens: List<String>, cw: Int, it: Int): CharSequence =
    tokens[it].padStart(cw)

// Weight in kilograms or pounds.
private fun weightLabel(useMetric: Boolean, kg: Double): String =
    if (useMetric) "${kg.roundToInt()} kg" else "${(kg * 2.2046).roundToInt()} lbs"

// Draws one text line at [ty] and advances [ty] past it.
private fun row(
    cv: PDFCanvas, tx: Float, ty: Ref.FloatRef, text: String,
    pt: Float = 8f, bold: Boolean = false, color: Color = Color(46, 46, 46), mono: Boolean = true,
) {
    cv.label(text, tx, ty.element, pt, bold, color, mono)
    ty.element += pt + 4f
}

private fun effectiveSelection(
    allWalls: List<ScreenWall>, procConfigs: List<ProcessorConfig>, u: ProcessorUnit,
): InputSelection = effectiveInputSelection(u, allWalls, procConfigs)

// Raster a unit actually outputs: the selected inputs side by side, raised to the processor's
// minimum canvas on each axis.
private fun effectiveRaster(u: ProcessorUnit, sel: InputSelection): Pair<Int, Int> {
    // For example, two 1920×1080 inputs give a 3840×1080 raster before the minimum is applied.
    var w = sel.width * sel.inputCount
    var h = sel.height
    u.processorType.minCanvasDimension?.let {
        w = maxOf(w, it)
        h = maxOf(h, it)
    }
    return w to h
}

private fun unitKey(u: ProcessorUnit): String = "${u.groupKey}#${u.localIndex}"

// Follows clone links back to the unit that feeds the signal; the guard stops on cycles.
private fun feedRootKey(unitByKey: Map<String, ProcessorUnit>, u: ProcessorUnit): String {
    var cur = u
    var guard = 0
    while (true) {
        val key = cur.cloneOfKey ?: break
        // Stops after 8 hops and returns whichever unit was reached, so a longer chain or a cycle
        // does not end at a true root.
        if (guard++ >= 8) break
        // A clone key with no matching unit ends the walk at the last unit found.
        cur = unitByKey[key] ?: break
    }
    return unitKey(cur)
}
