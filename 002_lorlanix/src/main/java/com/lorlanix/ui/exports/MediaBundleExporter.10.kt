package com.lorlanix.ui.exports

import com.lowagie.text.pdf.BaseFont
import com.lorlanix.models.ScreenWall
import java.awt.Color

private fun drawMgDesignGuidelinesPage(cv: PDFCanvas, walls: List<ScreenWall>, theme: MgTheme) {
    cv.pen = cv.margin

    mgSectionHeader(cv, "DESIGN GUIDELINES", "Text & Font Legibility", theme)

    // Legibility quick reference table
    mgTableHeaderLight(cv, listOf("Screen", "Pixel Pitch", "Min Stride", "Pixels/Tile", "Pixel/ft"))
    var even = false
    for (group in walls.buildSummaryGroups()) {
        // If any wall carries a subgroup ID, the group is named from its subgroup first, then its
        // group, then the product.
        val isParent = group.any { w -> w.subgroupID != null }
        // Empty groups produce no row.
        val rep = group.firstOrNull() ?: continue
        val nm = if (isParent)
            group.firstOrNull { w -> w.subgroupName.isNotEmpty() }?.subgroupName
                ?: group.firstOrNull { w -> w.groupName.isNotEmpty() }?.groupName
                ?: rep.productShortName
        else if (group.size > 1)
            group.firstOrNull { w -> w.groupName.isNotEmpty() }?.groupName
                ?: group.firstOrNull { w -> w.name.isNotEmpty() }?.name
                ?: rep.productShortName
        else if (rep.name.isNotEmpty()) rep.name else rep.productShortName
        // Pitch is the panel width in mm divided by its pixel columns. For example, 500mm / 192px
        // ≈ 2.60mm.
        val pitchMm = rep.panelWidthMM / rep.pixelsWide
        // The stride rounds the pitch to whole millimetres, so 2.60mm shows as "3mm".
        val stride = "%.0fmm".format(pitchMm)
        // There are 304.8mm in a foot, so a 2.60mm pitch gives about 117 pixels per foot.
        val perFt = "%.0f".format(304.8 / pitchMm)
        val cells = listOf(nm, "%.2fmm".format(pitchMm), stride, "${rep.pixelsWide}×${rep.pixelsTall}", perFt)
        // The ratios sum to 1.00, so the five columns span the full content width.
        mgTableRowLight(cv, cells, even, listOf(0.25f, 0.18f, 0.18f, 0.22f, 0.17f))
        // This flag alternates row shading, starting with the unshaded style.
        even = !even
    }
    cv.gap(14f)

    mgSubHeader(cv, "All Screens: All Screens Canvas", theme)
    mgBodyText(cv, "Keep all critical text and logos within the inner 80% of each screen, a 5% inset from every edge.", theme)
    mgBodyText(cv, "Applies to physical panel trim and installation tolerances, not the digital canvas size.", theme)
    cv.gap(12f)

    mgStepHeader(cv, 1, "Safe Zones", theme)
    mgBodyText(cv, "Keep all critical content (text, logos, faces) within the inner 80% of each screen.", theme)
    mgBodyText(cv, "Allow 10% margin on all sides to account for physical installation tolerances.", theme)
    cv.gap(8f)

    mgStepHeader(cv, 2, "Pixel Accuracy", theme)
    mgBodyText(cv, "Always design at the exact native pixel resolution, never scale up or down.", theme)
    mgBodyText(cv, "Avoid sub-pixel positioning of text or sharp lines; always align to whole pixels.", theme)
    mgBodyText(cv, "Test designs on the actual LED wall at production brightness before the event.", theme)
    cv.gap(8f)

    mgStepHeader(cv, 3, "Color & Brightness", theme)
    mgBodyText(cv, "LED panels reproduce colors differently from display monitors, calibrate with a colorimeter.", theme)
    mgBodyText(cv, "Avoid pure white (#FFFFFF) for large areas at full brightness, risk of power overload.", theme)
    mgBodyText(cv, "Recommended maximum average picture level (APL): 70% for sustained operation.", theme)
    cv.gap(8f)

    mgStepHeader(cv, 4, "Typography", theme)
    mgBodyText(cv, "Minimum readable font size: 36px at 4m viewing distance (adjust for distance).", theme)
    mgBodyText(cv, "Use bold or heavy weights, thin fonts appear washed out on LED.", theme)
    mgBodyText(cv, "Avoid fine serifs; sans-serif typefaces render more cleanly on pixel grids.", theme)
    cv.gap(8f)

    mgStepHeader(cv, 5, "Brightness & Environment", theme)
    mgBodyText(cv, "Set LED brightness based on ambient light: outdoor daylight needs 80–100%, indoor 20–40%.", theme)
    mgBodyText(cv, "Recommended maximum average picture level (APL): 70% for sustained operation.", theme)
    mgBodyText(cv, "Avoid 100% white static frames for extended periods, increases power draw and heat.", theme)
}

