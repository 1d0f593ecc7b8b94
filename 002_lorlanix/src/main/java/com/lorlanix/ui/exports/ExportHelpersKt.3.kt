package com.lorlanix.ui.exports

import com.lorlanix.models.BigTrianglePosition
import com.lorlanix.models.CornerPosition
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.TrianglePosition
import com.lorlanix.models.activeFixtures
import com.lorlanix.models.bigTriangleSpots
import com.lorlanix.models.cornerSpots
import com.lorlanix.models.triangleSpots
import kotlin.math.cos
import kotlin.math.sin

/**
 * Vertical pixel height of a single virtual row in column [col].
 *
 * Companion rows, half-height panels and rows without a logical row are
 * half the panel height; all others are full height.
 */
private fun rowHPx(w: ScreenWall, vRow: Int, col: Int): Int {
    val ph = w.pixelsTall
    if (w.isCompanionRow(vRow, col)) return ph / 2
    val lr = w.logicalRow(vRow, col) ?: return ph / 2
    return if (w.isHalfHeightPanel(lr, col)) ph / 2 else ph
}

/** Y-pixel offset of the top edge of virtual row [vRow] in column [col]. */
private fun rowYPx(w: ScreenWall, vRow: Int, col: Int): Int {
    var sum = 0
    // Rows are summed per column because half-height panels and companion rows can differ between
    // columns. With full rows of 200 px and a half row of 100 px above it, row 2 starts at 300.
    for (r in 0 until vRow) sum += rowHPx(w, r, col)
    return sum
}

/**
 * Pixel geometry of a corner spot: cell origin, row height, corner radius
 * (the panel width) and the top edge of the corner piece.
 */
private fun cornerPx(w: ScreenWall, c: CornerPosition, col: Int, vRow: Int): CornerPx {
    val cellX = col * w.pixelsWide
    val rowY  = rowYPx(w, vRow, col)
    val cellH = rowHPx(w, vRow, col)
    val rr    = w.pixelsWide
    return CornerPx(
        x    = cellX,
        y    = rowY,
        h    = cellH,
        r    = rr,
        topY = if (c.isTop) rowY else rowY + cellH - rr
    )
}

