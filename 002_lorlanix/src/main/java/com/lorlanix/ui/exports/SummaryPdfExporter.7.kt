package com.lorlanix.ui.exports

import com.lorlanix.models.GearItem
import java.awt.Color
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Surface

// This file holds one part of the summary PDF exporter: the gear list table
// and the drop-shadowed logo.

// ── Gear list ─────────────────────────────────────────────────────────────────

private fun PDFCanvas.renderGearList(items: List<GearItem>) {
    val x0        = left
    val tw        = contentW
    val rowH      = 16f
    val hdrH      = 18f
    val catHdrH   = 17f
    val colQty    = 50f
    val colSpare  = 50f
    val colTotal  = 60f
    val hasNotes  = items.any { it.userNote.isNotEmpty() }
    val colNotes  = if (hasNotes) 140f else 0f
    // The item column takes whatever width is left. The notes column is 140 wide only when at
    // least one item has a note, and 0 otherwise.
    val colItem   = tw - colQty - colSpare - colTotal - colNotes

    val xItem  = x0
    val xNotes = x0 + colItem
    val xQty   = xNotes + colNotes
    val xSpare = xQty + colQty
    val xTotal = xSpare + colSpare

    // Header
    checkBreak(hdrH + rowH * 2)
    fillRect(x0, pen, tw, hdrH, g = 0.90f)
    strokeRect(x0, pen, tw, hdrH, g = 0.75f)
    label("ITEM",  xItem + 8,  pen + 5f, size = 7f,    bold = true, color = Color.GRAY)
    if (colNotes > 0f) label("NOTES", xNotes + 4, pen + 5f, size = 7f, bold = true, color = Color.GRAY)
    label("QTY",   xQty + 4,   pen + 5f, size = 7f,    bold = true, color = Color.GRAY)
    label("SPARE", xSpare + 4, pen + 5f, size = 7f,    bold = true, color = Color.GRAY)
    label("TOTAL", xTotal + 4, pen + 5f, size = 7f,    bold = true, color = Color.GRAY)
    pen += hdrH

    // Categories follow enum declaration order, and any category with no items is left out.
    val activeCategories = GearItem.GearCategory.entries.filter { cat -> items.any { it.category == cat } }
    for (cat in activeCategories) {
        val catItems = items.filter { it.category == cat }

        // Category header
        checkBreak(catHdrH + rowH)
        fillRect(x0, pen, tw, catHdrH, g = 0.93f)
        strokeRect(x0, pen, tw, catHdrH, g = 0.8f, lw = 0.5f)
        label(cat.rawValue.uppercase(), x0 + 8, pen + 4f, size = 7.5f, bold = true,
            color = Color(0x40, 0x40, 0x40))
        label(
            "${catItems.size} item${if (catItems.size == 1) "" else "s"}",
            x0 + tw - 60, pen + 4f, size = 7f, color = Color.GRAY
        )
        pen += catHdrH

        catItems.forEachIndexed { idx, item ->
            val noteLines = if (colNotes > 0f && item.userNote.isNotEmpty())
                wrapText(item.userNote, colNotes - 8, fontSize = 7.5f)
            else emptyList()
            // A single note line fits in the base row; each extra line adds 9.5. Three lines give
            // 16 + 2 × 9.5 = 35.
            val noteExtraH = (noteLines.size - 1).coerceAtLeast(0) * 9.5f
            val thisRowH   = rowH + noteExtraH
            checkBreak(thisRowH + 2)

            // The row shading restarts with each category, so the first item under every category
            // header is white.
            val bg = if (idx % 2 == 0) 1f else 0.974f
            fillRect(x0, pen, tw, thisRowH, g = bg)
            strokeRect(x0, pen, tw, thisRowH, g = 0.88f, lw = 0.25f)

            label(item.name, xItem + 8, pen + 3f, size = 8f)
            noteLines.forEachIndexed { i, seg ->
                label(seg, xNotes + 4, pen + 3.5f + i * 9.5f, size = 7.5f, color = Color(0x6e, 0x6e, 0x6e))
            }
            label(item.calculated.toString(), xQty + 4,   pen + 3f, size = 8f, color = Color(0x5a, 0x5a, 0x5a), right = true)
            // A spare of zero or below shows as a dash.
            label(if (item.spare > 0) "+${item.spare}" else "-",
                xSpare + 4, pen + 3f, size = 8f,
                color = if (item.spare > 0) Color(0x5a, 0x5a, 0x5a) else Color(0xaa, 0xaa, 0xaa), right = true)
            label(item.total.toString(),    xTotal + 4,  pen + 3f, size = 8f, bold = true, right = true)
            pen += thisRowH
        }
    }
    hLine(lw = 0.75f)
}

// ── Helpers ───────────────────────────────────────────────────────────────────

/**
 * Wraps the logo in a drop shadow and returns PNG bytes, or null if the logo can't be decoded.
 * [shadowPx] controls how soft/large the shadow is.
 */
private fun pdfLogoWithShadow(logoBytes: ByteArray, shadowPx: Int = 5): ByteArray? {
    // Undecodable bytes return null.
    val orig = runCatching { Image.makeFromEncoded(logoBytes) }.getOrNull() ?: return null
    orig.use {
        // With the default of 5, this gives 15 on each side and grows each dimension by 30. That
        // leaves room for the 5-pixel offset and the blur.
        val pad    = shadowPx * 3          // canvas growth on each side
        val surf   = Surface.makeRasterN32Premul(orig.width + pad * 2, orig.height + pad * 2)
        surf.use {
            val shadowPaint = Paint().apply {
                imageFilter = ImageFilter.makeDropShadow(
                    shadowPx.toFloat(), shadowPx.toFloat(),   // dx, dy  — offset down-right
                    shadowPx * 0.45f,   shadowPx * 0.45f,     // sigmaX, sigmaY — blur
                    0x3A000000.toInt()  // ~23% black
                )
            }
            // The drop-shadow filter draws the shadow under the logo as well as the logo itself.
            it.canvas.drawImage(orig, pad.toFloat(), pad.toFloat(), shadowPaint)
            it.makeImageSnapshot().use { img ->
                return img.encodeToData(EncodedImageFormat.PNG)?.use { data -> data.bytes }
            }
        }
    }
}
