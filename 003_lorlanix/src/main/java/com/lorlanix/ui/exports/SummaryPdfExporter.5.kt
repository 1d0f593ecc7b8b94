/*
 * Renders a wall group's signal or power wiring as a PNG for the PDF wiring section, and builds
 * the processor-number function that labels its badges. Wiring data comes from the first non-empty
 * wall and spans the whole group, while panels and circuits can be limited to one wall. The render
 * fits the group's bounding box into the cell, pads it for Y-cable geometry, then draws panels,
 * corner arcs, and either signal or power overlays with badges. When viewed from the rear,
 * everything but text is drawn mirrored. Badge text is drawn only after the mirror is undone.
 */
package com.lorlanix.ui.exports

import com.lorlanix.models.CornerPosition
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.ProcPortLabel
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.portLabelKey
import com.lorlanix.models.procNumLabel
import com.lorlanix.models.processorGroupKey
import com.lorlanix.routing.WiringAutoRouter
import java.util.UUID
import kotlin.math.ceil
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PathBuilder
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

/**
 * Finds the processor group for these screens and returns a processor number function.
 * Uses the group's base processor count regardless of which wall is being rendered,
 * so all walls in a group get the same P# labels.
 */
private fun pdfProcNumberFor(
    group: List<ScreenWall>,
    offset: Int,
    configs: List<ProcessorConfig>,
): (Int) -> Double {
    // The first non-empty wall sets the group key and processor type; with no such wall, the key
    // is null and the backup flag defaults to false.
    val primary = group.firstOrNull { !it.isEmpty }
    val gk = primary?.let { processorGroupKey(it.subgroupID, it.processorGroupID, it.id) }
    // The base count comes from every non-empty wall in the group, not the wall being rendered, so
    // each wall gets the same numbering. It is clamped to at least 1 even when the router reports
    // 0.
    val base = maxOf(1, WiringAutoRouter.baseProcessorCount(group.filter { !it.isEmpty }))
    val backupOwnNumber = primary?.processorType?.backupGetsOwnProcessorNumber ?: false
    // Each call captures these group values once and defers the per-index mapping to the shared
    // lambda helper.
    return { idx -> pdfProcNumberForLambda3(backupOwnNumber, base, gk, offset, configs, idx) }
}

/**
 * PNG renderer used by the PDF wiring section.
 * Signal wiring view → XD section overlays, signal lines and P# badges.
 * Power wiring view  → circuit lines in phase colours with S#C# badges.
 */
