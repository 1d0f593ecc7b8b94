package com.lorlanix.ui.exports

import com.lowagie.text.pdf.PdfContentByte
import com.lorlanix.models.CurveMode
import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.ScreenWall
import com.lorlanix.routing.curvePolyline
import com.lorlanix.models.BrickFrameSystem
import java.awt.Color
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.Typeface

private val pdfSkiaTf by lazy { Typeface.makeDefault() }
private val pdfSkiaTfBold by lazy { Typeface.makeFromName(null, FontStyle.BOLD) }
private fun skiaFont(size: Float, bold: Boolean = false): Font = Font(if (bold) pdfSkiaTfBold else pdfSkiaTf, size)

// ─── Shared Barco-tier maths ─────────────────────────────────────────────────

/** Barco tier name for a per-output pixel-clock load: ≤165 MHz → SL, ≤330 → DL, ≤600 → 4K,
 *  beyond that a 4K× multiple of 600 MHz. */
private fun pdfBarcoTier(mhz: Int): String = when {
    mhz <= 165 -> "SL"
    mhz <= 330 -> "DL"
    mhz <= 600 -> "4K"
    else -> "4K×${ceil(mhz / 600.0).toInt()}"
}

/** Barco hardware capacity per installed card (same thresholds as [pdfBarcoTier]). */
private fun pdfAwCap(mhz: Int): Int = when {
    // SL and DL loads both count as one unit of card capacity.
    mhz <= 330 -> 1
    mhz <= 600 -> 2
    else -> 4
}

// ─── Shared tile-layout builders ─────────────────────────────────────────────

/** Splits-aware tile layout. The split right half sits at
 *  `groupPanelCol + splitCol × pixelsWide + splitOffsetX`; split rows stack their column chunks
 *  one pixel height (plus row spacing) apart. */
private fun buildPdfTiles(active: List<ScreenWall>): List<PdfTile> {
    val tiles = mutableListOf<PdfTile>()
    active.forEach { w ->
        val split = w.canvasSplitCol
        when {
            // A split of 0 or at the full width is not a split; such walls fall through to the
            // row-split or single-tile branch.
            split != null && split > 0 && split < w.widthPanels -> {
                tiles.add(PdfTile(w, w.groupPanelCol, w.groupCanvasY, 0, split))
                // Example: groupPanelCol 100, split 3, pixelsWide 128, offset 0 gives the right
                // half at x = 484.
                val rx = w.groupPanelCol + split * w.pixelsWide + w.canvasSplitOffsetX
                tiles.add(PdfTile(w, rx, w.groupCanvasY + w.canvasSplitOffsetY, split, w.widthPanels - split))
            }
            w.canvasSplitRows > 1 -> {
                val cpr = ceil(w.widthPanels.toDouble() / w.canvasSplitRows).toInt()
                // A groupCanvasY of exactly 0 is treated as unset, so the wall falls back to its
                // panel row.
                val baseY = if (w.groupCanvasY != 0) w.groupCanvasY else w.groupPanelRow
                for (i in 0 until w.canvasSplitRows) {
                    // With 9 panels over 4 rows cpr is 3, so the fourth chunk would start at
                    // column 9 with no panels left; the break stops an empty tile.
                    val sc = i * cpr; val nc = min(cpr, w.widthPanels - sc); if (nc <= 0) break
                    tiles.add(PdfTile(w, w.groupPanelCol, baseY + i * (w.pixelHeight + w.canvasRowSpacingY), sc, nc))
                }
            }
            else -> {
                val effY = if (w.groupCanvasY != 0) w.groupCanvasY else w.groupPanelRow
                tiles.add(PdfTile(w, w.groupPanelCol, effY, 0, w.widthPanels))
            }
        }
    }
    return tiles
}

/** Flat layout for the whole signal wiring: several walls outside mirror mode keep their group
 *  positions, otherwise the walls are laid side by side. */
private fun buildFlatWiringTiles(active: List<ScreenWall>): List<PdfTile> {
    val tiles = mutableListOf<PdfTile>()
    // Mirror mode is read from the first wall only; a single wall or an empty list takes the
    // side-by-side branch.
    if (active.size > 1 && active.firstOrNull()?.groupMirrorMode != true) {
        active.forEach { w -> tiles.add(PdfTile(w, w.groupPanelCol + w.manualCanvasOffsetX, w.groupPanelRow + w.manualCanvasOffsetY, 0, w.widthPanels)) }
    } else {
        var seqX = 0
        active.forEach { w ->
            tiles.add(PdfTile(w, seqX + w.manualCanvasOffsetX, w.manualCanvasOffsetY, 0, w.widthPanels))
            // Only pixel widths accumulate, so one wall's manual offset never shifts the walls
            // after it.
            seqX += w.pixelWidth
        }
    }
    return tiles
}

// ─── Curve plan renderer ─────────────────────────────────────────────────────

