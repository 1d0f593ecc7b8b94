package com.lorlanix.ui.exports

import androidx.compose.ui.graphics.toArgb
import com.lorlanix.models.CornerPosition
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.PowerPhase
import com.lorlanix.models.ProcPortLabel
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.getCornerSpots
import com.lorlanix.models.isStructuralTile
import com.lorlanix.models.isTileRemoved
import com.lorlanix.models.portLabelKey
import com.lorlanix.models.procNumLabel
import com.lorlanix.ui.wiring.portBadgeSpots
import com.lorlanix.ui.wiring.wiringPortColor
import java.util.UUID
import kotlin.math.ceil
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

// Palette of 8 solid base colors
private val paletteColors: List<Int> = listOf(
    0xFFE53935.toInt(), 0xFF1E88E5.toInt(), 0xFF43A047.toInt(),
    0xFFFB8C00.toInt(), 0xFF8E24AA.toInt(), 0xFF00ACC1.toInt(),
    0xFFF4511E.toInt(), 0xFF3949AB.toInt()
)
/**
 * Blend each channel 55% toward white. Example: 0xE53935 (229, 57, 53) becomes (243, 165, 164).
 * Alpha is forced to opaque.
 */
private val lightPalette: List<Int> = paletteColors.map { c ->
    val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
    val lr = (r + (255 - r) * 0.55).toInt(); val lg = (g + (255 - g) * 0.55).toInt(); val lb = (b + (255 - b) * 0.55).toInt()
    (0xFF shl 24) or (lr shl 16) or (lg shl 8) or lb
}
/**
 * Halve each channel. Example: (229, 57, 53) becomes (114, 28, 26).
 */
private val darkPalette: List<Int> = paletteColors.map { c ->
    val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
    val dr = (r * 0.50).toInt(); val dg = (g * 0.50).toInt(); val db = (b * 0.50).toInt()
    (0xFF shl 24) or (dr shl 16) or (dg shl 8) or db
}

private val phaseColorsInt: Map<PowerPhase, Int> = mapOf(
    PowerPhase.A to 0xFFF44336.toInt(),
    PowerPhase.B to 0xFFFF9800.toInt(),
    PowerPhase.C to 0xFF2196F3.toInt()
)

