/*
 * Builds pieces of the PDF summary export: a gear-list page, plan-to-screen conversions, processor
 * numbering, and wiring-diagram helpers that work in scaled canvas space. The wiring helpers share
 * one set of inputs: tiles placing walls on the canvas, a scale, the minimum x and y positions
 * subtracted as an origin, and a content height that limits which centers count as visible. To
 * find a panel cell they choose a tile for the wall and column, then add row heights where
 * companion and half-height rows count as half. The overlay helper fills a cell and then asks the
 * center helper for its midpoint. The Y-cable layout finds each branch's start and direction
 * through the same center helper, then places a junction between the first two branches.
 */
package com.lorlanix.ui.exports

import com.lorlanix.models.GearItem
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.effectiveProcessorNumber
import java.awt.Color
import java.util.UUID
import kotlin.math.sqrt
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect

/** Right-aligns the token at [index] to the column width [cw]. */
private fun buildPdfLambda26(tokens: List<String>, cw: Int, index: Int): CharSequence {
    // padStart leaves a token longer than cw unchanged, so an over-long token spills past its
    // column instead of being cut.
    return tokens[index].padStart(cw)
}

/**
 * Opens a fresh page, then writes the project name as a 14pt bold heading, the title in small grey
 * bold, and a rule before the items; each gap moves the pen down so the parts do not overlap.
 */
private fun buildPdfGearListPage(cv: PDFCanvas, store: ProjectStore, title: String, items: List<GearItem>) {
    cv.newPage()
    cv.label(store.projectName.value, cv.left, cv.pen, 14f, bold = true)
    cv.gap(18f); cv.line(title, size = 7f, bold = true, color = Color.GRAY); cv.gap(10f)
    cv.hLine(); cv.gap(10f); renderGearList(cv, items)
}

/** Converts a plan-coordinate pair to a screen x position. */
private fun drawCurvePlanSx(ox: Float, scale: Double, p: Pair<Double, Double>): Float =
    ox + (p.first * scale).toFloat()

/** Converts a plan-coordinate pair to a screen y position. */
private fun drawCurvePlanSy(oy: Float, scale: Double, p: Pair<Double, Double>): Float =
    oy + (p.second * scale).toFloat()

/** Returns the display processor number for chain [idx] within group [gk]. */
private fun pdfProcNumberForLambda3(
    backupOwnNumber: Boolean,
    base: Int,
    gk: String?,
    offset: Int,
    configs: List<*>,
    idx: Int
): Double {
    // When backups don't keep their own numbers, indices at or above base fold back onto the
    // primary range: base 4, idx 5, offset 0 gives labelIdx 1 and screen number 2.
    val labelIdx = if (!backupOwnNumber && idx >= base) idx - base else idx
    return if (gk != null)
        effectiveProcessorNumber(
            screenNumber = labelIdx + offset + 1,
            areaChainKey = gk,
            chainIndex = labelIdx,
            configs = configs
        ).toDouble()
    else
        (labelIdx + offset + 1).toDouble()
}

// ── Wiring Diagram PNG helpers ────────────────────────────────────────────────

private fun renderWiringPngYCableLayoutPdfStartAndDir(
    wallByUUID: Map<UUID, ScreenWall>,
    tiles: List<PdfTile>,
    scale: Float,
    minPosX: Int,
    minPosY: Int,
    contentH: Int,
    branch: List<PanelCoord>,
): Pair<Pair<Float, Float>, Pair<Float, Float>>? {
    // Panels whose wall is not in the map, or whose center falls outside the content height, are
    // dropped, so the start may not be the branch's first coordinate.
    val centers = branch.mapNotNull { coord ->
        val w = wallByUUID[coord.wallID] ?: return@mapNotNull null
        renderWiringPngPanelCenter(tiles, scale, minPosX, minPosY, contentH, w, coord.col, coord.row)
    }
    if (centers.isEmpty()) return null
    val start = centers.first()
    // The unit vector points from the second center back through the first, away from the chain:
    // start (10,10) and next (10,40) give (0,-30), length 30, so (0,-1). One center, or two nearly
    // equal ones, falls back to straight up.
    val dir: Pair<Float, Float> = if (centers.size >= 2) {
        val nx = start.first - centers[1].first
        val ny = start.second - centers[1].second
        val len = sqrt(nx * nx + ny * ny)
        if (len > 0.001f) Pair(nx / len, ny / len) else Pair(0.0f, -1f)
    } else {
        Pair(0.0f, -1f)
    }
    return start to dir
}

private fun renderWiringPngLineTo(
    canvas: Canvas,
    linePaint: Paint,
    a: Pair<Float, Float>,
    b: Pair<Float, Float>,
): Canvas = canvas.drawLine(a.first, a.second, b.first, b.second, linePaint)

