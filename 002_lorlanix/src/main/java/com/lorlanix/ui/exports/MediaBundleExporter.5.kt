package com.lorlanix.ui.exports

import com.lowagie.text.pdf.BaseFont
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.screenDisplayName
import java.awt.Color

// This file holds part of the MediaBundleExporter top-level declarations. This part draws the
// screen layout page of the media bundle PDF: the wall table, the undersized-canvas warnings
// and the dead-space note. Members declared in other parts and used here:
//   private fun drawMgScreenPreview(cv: PDFCanvas, walls: List<ScreenWall>, theme: MgTheme)
//   private fun mgSectionHeader(cv: PDFCanvas, label: String, heading: String, theme: MgTheme)
//   fun groupDisplayName(allWalls: List<ScreenWall>, group: List<ScreenWall>): String
//   fun drawTableHeader(cb: PdfContentByte, col0: Float, cv: PDFCanvas, hdrH: Float, col1: Float, col2: Float, col3: Float)
//   fun ensureRoom(cv: PDFCanvas, cb: PdfContentByte, col0: Float, hdrH: Float, col1: Float, col2: Float, col3: Float, h: Float)
//   fun wrapWarningTitle(warnBf: BaseFont, text: String, maxW: Float): List<String>

private val mgTextDark = Color(0, 0, 0)

// ─── Screen Layout page ───────────────────────────────────────────────────────

