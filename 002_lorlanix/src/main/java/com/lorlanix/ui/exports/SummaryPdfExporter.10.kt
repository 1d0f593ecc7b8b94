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

// ── Helpers ───────────────────────────────────────────────────────────────────

private fun buildGearListPage(cv: PDFCanvas, store: ProjectStore, title: String, items: List<GearItem>) {
    cv.newPage()
    cv.label(store.projectName.value, cv.left, cv.pen, 14f, bold = true); cv.gap(18f)
    cv.line(title, size = 7f, bold = true, color = Color.GRAY); cv.gap(10f)
    cv.hLine(); cv.gap(10f)
    renderGearList(cv, items)
}

// ── Canvas drawing helpers ─────────────────────────────────────────────────────

/** Draw a straight line segment between two canvas-px points. */
private fun lineTo(canvas: Canvas, linePaint: Paint, a: Pair<Float, Float>, b: Pair<Float, Float>): Canvas =
    canvas.drawLine(a.first, a.second, b.first, b.second, linePaint)

// ── Y-cable geometry ──────────────────────────────────────────────────────────

/** Scale a curve-local x to absolute canvas px. */
private fun scaleCurveX(ox: Float, scale: Double, p: Pair<Double, Double>) =
    ox + (p.first * scale).toFloat()

/**
 * Same as scaleCurveX, for the y axis.
 */
private fun scaleCurveY(oy: Float, scale: Double, p: Pair<Double, Double>) =
    oy + (p.second * scale).toFloat()

/** Return rowY for a given row in the grid layout (canvas px). */
private fun rowYForLayout(gridTop: Float, g: BrickDrawGeom, ph: Float, r: Int): Float =
    gridTop + (r - g.minRow) * ph

/**
 * Viewed from the rear, columns are mirrored. With totalCols 10, col 2, lead 0 and span 1, the
 * start is column 7.
 */
private fun colXForLayout(lead: Int, x: Float, viewFromRear: Boolean, g: BrickDrawGeom, pw: Float, col: Int, span: Int): Float =
    x + (if (viewFromRear) g.totalCols - (col + lead) - span else col + lead) * pw

/**
 * Compute absolute processor number for a specific coordinate position within a chain config.
 *
 * @param backupOwnNumber  When false, indices at or beyond [numberingBaseOffset] are counted
 *   relative to that base.
 */
private fun processorNumberAt(
    backupOwnNumber: Boolean,
    numberingBaseOffset: Int,
    chainInputKey: String?,
    processorNumberOffset: Int,
    allProcessorConfigs: List<ProcessorChainConfig>,
    coordIdx: Int,
): Double {
    // With backupOwnNumber false, indices from numberingBaseOffset on restart at zero, so they
    // reuse the numbers of the first indices. For example, coordIdx 5 with base 4 gives localIdx
    // 1.
    val localIdx = if (!backupOwnNumber && coordIdx >= numberingBaseOffset)
        coordIdx - numberingBaseOffset else coordIdx
    // Numbers are 1-based: localIdx 1 with processorNumberOffset 10 gives 12. With a chain input
    // key, effectiveProcessorNumber gets that value as its starting point.
    return if (chainInputKey != null)
        effectiveProcessorNumber(
            localIdx + processorNumberOffset + 1,
            chainInputKey, localIdx, allProcessorConfigs
        ).toDouble()
    else (localIdx + processorNumberOffset + 1).toDouble()
}

/**
 * Compute the start point and approach direction for one branch of a Y cable.
 * All coordinates are in canvas px.
 * Returns Pair(startPx, dirUnit) or null if the branch resolves no valid panels.
 */
private fun yCableStartAndDir(
    wallByUUID: Map<UUID, ScreenWall>,
    tiles: List<PdfTile>,
    scale: Float,
    minPosX: Int,
    minPosY: Int,
    contentH: Int,
    branch: List<PanelCoord>,
): Pair<Pair<Float, Float>, Pair<Float, Float>>? {
    val centers = branch.mapNotNull { coord ->
        val wall = wallByUUID[coord.wallID] ?: return@mapNotNull null
        panelCenter(tiles, scale, minPosX, minPosY, contentH, wall, coord.col, coord.row)
    }
    if (centers.isEmpty()) return null
    val start = centers.first()
    val dir = if (centers.size >= 2) {
        // The direction points from the second panel back to the first, away from the rest of the
        // branch.
        val ddx = start.first - centers[1].first
        val ddy = start.second - centers[1].second
        val len = sqrt(ddx * ddx + ddy * ddy)
        // Two centres that coincide would divide by zero, so the default upward vector is used
        // instead. Y grows downward on the canvas.
        if (len > 0.001f) Pair(ddx / len, ddy / len) else Pair(0f, -1f)
    } else Pair(0f, -1f) // single-panel branch: default upward
    return Pair(start, dir)
}

