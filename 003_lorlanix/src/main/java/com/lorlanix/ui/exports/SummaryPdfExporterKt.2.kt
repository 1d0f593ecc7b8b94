package com.lorlanix.ui.exports

import com.lowagie.text.pdf.BaseFont
import com.lorlanix.models.ClientInventory
import com.lorlanix.models.GearItem
import com.lorlanix.models.PowerPhase
import com.lorlanix.models.ProductType
import com.lorlanix.models.ScreenWall
import java.awt.Color
import kotlin.math.roundToInt

/**
 * Draws the gear table grouped by category, in GearCategory declaration order, skipping empty
 * categories.
 */
private fun renderGearList(cv: PDFCanvas, items: List<GearItem>) {
    val RH   = 16f
    val HH   = 18f
    val CH   = 17f
    val left = cv.left
    val cw   = cv.contentW

    val qtyW   = 50f
    val spareW = 50f
    val totW   = 60f
    // The item column takes whatever width the three fixed 50/50/60 columns leave. For example,
    // contentW 500 gives itemW 340.
    val itemW  = cw - qtyW - spareW - totW
    val colQty = left + itemW
    val colSp  = colQty + qtyW
    val colTot = colSp + spareW

    // Column headers
    cv.checkBreak(HH + RH * 2)
    cv.fillRect(left, cv.pen, cw, HH, 0.90f)
    cv.strokeRect(left, cv.pen, cw, HH, 0.75f)
    cv.label("ITEM",  left + 8,   cv.pen + 5, 7f, bold = true, color = Color.GRAY)
    cv.label("QTY",   colQty + 4, cv.pen + 5, 7f, bold = true, color = Color.GRAY)
    cv.label("SPARE", colSp + 4,  cv.pen + 5, 7f, bold = true, color = Color.GRAY)
    cv.label("TOTAL", colTot + 4, cv.pen + 5, 7f, bold = true, color = Color.GRAY)
    cv.pen += HH

    val catOrder = GearItem.GearCategory.entries

    catOrder.forEach { cat ->
        val catItems = items.filter { it.category == cat }
        if (catItems.isEmpty()) return@forEach

        // A category heading only starts where at least one of its rows also fits.
        cv.checkBreak(CH + RH)
        cv.fillRect(left, cv.pen, cw, CH, 0.93f)
        cv.strokeRect(left, cv.pen, cw, CH, 0.80f, 0.50f)
        cv.label(cat.rawValue.uppercase(), left + 8, cv.pen + 4, 7.5f, bold = true,
            color = Color(64, 64, 64))
        cv.label("${catItems.size} item${if (catItems.size == 1) "" else "s"}",
            left + cw - 60, cv.pen + 4, 7f, color = Color.GRAY)
        cv.pen += CH

        catItems.forEachIndexed { idx, item ->
            cv.checkBreak(RH + 2)
            // Even rows stay white and odd rows get a light tint.
            cv.fillRect(left, cv.pen, cw, RH, if (idx % 2 == 0) 1.0f else 0.974f)
            cv.strokeRect(left, cv.pen, cw, RH, 0.88f, 0.25f)

            cv.label(item.name, left + 8, cv.pen + 3, 8f)
            cv.label("${item.calculated}", colQty + 4, cv.pen + 3, 8f,
                color = Color(90, 90, 90), alignRight = true)
            cv.label(if (item.spare > 0) "+${item.spare}" else "—",
                colSp + 4, cv.pen + 3, 8f,
                color = if (item.spare > 0) Color(90, 90, 90) else Color(170, 170, 170),
                alignRight = true)
            cv.label("${item.total}", colTot + 4, cv.pen + 3, 8f,
                bold = true, alignRight = true)

            cv.pen += RH
        }
    }
    // bottom rule
    cv.hLine(0.75f)
}

/** Apply a soft drop shadow (shadowPx) to the given image bytes and return PNG bytes,
 * or null when the bytes cannot be decoded.
 * The canvas is expanded so the shadow fringe is never clipped — the visible content stays
 * centred and the shadow distance becomes extra bleed around the edge. */
