package com.lorlanix.ui.exports

import com.lowagie.text.Document
import com.lowagie.text.Element
import com.lowagie.text.FontFactory
import com.lowagie.text.Image
import com.lowagie.text.Phrase
import com.lowagie.text.pdf.ColumnText
import com.lowagie.text.pdf.PdfPageEventHelper
import com.lowagie.text.pdf.PdfWriter

private class FooterEvents(private val projectName: String, private val version: Int) : PdfPageEventHelper() {
    private val fSmall = FontFactory.getFont(FontFactory.HELVETICA, 7f, java.awt.Color(0x99, 0x99, 0x99))

    private val appIcon: ByteArray? by lazy {
        // Read once on first use; a missing resource or read error gives null, so no logo is
        // drawn.
        runCatching { ClassLoader.getSystemClassLoader().getResourceAsStream("app_icon.png")?.readBytes() }.getOrNull()
    }

    override fun onEndPage(writer: PdfWriter, document: Document) {
        val cb     = writer.directContent
        val rect   = document.pageSize
        val margin = 40f
        val lineY  = rect.bottom + 28f
        val textY  = lineY - 10f
        val logoH  = 14f  // display size in pts

        // Horizontal rule
        cb.saveState()
        cb.setColorStroke(java.awt.Color(0xDD, 0xDD, 0xDD))
        cb.setLineWidth(0.5f)
        cb.moveTo(rect.left + margin, lineY)
        cb.lineTo(rect.right - margin, lineY)
        cb.stroke()

        // Right logo
        val icon = appIcon
        if (icon != null) {
            // An image that fails to load is ignored so the rest of the footer still draws.
            runCatching {
                val img = Image.getInstance(icon)
                // Centres the 14pt logo on the 7pt text: textY - (14 - 7) / 2 = textY - 3.5.
                img.setAbsolutePosition(rect.right - margin - logoH, textY - (logoH - 7) / 2)
                img.scaleAbsolute(logoH, logoH)
                cb.addImage(img)
            }
        }
        cb.restoreState()

        // Versions below 1 show no suffix.
        val vStr = if (version >= 1) " · v$version" else ""
        ColumnText.showTextAligned(cb, Element.ALIGN_LEFT,  Phrase("$projectName$vStr", fSmall),
            rect.left + margin, textY, 0f)
        // Keeps room for the logo plus a 4pt gap even when no icon loaded.
        ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, Phrase("Page ${writer.pageNumber}", fSmall),
            rect.right - margin - logoH - 4f, textY, 0f)
    }
}
