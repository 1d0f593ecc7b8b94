package com.lorlanix.ui.exports

import com.lowagie.text.pdf.BaseFont
import com.lowagie.text.pdf.PdfContentByte
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.screenDisplayName
import java.awt.Color

private val mgTextDark = Color(30, 30, 38)
private val mgWhite    = Color.WHITE

// ── Drawing primitives ────────────────────────────────────────────────────────

private fun mgTableRowLight(cv: PDFCanvas, cells: List<String>, even: Boolean, cols: List<Float> = emptyList()) {
    // Breaking before the fill keeps the background and text on the same page.
    cv.checkBreak(20f)
    val rowH = 20f
    val bg = if (even) Color(235, 235, 240) else Color(245, 245, 248)
    val cb = cv.writer.directContent
    cb.saveState(); cb.setColorFill(bg)
    cb.rectangle(cv.left, cv.bY(cv.pen, rowH), cv.contentW, rowH); cb.fill(); cb.restoreState()
    // When cols does not match cells, columns share the width equally, e.g. 4 cells get 0.25 each.
    val weights = if (cols.size == cells.size) cols else List(cells.size) { 1f / cells.size }
    var x = cv.left + 8f
    cells.forEachIndexed { i, txt ->
        cv.label(txt, x, cv.pen + 5f, 8f, bold = i == 0, color = mgTextDark)
        x += cv.contentW * weights[i]
    }
    cv.pen += rowH
}

// Maps a 0..1 channel value to 0..255, clamping out-of-range input.
private fun buildMgThemeChannel(v: Double): Int {
    // toInt truncates, so 0.5 gives 127, not 128.
    return (v.coerceIn(0.0, 1.0) * 255).toInt()
}

private fun warnName(it: BrWarn): CharSequence = it.name

// Subgroup name for parent groups, joined screen names for mirrored groups, else the first non-empty name.
private fun groupDisplayName(allWalls: List<ScreenWall>, group: List<ScreenWall>): String {
    val isParentGroup = group.any { it.subgroupID != null }
    // first() throws on an empty group.
    val primary = group.first()
    return if (isParentGroup) {
        group.firstOrNull { !it.subgroupName.isNullOrEmpty() }?.subgroupName
            ?: group.firstOrNull { !it.groupName.isNullOrEmpty() }?.groupName
            ?: screenDisplayName(primary, allWalls)
    } else {
        if (primary.groupMirrorMode && group.size > 1) {
            group.joinToString(" + ") { screenDisplayName(it, allWalls) }
        } else {
            group.firstOrNull { !it.groupName.isNullOrEmpty() }?.groupName
                ?: group.firstOrNull { !it.name.isNullOrEmpty() }?.name
                ?: screenDisplayName(primary, allWalls)
        }
    }
}

private fun drawTableHeader(
    cb: PdfContentByte, col0: Float, cv: PDFCanvas,
    hdrH: Float, col1: Float, col2: Float, col3: Float
) {
    cb.saveState(); cb.setColorFill(Color(45, 45, 56))
    cb.rectangle(col0, cv.bY(cv.pen, hdrH), cv.contentW, hdrH); cb.fill(); cb.restoreState()
    listOf("NAME", "RESOLUTION", "PRODUCT", "PANELS").forEachIndexed { i, h ->
        val hx = when (i) { 0 -> col0 + 8; 1 -> col1 + 4; 2 -> col2 + 4; else -> col3 + 4 }
        cv.label(h, hx, cv.pen + 5f, 7.5f, bold = true, color = mgWhite)
    }
    cv.pen += hdrH
}

// Starts a new page and repeats the table header when the next row would not fit.
private fun ensureRoom(
    cv: PDFCanvas, cb: PdfContentByte, col0: Float,
    hdrH: Float, col1: Float, col2: Float, col3: Float, h: Float
) {
    // The extra 20 pt keeps room for a row after h.
    if (cv.remaining < h + 20f) {
        cv.newPage()
        // The header advances pen, so rows continue below it on the new page.
        drawTableHeader(cb, col0, cv, hdrH, col1, col2, col3)
    }
}

// Greedy word wrap at 7.5 pt so that each line stays within maxW.
private fun wrapWarningTitle(warnBf: BaseFont, text: String, maxW: Float): List<String> {
    val words = text.split(" ")
    val lines = ArrayList<String>()
    val cur = ArrayList<String>()
    var w = 0f
    val spW = warnBf.getWidthPoint(" ", 7.5f)
    for (word in words) {
        val ww = warnBf.getWidthPoint(word, 7.5f)
        // A word wider than maxW still gets a line of its own, because a break only happens once
        // cur already holds a word.
        if (cur.isNotEmpty() && w + ww > maxW) { lines.add(cur.joinToString(" ")); cur.clear(); w = 0f }
        // w includes the trailing space width, so a line breaks a little before the words alone
        // reach maxW.
        cur.add(word); w += ww + spW
    }
    // Empty text splits into one empty word, so one empty line comes back.
    if (cur.isNotEmpty()) lines.add(cur.joinToString(" "))
    return lines
}