private fun renderWiringPng(
    group: List<ScreenWall>,
    signal: Boolean,
    cellW: Int,
    maxH: Int,
    startSocaNum: Int = 1,
    viewFromRear: Boolean = false,
    processorOffset: Int = 0,
    filterWallID: UUID? = null,
    procNumberFor: ((Int) -> Double)? = null,
    movedPorts: Map<String, ProcPortLabel> = emptyMap(),
): ByteArray? {
    // Empty walls are dropped everywhere, so a group with no active walls yields null instead of a
    // blank image.
    val allActive = group.filter { !it.isEmpty }
    if (allActive.isEmpty()) return null

    // Wiring data always spans all walls in the subgroup; only the panel render is filtered
    val primary = allActive.first()
    // Only the first active wall's wiring objects are read; they are taken to cover every wall in
    // the group.
    val wiring = primary.signalWiring
    val pwiring = primary.powerWiring

    // uuid → wall lookup over all walls, used to order the SOCAPEX outputs
    val allWallByUUID: Map<UUID, ScreenWall> = allActive.associateBy { it.id }

    // A filter ID that matches no active wall empties the list, and the function returns null.
    val active = if (filterWallID != null) allActive.filter { it.id == filterWallID } else allActive
    if (active.isEmpty()) return null

    // The string-keyed map matches signal panel coordinates, whose wall IDs are compared as
    // strings; the UUID map serves power circuits and Y-cable layout.
    val wallById: Map<String, ScreenWall> = active.associateBy { it.id.toString() }
    val wallByUUID: Map<UUID, ScreenWall> = active.associateBy { it.id }

    // Build tiles
    val tiles = buildFlatWiringTiles(active)

    // Bounding box, with each wall's manual canvas offset subtracted on both X and Y
    val minPosX = tiles.minOfOrNull { it.canvasXPx - it.wall.manualCanvasOffsetX } ?: 0
    // Subtracting the manual offset on both axes means a wall dragged by hand on the canvas does
    // not shift its place in the exported diagram.
    val minPosY = tiles.minOfOrNull { it.canvasYPx - it.wall.manualCanvasOffsetY } ?: 0
    // A tile's right edge is its shifted X plus its column count times the wall's per-panel pixel
    // width. The default of 1 with no tiles gives a width of at least 1.
    val maxRightX = tiles.maxOfOrNull { it.canvasXPx - it.wall.manualCanvasOffsetX + it.numCols * it.wall.pixelsWide } ?: 1
    // Clamping to 1 keeps the scale division below from dividing by zero.
    val canvasW = (maxRightX - minPosX).coerceAtLeast(1)
    val maxBottomY = tiles.maxOfOrNull { it.canvasYPx - it.wall.manualCanvasOffsetY + it.wall.pixelHeight } ?: 1
    val canvasH = (maxBottomY - minPosY).coerceAtLeast(1)

    // Fit into cellW x maxH, scale up to 2x for resolution
    val maxRenderH = (maxH * 2).coerceAtLeast(40)
    // Scale is the tighter of the width and height fits, both doubled for resolution. For example,
    // with cellW=300, maxH=200 and a 1200×400 canvas, maxRenderH=400 and scale=min(0.5, 1.0)=0.5,
    // so gridW=600 and contentH=200.
    val scale = minOf(cellW * 2f / canvasW, maxRenderH.toFloat() / canvasH.coerceAtLeast(1))
    // Width is not clamped to the cell, because the scale already fits it.
    val gridW = (canvasW * scale).toInt().coerceAtLeast(1)
    // Content area (no vertical padding here — padding is added after Y-cable detection below)
    val contentH = (canvasH * scale).toInt().coerceIn(40, maxRenderH)

    // Scale-dependent sizes
    val panelPxW = active.map { it.pixelsWide * scale }.average().toFloat()
    // Stroke width is 12% of the average scaled panel width, held between 1.5 and 4 pixels so thin
    // or huge panels stay legible.
    val strokeW  = active.map { it.pixelsWide * scale * 0.12f }.average().toFloat().coerceIn(1.5f, 4.0f)
    val dotR     = strokeW * 1.2f
    // This badge size is used for power badges and for the Y-cable padding; signal badges compute
    // their own size further down.
    val badgeSz  = (panelPxW * 0.32f).coerceIn(10f, 38f)

    // ── Pre-pass: extend the image height if a Y-cable layout reaches beyond the content area ──
    var topPad = 0; var bottomPad = 0
    // Only power views draw Y-cable junctions, so signal renders never get padding.
    if (!signal && pwiring != null) {
        for (soc in pwiring.distros.flatMap { it.socapexOutputs }) {
            for (circ in soc.circuits) {
                // This skip matches the draw pass, so only circuits that will actually be drawn
                // can add padding.
                if (filterWallID != null && circ.panelChain.firstOrNull()?.wallID != filterWallID) continue
                val yBranches = circ.yCableBranches ?: continue
                val layout = renderWiringPngYCableLayoutPdf(
                    panelPxW, wallByUUID, tiles, scale, minPosX, minPosY, contentH, yBranches
                ) ?: continue
                // Each layout gives the branch start points and a junction point; only their Y
                // values matter here.
                val (branchStarts, junction) = layout
                // (y, radius) of each drawn element
                val points = branchStarts.map { it.second to dotR * 1.25f } + listOf(junction.second to badgeSz)
                for ((y, r) in points) {
                    val minY = y - r
                    val maxY = y + r
                    // Padding grows to the worst overflow. For example, a junction at y=-5 with
                    // radius 12 reaches -17, so topPad becomes at least 17.
                    if (minY < 0f)       topPad    = maxOf(topPad,    ceil(-minY).toInt())
                    if (maxY > contentH) bottomPad = maxOf(bottomPad, ceil(maxY - contentH).toInt())
                }
            }
        }
    }
    // The final height is the fitted content plus any padding; gridW never changes.
    val gridH = contentH + topPad + bottomPad

    // The surface is closed in the finally block, whether the method returns normally, returns
    // null or throws.
    val surface = Surface.makeRasterN32Premul(gridW, gridH)
    try {
        val canvas = surface.canvas
        // Every pixel is cleared to the same dark grey that the corner-arc fill paint uses, so
        // masked corners blend into the background.
        canvas.clear(0xFF1A1A1A.toInt())
        // Shift all content down by topPad to make room for elevated Y-cable branches
        if (topPad > 0) canvas.translate(0f, topPad.toFloat())
        // viewFromRear: the canvas is mirrored horizontally; text is drawn after restoring so it stays readable
        if (viewFromRear) { canvas.save(); canvas.scale(-1f, 1f); canvas.translate(-gridW.toFloat(), 0f) }

        // One fill paint is reused for all panels, with its colour reset for each cell.
        val basePaint = Paint()
        val lineBorderPaint = Paint().apply { color = 0xFF222222.toInt(); mode = PaintMode.STROKE; strokeWidth = 1f }

        // Draw panels (flat col × visual row indexing with dual-height support)
        for (tile in tiles) {
            val w = tile.wall
            val panelW    = w.pixelsWide * scale
            // panelH: full-height panel height; halfH: companion / half-height panel height
            val panelH    = panelW * w.panelAspect.toFloat()
            val halfH     = panelH * 0.5f
            // Tile origin in image space: canvas position minus manual offset minus the
            // bounding-box minimum, then scaled, matching the bounding-box math above.
            val ox = (tile.canvasXPx - tile.wall.manualCanvasOffsetX - minPosX) * scale
            val oy = (tile.canvasYPx - tile.wall.manualCanvasOffsetY - minPosY) * scale

            // The modulo keeps any colour index inside the palette.
            val ci = w.colorIndex % lightPalette.size
            for (col in tile.startCol until tile.startCol + tile.numCols) {
                val localCol = col - tile.startCol
                // Columns can hold different numbers of visual rows, so each column is stacked on
                // its own and y is reset per column.
                val visualRows = w.visualRowCount(col)
                var y = 0f
                for (vRow in 0 until visualRows) {
                    val isComp = w.isCompanionRow(vRow, col)
                    val h = if (isComp) {
                        halfH  // companion rows are always half-height
                    } else {
                        val lr = w.logicalRow(vRow, col)
                        // When the visual row has no logical row, the visual index itself is
                        // passed to the half-height check.
                        if (w.isHalfHeightPanel(lr ?: vRow, col)) halfH else panelH
                    }
                    val x = localCol * panelW

                    // Cells outside the wall's canvas stay visible but faint: alpha 48 against 140
                    // for in-canvas cells.
                    val inCanvas = w.isColumnWithinCanvas(col) && w.isVisualRowWithinCanvas(vRow, col)
                    val baseAlpha = if (inCanvas) 140 else 48
                    // Without a logical row, visual row 1 is treated as row 0 and any other as the
                    // last row; this only feeds the checkerboard parity.
                    val pr = w.logicalRow(vRow, col) ?: if (vRow == 1) 0 else w.heightRows - 1
                    // Light and dark palette shades alternate on (row + column) parity, keeping
                    // the RGB bits of the palette entry and replacing its alpha.
                    basePaint.color = if ((pr + col) % 2 == 0)
                        (lightPalette[ci] and 0x00FFFFFF) or (baseAlpha shl 24)
                    else
                        (darkPalette[ci] and 0x00FFFFFF) or (baseAlpha shl 24)
                    canvas.drawRect(Rect.makeXYWH(ox + x, oy + y, panelW, h), basePaint)
                    // The border is inset by half a pixel so the 1-pixel stroke stays inside the
                    // cell.
                    canvas.drawRect(Rect.makeXYWH(ox + x + 0.5f, oy + y + 0.5f, panelW - 1f, h - 1f), lineBorderPaint)
                    // Cells stack downward by their own heights, so mixed full- and half-height
                    // cells line up without gaps.
                    y += h
                }
            }
        }

        // Corner arc overlays
        for (tile in tiles) {
            val w = tile.wall
            val panelW = w.pixelsWide * scale
            val panelH = panelW * w.panelAspect.toFloat()
            val halfH  = panelH * 0.5f
            val ox = (tile.canvasXPx - tile.wall.manualCanvasOffsetX - minPosX) * scale
            val oy = (tile.canvasYPx - tile.wall.manualCanvasOffsetY - minPosY) * scale
            // The fill matches the background clear colour, so it masks the panel area cut off by
            // the rounded corner.
            val fillPaint = Paint().apply { color = 0xFF1A1A1A.toInt(); isAntiAlias = true }
            val strokePaint = Paint().apply { color = 0xFFFFFFFF.toInt(); mode = PaintMode.STROKE; strokeWidth = maxOf(1.5f, panelW * 0.03f); isAntiAlias = true }
            // Corner tiles sit only in column 0 or the last column and in the first or last visual
            // row of that column.
            for (corner in w.activeCornerTiles) {
                val col = if (corner.isLeft()) 0 else w.widthPanels - 1
                // A wall split across several tiles draws a corner only in the tile that holds
                // that column.
                if (col < tile.startCol || col >= tile.startCol + tile.numCols) continue
                val localCol = col - tile.startCol
                val vRow = if (corner.isTop()) 0 else w.visualRowCount(col) - 1
                val cellX = ox + localCol * panelW
                var cellY = oy
                // The corner cell's top is found by adding the heights of every visual row above
                // it, using the same height rules as the panel pass.
                for (r in 0 until vRow) {
                    val isComp = w.isCompanionRow(r, col)
                    cellY += if (!isComp) {
                        val lr = w.logicalRow(r, col)
                        if (w.isHalfHeightPanel(lr ?: r, col)) halfH else panelH
                    } else halfH
                }
                val isCompVRow = w.isCompanionRow(vRow, col)
                val cellH = if (!isCompVRow) {
                    val lr = w.logicalRow(vRow, col)
                    if (w.isHalfHeightPanel(lr ?: vRow, col)) halfH else panelH
                } else halfH
                // The corner radius equals one panel width.
                val r = panelW
                // Bottom corners anchor the arc centre one radius above the cell's bottom edge, so
                // the arc ends exactly on that edge.
                val arcCellY = if (corner.isTop()) cellY else cellY + cellH - r
                val path = PathBuilder()
                val ovalLeft: Float
                val ovalTop: Float
                val ovalRight: Float
                val ovalBottom: Float
                val startDeg: Float
                val sweepDeg: Float
                when (corner) {
                    CornerPosition.TL -> {
                        // Each case builds a closed shape from the cell corner along one edge,
                        // around a quarter arc of radius r, and back. For TL, the oval centre is
                        // (cellX+r, cellY+r) and the arc runs from the top point to the left
                        // point.
                        ovalLeft = cellX; ovalTop = cellY; ovalRight = cellX + 2 * r; ovalBottom = cellY + 2 * r
                        startDeg = 270f; sweepDeg = -90f
                        path.moveTo(cellX, cellY)
                        path.lineTo(cellX + r, cellY)
                    }
                    CornerPosition.TR -> {
                        ovalLeft = cellX - r; ovalTop = cellY; ovalRight = cellX + r; ovalBottom = cellY + 2 * r
                        startDeg = 270f; sweepDeg = 90f
                        path.moveTo(cellX + r, cellY)
                        path.lineTo(cellX, cellY)
                    }
                    CornerPosition.BL -> {
                        ovalLeft = cellX; ovalTop = arcCellY - r; ovalRight = cellX + 2 * r; ovalBottom = arcCellY + r
                        startDeg = 180f; sweepDeg = -90f
                        path.moveTo(cellX, cellY + cellH)
                        path.lineTo(cellX, arcCellY)
                    }
                    CornerPosition.BR -> {
                        ovalLeft = cellX - r; ovalTop = arcCellY - r; ovalRight = cellX + r; ovalBottom = arcCellY + r
                        startDeg = 0f; sweepDeg = 90f
                        path.moveTo(cellX + r, cellY + cellH)
                        path.lineTo(cellX + r, arcCellY)
                    }
                }
                val oval = Rect.makeLTRB(ovalLeft, ovalTop, ovalRight, ovalBottom)
                // forceMoveTo=false joins the arc to the edge line already in the path, so the
                // filled area is the region between the corner and the arc.
                path.arcTo(oval, startDeg, sweepDeg, false)
                path.closePath()
                canvas.drawPath(path.detach(), fillPaint)
                val arcStroke = PathBuilder()
                // forceMoveTo=true starts a separate subpath, so the white stroke traces only the
                // curve and not the straight edges.
                arcStroke.arcTo(oval, startDeg, sweepDeg, true)
                canvas.drawPath(arcStroke.detach(), strokePaint)
            }
        }

        // Signal and power overlays are exclusive; if the requested wiring data is missing, only
        // panels and corners are drawn.
        if (signal && wiring != null) {
            // ── XD section overlays ─────────────────────────────────────────────
            val ov = Paint()
            for (tile in tiles) {
                val w = tile.wall
                val panelW   = w.pixelsWide * scale
                val panelH   = panelW * w.panelAspect.toFloat()
                val halfH    = panelH * 0.5f
                val ox = (tile.canvasXPx - tile.wall.manualCanvasOffsetX - minPosX) * scale
                val oy = (tile.canvasYPx - tile.wall.manualCanvasOffsetY - minPosY) * scale
                for (col in tile.startCol until tile.startCol + tile.numCols) {
                    val localCol  = col - tile.startCol
                    val visualRows = w.visualRowCount(col)
                    var y = 0f
                    for (vRow in 0 until visualRows) {
                        val isComp = w.isCompanionRow(vRow, col)
                        val h = if (isComp) halfH else {
                            val lr = w.logicalRow(vRow, col)
                            if (w.isHalfHeightPanel(lr ?: vRow, col)) halfH else panelH
                        }
                        val coord = PanelCoord(col, vRow, w.id)
                        // Only panels with an assigned port get a translucent overlay in their XD
                        // section colour; unknown sections fall back to grey.
                        wiring.portID(coord)?.let { pid ->
                            val argb = sectionColors[pid.xdSection] ?: 0xFF888888.toInt()
                            val rgb  = argb and 0x00FFFFFF
                            // The section colour's RGB is kept and its alpha forced to 0xA0, so
                            // the panel checkerboard shows through.
                            ov.color = (0xA0000000.toInt()) or rgb
                            canvas.drawRect(Rect.makeXYWH(ox + localCol * panelW + 1, oy + y + 1, panelW - 2, h - 2), ov)
                        }
                        y += h
                    }
                }
            }

            // ── Signal lines + P#.# badges ──────────────────────────────────────
            val strokeW = active.map { it.pixelsWide * scale * 0.12f }.average().toFloat().coerceIn(1.5f, 4.0f)
            val linePaint = Paint().apply { mode = PaintMode.STROKE; strokeWidth = strokeW }
            val dotPaint  = Paint()
            data class SigBadge(val bx: Float, val by: Float, val line1: String, val line2: String, val argb: Int)
            val sigBadges = mutableListOf<SigBadge>()

            // When filterWallID is set, restrict assignments to circuits that START on that wall
            val relevantAssignments = if (filterWallID != null)
                // A chain that starts on another wall is skipped even if it passes through the
                // filtered wall.
                wiring.assignments.filter { it.panelChain.firstOrNull()?.wallID == filterWallID }
            else wiring.assignments

            for (a in relevantAssignments) {
                // The wall owning the chain's first panel is found among displayed walls only; if
                // it is not displayed, colour and label fall back to the assignment's own port.
                val colorWall = wallById[a.panelChain.firstOrNull()?.wallID?.toString()]
                // Use the original base XD section (pre-CVT) so color never changes after CVT moves.
                // Only the port label and procNumber change — the color tracks the source port.
                val colorSection = colorWall?.cvtPortSlot(a.portID.portNumber)?.first ?: a.portID.xdSection
                // Sections missing from the colour map are drawn grey.
                val argb = sectionColors[colorSection] ?: 0xFF888888.toInt()
                linePaint.color = argb
                dotPaint.color  = argb
                // Panels on walls that are not displayed are dropped, so lines link only the
                // visible panels of the chain.
                val centers = a.panelChain.mapNotNull { coord ->
                    val w = wallById[coord.wallID.toString()] ?: return@mapNotNull null
                    renderWiringPngPanelCenter(tiles, scale, minPosX, minPosY, contentH, w, coord.col, coord.row)
                }
                // Consecutive visible panel centres are joined in chain order, and each centre
                // gets a dot 1.8× the stroke width.
                for (i in 0 until centers.size - 1) canvas.drawLine(centers[i].first, centers[i].second, centers[i+1].first, centers[i+1].second, linePaint)
                val dotR1 = strokeW * 1.8f
                for ((cx, cy) in centers) canvas.drawCircle(cx, cy, dotR1, dotPaint)
                // The check comes after drawing, so a chain with no visible panels draws nothing
                // and adds no badge.
                if (centers.isEmpty()) continue
                val bx = centers.first().first; val by = centers.first().second
                // Check if this port was manually moved to a different processor
                val portStartCoord = a.panelChain.firstOrNull()
                val movedLabel = if (portStartCoord != null)
                    // Moved ports are looked up by the start wall plus the original port ID, not
                    // the moved identity.
                    movedPorts[portLabelKey(portStartCoord.wallID, a.portID)]
                else null
                // Use the moved port identity for display if present
                val portForDisplay = movedLabel?.portID ?: a.portID
                // The CVT label of the owning wall is used when it has one; otherwise the port's
                // own short label.
                val portText = colorWall?.cvtPortLabel(portForDisplay.portNumber) ?: portForDisplay.shortLabel
                // Processor number: moved target, or normal group mapping
                val procNum = movedLabel?.procNumber
                    ?: procNumberFor?.invoke(a.portID.processorIndex)
                    ?: (a.portID.processorIndex + processorOffset + 1).toDouble()
                val line1 = "P" + procNumLabel(procNum)
                sigBadges.add(SigBadge(bx, by, line1, portText, argb))
            }
            val bgPaint = Paint()
            // Signal badges are sized from the first wall's panel width
            val badgeSz = (active.first().pixelsWide * scale * 0.38f).coerceIn(10f, 40f)
            // Draw badge circles first (canvas still mirrored — no text)
            for (b in sigBadges) {
                bgPaint.color = b.argb
                // Circles are drawn while the canvas may still be mirrored; mirroring a circle
                // about its centre line leaves its shape intact.
                canvas.drawCircle(b.bx, b.by, badgeSz, bgPaint)
            }
            // Restore before text so it reads left-to-right in the PNG
            if (viewFromRear) canvas.restore()
            for (b in sigBadges) {
                // Text is drawn after the mirror is undone, so its X must be flipped manually. For
                // example, gridW=600 and bx=100 give tx=500.
                val tx    = if (viewFromRear) (gridW - b.bx) else b.bx
                // Font size is about half the badge radius, held between 6 and 18.
                val ss = (badgeSz * 0.52f).coerceIn(6f, 18f)
                val sf    = skiaFont(ss, bold = true)
                val sp    = Paint().apply { color = 0xFF111111.toInt(); isAntiAlias = true }
                val gap   = ss * 1.05f   // vertical gap between the two lines
                // Line 1 — processor number
                val w1 = sf.measureTextWidth(b.line1)
                // Both lines are centred horizontally: the processor label sits on the centre line
                // and the port label one gap below it.
                canvas.drawString(b.line1, tx - w1 / 2f, b.by - gap * 0.05f, sf, sp)
                // Line 2 — port label
                val w2 = sf.measureTextWidth(b.line2)
                canvas.drawString(b.line2, tx - w2 / 2f, b.by + gap, sf, sp)
            }

        } else if (!signal && pwiring != null) {
            // ── Power wiring: flowchart-style circuit chains + SOCAPEX badge ────
            // Drawn like signal wiring: lines connecting panels in daisy-chain
            // order, with a bold "S#C#" badge at the first panel.
            val linePaint = Paint().apply { mode = PaintMode.STROKE; strokeWidth = strokeW * 0.8f }
            val dotPaint  = Paint()
            val ov        = Paint()  // reused for panel overlays

            data class SocaBadge(val bx: Float, val by: Float, val label: String, val argb: Int)
            val socaBadges = mutableListOf<SocaBadge>()
            // SOCAPEX numbers start at the caller's value, so several renders can continue one
            // numbering.
            var socaNum = startSocaNum

            // Flatten all distro → output pairs, then sort by leftmost panel left-to-right.
            // Numbering and global iteration are both driven by this sorted order.
            val sortedSocas = pwiring.distros
                .flatMap { d -> d.socapexOutputs.map { soc -> d to soc } }
                .sortedBy { (_, soc) ->
                    soc.circuits
                        .flatMap { c ->
                            c.panelChain.mapNotNull { coord ->
                                allWallByUUID[coord.wallID]?.let { w -> w.groupPanelCol + coord.col * w.pixelsWide }
                            }
                        }
                        .minOrNull() ?: Int.MAX_VALUE
                }

            for ((_, soc) in sortedSocas) {
                // This flag ignores the wall filter, so outputs are counted the same way whether
                // or not the render is filtered to one wall.
                val socHasPanels = soc.circuits.any { it.panelChain.isNotEmpty() }
                // The circuit index counts every circuit in the output, including skipped ones, so
                // C numbers stay stable under filtering.
                for ((ci, circ) in soc.circuits.withIndex()) {
                    // When filtered, only draw circuits that START on the filter wall
                    if (filterWallID != null && circ.panelChain.firstOrNull()?.wallID != filterWallID) continue
                    // Circuit colour follows its phase
                    val argb      = phaseColorsInt[circ.phase] ?: 0xFF888888.toInt()
                    linePaint.color = argb
                    dotPaint.color  = argb

                    // Filled circuit overlay + centres per branch
                    val branches = circ.yCableBranches
                    // Y-cable circuits draw each branch as its own chain; linear circuits use the
                    // single panel chain.
                    if (branches != null) {
                        var firstCenter: Pair<Float,Float>? = null
                        for (branch in branches) {
                            val centers = branch.mapNotNull { coord ->
                                renderWiringPngDrawPanelOverlay(
                                    wallByUUID, tiles, scale, minPosX, minPosY, ov, canvas, contentH, coord, argb)
                            }
                            // The first branch's first centre is kept as a badge fallback for when
                            // no Y-cable layout is returned.
                            if (firstCenter == null) firstCenter = centers.firstOrNull()
                            for (i in 0 until centers.size - 1) canvas.drawLine(centers[i].first, centers[i].second, centers[i+1].first, centers[i+1].second, linePaint)
                            for ((cx, cy) in centers) canvas.drawCircle(cx, cy, dotR, dotPaint)
                        }
                        // Draw the Y-cable connectors from the junction to the first two branch starts
                        val layout = renderWiringPngYCableLayoutPdf(
                            panelPxW, wallByUUID, tiles, scale, minPosX, minPosY, contentH, branches)
                        // With a layout, the junction is joined to the first two branch starts and
                        // the badge is placed on the junction rather than on a panel.
                        if (layout != null) {
                            val (branchStarts, junction) = layout
                            renderWiringPngLambdaLineTo(canvas, linePaint, junction, branchStarts[0])
                            renderWiringPngLambdaLineTo(canvas, linePaint, junction, branchStarts[1])
                            canvas.drawCircle(junction.first, junction.second, dotR * 1.25f, dotPaint)
                            socaBadges.add(SocaBadge(junction.first, junction.second, "S${socaNum}C${ci + 1}", argb))
                        } else {
                            firstCenter?.let { socaBadges.add(SocaBadge(it.first, it.second, "S${socaNum}C${ci + 1}", argb)) }
                        }
                    } else {
                        // Linear circuit: filled overlay + connecting lines
                        val centers = circ.panelChain.mapNotNull { coord ->
                            renderWiringPngDrawPanelOverlay(
                                wallByUUID, tiles, scale, minPosX, minPosY, ov, canvas, contentH, coord, argb)
                        }
                        for (i in 0 until centers.size - 1) canvas.drawLine(centers[i].first, centers[i].second, centers[i+1].first, centers[i+1].second, linePaint)
                        for ((cx, cy) in centers) canvas.drawCircle(cx, cy, dotR, dotPaint)
                        // A linear circuit with no drawn panels gets no badge.
                        if (centers.isNotEmpty()) {
                            val bx = centers.first().first; val by = centers.first().second
                            socaBadges.add(SocaBadge(bx, by, "S${socaNum}C${ci + 1}", argb))
                        }
                    }
                }
                // Outputs whose circuits have no panels do not use up a number.
                if (socHasPanels) socaNum++
            }

            // Draw badge circles (same as signal wiring)
            for (b in socaBadges) {
                // A new paint is built for each badge circle, colored by its circuit phase.
                val bg = Paint().apply { color = b.argb }
                canvas.drawCircle(b.bx, b.by, badgeSz, bg)
            }
            // Restore before text so it reads left-to-right
            if (viewFromRear) canvas.restore()
            for (b in socaBadges) {
                val tx        = if (viewFromRear) (gridW - b.bx) else b.bx
                // Power labels use a slightly larger font ratio than signal badges, 0.56 against
                // 0.52, with the same 6 to 18 bounds.
                val fontSize  = (badgeSz * 0.56f).coerceIn(6f, 18f)
                val f         = skiaFont(fontSize, bold = true)
                val tw        = f.measureTextWidth(b.label)
                val textPaint = Paint().apply { color = 0xFF111111.toInt(); isAntiAlias = true }
                // Offsetting the baseline by 0.38× the font size puts the single-line label
                // roughly at the vertical centre of the circle.
                canvas.drawString(b.label, tx - tw / 2f, b.by + fontSize * 0.38f, f, textPaint)
            }
        }

        // Both the image and the encoded data are closed by use blocks; if PNG encoding returns
        // null, the function returns null.
        return surface.makeImageSnapshot().use { img ->
            img.encodeToData(EncodedImageFormat.PNG)?.use { it.bytes }
        }
    } finally {
        surface.close()
    }
}