// ── PDF drawing helpers for Media Guidelines layout ──────────────────────────

private lateinit var mgTextDark: Color
private lateinit var mgTextMid: Color
private lateinit var mgWhite: Color
private lateinit var mgBlack: Color

private fun mgSectionHeader(cv: PDFCanvas, label: String, heading: String, theme: MgTheme) {
    cv.label(label, cv.left, cv.pen, size = 7f, bold = true, color = theme.accent)
    cv.pen += 12f
    // heading may contain a newline (multi-line display heading)
    val lines = heading.split("\n")
    // A single-line heading is shown large. A heading with subtitle lines drops to 13pt and uses
    // tighter line spacing.
    val headingPt = if (lines.size == 1) 22f else 13f
    // Wrap heading[0] if needed
    val hBf = BaseFont.createFont(BaseFont.HELVETICA_BOLD, "Cp1252", false)
    val hSpW = hBf.getWidthPoint(" ", headingPt)
    val hWords = lines[0].split(" ")
    val hWrapped = ArrayList<String>(); val hlw = ArrayList<String>(); var hlWidth = 0f
    for (word in hWords) {
        val ww = hBf.getWidthPoint(word, headingPt)
        // Greedy word wrap. The width so far includes a trailing space, so the check is a little
        // cautious. A word wider than the content width is still placed alone on its own line, and
        // no line is ever empty.
        if (hlw.isNotEmpty() && hlWidth + ww > cv.contentW) { hWrapped.add(hlw.joinToString(" ")); hlw.clear(); hlWidth = 0f }
        hlw.add(word); hlWidth += ww + hSpW
    }
    if (hlw.isNotEmpty()) hWrapped.add(hlw.joinToString(" "))
    val lineAdvance = if (lines.size == 1) 26f else 18f
    hWrapped.forEach { wl ->
        cv.label(wl, cv.left, cv.pen, size = headingPt, bold = true, color = mgBlack)
        cv.pen += lineAdvance
    }
    // Additional lines (subtitle)
    if (lines.size > 1) {
        val subBf = BaseFont.createFont(BaseFont.HELVETICA, "Cp1252", false)
        val subPt = 9f; val subSpW = subBf.getWidthPoint(" ", subPt)
        val subMaxW = cv.contentW
        for (rawLine in lines.drop(1)) {
            val words = rawLine.split(" ")
            val wrapped = ArrayList<String>(); val lw = ArrayList<String>(); var lWidth = 0f
            for (word in words) {
                val ww = subBf.getWidthPoint(word, subPt)
                if (lw.isNotEmpty() && lWidth + ww > subMaxW) { wrapped.add(lw.joinToString(" ")); lw.clear(); lWidth = 0f }
                lw.add(word); lWidth += ww + subSpW
            }
            if (lw.isNotEmpty()) wrapped.add(lw.joinToString(" "))
            wrapped.forEach { wl -> cv.label(wl, cv.left, cv.pen, size = subPt, color = mgTextMid); cv.pen += 13f }
        }
        cv.pen += 4f
    }
    val cb = cv.writer.directContent
    // saveState and restoreState keep this stroke colour and width from affecting later drawing.
    cb.saveState(); cb.setColorStroke(Color(221, 221, 232)); cb.setLineWidth(0.5f)
    cb.moveTo(cv.left, cv.bY(cv.pen))
    cb.lineTo(cv.left + cv.contentW, cv.bY(cv.pen))
    cb.stroke(); cb.restoreState()
    cv.pen += 14f
}

private fun mgSubHeader(cv: PDFCanvas, text: String, theme: MgTheme) {
    cv.checkBreak(20f)
    cv.label(text, cv.left, cv.pen, size = 11f, bold = true, color = mgBlack)
    cv.pen += 16f
}