/**
 * Compute Y-cable geometry for PDF export (all pixel coords).
 * Returns Pair(branchPoints, junctionPx), or null when fewer than two branches resolve.
 *
 * @param panelPxW  Panel pixel width in canvas px (used to scale the junction offset).
 */
private fun yCableLayoutPdf(
    panelPxW: Float,
    wallByUUID: Map<UUID, ScreenWall>,
    tiles: List<PdfTile>,
    scale: Float,
    minPosX: Int,
    minPosY: Int,
    contentH: Int,
    branches: List<List<PanelCoord>>,
): Pair<List<Pair<Float, Float>>, Pair<Float, Float>>? {
    val branchInfos = branches.mapNotNull { branch ->
        yCableStartAndDir(wallByUUID, tiles, scale, minPosX, minPosY, contentH, branch)
    }
    // A Y cable needs at least two resolved branches. Branches with no on-screen panels are
    // dropped before this count.
    if (branchInfos.size < 2) return null
    // The junction sits at the mean of the branch starts, pushed along the averaged direction by
    // 0.6 panel widths. Starts (100,200) and (300,200), both heading (0,-1), with panelPxW 50 give
    // (200,170). The averaged direction is not renormalised, so opposing branches shorten the
    // push.
    val junctionOffset = panelPxW * 0.6f
    val n = branchInfos.size.toFloat()
    val meanX = branchInfos.sumOf { it.first.first.toDouble() }.toFloat() / n
    val meanY = branchInfos.sumOf { it.first.second.toDouble() }.toFloat() / n
    val avgDx = branchInfos.sumOf { it.second.first.toDouble() }.toFloat() / n
    val avgDy = branchInfos.sumOf { it.second.second.toDouble() }.toFloat() / n
    val junction = Pair(meanX + avgDx * junctionOffset, meanY + avgDy * junctionOffset)
    return Pair(branchInfos.map { it.first }, junction)
}

/**
 * Return the panel-centre pixel position of ([col], [row]) on wall [w], or null if no tile shows
 * the wall or the centre falls outside the content height.
 */
private fun panelCenter(
    tiles: List<PdfTile>,
    scale: Float,
    minPosX: Int,
    minPosY: Int,
    contentH: Int,
    w: ScreenWall,
    col: Int,
    row: Int,
): Pair<Float, Float>? {
    // A tile covering the column is preferred. Otherwise any tile of the wall is used, and the
    // column is measured from that tile's startCol.
    val tile = tiles.firstOrNull {
        it.wall.id == w.id && col >= it.startCol && col < it.startCol + it.numCols
    } ?: tiles.firstOrNull { it.wall.id == w.id } ?: return null
    val pw = w.pixelsWide * scale
    val ph = pw * w.panelAspect.toFloat()
    val halfH = ph * 0.5f
    // Tile origin relative to the content's minimum position, with the wall's manual offset
    // removed, then scaled to canvas px.
    val tileOx = (tile.canvasXPx - tile.wall.manualCanvasOffsetX - minPosX) * scale
    val tileOy = (tile.canvasYPx - tile.wall.manualCanvasOffsetY - minPosY) * scale
    val cx = tileOx + (col - tile.startCol) * pw + pw / 2f
    var y = tileOy
    // Row y is the sum of the heights of the rows above it. Companion rows and half-height panels
    // count as half a panel.
    for (r in 0 until row) {
        y += when {
            w.isCompanionRow(r, col) -> halfH
            else -> { val lr = w.logicalRow(r, col) ?: r; if (w.isHalfHeightPanel(lr, col)) halfH else ph }
        }
    }
    val rowH = when {
        w.isCompanionRow(row, col) -> halfH
        else -> { val lr = w.logicalRow(row, col) ?: row; if (w.isHalfHeightPanel(lr, col)) halfH else ph }
    }
    val cy = y + rowH / 2f
    // Only the vertical position is checked against the content height. x is not bounded.
    return if (cy >= 0f && cy < contentH) Pair(cx, cy) else null
}

