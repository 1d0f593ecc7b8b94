package com.lorlanix.ui.exports

import com.lowagie.text.pdf.PdfContentByte
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.canvasRemapPixelHeight
import com.lorlanix.models.canvasRemapPixelWidth
import com.lorlanix.models.hasCanvasRemap
import java.awt.Color

private val mgTextDark = Color(30, 30, 40)
private val mgTextMid = Color(100, 100, 112)
private val mgWhite = Color.WHITE
private val mgBlack = Color.BLACK

// Canvas remap page: one segment table per processor group that uses canvas remap, then usage notes.
private fun drawMgCanvasRemapPage(cv: PDFCanvas, walls: List<ScreenWall>, theme: MgTheme) {
    cv.pen = cv.margin
    mgSectionHeader(cv, "CANVAS REMAP: CONTENT GUIDE", "Processor Canvas Layout", theme)
    mgBodyText(cv, "These screens use canvas remap, the LED processor maps physical output segments to a remapped canvas.", theme)
    mgBodyText(cv, "Design content at the canvas dimensions listed below. The segment table shows where each screen's output", theme)
    mgBodyText(cv, "maps within the processor's output canvas.", theme)
    cv.gap(12f)

    val cb: PdfContentByte = cv.writer.directContent
    val seenGids = mutableSetOf<String>()
    for (wall in walls) {
        val gid = wall.processorGroupID?.toString() ?: continue
        // add() returns false for a group ID already seen, so each processor group gets exactly
        // one table. Walls with no processorGroupID are skipped at the line above.
        if (!seenGids.add(gid)) continue
        // Group members are matched by the string form of processorGroupID, the same key used for
        // seenGids.
        val gw = walls.filter { it.processorGroupID?.toString() == gid }
        if (!gw.hasCanvasRemap) continue

        // The title falls back from the first non-empty groupName to the first non-empty wall
        // name, then to "Combined".
        val gname = gw.firstOrNull { it.groupName.isNotEmpty() }?.groupName
            ?: (gw.firstOrNull { it.name.isNotEmpty() }?.name ?: "Combined")
        val cW = gw.canvasRemapPixelWidth
        val cH = gw.canvasRemapPixelHeight

        // Group title bar
        cv.checkBreak(80f)
        // saveState/restoreState keep this fill colour and line width from reaching the labels
        // drawn afterwards.
        cb.saveState()
        cb.setColorFill(Color(232, 234, 248))
        cb.rectangle(cv.left, cv.bY(cv.pen, 24f), cv.contentW, 24f)
        cb.fill()
        cb.setColorStroke(theme.accent)
        cb.setLineWidth(2f)
        // The accent line and the bar both start at bY(cv.pen, 24f), so the line covers the bar's
        // full height along its left edge.
        cb.moveTo(cv.left, cv.bY(cv.pen, 24f))
        cb.lineTo(cv.left, cv.bY(cv.pen))
        cb.stroke()
        cb.restoreState()
        cv.label(gname, cv.left + 10f, cv.pen + 6f, 10f, true, mgBlack)
        cv.label(
            "Canvas Output: ${cW}×${cH} px",
            cv.left + cv.contentW * 0.45f, cv.pen + 6f, 9f,
            color = theme.accent, mono = true
        )
        cv.pen = cv.pen + 24f

        // Table header
        val c0 = cv.left
        // Column starts are fractions of contentW. With contentW = 500 they fall at 0, 150, 260
        // and 370.
        val c1 = cv.left + cv.contentW * 0.3f
        val c2 = cv.left + cv.contentW * 0.52f
        val c3 = cv.left + cv.contentW * 0.74f
        val hH = 17f
        cb.saveState()
        cb.setColorFill(Color(45, 45, 56))
        cb.rectangle(c0, cv.bY(cv.pen, hH), cv.contentW, hH)
        cb.fill()
        cb.restoreState()
        cv.label("SEGMENT", c0 + 6, cv.pen + 4f, 7f, true, mgWhite)
        cv.label("CANVAS ORIGIN (X, Y)", c1 + 4, cv.pen + 4f, 7f, true, mgWhite)
        cv.label("DIMENSIONS", c2 + 4, cv.pen + 4f, 7f, true, mgWhite)
        cv.label("TYPE", c3 + 4, cv.pen + 4f, 7f, true, mgWhite)
        cv.pen = cv.pen + hH

        // Segment rows with alternating background
        val segments = buildGroupCanvasSegments(gw)
        // even starts false, so the first row gets the lighter (245) shade.
        var even = false
        for (seg in segments) {
            cv.checkBreak(18f)
            val rBg = if (even) Color(235, 235, 240) else Color(245, 245, 248)
            cb.saveState()
            cb.setColorFill(rBg)
            cb.rectangle(c0, cv.bY(cv.pen, 18f), cv.contentW, 18f)
            cb.fill()
            cb.restoreState()
            cv.label(seg.label, c0 + 6, cv.pen + 4f, 7.5f, true, mgTextDark)
            cv.label("(${seg.canvasX}, ${seg.canvasY})", c1 + 4, cv.pen + 4f, 7.5f, color = mgTextDark, mono = true)
            cv.label("${seg.segW}×${seg.segH}", c2 + 4, cv.pen + 4f, 7.5f, color = mgTextDark, mono = true)
            // The first matching branch wins, so a row split is reported even if column or offset
            // fields are also set.
            val segType = when {
                seg.wall.canvasSplitRows > 1 -> "row split"
                seg.wall.canvasSplitCols > 1 -> "col split"
                seg.wall.canvasSplitCol != null -> "split col"
                seg.wall.groupCanvasY != 0 -> "Y offset"
                else -> "direct"
            }
            cv.label(segType, c3 + 4, cv.pen + 4f, 7f, color = mgTextMid)
            cv.pen = cv.pen + 18f
            even = !even
        }
        cv.gap(14f)
    }

    cv.checkBreak(120f)
    mgSubHeader(cv, "How to Use This Guide", theme)
    mgStepHeader(cv, 1, "Physical Layout: Signal Routing", theme)
    mgBodyText(cv, "Use physical screen coordinates from the Screen Layout page when programming signal routing in your LED", theme)
    mgBodyText(cv, "processor. Each screen's physical origin defines where it connects to processor outputs.", theme)
    cv.gap(8f)
    mgStepHeader(cv, 2, "Remapped Canvas: Content Design", theme)
    mgBodyText(cv, "Design content at the canvas dimensions listed above (marked ✦ in the Screen Layout table). The processor", theme)
    mgBodyText(cv, "automatically maps each screen's physical output to the correct canvas position.", theme)
    cv.gap(8f)
    mgStepHeader(cv, 3, "Content Positioning", theme)
    mgBodyText(cv, "Use the Canvas Origin (X,Y) values to align content elements. Segments sharing the same Y position form", theme)
    mgBodyText(cv, "contiguous horizontal bands, treat them as a unified canvas region for content design.", theme)
}