/** Draw a simple top-down curve plan view inside the box at (x,y,w,h). */
private fun drawCurvePlan(cv: PDFCanvas, wall: ScreenWall, x: Float, y: Float, w: Float, h: Float) {
    val pts = curvePolyline(
        wall.panelWidthMM,
        wall.curveAngles,
        wall.curveModeResolved == CurveMode.INTRA_PANEL,
    )
    // With fewer than two points nothing is drawn, not even the box.
    if (pts.size < 2) return
    cv.strokeRect(x, y, w, h, 0.85f)
    val pad = 10f
    val minX = pts.minOf { it.first }; val maxX = pts.maxOf { it.first }
    val minY = pts.minOf { it.second }; val maxY = pts.maxOf { it.second }
    // A span of at least 1 mm avoids dividing by zero when all points share an x or y.
    val spanX = (maxX - minX).coerceAtLeast(1.0); val spanY = (maxY - minY).coerceAtLeast(1.0)
    // One scale for both axes keeps the plan's proportions, e.g. box 200x100, pad 10, spans
    // 3600x400 give min(0.05, 0.2) = 0.05.
    val scale = min((w - 2 * pad) / spanX, (h - 2 * pad) / spanY)
    val drawW = (spanX * scale).toFloat(); val drawH = (spanY * scale).toFloat()
    // Centres the drawing and shifts so minX lands on its left edge.
    val ox = x + (w - drawW) / 2f - (minX * scale).toFloat()
    val oy = y + (h - drawH) / 2f - (minY * scale).toFloat()
    // Draw the curve polyline, then a dot at each of its points.
    val cb = cv.writer.directContent
    cb.saveState()
    cb.setColorStroke(Color(123, 79, 217)); cb.setLineWidth(1.4f); cb.moveTo(
        drawCurvePlanSx(ox, scale, pts[0]),
        cv.bY(drawCurvePlanSy(oy, scale, pts[0])),
    ); for (i in 1 until pts.size) cb.lineTo(
        drawCurvePlanSx(ox, scale, pts[i]),
        cv.bY(drawCurvePlanSy(oy, scale, pts[i])),
    ); cb.stroke()
    cb.setColorFill(Color(85, 64, 136))
    pts.forEach { p -> cb.circle(drawCurvePlanSx(ox, scale, p), cv.bY(drawCurvePlanSy(oy, scale, p)), 1.3f); cb.fill() }
    cb.restoreState()
}

// ─── Brick Frame ────────────────────────────────────────────────────────────
// Draws the wall with its frames as pairs/singles, plus the bar rig. Flown walls carry the bar band
// on top, floor walls below.

private fun brickDrawGeom(wall: ScreenWall, brick: BrickFrameSystem, maxW: Float, maxH: Float): BrickDrawGeom {
    val layout = brick.layoutFor(wall.widthPanels, wall.heightRows, wall.rigging == RiggingMethod.HANGING)
    // Frames may start above row 0 or run past the last row; each frame is two rows tall, hence
    // row + 2.
    val minRow = min(0, layout.minOfOrNull { it.row } ?: 0)
    val maxRow = max(wall.heightRows, layout.maxOfOrNull { it.row + 2 } ?: 0)
    val band = 8f
    // Without a half bar the width rounds up to even, e.g. 5 panels take 6 columns.
    val totalCols = if (brick.hasHalfBar) wall.widthPanels else ((wall.widthPanels + 1) / 2 * 2)
    val wMM = (totalCols * wall.panelWidthMM).coerceAtLeast(1.0)
    val hMM = ((maxRow - minRow) * wall.panelHeightMM).coerceAtLeast(1.0)
    // The bar band is reserved before scaling so the frames and band together fit maxH.
    val scale = min(maxW / wMM, (maxH - band) / hMM).toFloat()
    return BrickDrawGeom(layout, minRow, maxRow, scale, band, totalCols)
}

/** Height a brick-frame drawing needs for the given box, including the bar band. */
private fun brickFrameDrawingHeight(wall: ScreenWall, brick: BrickFrameSystem, maxW: Float, maxH: Float): Float {
    val g = brickDrawGeom(wall, brick, maxW, maxH)
    // Uses the same geometry as drawBrickFrameLayout, so the reserved height matches the drawing.
    return ((g.maxRow - g.minRow) * wall.panelHeightMM * g.scale).toFloat() + g.band
}

/** Draw the wall with each frame and its bar rig inside [maxW]x[maxH]. Flown walls get the bars at
 *  the top, floor walls below the frames. [viewFromRear] is handed to the column placement so the
 *  rear view can be drawn. */