private fun pdfLogoWithShadow(logoBytes: ByteArray, shadowPx: Int = 5): ByteArray? {
    // A decode failure becomes null instead of an exception, so callers can skip the logo.
    val img = runCatching { org.jetbrains.skia.Image.makeFromEncoded(logoBytes) }.getOrNull() ?: return null
    return img.use { src ->
        val bound = shadowPx * 3
        // The canvas gets a margin of three times shadowPx on every side so the offset, blurred
        // shadow stays inside it. For example, shadowPx 5 gives a 15 px margin and turns a 100×40
        // logo into 130×70.
        val surf  = org.jetbrains.skia.Surface.makeRasterN32Premul(src.width + bound * 2, src.height + bound * 2)
        surf.use { s ->
            val canvas = s.canvas
            val paint = org.jetbrains.skia.Paint().apply {
                imageFilter = org.jetbrains.skia.ImageFilter.makeDropShadow(
                    shadowPx.toFloat(), shadowPx.toFloat(),
                    shadowPx * 0.45f, shadowPx * 0.45f,
                    0x3A000000
                )
            }
            canvas.drawImage(src, bound.toFloat(), bound.toFloat(), paint)
            val result = s.makeImageSnapshot()
            return result.use { r ->
                r.encodeToData(org.jetbrains.skia.EncodedImageFormat.PNG)?.use { it.bytes }
            }
        }
    }
}

/* ───────────────────────── Helpers ───────────────────────── */

/** Column header row of the per-screen breakdown table. */
private fun drawBreakdownHeader(
    cv: PDFCanvas,
    bTblL: Float, bTblW: Float, bHdrH: Float,
    bNameColW: Float, bDataColW: Float, hdrGray: Color,
) {
    cv.fillRect(bTblL, cv.pen, bTblW, bHdrH, 0.90f)
    listOf("SCREEN", "TILES", "CABLE", "PROC", "TOTAL").forEachIndexed { ci, hdr ->
        val hx = if (ci == 0) bTblL + 4 else bTblL + bNameColW + (ci - 1) * bDataColW + 4
        cv.label(hdr, hx, cv.pen + 4, 6.5f, bold = true, color = hdrGray)
    }
    cv.pen += bHdrH
}

/** Mix label followed by its count. */
private fun mixSummaryText(mix: MixType): String = "${mix.label} ${mix.count}"

/** Grid row label for an evenly split zone: "P{n} {width}×{height}". */
private fun gridRowFirstLabel(combinedW: Int, zones: Int, combinedH: Int, it: Int): String =
    "P$it ${combinedW / zones}×$combinedH"

/** Grid row label for a zone spanning bounds[i]..bounds[i + 1] panel columns. */
private fun gridRowLabel(bounds: List<Int>, primary: ScreenWall, combinedH: Int, i: Int): String {
    val cols = bounds[i + 1] - bounds[i]
    // Width is the zone's panel-column count times pixelsWide. For example, bounds [0, 3, 5] with
    // i 1 gives 2 columns.
    return "P${i + 1} ${cols * primary.pixelsWide}×$combinedH"
}

/** Inventory qty for the given name. */
private fun inventoryQty(inv: ClientInventory, name: String): Int? = inv.qty(name)

/** Rounded weight number, converted from lbs to kg when metric; no thousands separator. */
private fun formatWeightNumber(useMetric: Boolean, lbs: Double): String =
    if (useMetric) (lbs * 0.453592).roundToInt().toString()
    else lbs.roundToInt().toString()

private fun formatWeight(wtUnit: String, useMetric: Boolean, lbs: Double): String =
    formatWeightNumber(useMetric, lbs) + wtUnit

/** Phase prefix plus its rounded-up amps right-aligned at phaseNumRight, or a dash when there is no load. */
private fun drawPhaseLine(
    cv: PDFCanvas,
    phaseStartX: Float, phaseAmpsForCard: Map<PowerPhase, Double>, phaseFont: BaseFont,
    phaseNumRight: Float, prefix: String, p: PowerPhase, y: Float, color: Color,
) {
    cv.label("$prefix  ", phaseStartX, y, 11f, bold = true, color = color)
    val amps = phaseAmpsForCard[p] ?: 0.0
    // A missing phase counts as zero and prints a dash.
    if (amps <= 0) {
        val w = phaseFont.getWidthPoint("—", 11f)
        cv.label("—", phaseNumRight - w, y, 11f, bold = true, color = color)
        return
    }
    // Amps round up, so 12.1 shows as 13.
    val s = "${kotlin.math.ceil(amps).toInt()}"
    val sw = phaseFont.getWidthPoint(s, 11f)
    cv.label(s, phaseNumRight - sw, y, 11f, bold = true, color = color)
    // The smaller "A" sits just right of the number column and 4 points lower.
    cv.label("A", phaseNumRight + 2f, y + 4f, 8f, bold = true, color = color)
}

private fun ScreenWall.mixFamily(): String = when (product) {
    // Custom / projector use the wall's product label instead of the product family.
    ProductType.CUSTOM, ProductType.PROJECTOR -> productDisplayName
    else -> product.family
}
