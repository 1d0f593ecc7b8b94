package com.lorlanix.ui.exports

import com.lowagie.text.Document
import com.lowagie.text.Element
import com.lowagie.text.FontFactory
import com.lowagie.text.Image
import com.lowagie.text.Phrase
import com.lowagie.text.pdf.ColumnText
import com.lowagie.text.pdf.PdfPageEventHelper
import com.lowagie.text.pdf.PdfWriter
import java.awt.Color

internal class MgFooterEvents(
    private val projectName: String,
    private val version: Int,
    private val theme: MgTheme,
    private val appIconPng: ByteArray?
) : PdfPageEventHelper() {

    override fun onEndPage(writer: PdfWriter, document: Document) {
        val cb = writer.directContent
        val rect = document.pageSize
        val margin = 40f
        val lineY = rect.bottom + 28f
        val textY = lineY - 10f
        val logoH = 16f
        val iconS = logoH

        // Save and restore keep the accent stroke colour and line width out of later drawing.
        cb.saveState()
        // Alpha 153 of 255 draws the rule at about 60% opacity.
        cb.setColorStroke(Color(theme.accent.red, theme.accent.green, theme.accent.blue, 153))
        cb.setLineWidth(0.4f)
        cb.moveTo(rect.left + margin, lineY)
        cb.lineTo(rect.right - margin, lineY)
        cb.stroke()

        var logoImgW = 0f
        theme.logoPng?.let { logo ->
            runCatching {
                val img = Image.getInstance(logo)
                val aspect = img.width / img.height
                // Width follows the aspect ratio, capped at 72pt: 200x50 gives 64pt, 400x50 gives
                // 72pt.
                val logoW = (logoH * aspect).coerceAtMost(72f)
                // Lowered by (16-7)/2 = 4.5pt so the 16pt image sits on the text line.
                img.setAbsolutePosition(rect.left + margin, textY - ((logoH - 7f) / 2))
                img.scaleAbsolute(logoW, logoH)
                cb.addImage(img)
                logoImgW = logoW + 4f
            }
        }

        appIconPng?.let { icon ->
            runCatching {
                val img = Image.getInstance(icon)
                img.setAbsolutePosition(rect.right - margin - iconS, textY - ((logoH - 7f) / 2))
                img.scaleAbsolute(iconS, iconS)
                cb.addImage(img)
            }
        }
        cb.restoreState()

        val font = FontFactory.getFont("Helvetica", 6.5f, Color(102, 102, 119))
        val text = "MEDIA GUIDE  •  $projectName"
        ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, Phrase(text, font), rect.left + margin + logoImgW, textY, 0f)
    }
}