/** Returns the screen-space center of a specific panel cell, accounting for half-panels. */
private fun renderWiringPngPanelCenter(
    tiles: List<PdfTile>,
    scale: Float,
    minPosX: Int,
    minPosY: Int,
    contentH: Int,
    w: ScreenWall,
    col: Int,
    row: Int,
): Pair<Float, Float>? {
    // Prefers the tile whose column range holds col; otherwise any tile of the wall is used, so an
    // out-of-range column still gets a position.
    val t = tiles.firstOrNull { it.wall.id == w.id && col >= it.startCol && col < it.startCol + it.numCols }
        ?: tiles.firstOrNull { it.wall.id == w.id } ?: return null
    val pw = w.pixelsWide * scale
    val ph = pw * w.panelAspect.toFloat()
    val halfPh = ph * 0.5f
    val ox = (t.canvasXPx - t.wall.manualCanvasOffsetX - minPosX) * scale
    val oy = (t.canvasYPx - t.wall.manualCanvasOffsetY - minPosY) * scale

    val cx = ox + ((col - t.startCol) * pw) + pw / 2f

    var cellTopY = oy
    // Row tops are summed row by row because companion and half-height rows are half tall: with ph
    // 20, a full row 0 and a companion row 1 put row 2's top at oy + 30.
    for (r in 0 until row) {
        cellTopY += when {
            w.isCompanionRow(r, col) -> halfPh
            w.isHalfHeightPanel(w.logicalRow(r, col) ?: r, col) -> halfPh
            else -> ph
        }
    }
    val cellH = when {
        w.isCompanionRow(row, col)                            -> halfPh
        w.isHalfHeightPanel(w.logicalRow(row, col) ?: row, col) -> halfPh
        else                                                  -> ph
    }
    val cy = cellTopY + cellH / 2f
    // Only y is checked against the content height; x is returned even if it lies off the canvas.
    return if (cy >= 0f && cy < contentH) Pair(cx, cy) else null
}

/** Lays out a Y cable for the first two branches: their start points and the junction where they meet. */
private fun renderWiringPngYCableLayoutPdf(
    panelPxW: Float,
    wallByUUID: Map<UUID, ScreenWall>,
    tiles: List<PdfTile>,
    scale: Float,
    minPosX: Int,
    minPosY: Int,
    contentH: Int,
    branches: List<List<PanelCoord>>,
): Pair<List<Pair<Float, Float>>, Pair<Float, Float>>? {
    // Compute start point + approach direction per branch
    val results = branches.mapNotNull { branch ->
        renderWiringPngYCableLayoutPdfStartAndDir(wallByUUID, tiles, scale, minPosX, minPosY, contentH, branch)
    }
    // Branches that yield no visible center are skipped; the junction needs at least two that
    // remain, and only the first two are used for it.
    if (results.size < 2) return null

    // Junction distance: 0.6 of a panel width
    val offset = panelPxW * 0.6f
    val (start1, dir1) = results[0]
    val (start2, dir2) = results[1]

    // Y junction placed along the wiring direction from the midpoint
    val midX = (start1.first + start2.first) / 2f
    val midY = (start1.second + start2.second) / 2f
    val avgDirX = (dir1.first + dir2.first) / 2f
    val avgDirY = (dir1.second + dir2.second) / 2f
    // With starts (0,0) and (100,0), both directions (0,-1) and panelPxW 50, the offset is 30 and
    // the junction is (50,-30). Opposite directions average to zero, which leaves the junction at
    // the midpoint.
    val junction = Pair(midX + avgDirX * offset, midY + avgDirY * offset)

    // Start points of all located branches are returned, not only the two that set the junction.
    return Pair(results.map { it.first }, junction)
}

/** Fills the panel cell at [coord] with a translucent [argb] and returns the cell's center, if visible. */
private fun renderWiringPngDrawPanelOverlay(
    wallByUUID: Map<UUID, ScreenWall>,
    tiles: List<PdfTile>,
    scale: Float,
    minPosX: Int,
    minPosY: Int,
    ov: Paint,
    canvas: Canvas,
    contentH: Int,
    coord: PanelCoord,
    argb: Int
): Pair<Float, Float>? {
    val w = wallByUUID[coord.wallID] ?: return null
    val t = tiles.firstOrNull {
        it.wall.id == w.id && coord.col >= it.startCol && coord.col < it.startCol + it.numCols
    } ?: tiles.firstOrNull { it.wall.id == w.id } ?: return null

    val pw = w.pixelsWide * scale
    val ph = pw * w.panelAspect.toFloat()
    val halfPh = ph * 0.5f

    val ox = (t.canvasXPx - t.wall.manualCanvasOffsetX - minPosX) * scale
    val oy = (t.canvasYPx - t.wall.manualCanvasOffsetY - minPosY) * scale
    val x = ox + (coord.col - t.startCol) * pw

    var cellTopY = oy
    for (r in 0 until coord.row) {
        cellTopY += when {
            w.isCompanionRow(r, coord.col) -> halfPh
            w.isHalfHeightPanel(w.logicalRow(r, coord.col) ?: r, coord.col) -> halfPh
            else -> ph
        }
    }
    val cellH = when {
        w.isCompanionRow(coord.row, coord.col) -> halfPh
        w.isHalfHeightPanel(w.logicalRow(coord.row, coord.col) ?: coord.row, coord.col) -> halfPh
        else -> ph
    }

    // Keeps the RGB bits of argb and replaces the alpha with 0xA0, so every overlay has the same
    // partial opacity whatever alpha was passed.
    ov.color = (argb and 0x00FFFFFF) or 0xa000_0000.toInt()
    // The one-pixel inset on each side leaves a visible seam between overlays on neighbouring
    // cells.
    canvas.drawRect(Rect.makeXYWH(x + 1, cellTopY + 1, pw - 2, cellH - 2), ov)
    // The rectangle is drawn even when the cell's center lies outside the content height; only the
    // returned center is null then.
    return renderWiringPngPanelCenter(tiles, scale, minPosX, minPosY, contentH, w, coord.col, coord.row)
}
