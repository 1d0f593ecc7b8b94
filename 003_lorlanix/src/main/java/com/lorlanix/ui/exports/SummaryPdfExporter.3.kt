/*
 * Supplies helpers for a PDF summary export: lazily created Skia typefaces and a font factory,
 * mappings from a MHz value to a tier label and a cap count, two builders that turn active screen
 * walls into PdfTile placements, and a top-view plot of a curved wall. The tile builders handle
 * walls in list order, and each wall yields one or more tiles. drawCurvePlan scales curvePolyline
 * points into a box and draws on the writer's direct content inside a saved graphics state.
 */
package com.lorlanix.ui.exports

import com.lowagie.text.pdf.PdfContentByte
import com.lorlanix.models.CurveMode
import com.lorlanix.models.ScreenWall
import com.lorlanix.routing.curvePolyline
import java.awt.Color
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.Typeface

private val pdfSkiaTf: Typeface by lazy {
    Typeface.makeDefault()
}
/**
 * If no bold face matches a null family, the regular default typeface is used instead.
 */
private val pdfSkiaTfBold: Typeface by lazy {
    FontMgr.default.matchFamilyStyle(null, FontStyle.BOLD)
        ?: pdfSkiaTf
}

private fun skiaFont(size: Float, bold: Boolean = false): Font =
    Font(if (bold) pdfSkiaTfBold else pdfSkiaTf, size)

/**
 * Above 600, the label counts 600-MHz blocks rounded up, so 1000 gives "4K×2".
 */
private fun pdfBarcoTier(mhz: Int): String = when {
    mhz <= 165 -> "SL"
    mhz <= 330 -> "DL"
    mhz <= 600 -> "4K"
    else       -> "4K×${Math.ceil(mhz / 600.0).toInt()}"
}

/**
 * For example, 400 maps to 2 and 700 maps to 4.
 */
private fun pdfAwCap(mhz: Int): Int = when {
    mhz <= 330 -> 1
    mhz <= 600 -> 2
    else       -> 4
}

private fun buildPdfTiles(active: List<ScreenWall>): List<PdfTile> {
    val tiles = mutableListOf<PdfTile>()
    for (w in active) {
        val splitCol = w.canvasSplitCol
        // A split column of 0 or widthPanels falls through to the other branches. A split at 3 of
        // 8 gives one tile of 3 columns starting at 0 and one of 5 starting at column 3.
        if (splitCol != null && splitCol > 0 && splitCol < w.widthPanels) {
            // Split at a column: the second part is shifted by the split offset.
            tiles += PdfTile(w, w.groupPanelCol, w.groupCanvasY, 0, splitCol)
            tiles += PdfTile(w,
                w.groupPanelCol + splitCol * w.pixelsWide + w.canvasSplitOffsetX,
                w.groupCanvasY + w.canvasSplitOffsetY,
                splitCol, w.widthPanels - splitCol)
        } else if (w.canvasSplitRows > 1) {
            // Wrap the columns over several stacked rows.
            val cpr    = Math.ceil(w.widthPanels.toDouble() / w.canvasSplitRows).toInt()
            // A groupCanvasY of 0 counts as unset, so groupPanelRow is used instead.
            val baseY  = if (w.groupCanvasY != 0) w.groupCanvasY else w.groupPanelRow
            for (i in 0 until w.canvasSplitRows) {
                val sc = i * cpr
                val nc = minOf(cpr, w.widthPanels - sc)
                // With 5 panels over 4 rows, cpr is 2, so the rows get 2, 2 and 1 columns, and the
                // fourth row has nc of -1 and stops the loop.
                if (nc <= 0) break
                tiles += PdfTile(w, w.groupPanelCol,
                    baseY + i * (w.pixelHeight + w.canvasRowSpacingY), sc, nc)
            }
        } else {
            val effY = if (w.groupCanvasY != 0) w.groupCanvasY else w.groupPanelRow
            tiles += PdfTile(w, w.groupPanelCol, effY, 0, w.widthPanels)
        }
    }
    return tiles
}

private fun buildFlatWiringTiles(active: List<ScreenWall>): List<PdfTile> {
    val tiles = mutableListOf<PdfTile>()
    // One wall, or mirror mode on the first wall, lays walls side by side by pixelWidth.
    // Otherwise, each wall sits at its editor grid cell.
    if (active.size <= 1 || active.firstOrNull()?.groupMirrorMode == true) {
        var seqX = 0
        for (w in active) {
            tiles += PdfTile(w, seqX + w.manualCanvasOffsetX, w.manualCanvasOffsetY, 0, w.widthPanels)
            seqX += w.pixelWidth
        }
    } else {
        for (w in active) {
            tiles += PdfTile(w,
                w.editorPanelCol * w.pixelsWide + w.manualCanvasOffsetX,
                w.editorPanelRow * w.pixelsTall + w.manualCanvasOffsetY,
                0, w.widthPanels)
        }
    }
    return tiles
}

/** Top-view section plan of a curved wall. */
private fun drawCurvePlan(
    cv: PDFCanvas,
    wall: ScreenWall,
    x: Float, y: Float, w: Float, h: Float,
) {
    val intra = wall.curveModeResolved == CurveMode.INTRA_PANEL
    val pts = curvePolyline(wall.panelWidthMM, wall.curveAngles, intra)
    if (pts.size < 2) return
    cv.strokeRect(x, y, w, h, 0.85f)
    // Fit the section into the tile with padding.
    val pad = 10f
    val minX = pts.minOf { it.first };  val maxX = pts.maxOf { it.first }
    val minY = pts.minOf { it.second }; val maxY = pts.maxOf { it.second }
    // Flooring the spans at 1.0 avoids dividing by zero for a flat or single-point section.
    val spanX = (maxX - minX).coerceAtLeast(1.0); val spanY = (maxY - minY).coerceAtLeast(1.0)
    // Taking the smaller scale keeps the aspect ratio. With w 200, h 100, spanX 100 and spanY 20,
    // scale is min(1.8, 4), which is 1.8.
    val scale = minOf((w - 2 * pad) / spanX, (h - 2 * pad) / spanY)
    val ox = x + (w - (spanX * scale).toFloat()) / 2f - (minX * scale).toFloat()
    val oy = y + (h - (spanY * scale).toFloat()) / 2f - (minY * scale).toFloat()
    val cb: PdfContentByte = cv.writer.directContent
    // The matching restoreState stops this color and line width from affecting later drawing.
    cb.saveState()
    cb.setColorStroke(Color(123, 79, 217)); cb.setLineWidth(1.4f)
    cb.moveTo(drawCurvePlanSx(ox, scale, pts[0]), cv.bY(drawCurvePlanSy(oy, scale, pts[0])))
    for (i in 1 until pts.size)
        cb.lineTo(drawCurvePlanSx(ox, scale, pts[i]), cv.bY(drawCurvePlanSy(oy, scale, pts[i])))
    cb.stroke()
    cb.setColorFill(Color(0x55, 0x40, 0x88))
    for (p in pts) { cb.circle(drawCurvePlanSx(ox, scale, p), cv.bY(drawCurvePlanSy(oy, scale, p)), 1.3f); cb.fill() }
    cb.restoreState()
}
