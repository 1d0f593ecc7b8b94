package com.lorlanix.ui.exports

import com.lowagie.text.pdf.BaseFont
import com.lowagie.text.pdf.PdfContentByte
import com.lorlanix.models.ScreenWall
import java.awt.Color
import kotlin.math.min

// Cover-page drawing helpers of the exporter: one card per display group, each wall's pixel
// grid and labels, and word-wrapped text.

// ── PDF helpers (OpenPDF / iText-compat) --------------------------------------
// Y convention: canvas.pen is the TOP of the next element.
// bY() converts canvas-top-Y → PDF bottom-origin Y for rect/move/lineTo calls.
// Text is positioned by its baseline: supply canvas.bY(elementTopY, textSizePt).

private val mgWhite = Color(255, 255, 255)

// ── Cover-page screen preview ────────────────────────────────────────────────

private fun drawCoverScreenPreviews(
    canvas: PDFCanvas,
    walls: List<ScreenWall>,
    availH: Float,
    theme: MgTheme,
) {
    data class Card(
        val name: String,
        val resolution: String,
        val product: String,
        val pxW: Int,
        val pxH: Int,
        val subWalls: List<ScreenWall>,
    )

    val groups = buildSummaryGroups(walls)
    if (groups.isEmpty()) return

    val cards = groups.map { group ->
        val isParent = group.any { it.subgroupID != null }
        val bW = boundingPixelWidth(group)
        val bH = boundingPixelHeight(group)
        val name = when {
            isParent      -> group.firstOrNull { it.subgroupName.isNotEmpty() }?.subgroupName
                                 ?: group.firstOrNull { it.groupName.isNotEmpty() }?.groupName
                                 ?: "Combined"
            group.size>1  -> group.firstOrNull { it.groupName.isNotEmpty() }?.groupName
                                 ?: group.firstOrNull { it.name.isNotEmpty() }?.name
                                 ?: "Combined"
            else          -> group.first().name.ifEmpty { group.first().productShortName }
        }
        // Sorting the distinct names keeps the label the same whatever order the walls come in.
        val products = group.map { it.productShortName }.distinct().sorted().joinToString(" + ")
        Card(name, "${bW}×${bH}", products, bW, bH, group)
    }

    val n    = cards.size
    // Two to four cards share a 2-column layout, so 3 or 4 cards give 2 rows.
    val cols = when { n == 1 -> 1; n == 2 -> 2; n <= 4 -> 2; n <= 6 -> 3; else -> 4 }
    // This is ceiling division: 5 cards in 3 columns give 2 rows.
    val rows = (n + cols - 1) / cols

    val hGap   = 8f
    val vGap   = 10f
    val labelH = 38f

    val cardW = (canvas.contentW - (cols - 1) * hGap) / cols
    val cardH = (availH - (rows - 1) * vGap) / rows
    // With the 40pt floor, a short card gets a preview taller than its slot and overlaps the label
    // or the next row.
    val prevH = (cardH - labelH).coerceAtLeast(40f)

    val startY = canvas.pen    // canvas-top-Y at top of preview area
    val cb: PdfContentByte = canvas.writer.directContent

    cards.forEachIndexed { i, card ->
        val col = i % cols
        val row = i / cols
        val cardX  = canvas.margin + col * (cardW + hGap)
        val cardCY = startY + row * (cardH + vGap)   // canvas-top-Y of card top

        // Preview canvas region (inset inside card)
        val prevInset = 6f
        // Clamping the pixel size to at least 1 avoids dividing by zero for a wall with no pixels.
        val scaleX = (cardW - prevInset * 2) / card.pxW.toFloat().coerceAtLeast(1f)
        val scaleY = (prevH - prevInset * 2) / card.pxH.toFloat().coerceAtLeast(1f)
        // The smaller factor keeps the aspect ratio and fits both directions. For an inner area of
        // 100×50 and 1920×1080 pixels, scaleX≈0.052 and scaleY≈0.046, so 0.046 is used.
        val scale  = min(scaleX, scaleY)

        val sW = card.pxW * scale
        val sH = card.pxH * scale
        val sX = cardX + (cardW - sW) / 2
        val sY = cardCY + (prevH - sH) / 2   // canvas-top-Y of scaled canvas top

        // Preview background (theme panel colour)
        cb.saveState()
        cb.setColorFill(theme.panelBg)
        cb.rectangle(cardX, canvas.bY(cardCY, prevH), cardW, prevH)
        cb.fill()
        cb.restoreState()

        // Clip to scaled canvas rect and draw all content inside it
        cb.saveState()
        cb.rectangle(sX, canvas.bY(sY, sH), sW, sH)
        // The clip takes effect only when the path is ended, and newPath ends it without painting
        // the rectangle.
        cb.clip()
        cb.newPath()

        card.subWalls.forEach { w ->
            val offX = if (card.subWalls.size > 1) w.groupPanelCol else 0
            val offY = if (card.subWalls.size > 1) w.groupPanelRow else 0
            val ww = w.pixelWidth * scale
            val wh = w.pixelHeight * scale
            // The offsets are multiplied by the same scale as the pixel sizes, so they are in
            // pixel units.
            val wx = sX + offX * scale
            val wy = sY + offY * scale

            // Wall background
            cb.setColorFill(Color(10, 10, 18))
            cb.rectangle(wx, canvas.bY(wy, wh), ww, wh)
            cb.fill()

            // Module grid, only when the wall is large enough to show it
            if (ww > 4f && wh > 4f) {
                cb.setColorStroke(Color(0x3A, 0x7B, 0xD5))
                cb.setLineWidth(0.3f)
                val nC = w.widthPanels.coerceAtLeast(1)
                val nR = w.heightRows.coerceAtLeast(1)
                // The range is inclusive, so nC+1 lines are drawn and both outer edges are
                // included. The width is clamped to at least 1, so nC is never zero.
                for (c in 0..nC) {
                    val lx = wx + c * ww / nC
                    cb.moveTo(lx, canvas.bY(wy))
                    cb.lineTo(lx, canvas.bY(wy, wh))
                    cb.stroke()
                }
                for (r in 0..nR) {
                    val ly = wy + r * wh / nR
                    cb.moveTo(wx, canvas.bY(ly))
                    cb.lineTo(wx + ww, canvas.bY(ly))
                    cb.stroke()
                }
            }

            // Wall border: blue for grouped walls, white otherwise
            val isGroup = card.subWalls.size > 1
            cb.setColorStroke(if (isGroup) Color(0x3A, 0x7B, 0xD5) else Color(0xFF, 0xFF, 0xFF))
            cb.setLineWidth(0.6f)
            cb.rectangle(wx, canvas.bY(wy, wh), ww, wh)
            cb.stroke()
        }

        // Dashed X — from top-left to bottom-right and top-right to bottom-left
        cb.setColorStroke(Color(0xFF, 0xFF, 0xFF))
        cb.setLineWidth(0.5f)
        val dashOn  = 4f
        val dashOff = 3f
        cb.setLineDash(floatArrayOf(dashOn, dashOff), 0f)

        // Top-left → bottom-right
        cb.moveTo(sX, canvas.bY(sY))
        cb.lineTo(sX + sW, canvas.bY(sY, sH))
        cb.stroke()

        // Top-right → bottom-left
        cb.moveTo(sX + sW, canvas.bY(sY))
        cb.lineTo(sX, canvas.bY(sY, sH))
        cb.stroke()

        // Solid — resets dash for subsequent draws
        cb.setLineDash(floatArrayOf(), 0f)

        cb.restoreState()   // ← clip ends here

        // Card border
        cb.saveState()
        val borderColor = if (card.subWalls.size > 1) theme.accent else Color(200, 200, 200)
        cb.setColorStroke(borderColor)
        cb.setLineWidth(0.75f)
        cb.rectangle(cardX, canvas.bY(cardCY, prevH), cardW, prevH)
        cb.stroke()
        cb.restoreState()

        // Name label — centered on card, below preview area
        val textPt = (cardW / 22f).coerceIn(6f, 8.5f)
        val cx = cardX + cardW / 2
        val textY = cardCY + prevH + 5f

        // Each label's top is pushed down by the sizes of the labels above it plus a few points of
        // spacing.
        mgLabelCentered(cb, card.name, cx, canvas.bY(textY + textPt + 2f, textPt),
            textPt, bold = true, color = mgWhite)
        mgLabelCentered(cb, card.resolution, cx, canvas.bY(textY + 2 * textPt + 5f, textPt - 1.5f),
            textPt - 1.5f, color = Color(0xBB, 0xBB, 0xCC), mono = true)
        mgLabelCentered(cb, card.product, cx, canvas.bY(textY + 3 * textPt + 8f, textPt - 2f),
            textPt - 2f,
            color = Color(
                min(255, theme.accent.red   + 60),
                min(255, theme.accent.green + 60),
                min(255, theme.accent.blue  + 60)))
    }
}

