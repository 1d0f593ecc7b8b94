/*
 * Lays out PDF pages with OpenPDF by drawing straight onto the writer's direct content, using a
 * top-down `pen` cursor measured from the top edge of the page. `bY` converts each top-down
 * position into PDF's bottom-up coordinates. Flow methods such as `line`, `gap` and
 * `warningBanner` move `pen` down. `label`, `fillRect` and the other drawing methods place items
 * at explicit positions and leave `pen` alone. Callers should call `checkBreak` before drawing a
 * block, because `beginPage` resets `pen` and the page size for the next page.
 */
package com.lorlanix.ui.exports

import com.lowagie.text.Document
import com.lowagie.text.Image
import com.lowagie.text.Rectangle
import com.lowagie.text.pdf.BaseFont
import com.lowagie.text.pdf.PdfContentByte
import com.lowagie.text.pdf.PdfWriter
import java.awt.Color

// ── PDF drawing canvas (wraps the writer's direct PdfContentByte) ─────────────

class PDFCanvas(
    val writer: PdfWriter,
    val doc: Document,
) {
    /**
     * Defaults to a portrait 8.5×11 in page in points; `beginPage` replaces both values.
     */
    var pageW = 612f
    var pageH = 792f
    val margin    = 40f
    /**
     * Distance from the top of the page to the next free row; it starts at the top margin.
     */
    var pen       = margin

    val contentW  get() = pageW - 2 * margin
    /**
     * With `pageH` 792, margin 40 and `pen` 40, `remaining` is 792 − 40 − 40 = 712.
     */
    val left      get() = margin; val remaining get() = pageH - margin - pen

    private val cb: PdfContentByte get() = writer.directContent

    /**
     * Returns the bottom edge in PDF space of a box whose top is at `y`; y=40, h=22 gives
     * 792−40−22=730.
     */
    fun bY(y: Float, h: Float = 0f) = pageH - y - h

    fun newPage() {
        beginPage(612f, 792f)
    }

    fun newLandscapePage() {
        beginPage(792f, 612f)
    }

    private fun beginPage(w: Float, h: Float) {
        // The size is set before `newPage` because the document applies it to the page that opens
        // next.
        doc.setPageSize(Rectangle(w, h))
        doc.newPage()
        pageW = w
        pageH = h
        pen = margin
    }

    /**
     * With 100 remaining, needed 60 and the default buffer, 110 > 100, so a page opens; the new
     * page is always portrait.
     */
    fun checkBreak(needed: Float, buffer: Float = 50f) {
        if (remaining < needed + buffer) newPage()
    }

    fun gap(h: Float) { pen += h }

    /**
     * Draws across the content width at `pen` without moving `pen`.
     */
    fun hLine(gray: Float = 0.82f) {
        cb.saveState()
        cb.setColorStroke(grayColor(gray))
        cb.setLineWidth(0.5f)
        cb.moveTo(margin, bY(pen)); cb.lineTo(margin + contentW, bY(pen))
        cb.stroke(); cb.restoreState()
    }

    fun fillRect(x: Float, y: Float, w: Float, h: Float, gray: Float = 0.97f, rgb: Color? = null) {
        cb.saveState()
        // A non-null `rgb` takes priority over `gray`.
        cb.setColorFill(rgb ?: grayColor(gray))
        cb.rectangle(x, bY(y, h), w, h)
        cb.fill()
        cb.restoreState()
    }

    fun strokeRect(x: Float, y: Float, w: Float, h: Float, gray: Float = 0.85f, lw: Float = 0.5f) {
        cb.saveState()
        cb.setColorStroke(grayColor(gray))
        cb.setLineWidth(lw)
        cb.rectangle(x, bY(y, h), w, h)
        cb.stroke()
        cb.restoreState()
    }

    fun strokeRectRgb(x: Float, y: Float, w: Float, h: Float, rgb: Color, lw: Float = 0.5f) {
        cb.saveState(); cb.setColorStroke(rgb); cb.setLineWidth(lw)
        cb.rectangle(x, bY(y, h), w, h)
        cb.stroke()
        cb.restoreState()
    }

    /** Red outlined banner with a "!" mark and the upper-cased text (the PDF fonts have no warning sign). */
    fun warningBanner(text: String) {
        // The banner is drawn at `pen`, and `pen` then moves down 22 + 4 = 26.
        val bh = 22f; val bx = margin; val bw = contentW
        cb.saveState()
        cb.setColorStroke(Color(0xB8, 0x2E, 0x2E))
        cb.setLineWidth(0.75f)
        cb.rectangle(bx, bY(pen, bh), bw, bh); cb.stroke()
        cb.restoreState()
        val red = Color(0xE1, 0x52, 0x52)
        label("!", bx + 7, pen + 5, 9f, bold = true, color = red)
        label(text.uppercase(), bx + 22, pen + 6, 6f, bold = false, color = red)
        pen += bh + 4
    }

    /**
     * A standard Type 1 font is created on every call, with Cp1252 encoding and no embedding.
     */
    private fun baseFont(bold: Boolean, mono: Boolean): BaseFont = when {
        mono && bold -> BaseFont.createFont("Courier-Bold", "Cp1252", false)
        mono         -> BaseFont.createFont("Courier", "Cp1252", false)
        bold         -> BaseFont.createFont("Helvetica-Bold", "Cp1252", false)
        else         -> BaseFont.createFont("Helvetica", "Cp1252", false)
    }

    fun label(text: String, x: Float, y: Float, pt: Float, bold: Boolean = false,
              color: Color = Color.BLACK, mono: Boolean = false) {
        cb.saveState(); cb.beginText()
        cb.setFontAndSize(baseFont(bold, mono), pt)
        cb.setColorFill(color)
        // `y` is the top of the text, so the baseline sits `pt` below it.
        cb.setTextMatrix(x, bY(y, pt))  // flip: bY accounts for text top edge
        cb.showText(text); cb.endText(); cb.restoreState()
    }

    fun ellipsize(text: String, maxWidth: Float, pt: Float, bold: Boolean = false): String {
        val bf = baseFont(bold, false)
        if (bf.getWidthPoint(text, pt) <= maxWidth) return text
        var t = text
        // Drops one character at a time until the text plus "…" fits; if nothing fits, only "…" is
        // returned, even if it is wider than `maxWidth`.
        while (t.isNotEmpty() && bf.getWidthPoint("$t…", pt) > maxWidth) t = t.dropLast(1)
        return if (t.isEmpty()) "…" else "$t…"
    }

    /**
     * Word-wrap text into lines whose rendered width (Helvetica, [pt]) fits [maxWidth].
     * Words are split on whitespace; a word longer than the available width is placed on
     * its own line unbroken.
     */
    fun wrapText(text: String, maxWidth: Float, pt: Float, bold: Boolean = false): List<String> {
        if (text.isBlank()) return emptyList()
        val bf = baseFont(bold, false)

        val words = text.trim().split(Regex("\\s+"))
        val lines = mutableListOf<String>()
        var cur = ""
        for (word in words) {
            val candidate = if (cur.isEmpty()) word else "$cur $word"
            // When `cur` is empty, a word is accepted whatever its width, so an overlong word ends
            // up alone on its line.
            if (cur.isEmpty() || bf.getWidthPoint(candidate, pt) <= maxWidth) {
                cur = candidate
            } else {
                lines += cur
                cur = word
            }
        }
        if (cur.isNotEmpty()) lines += cur
        return lines
    }

    fun labelRight(text: String, rightEdge: Float, y: Float, pt: Float, bold: Boolean = false, color: Color = Color.BLACK) {
        val w = baseFont(bold, false).getWidthPoint(text, pt)
        // Starts the text one measured width to the left of `rightEdge`.
        label(text, rightEdge - w, y, pt, bold, color)
    }

    fun labelCenter(text: String, y: Float, pt: Float, bold: Boolean = false, color: Color = Color.BLACK) {
        val w = baseFont(bold, false).getWidthPoint(text, pt)
        label(text, left + (contentW - w) / 2, y, pt, bold, color)
    }

    fun line(text: String, x: Float? = null, pt: Float, bold: Boolean = false, color: Color = Color.BLACK): Float {
        val h = pt + 3f
        // Advances `pen` by `pt` + 3, so a 10 pt line moves it 13 and returns 13.
        label(text, x ?: margin, pen, pt, bold, color); pen += h; return h
    }

    fun drawPng(bytes: ByteArray, x: Float, y: Float, w: Float, h: Float) {
        val img = Image.getInstance(bytes)
        // The image's origin is its bottom-left corner, so `bY(y, h)` places its top at `y`.
        img.setAbsolutePosition(x, bY(y, h))
        img.scaleAbsolute(w, h)
        cb.addImage(img)
    }

    /**
     * Maps 0–1 onto 0–255 by truncating, so 0.97 becomes 247; values outside that range are
     * clamped.
     */
    private fun grayColor(g: Float): Color { val v = (g*255).toInt().coerceIn(0,255); return Color(v,v,v) }
}