/**
 * Return the panel-centre pixel position for a [PanelCoord], or null if the wall is absent or
 * off-screen.  Thin wrapper around [panelCenter].
 */
private fun panelCenterFor(
    wallById: Map<String, ScreenWall>,
    tiles: List<PdfTile>,
    scale: Float,
    minPosX: Int,
    minPosY: Int,
    contentH: Int,
    c: PanelCoord,
): Pair<Float, Float>? {
    // This map is keyed by the wall UUID's string form.
    val wall = wallById[c.wallID.toString()] ?: return null
    return panelCenter(tiles, scale, minPosX, minPosY, contentH, wall, c.col, c.row)
}

/**
 * Return (panelW, panelH) in canvas px for the wall at [coord], accounting for companion rows and
 * half-height panels.
 */
private fun panelSizeFor(
    wallById: Map<String, ScreenWall>,
    scale: Float,
    coord: PanelCoord,
): Pair<Float, Float>? {
    val wall = wallById[coord.wallID.toString()] ?: return null
    val pw = wall.pixelsWide * scale
    val ph = pw * wall.panelAspect.toFloat()
    val rowH = when {
        wall.isCompanionRow(coord.row, coord.col) -> ph * 0.5f
        else -> {
            val logRow = wall.logicalRow(coord.row, coord.col) ?: coord.row
            if (wall.isHalfHeightPanel(logRow, coord.col)) ph * 0.5f else ph
        }
    }
    return pw to rowH
}

/**
 * Stamp a semi-transparent [argb] overlay over the panel at [coord] and return the panel-centre
 * pixel position, or null if the panel is off-screen.
 * Only the 0xRRGGBB part of [argb] is used; the alpha is always set to 0xA0 (≈ 62 %).
 */
private fun drawPanelOverlay(
    wallByUUID: Map<UUID, ScreenWall>,
    tiles: List<PdfTile>,
    scale: Float,
    minPosX: Int,
    minPosY: Int,
    ov: Paint,
    canvas: Canvas,
    contentH: Int,
    coord: PanelCoord,
    argb: Int,
): Pair<Float, Float>? {
    val w = wallByUUID[coord.wallID] ?: return null
    val tile = tiles.firstOrNull {
        it.wall.id == w.id && coord.col >= it.startCol && coord.col < it.startCol + it.numCols
    } ?: tiles.firstOrNull { it.wall.id == w.id } ?: return null
    val pw = w.pixelsWide * scale
    val ph = pw * w.panelAspect.toFloat()
    val halfH = ph * 0.5f
    val tileOx = (tile.canvasXPx - tile.wall.manualCanvasOffsetX - minPosX) * scale
    val tileOy = (tile.canvasYPx - tile.wall.manualCanvasOffsetY - minPosY) * scale
    val x = tileOx + (coord.col - tile.startCol) * pw
    var y = tileOy
    for (r in 0 until coord.row) {
        y += when {
            w.isCompanionRow(r, coord.col) -> halfH
            else -> { val lr = w.logicalRow(r, coord.col) ?: r; if (w.isHalfHeightPanel(lr, coord.col)) halfH else ph }
        }
    }
    val rowH = when {
        w.isCompanionRow(coord.row, coord.col) -> halfH
        else -> { val lr = w.logicalRow(coord.row, coord.col) ?: coord.row; if (w.isHalfHeightPanel(lr, coord.col)) halfH else ph }
    }
    // Slight inset so the colour tint doesn't bleed into adjacent panels.
    ov.color = (argb and 0xFFFFFF) or (0xA0 shl 24)
    // A 1 px inset on every side makes the tint 2 px narrower and shorter than the panel.
    canvas.drawRect(Rect.makeXYWH(x + 1f, y + 1f, pw - 2f, rowH - 2f), ov)
    // The rect is drawn even when the centre lies outside the content height; only the returned
    // point is null then.
    return panelCenter(tiles, scale, minPosX, minPosY, contentH, w, coord.col, coord.row)
}