private fun mgLabelCentered(
    cb: PdfContentByte,
    text: String,
    cx: Float,
    y: Float,
    pt: Float,
    bold: Boolean = false,
    color: Color = mgWhite,
    mono: Boolean = false,
) {
    val bf = when {
        mono && bold -> BaseFont.createFont(BaseFont.COURIER_BOLD, BaseFont.CP1252, false)
        mono         -> BaseFont.createFont(BaseFont.COURIER,      BaseFont.CP1252, false)
        bold         -> BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.CP1252, false)
        else         -> BaseFont.createFont(BaseFont.HELVETICA,      BaseFont.CP1252, false)
    }
    val w = bf.getWidthPoint(text, pt)
    cb.beginText()
    cb.setFontAndSize(bf, pt)
    cb.setColorFill(color)
    cb.setTextMatrix(cx - w / 2, y)
    cb.showText(text)
    cb.endText()
}

private fun mgWrappedText(
    cb: PdfContentByte,
    text: String,
    x: Float,
    y: Float,
    maxW: Float,
    pt: Float,
    color: Color,
) {
    val bf   = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false)
    val spW  = bf.getWidthPoint(" ", pt)
    val lineH = pt * 1.4f
    var lineX = x
    var lineY = y
    // Consecutive spaces produce empty words, and each one still adds a space width.
    val words = text.split(" ")
    val sb = StringBuilder()

    for (word in words) {
        val ww = bf.getWidthPoint(word, pt)
        // The non-empty check lets a word wider than maxW sit alone on its line instead of
        // producing an empty line.
        if (sb.isNotEmpty() && lineX - x + ww > maxW) {
            cb.beginText(); cb.setFontAndSize(bf, pt); cb.setColorFill(color)
            cb.setTextMatrix(x, lineY); cb.showText(sb.toString().trim()); cb.endText()
            // y here is a PDF baseline, so the next line goes down by subtracting 1.4×pt.
            sb.clear(); lineX = x; lineY -= lineH
        }
        sb.append("$word ")
        lineX += ww + spW
    }
    if (sb.isNotEmpty()) {
        cb.beginText(); cb.setFontAndSize(bf, pt); cb.setColorFill(color)
        cb.setTextMatrix(x, lineY); cb.showText(sb.toString().trim()); cb.endText()
    }
}