private fun jsxSpecialFixtures(wall: ScreenWall, ox: Int, oy: Int): String {
    val fixtures = wall.activeFixtures
    if (fixtures.isEmpty()) return ""
    val lines = mutableListOf<String>()
    val pw = wall.pixelsWide

    // Cell-local pixels are shifted into comp space here. arcPts applies ox/oy itself, so arc
    // centres are passed in unshifted.
    fun cx(v: Int) = (ox + v).toDouble()
    fun cy(v: Int) = (oy + v).toDouble()

    // Quarter-circle arc from startDeg to endDeg, offset into comp space.
    fun arcPts(
        centX: Int, centY: Int, r: Int,
        startDeg: Double, endDeg: Double, steps: Int = 16
    ): List<Pair<Double, Double>> {
        val pts = mutableListOf<Pair<Double, Double>>()
        // The step is negative when endDeg < startDeg (TL, BL), so the arc runs backwards. With 16
        // steps and 90°, each step is ±5.625°.
        val step = (endDeg - startDeg) / steps
        // Inclusive range: steps + 1 points, so both arc end points are present.
        for (i in 0..steps) {
            val ang = Math.toRadians(startDeg + step * i)
            // Y grows downwards, so 270° is the top of the circle and 90° the bottom.
            pts.add(Pair(ox + centX + r * cos(ang), oy + centY + r * sin(ang)))
        }
        return pts
    }

    fun addShape(
        lines: MutableList<String>, name: String,
        pts: List<Pair<Double, Double>>, closed: Boolean = true
    ) {
        val verts = pts.joinToString(", ") { "[${it.first}, ${it.second}]" }
        // The name is escaped because it sits inside a double-quoted JS string. Vertices are
        // emitted as [x, y] arrays.
        lines.add("        addFixtureShape(\"${jsEsc(name)}\", [$verts], $closed);")
    }

    fun addLine(lines: MutableList<String>, name: String, p1: Pair<Double, Double>, p2: Pair<Double, Double>) =
        addShape(lines, name, listOf(p1, p2), closed = false)

    for (spot in wall.cornerSpots) {
        val c   = spot.pos as CornerPosition
        val px  = cornerPx(wall, c, spot.col, spot.vRow)
        val r   = px.r
        val centX: Int
        val centY: Int
        val startDeg: Double
        val endDeg: Double
        val midPts: List<Pair<Double, Double>>
        when (c) {
            CornerPosition.TL -> {
                centX = px.x + r; centY = px.y + r; startDeg = 270.0; endDeg = 180.0
                // The outer cell corner is prepended, so the closed shape is the region between
                // the corner and the arc.
                midPts = listOf(Pair(cx(px.x), cy(px.y)))
            }
            CornerPosition.TR -> {
                centX = px.x; centY = px.y + r; startDeg = 270.0; endDeg = 360.0
                midPts = listOf(Pair(cx(px.x + pw), cy(px.y)))
            }
            CornerPosition.BL -> {
                centX = px.x + r; centY = px.topY; startDeg = 180.0; endDeg = 90.0
                midPts = listOf(Pair(cx(px.x), cy(px.y + px.h)))
            }
            CornerPosition.BR -> {
                centX = px.x; centY = px.topY; startDeg = 0.0; endDeg = 90.0
                midPts = listOf(Pair(cx(px.x + pw), cy(px.y + px.h)))
            }
        }
        val arc = arcPts(centX, centY, r, startDeg, endDeg, 16)
        // Arc shape, then a line joining the arc's end points.
        addShape(lines, "Corner Arc: ${c.label}", midPts + arc)
        // The arc's first and last points lie on the two cell edges, so this chord closes the
        // corner piece.
        addLine(lines, "Corner Arc Border: ${c.label}", arc.first(), arc.last())
        // Divider across the cell where the corner piece ends
        when {
            // A divider is drawn only when the cell is more than one pixel taller than the corner
            // piece. This keeps it off the cell edge.
            c.isTop && px.h > r + 1 -> addLine(
                lines,
                "Corner Divider: ${c.label}",
                Pair(cx(px.x), cy(px.y + r)),
                Pair(cx(px.x + pw), cy(px.y + r))
            )
            // This is the same check for bottom pieces, since topY - y equals h - r.
            !c.isTop && px.topY > px.y + 1 -> addLine(
                lines,
                "Corner Divider: ${c.label}",
                Pair(cx(px.x), cy(px.topY)),
                Pair(cx(px.x + pw), cy(px.topY))
            )
        }
    }

    // Triangle - right-angle wedge of side r in the corner of the cell.
    for (spot in wall.triangleSpots) {
        val pos = spot.pos as TrianglePosition
        // cornerPx needs a CornerPosition, matched by rawValue. Spots with no matching corner are
        // skipped.
        val c   = CornerPosition.entries.firstOrNull { it.rawValue == pos.rawValue } ?: continue
        val px  = cornerPx(wall, c, spot.col, spot.vRow)
        val r   = px.r
        // The wedge is r tall and aligned to the same top edge as a corner piece in that position.
        val rowTop = if (pos.isTop) px.y else px.topY
        val pts: List<Pair<Double, Double>> = when (pos) {
            TrianglePosition.TL -> listOf(
                Pair(cx(px.x),     cy(rowTop)),
                Pair(cx(px.x + r), cy(rowTop)),
                Pair(cx(px.x),     cy(rowTop + r))
            )
            TrianglePosition.TR -> listOf(
                Pair(cx(px.x),     cy(rowTop)),
                Pair(cx(px.x + r), cy(rowTop)),
                Pair(cx(px.x + r), cy(rowTop + r))
            )
            TrianglePosition.BL -> listOf(
                Pair(cx(px.x),     cy(rowTop)),
                Pair(cx(px.x),     cy(rowTop + r)),
                Pair(cx(px.x + r), cy(rowTop + r))
            )
            TrianglePosition.BR -> listOf(
                Pair(cx(px.x + r), cy(rowTop)),
                Pair(cx(px.x),     cy(rowTop + r)),
                Pair(cx(px.x + r), cy(rowTop + r))
            )
        }
        addShape(lines, "Triangle: ${pos.label}", pts)
        when {
            pos.isTop && px.h > r + 1 -> addLine(
                lines,
                "Triangle Divider: ${pos.label}",
                Pair(cx(px.x),      cy(px.y + r)),
                Pair(cx(px.x + pw), cy(px.y + r))
            )
            !pos.isTop && px.topY > px.y + 1 -> addLine(
                lines,
                "Triangle Divider: ${pos.label}",
                Pair(cx(px.x),      cy(px.topY)),
                Pair(cx(px.x + pw), cy(px.topY))
            )
        }
    }

    // Big triangle - right-angle wedge spanning the whole cell.
    for (spot in wall.bigTriangleSpots) {
        val pos = spot.pos as BigTrianglePosition
        val bcol  = spot.col
        val bvRow = spot.vRow
        val bx  = bcol * pw
        val by  = rowYPx(wall, bvRow, bcol)
        val bw  = pw
        // Unlike the small triangle, this one uses the full row height, not the panel width.
        val bh  = rowHPx(wall, bvRow, bcol)
        val pts: List<Pair<Double, Double>> = when (pos) {
            BigTrianglePosition.TL -> listOf(
                Pair(cx(bx),      cy(by)),
                Pair(cx(bx + bw), cy(by)),
                Pair(cx(bx),      cy(by + bh))
            )
            BigTrianglePosition.TR -> listOf(
                Pair(cx(bx),      cy(by)),
                Pair(cx(bx + bw), cy(by)),
                Pair(cx(bx + bw), cy(by + bh))
            )
            BigTrianglePosition.BL -> listOf(
                Pair(cx(bx),      cy(by)),
                Pair(cx(bx),      cy(by + bh)),
                Pair(cx(bx + bw), cy(by + bh))
            )
            BigTrianglePosition.BR -> listOf(
                Pair(cx(bx + bw), cy(by)),
                Pair(cx(bx),      cy(by + bh)),
                Pair(cx(bx + bw), cy(by + bh))
            )
        }
        addShape(lines, "Big Triangle: ${pos.label}", pts)
    }

    // Empty when there are no active fixtures, which returns early above.
    return lines.joinToString("\n")
}

// ── Utility ───────────────────────────────────────────────────────────────────

fun sanitizeFilename(s: String) =
    s.replace(Regex("[^a-zA-Z0-9_\\-. ]"), "_").replace(" ", "_")

/**
 * & is replaced first so the entities added afterwards are not escaped again.
 */
fun xmlEsc(s: String): String = s
    .replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")
    .replace("\"", "&quot;")

/**
 * Backslashes are doubled first so the backslashes added for quotes and newlines are not doubled.
 */
private fun jsEsc(s: String): String =
    s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