private fun drawBrickFrameLayout(cv: PDFCanvas, wall: ScreenWall, brick: BrickFrameSystem, x: Float, y: Float, maxW: Float, maxH: Float, viewFromRear: Boolean = false) {
    val g = brickDrawGeom(wall, brick, maxW, maxH)
    val flown = wall.rigging == RiggingMethod.HANGING
    val pw = (wall.panelWidthMM * g.scale).toFloat()
    val ph = (wall.panelHeightMM * g.scale).toFloat()
    val gridTop = y + if (flown) g.band else 0f
    // Bar columns beyond the wall's own width.
    val lead = g.totalCols - wall.widthPanels
    // Screen bounding box (0..widthPanels) — used for the white panel grid.
    val screenL = drawBrickFrameLayoutColX(lead, x, viewFromRear, g, pw, 0, wall.widthPanels)
    val screenT = drawBrickFrameLayoutRowY(gridTop, g, ph, 0)
    val screenW = wall.widthPanels * pw
    val screenH = wall.heightRows * ph
    val cb = cv.writer.directContent

    // Pass 1 — fill every frame at its (row,col)
    val frameStroke = Color(0x2B, 0x3A, 0x55)
    for (p in g.layout) {
        val fill = if (p.widthPanels == 2) Color(0xD6, 0xE4, 0xF5) else Color(0xF8, 0xDF, 0xB0)
        cv.fillRect(drawBrickFrameLayoutColX(lead, x, viewFromRear, g, pw, p.col, p.widthPanels), drawBrickFrameLayoutRowY(gridTop, g, ph, p.row), p.widthPanels * pw, 2f * ph, fill = fill)
    }
    // Pass 2 — hatch the frame rows that lie outside the screen.
    for (p in g.layout) for (r in p.row until p.row + 2) {
        if (r !in 0 until wall.heightRows) {
            val hx = drawBrickFrameLayoutColX(lead, x, viewFromRear, g, pw, p.col, p.widthPanels); val hy = drawBrickFrameLayoutRowY(gridTop, g, ph, r); val hw = p.widthPanels * pw
            cv.fillRect(hx, hy, hw, ph, 0.97f)
            // The clip keeps the diagonals inside this row strip; newPath drops the rectangle so
            // it is not stroked.
            cb.saveState(); cb.rectangle(hx, cv.bY(hy, ph), hw, ph); cb.clip(); cb.newPath()   // clip the hatching to this row strip
            // Starting at -ph lets the first 45° line enter from the strip's lower-left corner;
            // lines are 4 pt apart.
            cb.setColorStroke(Color(0xB0, 0xB0, 0xB0)); cb.setLineWidth(0.4f); var d = -ph; while (d < hw) { cb.moveTo(hx + d, cv.bY(hy + ph)); cb.lineTo(hx + d + ph, cv.bY(hy)); d += 4f }; cb.stroke()
            cb.restoreState()
        }
    }
    // White panel-seam grid over the screen.
    cb.saveState(); cb.setColorStroke(Color.WHITE); cb.setLineWidth(0.5f)
    for (c in 1 until wall.widthPanels) { cb.moveTo(screenL + c * pw, cv.bY(screenT)); cb.lineTo(screenL + c * pw, cv.bY(screenT + screenH)) }
    for (r in 1 until wall.heightRows) { cb.moveTo(screenL, cv.bY(screenT + r * ph)); cb.lineTo(screenL + screenW, cv.bY(screenT + r * ph)) }
    cb.stroke(); cb.restoreState()
    // Pass 3 — frame outlines + pair/single label
    for (p in g.layout) cv.strokeRectRgb(drawBrickFrameLayoutColX(lead, x, viewFromRear, g, pw, p.col, p.widthPanels), drawBrickFrameLayoutRowY(gridTop, g, ph, p.row), p.widthPanels * pw, 2f * ph, frameStroke, 1.1f)
    // Labels are drawn only when a panel is at least 14x8 pt.
    if (pw >= 14f && ph >= 8f) {
        // E.g. ph 10 gives 5.5 pt, clamped to 4.5–7.
        val pt = (ph * 0.55f).coerceIn(4.5f, 7f)
        for (p in g.layout) cv.label(if (p.widthPanels == 2) "2x2" else "1x2", drawBrickFrameLayoutColX(lead, x, viewFromRear, g, pw, p.col, p.widthPanels) + 2f, drawBrickFrameLayoutRowY(gridTop, g, ph, p.row) + 2f, pt, color = frameStroke)
    }
    // Bar rig: full bars from the right, plus a half bar at the left when needed.
    val barY = if (flown) y + 1f else drawBrickFrameLayoutRowY(gridTop, g, ph, g.maxRow) + 2f
    val counts = brick.countsFor(wall.widthPanels, wall.heightRows)
    // Full bars step two columns leftwards from the right edge.
    for (b in 0 until counts.bars) cv.fillRect(drawBrickFrameLayoutColX(lead, x, viewFromRear, g, pw, wall.widthPanels - 2 - b * 2, 2) + 1f, barY, (2f * pw) - 2f, g.barThick, fill = Color(0x22, 0x22, 0x22))
    if (counts.halfBars > 0) cv.fillRect(drawBrickFrameLayoutColX(lead, x, viewFromRear, g, pw, 0, 1) + 1f, barY, pw - 2f, g.barThick, fill = Color(0x6B, 0x6B, 0x6B))
}