private fun drawMgScreenLayoutPage(
    cv: PDFCanvas,
    walls: List<ScreenWall>,
    store: ProjectStore,
    theme: MgTheme,
    useMetric: Boolean = true
) {
    // The pen counts down from the top of the page, and bY converts it to PDF coordinates. The
    // page starts at the top margin.
    cv.pen = cv.margin

    mgSectionHeader(cv, "SCREEN LAYOUT", "Screens", theme)

    drawMgScreenPreview(cv, walls, theme)
    cv.gap(18f)

    // Table: one row per summary group, under a colour header
    val col0 = cv.left
    // The column edges at 0, 27%, 50% and 73% of contentW give widths of 27%, 23%, 23% and 27%.
    val col1 = cv.left + cv.contentW * 0.27f
    val col2 = cv.left + cv.contentW * 0.50f
    val col3 = cv.left + cv.contentW * 0.73f
    val hdrH = 20f
    val cb = cv.writer.directContent

    val allWalls = store.walls.value

    // Draw header row once before the loop
    drawTableHeader(cb, col0, cv, hdrH, col1, col2, col3)

    var rowIdx = 0

    for (group in buildSummaryGroups(walls)) {
        // This is checked before group size, so a one-wall group whose wall has a subgroupID still
        // gets the parent row.
        val isParent = group.any { it.subgroupID != null }
        val isGroup = !isParent && group.size > 1

        val bW = boundingPixelWidth(group)
        val bH = boundingPixelHeight(group)
        // The shading alternates on rowIdx, which counts drawn rows. Every branch must increment
        // it or the stripes stop alternating.
        val rBg = if (rowIdx % 2 == 0) Color(245, 245, 248) else Color(235, 235, 240)

        if (isParent) {
            val nm = groupDisplayName(allWalls, group)
            // Product names are deduplicated and sorted, so walls of X, Y and X show as "X + Y".
            val prod = group.map { it.productShortName }.distinct().sorted().joinToString(" + ")
            val panels = group.sumOf { it.totalPanelCount }
            // The 20pt row height passed here must match the rectangle height and the pen advance
            // below.
            ensureRoom(cv, cb, col0, hdrH, col1, col2, col3, 20f)
            cb.saveState()
            cb.setColorFill(rBg)
            // The rectangle's bottom edge is pen + 20 converted to PDF space, so the fill covers
            // the row from the pen downward.
            cb.rectangle(col0, cv.bY(cv.pen, 20f), cv.contentW, 20f)
            cb.fill()
            cb.restoreState()
            cv.label(nm, col0 + 8, cv.pen + 5, 8f, bold = true, mgTextDark)
            cv.label("$bW\u00D7$bH", col1 + 4, cv.pen + 5, 8f, color = mgTextDark, italic = true)
            cv.label(prod, col2 + 4, cv.pen + 5, 7.5f, color = mgTextDark)
            cv.label(panels.toString(), col3 + 4, cv.pen + 5, 8f, color = mgTextDark, italic = true)
            cv.pen += 20f
            rowIdx++
        } else if (isGroup) {
            val gw = group
            val nm = groupDisplayName(allWalls, gw)
            val dispW = bW; val dispH = bH
            val prod = gw.map { it.productShortName }.distinct().sorted().joinToString(" + ")
            val panels = gw.sumOf { it.totalPanelCount }
            ensureRoom(cv, cb, col0, hdrH, col1, col2, col3, 20f)
            cb.saveState()
            cb.setColorFill(rBg)
            cb.rectangle(col0, cv.bY(cv.pen, 20f), cv.contentW, 20f)
            cb.fill()
            cb.restoreState()
            cv.label(nm, col0 + 8, cv.pen + 5, 8f, bold = true, mgTextDark)
            cv.label("$dispW\u00D7$dispH", col1 + 4, cv.pen + 5, 8f, color = mgTextDark, italic = true)
            cv.label(prod, col2 + 4, cv.pen + 5, 7.5f, color = mgTextDark)
            cv.label(panels.toString(), col3 + 4, cv.pen + 5, 8f, color = mgTextDark, italic = true)
            cv.pen += 20f
            rowIdx++
        } else {
            // A lone wall shows its own pixel size and counts, not the bounding values computed
            // above.
            val wall = group.first()
            ensureRoom(cv, cb, col0, hdrH, col1, col2, col3, 20f)
            cb.saveState()
            cb.setColorFill(rBg)
            cb.rectangle(col0, cv.bY(cv.pen, 20f), cv.contentW, 20f)
            cb.fill()
            cb.restoreState()
            val nm = screenDisplayName(wall, allWalls)
            cv.label(nm, col0 + 8, cv.pen + 5, 8f, bold = true, mgTextDark)
            cv.label("${wall.pixelWidth}\u00D7${wall.pixelHeight}", col1 + 4, cv.pen + 5, 8f, color = mgTextDark, italic = true)
            cv.label(wall.productShortName, col2 + 4, cv.pen + 5, 7.5f, color = mgTextDark)
            cv.label(wall.totalPanelCount.toString(), col3 + 4, cv.pen + 5, 8f, color = mgTextDark, italic = true)
            cv.pen += 20f
            rowIdx++
        }
    }

    data class BrWarn(val name: String, val canvas: String, val padded: String)

    // Collect warnings for groups whose canvas is below the processor's minimum
    val brWarnings = mutableListOf<BrWarn>()
    for (group in buildSummaryGroups(walls)) {
        val bW = boundingPixelWidth(group)
        val bH = boundingPixelHeight(group)
        val nm = groupDisplayName(allWalls, group)
        /**
         * Groups that are empty, have no processor type, or have no minimum canvas size on the
         * first wall's processor get no warning.
         */
        val wall1 = group.firstOrNull() ?: continue
        val proc = wall1.processorType ?: continue
        val minD = proc.minCanvasDimension ?: continue
        /**
         * A warning is raised when either axis is below the minimum, not only when both are.
         */
        if (bW >= minD && bH >= minD) continue
        /**
         * Only the short axes are padded. With a 1920×540 canvas and a 720 minimum, the padded
         * size is 1920×720.
         */
        brWarnings.add(BrWarn(nm, "${bW}\u00D7${bH}", "${maxOf(bW, minD)}\u00D7${maxOf(bH, minD)}"))
    }

    // Combine warnings sharing the same canvas → same required size
    val combinedWarnings = brWarnings
        .groupBy { it.canvas to it.padded }
        .map { (key, group) ->
            Triple(group.joinToString(", ") { it.name }, key.first, key.second)
        }

    // ── Warning callouts ──────────────────────────────────────────────────────
    val warnBf = BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.CP1252, false)
    for ((nm, canvas, padded) in combinedWarnings) {
        // Wrap title across lines when it would overflow contentW
        val titleLines = wrapWarningTitle(warnBf, "⚠  BROMPTON 720px MINIMUM, $nm", cv.contentW - 20f)
        // With three title lines extraH is 24pt, so warnH is 100pt.
        val extraH = (titleLines.size - 1) * 12f   // extra height for each additional title line
        val warnH = 76f + extraH                   // base 76pt fits 1 title line + 5 body lines

        // The gap comes before checkBreak so the spacing counts toward the room check. Drawing
        // then uses the pen as it stands after any break.
        cv.gap(12f)
        cv.checkBreak(warnH)
        val warnCb = cv.writer.directContent
        warnCb.saveState()
        warnCb.setColorFill(Color(255, 240, 224))
        warnCb.rectangle(cv.left, cv.bY(cv.pen, warnH), cv.contentW, warnH)
        warnCb.fill()
        warnCb.setColorStroke(Color(224, 112, 0))
        warnCb.setLineWidth(2.5f)
        warnCb.moveTo(cv.left, cv.bY(cv.pen, warnH))
        warnCb.lineTo(cv.left, cv.bY(cv.pen))
        warnCb.stroke()
        warnCb.restoreState()

        val wc = Color(139, 58, 0)
        val wc2 = Color(91, 42, 0)
        titleLines.forEachIndexed { i, line ->
            cv.label(line, cv.left + 10f, cv.pen + 8f + i * 12f, 7.5f, bold = true, color = wc)
        }
        // Body lines are offset by extraH so they sit below the last wrapped title line. Their
        // offsets of 12 to 58pt fit inside the 76pt base.
        val bodyY = cv.pen + 8f + extraH   // anchor for the 5 body lines
        cv.label("Canvas: $canvas  →  Required raster output: $padded", cv.left + 10f, bodyY + 12f, 7f, color = wc, italic = true)
        cv.label("Brompton Tessera processors use standard video timing formats and require a minimum of 720px on both", cv.left + 10f, bodyY + 25f, 7f, color = wc2)
        cv.label("horizontal and vertical axes. The processor pads the input to fill the minimum raster automatically.", cv.left + 10f, bodyY + 36f, 7f, color = wc2)
        cv.label("Your media server must output at $padded, failure to match will result in clipped or offset content.", cv.left + 10f, bodyY + 47f, 7f, color = wc2)
        cv.label("Configure your composition to $padded and place LED content within the ${canvas}px region.", cv.left + 10f, bodyY + 58f, 7f, color = wc2)
        // The pen moves past the whole box, including the extra title height.
        cv.pen = cv.pen + warnH
    }

    // ── Dead space note (once, only when any combined group has gaps) ─────────
    val hasAnyGaps = buildSummaryGroups(walls)
        .filter { it.size > 1 }
        .any { groupDeadSpaces(it).isNotEmpty() }

    if (hasAnyGaps) {
        cv.gap(12f)
        val noteH = 36f
        cb.saveState()
        cb.setColorFill(Color(255, 248, 225))
        cb.rectangle(cv.left, cv.bY(cv.pen, noteH), cv.contentW, noteH)
        cb.fill()
        cb.setColorStroke(Color(240, 165, 0))
        cb.setLineWidth(2f)
        cb.moveTo(cv.left, cv.bY(cv.pen, noteH))
        cb.lineTo(cv.left, cv.bY(cv.pen))
        cb.stroke()
        cb.restoreState()
        cv.label("DEAD SPACE (⬜ rows above)", cv.left + 8, cv.pen + 6, 7.5f, bold = true, color = Color(122, 85, 0))
        cv.label("Black gaps between screens in combined groups. Shown in px, mm, and inches. Treat as intentional negative space, do not fill with content.", cv.left + 8, cv.pen + 18, 7f, color = Color(122, 85, 0))
        cv.pen += noteH
    }

}