private fun mgStepHeader(cv: PDFCanvas, num: Int, title: String, theme: MgTheme) {
    cv.checkBreak(32f)
    val cb = cv.writer.directContent
    // The circle's top edge sits at the pen, and its centre is one radius below it.
    val rad = 9f; val cx = cv.left + rad; val cy = cv.bY(cv.pen + rad, 0f)
    cb.saveState(); cb.setColorFill(theme.accent)
    cb.arc(cx - rad, cy - rad, cx + rad, cy + rad, 0f, 360f); cb.fill(); cb.restoreState()
    val bf = BaseFont.createFont(BaseFont.HELVETICA_BOLD, "Cp1252", false)
    // The number is centred in the circle by offsetting it by half its measured width.
    val nw = bf.getWidthPoint(num.toString(), 9f)
    cb.beginText(); cb.setFontAndSize(bf, 9f); cb.setColorFill(mgWhite)
    cb.setTextMatrix(cx - nw / 2, cv.bY(cv.pen + 2.5f, 9f)); cb.showText(num.toString()); cb.endText()
    cv.label(title, cv.left + rad * 2 + 8f, cv.pen + 2f, size = 10f, bold = true, color = mgBlack)
    cv.pen += 22f
}

private fun mgBodyText(cv: PDFCanvas, text: String, theme: MgTheme, mono: Boolean = false) {
    val pt = 8f; val lineH = 13f
    val bf = if (mono) BaseFont.createFont(BaseFont.COURIER, "Cp1252", false)
             else     BaseFont.createFont(BaseFont.HELVETICA, "Cp1252", false)
    // Text is indented 4pt on the left, and the width is reduced by 8pt so 4pt also remains free
    // on the right.
    val maxW = cv.contentW - 8f
    val spW = bf.getWidthPoint(" ", pt)
    val words = text.split(" ")
    val lines = ArrayList<String>(); var lw = ArrayList<String>(); var lWidth = 0f
    for (word in words) {
        val ww = bf.getWidthPoint(word, pt)
        if (lw.isNotEmpty() && lWidth + ww > maxW) { lines.add(lw.joinToString(" ")); lw = ArrayList(); lWidth = 0f }
        lw.add(word); lWidth += ww + spW
    }
    if (lw.isNotEmpty()) lines.add(lw.joinToString(" "))
    lines.forEach { line ->
        cv.checkBreak(lineH)
        cv.label(line, cv.left + 4f, cv.pen, size = pt, color = mgTextDark, mono = mono)
        cv.pen += lineH
    }
}

private fun mgCodeBox(cv: PDFCanvas, rows: List<Pair<String, String>>, theme: MgTheme) {
    // The height must equal the later pen advances: 8 before the rows, 14 for each row, then 2
    // after. For example, 3 rows give 8 + 42 + 2 = 52 = 10 + 3 × 14.
    val boxH = 10f + rows.size * 14f
    // The page break is checked before the box is drawn, so the box and its rows are never split
    // across pages.
    cv.checkBreak(boxH, 12f)
    val cb = cv.writer.directContent
    cb.saveState()
    cb.setColorFill(Color(242, 242, 245))
    cb.rectangle(cv.left, cv.bY(cv.pen, boxH), cv.contentW, boxH)
    cb.fill()
    cb.setColorStroke(Color(204, 204, 221)); cb.setLineWidth(0.5f)
    cb.rectangle(cv.left, cv.bY(cv.pen, boxH), cv.contentW, boxH)
    cb.stroke(); cb.restoreState()
    cv.pen += 8f
    // Keys take the first 28% of the width, and values start after that column.
    val keyW = cv.contentW * 0.28f
    for ((key, value) in rows) {
        cv.label(key, cv.left + 8f, cv.pen, size = 8f, bold = true, color = mgTextDark)
        cv.label(value, cv.left + 8f + keyW, cv.pen, size = 8f, color = mgTextDark, mono = true)
        cv.pen += 14f
    }
    cv.pen += 2f
}

private fun mgTableHeaderLight(cv: PDFCanvas, cols: List<String>, colRatios: List<Float>? = null) {
    cv.checkBreak(22f)
    val hdrH = 20f
    val cb = cv.writer.directContent
    cb.saveState()
    cb.setColorFill(Color(45, 45, 56))
    cb.rectangle(cv.left, cv.bY(cv.pen, hdrH), cv.contentW, hdrH)
    cb.fill(); cb.restoreState()
    // When colRatios is given, it needs at least one entry per column, or indexing fails.
    val ratios = colRatios ?: List(cols.size) { 1f / cols.size }
    var x = cv.left + 8f
    cols.forEachIndexed { i, h ->
        cv.label(h.uppercase(), x, cv.pen + 5f, size = 7.5f, bold = true, color = mgWhite)
        x += cv.contentW * ratios[i]
    }
    cv.pen += hdrH
}