/** Renders the signal or power wiring diagram of a group of walls as PNG bytes, or null when there is nothing to draw. */
private fun renderWiringPng(
    group: List<ScreenWall>,
    signal: Boolean,
    cellW: Int,
    maxH: Int,
    startSocaNum: Int,
    viewFromRear: Boolean,
    processorOffset: Int,
    filterWallID: UUID?,
    procNumberFor: ((Int) -> Double)? = null,
    movedPorts: Map<String, ProcPortLabel> = emptyMap(),
): ByteArray? {
    // Empty walls are dropped. With none left, or none matching the filter below, there is nothing
    // to draw and null is returned.
    val allActive = group.filter { !it.isEmpty }
    if (allActive.isEmpty()) return null
    // Wiring is read from the first non-empty wall before the wall filter applies, so a filtered
    // render still uses the whole group's signal and power wiring.
    val primary = allActive.first()
    val wiring = primary.signalWiring
    val pwiring = primary.powerWiring
    // Built from the unfiltered list so the Socapex ordering below still sees walls outside the
    // filter, and numbering stays the same across filtered renders.
    val allWallByUUID = allActive.associateBy { it.id }
    val active = if (filterWallID != null) allActive.filter { it.id == filterWallID } else allActive
    if (active.isEmpty()) return null
    val wallById = active.associateBy { it.id.toString() }
    val wallByUUID = active.associateBy { it.id }

    val tiles = buildFlatWiringTiles(active)

    // Bounds ignore manual canvas offsets so walls are laid out by their grid position. With no
    // tiles the box is 0..1.
    val minPosX = tiles.minOfOrNull { it.canvasXPx - it.wall.manualCanvasOffsetX } ?: 0
    val minPosY = tiles.minOfOrNull { it.canvasYPx - it.wall.manualCanvasOffsetY } ?: 0
    val maxRight = tiles.maxOfOrNull { (it.canvasXPx - it.wall.manualCanvasOffsetX) + it.numCols * it.wall.pixelsWide } ?: 1
    val maxBot   = tiles.maxOfOrNull { (it.canvasYPx - it.wall.manualCanvasOffsetY) + it.wall.pixelHeight } ?: 1
    // Clamped to at least 1 so the scale divisions below never divide by zero.
    val canvasW  = (maxRight - minPosX).coerceAtLeast(1)
    val canvasH  = (maxBot  - minPosY).coerceAtLeast(1)

    // 2× supersample: render at double resolution. Height cap scales too.
    val ssaa = 2
    val maxRenderH = (maxH * ssaa).coerceAtLeast(40)
    // The smaller of the width fit and the height fit keeps the aspect ratio. Example: cellW 300
    // and canvasW 1200 give 0.5. maxH 200 and canvasH 1000 give 0.4. The scale is then 0.4.
    val scale = minOf(
        (cellW * ssaa).toFloat() / canvasW.toFloat(),
        maxRenderH.toFloat() / maxOf(canvasH, 1).toFloat(),
    )
    val gridW     = (canvasW * scale).toInt().coerceAtLeast(1)
    // Never under 40 px, even when the scaled content is shorter. It is capped at the doubled
    // height limit.
    val contentH  = (canvasH * scale).toInt().coerceIn(40, maxRenderH)

    val panelPxW = active.map { it.pixelsWide * scale }.average().toFloat()
    val strokeW  = active.map { it.pixelsWide * scale * 0.12f }.average().toFloat().coerceIn(1.5f, 4f)
    val dotR     = strokeW * 1.2f
    val badgeSz  = (panelPxW * 0.32f).coerceIn(10f, 38f)

    // Y-cable junction and branch-start circles can land outside [0, contentH]. Expand the
    // bitmap top/bottom by the overflow and shift the content down by the top overflow.
    var topPad = 0
    var bottomPad = 0
    // This pass only measures. The bitmap size is fixed at allocation, so the padding must be
    // known before the surface exists. It runs the same layout call as the drawing pass, and the
    // two must stay in step or badges get clipped.
    if (!signal && pwiring != null) {
        val socasInGroup = pwiring.distros.flatMap { it.socapexOutputs }
        val socaList = socasInGroup.flatMap { s ->
            s.circuits.map { c -> s to c }
        }
        for ((_, circuit) in socaList) {
            if (filterWallID != null) {
                val firstWall = circuit.panelChain.firstOrNull()?.wallID
                if (firstWall != filterWallID) continue
            }
            val branches = circuit.yCableBranches ?: continue
            val layout = renderWiringPngYCableLayoutPdf(
                panelW = panelPxW,
                wallByUUID = wallByUUID,
                tiles = tiles,
                scale = scale,
                minPosX = minPosX,
                minPosY = minPosY,
                contentH = contentH,
                branches = branches
            ) ?: continue
            val (branchStarts, junction) = layout
            // The radii here must match what is drawn later. Branch starts use dotR * 1.25, and
            // the junction carries a badge of radius badgeSz.
            val circles = branchStarts.map { it.second to dotR * 1.25f } + listOf(junction.second to badgeSz)
            for ((cy, r) in circles) {
                val top = cy - r; val bot = cy + r
                // Example: a junction at cy = -3.2 with r = 10 gives top = -13.2, so topPad
                // becomes 14.
                if (top < 0f) topPad = maxOf(topPad, ceil(-top).toInt())
                if (bot > contentH.toFloat()) bottomPad = maxOf(bottomPad, ceil(bot - contentH).toInt())
            }
        }
    }
    val paddedH = contentH + topPad + bottomPad

    val surface = Surface.makeRasterN32Premul(gridW, paddedH)
    try {
        val canvas = surface.canvas
        // The same colour as cAreaFill, so corner masks blend into the background.
        canvas.clear(0xFF1A1A1A.toInt())

        // The translate comes before the mirror's save(), so it survives restore() and the
        // unmirrored badge text stays shifted by topPad too.
        if (topPad > 0) canvas.translate(0f, topPad.toFloat())

        // Mirror about the vertical centre: x maps to gridW - x. save() lets badge text be drawn
        // unmirrored after restore(). Without that, labels would read backwards.
        if (viewFromRear) {
            canvas.save()
            canvas.scale(-1f, 1f)
            canvas.translate(-gridW.toFloat(), 0f)
        }

        val fillPaint = org.jetbrains.skia.Paint()
        val borderPaint = org.jetbrains.skia.Paint().apply { color = 0xFF222222.toInt(); mode = PaintMode.STROKE; strokeWidth = 1f }
        for (tile in tiles) {
            val wall = tile.wall
            // Panel height comes from width times aspect. Half-height panels and companion rows
            // take half of that.
            val pW = wall.pixelsWide * scale; val pH = pW * wall.panelAspect.toFloat(); val pHHalf = pH * 0.5f
            val ox = (tile.canvasXPx - wall.manualCanvasOffsetX - minPosX) * scale
            val oy = (tile.canvasYPx - wall.manualCanvasOffsetY - minPosY) * scale
            val colorIdx = wall.colorIndex % lightPalette.size

            for (col in tile.startCol until tile.startCol + tile.numCols) {
                val relCol = col - tile.startCol
                val vRows = wall.visualRowCount(col)
                var yAccum = 0f
                for (vRow in 0 until vRows) {
                    val h = if (!wall.isCompanionRow(vRow, col)) {
                        if (wall.isHalfHeightPanel(wall.logicalRow(vRow, col) ?: vRow, col)) pHHalf else pH
                    } else pHHalf
                    val px = relCol * pW
                    // Removed tiles still advance yAccum so the rows below keep their positions.
                    if (isTileRemoved(wall, col, vRow)) {
                        yAccum += h; continue
                    }
                    if (isStructuralTile(wall, col, vRow)) {
                        // Structural pole: dark fill, no border.
                        fillPaint.color = 0xFF242424.toInt()
                        canvas.drawRect(Rect.makeXYWH(ox + px, oy + yAccum, pW, h), fillPaint)
                        yAccum += h
                        continue
                    }
                    val withinCanvas = wall.isColumnWithinCanvas(col) && wall.isVisualRowWithinCanvas(vRow, col)
                    // Panels outside the canvas area are drawn much fainter (alpha 48 vs 140).
                    val alpha = if (withinCanvas) 140 else 48
                    // When the visual row has no logical row, visual row 1 checks as row 0 and any
                    // other row as the last row.
                    val checkRow = wall.logicalRow(vRow, col) ?: if (vRow == 1) 0 else wall.heightRows - 1
                    // Infix shl and or are evaluated left to right, so this reads (alpha shl 24)
                    // or rgb. Light and dark shades alternate by (row + col) parity to form a
                    // checkerboard.
                    fillPaint.color = if ((checkRow + col) % 2 == 0) alpha shl 24 or (lightPalette[colorIdx] and 0xFFFFFF)
                                      else alpha shl 24 or (darkPalette[colorIdx] and 0xFFFFFF)
                    canvas.drawRect(Rect.makeXYWH(ox + px, oy + yAccum, pW, h), fillPaint)
                    // The border is inset half a pixel so the 1 px stroke lands on whole pixels
                    // inside the fill.
                    canvas.drawRect(Rect.makeXYWH(ox + px + 0.5f, oy + yAccum + 0.5f, pW - 1f, h - 1f), borderPaint)
                    yAccum += h
                }
            }
        }

        // Corner radius overlay - sharp corners become rounded via a background-colored fill
        // outside the arc with a white arc border.
        for (tile in tiles) {
            val wall = tile.wall
            val pW = wall.pixelsWide * scale; val pH = pW * wall.panelAspect.toFloat(); val pHHalf = pH * 0.5f
            val ox = (tile.canvasXPx - wall.manualCanvasOffsetX - minPosX) * scale
            val oy = (tile.canvasYPx - wall.manualCanvasOffsetY - minPosY) * scale
            val cAreaFill = org.jetbrains.skia.Paint().apply { color = 0xFF1A1A1A.toInt(); isAntiAlias = true }
            val cArcStroke = org.jetbrains.skia.Paint().apply { color = 0xFFFFFFFF.toInt(); mode = PaintMode.STROKE; strokeWidth = maxOf(1.5f, pW * 0.03f); isAntiAlias = true }
            for (spot in getCornerSpots(wall)) {
                val position = spot.pos as CornerPosition
                val col = spot.col; val vRow = spot.vRow
                // Each tile covers only a column slice of its wall. Spots outside that slice
                // belong to another tile.
                if (col < tile.startCol || col >= tile.startCol + tile.numCols) continue
                val relCol = col - tile.startCol
                val cx = ox + relCol * pW
                var cy = oy
                // The corner's top edge is the sum of the row heights above vRow, using the same
                // height rules as the fill pass.
                for (r in 0 until vRow) {
                    cy += if (!wall.isCompanionRow(r, col)) {
                        if (wall.isHalfHeightPanel(wall.logicalRow(r, col) ?: r, col)) pHHalf else pH
                    } else pHHalf
                }
                val cH = if (!wall.isCompanionRow(vRow, col)) { if (wall.isHalfHeightPanel(wall.logicalRow(vRow, col) ?: vRow, col)) pHHalf else pH } else pHHalf
                // The corner radius equals the panel width.
                val r = pW
                val leftX = cx; val rightX = cx + pW
                // Bottom corners anchor the arc square at the bottom of the panel.
                val topY = if (position.isTop) cy else cy + cH - r
                val bottomY = topY + r
                val cx0: Float; val cy0: Float; val startDeg: Float; val sweepDeg: Float
                when (position) {
                    CornerPosition.TL -> { cx0 = leftX  + r; cy0 = bottomY; startDeg = 270f; sweepDeg = -90f }
                    CornerPosition.TR -> { cx0 = rightX - r; cy0 = bottomY; startDeg = 270f; sweepDeg =  90f }
                    CornerPosition.BL -> { cx0 = leftX  + r; cy0 = topY;    startDeg = 180f; sweepDeg = -90f }
                    CornerPosition.BR -> { cx0 = rightX - r; cy0 = topY;    startDeg = 0f;   sweepDeg =  90f }
                }
                val oval = Rect.makeLTRB(cx0 - r, cy0 - r, cx0 + r, cy0 + r)
                // Runs from the sharp corner along one edge, around the arc and back, enclosing
                // only the area outside the curve.
                val path = org.jetbrains.skia.PathBuilder()
                when (position) {
                    CornerPosition.TL -> { path.moveTo(leftX, topY); path.lineTo(leftX+r, topY) }
                    CornerPosition.TR -> { path.moveTo(rightX, topY); path.lineTo(rightX-r, topY) }
                    CornerPosition.BL -> { path.moveTo(leftX, bottomY); path.lineTo(leftX, bottomY-r) }
                    CornerPosition.BR -> { path.moveTo(rightX, bottomY); path.lineTo(rightX, bottomY-r) }
                }
                path.arcTo(oval, startDeg, sweepDeg, false); path.closePath()
                canvas.drawPath(path.detach(), cAreaFill)
                val arcPath = org.jetbrains.skia.PathBuilder()
                // forceMoveTo starts a fresh contour, so only the arc is stroked.
                arcPath.arcTo(oval, startDeg, sweepDeg, true)
                canvas.drawPath(arcPath.detach(), cArcStroke)
            }
        }

        if (signal && wiring != null) {
            // Port-color overlay on every panel (alpha 0xA0)
            val ov = org.jetbrains.skia.Paint()
            for (tile in tiles) {
                val wall = tile.wall
                val pW = wall.pixelsWide * scale; val pH = pW * wall.panelAspect.toFloat(); val pHHalf = pH * 0.5f
                val ox = (tile.canvasXPx - wall.manualCanvasOffsetX - minPosX) * scale
                val oy = (tile.canvasYPx - wall.manualCanvasOffsetY - minPosY) * scale
                for (col in tile.startCol until tile.startCol + tile.numCols) {
                    val relCol = col - tile.startCol
                    val vRows = wall.visualRowCount(col)
                    var yAccum = 0f
                    for (vRow in 0 until vRows) {
                        val h = if (!wall.isCompanionRow(vRow, col)) {
                            if (wall.isHalfHeightPanel(wall.logicalRow(vRow, col) ?: vRow, col)) pHHalf else pH
                        } else pHHalf
                        val c = PanelCoord(col, vRow, wall.id)
                        val origPort = wiring.portID(c)
                        if (origPort != null) {
                            // A moved port overrides both the port and the processor number.
                            // Otherwise procNumberFor decides. The last fallback is 1-based:
                            // processorIndex 0 with offset 2 shows as processor 3.0.
                            val movedLbl = movedPorts[portLabelKey(wall.id, origPort)]
                            val displayPort = movedLbl?.portID ?: origPort
                            val displayProc = if (movedLbl != null) movedLbl.procNumber
                                              else if (procNumberFor != null) procNumberFor(origPort.processorIndex)
                                              else (origPort.processorIndex + processorOffset + 1).toDouble()
                            val colorInt = wiringPortColor(displayPort, wall, displayProc).toArgb()
                            ov.color = (0xA0 shl 24) or (colorInt and 0xFFFFFF)
                            canvas.drawRect(Rect.makeXYWH(ox + relCol * pW + 1, oy + yAccum + 1, pW - 2, h - 2), ov)
                        }
                        yAccum += h
                    }
                }
            }

            // Same formula as the outer strokeW.
            val strokeW = active.map { it.pixelsWide * scale * 0.12f }.average().toFloat().coerceIn(1.5f, 4f)
            val linePaint = org.jetbrains.skia.Paint().apply { mode = PaintMode.STROKE; strokeWidth = strokeW }
            val dotPaint  = org.jetbrains.skia.Paint()
            // With a wall filter, only chains that start on that wall are drawn.
            val displayAssignments = if (filterWallID != null) wiring.assignments.filter { it.panelChain.firstOrNull()?.wallID == filterWallID } else wiring.assignments
            val panelPxW2 = active.first().pixelsWide * scale
            val badgeSz2 = (panelPxW2 * 0.38f).coerceIn(10f, 40f)
            val sigBadgeSpots = portBadgeSpots(
                assignments = displayAssignments,
                centerForCoord = { c -> renderWiringPngLambda30(wallById, tiles, scale, minPosX, minPosY, contentH, c) },
                firstPanelCenter = { coords -> renderWiringPngLambda31(wallById, scale, coords) },
                size = badgeSz2
            )
            data class SigBadge(val bx: Float, val by: Float, val line1: String, val line2: String, val argb: Int, val scale: Float = 1f)
            val badges = mutableListOf<SigBadge>()
            displayAssignments.forEachIndexed { assignIdx, assignment ->
                val col = assignment.panelChain.firstOrNull()?.let { wallById[it.wallID.toString()] }
                val movedPort = assignment.panelChain.firstOrNull()?.let { movedPorts[portLabelKey(it.wallID, assignment.portID)] }
                val displayPort = movedPort?.portID ?: assignment.portID
                val displayProc = if (movedPort != null) movedPort.procNumber
                                  else if (procNumberFor != null) procNumberFor(assignment.portID.processorIndex)
                                  else (assignment.portID.processorIndex + processorOffset + 1).toDouble()
                val color = wiringPortColor(displayPort, col, displayProc).toArgb()
                linePaint.color = color; dotPaint.color = color

                val centers = assignment.panelChain.mapNotNull { c ->
                    wallById[c.wallID.toString()]?.let { renderWiringPngPanelCenter(tiles, scale, minPosX, minPosY, contentH, it, c.col, c.row) }
                }
                for (i in 0 until centers.size - 1) {
                    canvas.drawLine(centers[i].first, centers[i].second, centers[i + 1].first, centers[i + 1].second, linePaint)
                }
                for ((cx2, cy2) in centers) canvas.drawCircle(cx2, cy2, strokeW * 1.8f, dotPaint)

                // Spots are looked up by the index into displayAssignments, so they must be
                // computed from that same filtered list. A null spot means no badge for that
                // assignment.
                val spot = sigBadgeSpots[assignIdx]
                if (centers.isNotEmpty() && spot != null) {
                    val bx = spot.x; val by = spot.y
                    // Without a wall for the chain start, the port's short label is used.
                    val portNum = col?.cvtPortLabel(displayPort.portNumber) ?: displayPort.shortLabel
                    badges.add(SigBadge(bx, by, "P" + procNumLabel(displayProc), portNum, color, spot.scale))
                }
            }
            // Badge circles drawn while the canvas is still mirrored; text after restore so it reads correctly
            for (b in badges) {
                canvas.drawCircle(b.bx, b.by, badgeSz2 * b.scale, org.jetbrains.skia.Paint().apply { this.color = b.argb })
            }
            if (viewFromRear) canvas.restore()
            for (b in badges) {
                // Text is placed after restore(), so its x is mirrored by hand. Example: gridW
                // 400, bx 100 gives tx 300.
                val tx = if (viewFromRear) (gridW - b.bx) else b.bx
                val f1 = (badgeSz2 * b.scale * 0.52f).coerceIn(5f, 18f)
                val lf = skiaFont(f1, bold = true)
                val tp = org.jetbrains.skia.Paint().apply { color = 0xFF111111.toInt(); isAntiAlias = true }
                val lineH = f1 * 1.05f
                // Two lines centred on tx, one just above and one below the badge centre.
                canvas.drawString(b.line1, tx - lf.measureTextWidth(b.line1) / 2f, b.by - lineH * 0.05f, lf, tp)
                canvas.drawString(b.line2, tx - lf.measureTextWidth(b.line2) / 2f, b.by + lineH * 1.0f, lf, tp)
            }
        } else if (!signal && pwiring != null) {
            // Power overlay: colored cable paths and Socapex/circuit badges
            val linePaint  = org.jetbrains.skia.Paint().apply { mode = PaintMode.STROKE; strokeWidth = strokeW * 0.8f }
            val dotPaint   = org.jetbrains.skia.Paint()
            val ov = org.jetbrains.skia.Paint()                                          // reused panel overlay

            // socaNum only advances for a Socapex with at least one non-empty chain. It also
            // advances when the wall filter skipped all of that Socapex's circuits, which keeps
            // labels like S3C1 the same in filtered and unfiltered renders.
            var socaNum = startSocaNum
            data class SocaBadge(val bx: Float, val by: Float, val label: String, val argb: Int)
            val socaBadges = mutableListOf<SocaBadge>()
            // Stable order: leftmost-starting Socapex first.
            fun socaStartKey(soc: com.lorlanix.models.SocapexOutput): Int =
                soc.circuits.flatMap { it.panelChain }
                    .mapNotNull { allWallByUUID[it.wallID]?.let { w -> w.groupPanelCol + it.col * w.pixelsWide } }
                    .minOrNull() ?: Int.MAX_VALUE
            // Socapex outputs without any resolvable panel get Int.MAX_VALUE and sort last.
            // sortedBy is stable, so ties keep distro order.
            val socaList = pwiring.distros
                .flatMap { d -> d.socapexOutputs.map { s -> d to s } }
                .sortedBy { (_, soc) -> socaStartKey(soc) }
            for ((_, soc) in socaList) {
                val socaHasCoords = soc.circuits.any { it.panelChain.isNotEmpty() }
                for ((circIdx, circuit) in soc.circuits.withIndex()) {
                    if (filterWallID != null) {
                        val firstWall = circuit.panelChain.firstOrNull()?.wallID
                        if (firstWall != filterWallID) continue
                    }
                    val color = phaseColorsInt[circuit.phase] ?: 0xFF888888.toInt()
                    linePaint.color = color; dotPaint.color = color

                    // Y-cable branching: each branch draws its own polyline, joined at a shared junction.
                    val yBranches = circuit.yCableBranches
                    if (yBranches != null) {
                        var firstBranchCenter: Pair<Float, Float>? = null
                        for (branch in yBranches) {
                            val centers = branch.mapNotNull { c ->
                                renderWiringPngDrawPanelOverlay(wallByUUID, tiles, scale, minPosX, minPosY, ov, canvas, contentH, c, color)
                            }
                            // Ends up holding the first centre of the first branch that resolves
                            // to any panel. It is used only when no junction layout is found.
                            if (firstBranchCenter == null) firstBranchCenter = centers.firstOrNull()
                            for (i in 0 until centers.size - 1) {
                                canvas.drawLine(centers[i].first, centers[i].second,
                                                centers[i + 1].first, centers[i + 1].second, linePaint)
                            }
                            for ((cx, cy) in centers) canvas.drawCircle(cx, cy, dotR, dotPaint)
                        }
                        // Junction position and per-branch start points.
                        val layout = renderWiringPngYCableLayoutPdf(
                            panelW = panelPxW,
                            wallByUUID = wallByUUID,
                            tiles = tiles,
                            scale = scale,
                            minPosX = minPosX,
                            minPosY = minPosY,
                            contentH = contentH,
                            branches = yBranches
                        )
                        if (layout != null) {
                            val (branchCenters, junction) = layout
                            for (start in branchCenters) {
                                renderWiringPngLineTo(canvas, linePaint, junction, start)
                            }
                            canvas.drawCircle(junction.first, junction.second, dotR * 1.25f, dotPaint)
                            socaBadges.add(SocaBadge(junction.first, junction.second,
                                "S${socaNum}C${circIdx + 1}", color))
                        } else {
                            // Fallback: badge on the first panel when no layout was found.
                            val bp = firstBranchCenter
                            if (bp != null) socaBadges.add(SocaBadge(bp.first, bp.second, "S${socaNum}C${circIdx + 1}", color))
                        }
                        // A Y-cable circuit is drawn entirely from its branches, so its panelChain
                        // is not drawn again.
                        continue
                    }

                    val centers = circuit.panelChain.mapNotNull { c ->
                        renderWiringPngDrawPanelOverlay(wallByUUID, tiles, scale, minPosX, minPosY, ov, canvas, contentH, c, color)
                    }

                    for (i in 0 until centers.size - 1) {
                        canvas.drawLine(centers[i].first, centers[i].second, centers[i + 1].first, centers[i + 1].second, linePaint)
                    }
                    for ((cx, cy) in centers) canvas.drawCircle(cx, cy, dotR, dotPaint)

                    if (centers.isNotEmpty()) {
                        val (bx, by) = centers.first()
                        socaBadges.add(SocaBadge(bx, by, "S${socaNum}C${circIdx + 1}", color))
                    }
                }
                if (socaHasCoords) socaNum++
            }

            // Badges backgrounds drawn while canvas is still mirrored
            for (b in socaBadges) {
                canvas.drawCircle(b.bx, b.by, badgeSz, org.jetbrains.skia.Paint().apply { color = b.argb })
            }
            if (viewFromRear) canvas.restore()
            // Destructures bx, by and label from the data class.
            for ((cx, cy, label) in socaBadges) {
                val tx = if (viewFromRear) (gridW - cx) else cx
                val fs = (badgeSz * 0.56f).coerceIn(6f, 18f)
                val lf = skiaFont(fs, bold = true)
                val tp = org.jetbrains.skia.Paint().apply { color = 0xFF111111.toInt(); isAntiAlias = true }
                val tw = lf.measureTextWidth(label)
                // Shifting the baseline down by 0.38 of the font size roughly centres the label
                // vertically.
                canvas.drawString(label, tx - tw / 2f, cy + fs * 0.38f, lf, tp)
            }
        }

        // If PNG encoding fails, the function returns null. The surface is closed in finally
        // either way.
        return surface.makeImageSnapshot().use { image ->
            image.encodeToData(EncodedImageFormat.PNG)?.use { it.bytes }
        }
    } finally {
        surface.close()
    }
}
