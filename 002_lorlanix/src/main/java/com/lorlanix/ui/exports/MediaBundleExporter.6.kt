package com.lorlanix.ui.exports

import com.lorlanix.models.ScreenWall
import java.awt.Color

private fun drawMgScreenPreview(cv: PDFCanvas, walls: List<ScreenWall>, theme: MgTheme) {
    val previewH = 160f
    val panelW = cv.contentW
    val topY = cv.pen
    val cb = cv.writer.directContent

    cb.saveState()
    cb.setColorFill(Color(13, 13, 17))
    cb.rectangle(cv.left, cv.bY(topY, previewH), panelW, previewH)
    cb.fill()
    cb.restoreState()

    // Layout: groups side by side, top-aligned
    data class PItem(val wall: ScreenWall, val pxX: Int, val pxY: Int, val pxW: Int, val pxH: Int)
    data class GInfo(val group: List<ScreenWall>, val minX: Int, val maxX: Int, val minY: Int, val maxY: Int)

    val allPanels = mutableListOf<PItem>()
    val groupBounds = mutableListOf<GInfo>()
    var hOffset = 0
    val gap = 80

    for (sg in buildSummaryGroups(walls)) {
        val baseCol = sg.minOfOrNull { it.groupPanelCol } ?: 0
        var minX = Int.MAX_VALUE; var maxX = Int.MIN_VALUE
        var minY = Int.MAX_VALUE; var maxY = Int.MIN_VALUE
        for (wall in sg) {
            val wx = hOffset + (wall.groupPanelCol - baseCol)
            val wy = wall.groupPanelRow
            allPanels.add(PItem(wall, wx, wy, wall.pixelWidth, wall.pixelHeight))
            minX = minOf(minX, wx); maxX = maxOf(maxX, wx + wall.pixelWidth)
            minY = minOf(minY, wy); maxY = maxOf(maxY, wy + wall.pixelHeight)
        }
        groupBounds.add(GInfo(sg, minX, maxX, minY, maxY))
        hOffset += boundingPixelWidth(sg) + gap
    }

    // With no walls the background panel stays drawn and the pen still advances by the full
    // preview height, so the content below lands where it would otherwise.
    if (allPanels.isEmpty()) { cv.pen += previewH; return }

    // The trailing gap after the last group is removed, and the floor of 1 keeps the scale
    // division away from zero.
    val totalW = (hOffset - gap).coerceAtLeast(1)
    val totalH = allPanels.maxOf { it.pxY + it.pxH }.coerceAtLeast(1)

    val pad = 16f
    val scaleW = (panelW - pad * 2) / totalW
    val scaleH = (previewH - pad * 2) / totalH
    // The smaller scale keeps the aspect ratio and fits both ways. For example, a 500-wide panel
    // with totalW 1000 and totalH 400 gives 468/1000 = 0.468 and 128/400 = 0.32, so 0.32 is used.
    val scale = minOf(scaleW, scaleH)
    // Centres the scaled layout inside the panel on both axes.
    val offX = cv.left + (panelW - totalW * scale) / 2f
    val offY = topY + (previewH - totalH * scale) / 2f

    // Draw panels
    for (p in allPanels) {
        val sx = offX + p.pxX * scale
        val sy = offY + p.pxY * scale
        val sw = p.pxW * scale
        val sh = p.pxH * scale
        cb.saveState()
        cb.setColorFill(Color(10, 10, 18))
        cb.rectangle(sx, cv.bY(sy, sh), sw, sh)
        cb.fill()
        // Grid lines are skipped when a wall renders 4 units or smaller on either side.
        if (sw > 4f && sh > 4f) {
            // Module grid lines inside the wall
            cb.setColorStroke(Color(58, 123, 213))
            cb.setLineWidth(0.3f)
            // A floor of 1 prevents division by zero when a wall has no panel counts.
            val cols = p.wall.widthPanels.coerceAtLeast(1)
            val rows = p.wall.heightRows.coerceAtLeast(1)
            // The inclusive range draws cols + 1 lines, including both outer edges.
            for (c in 0..cols) {
                val lx = sx + c * sw / cols
                cb.moveTo(lx, cv.bY(sy))
                cb.lineTo(lx, cv.bY(sy, sh))
                cb.stroke()
            }
            for (r in 0..rows) {
                val ly = sy + r * sh / rows
                cb.moveTo(sx, cv.bY(ly))
                cb.lineTo(sx + sw, cv.bY(ly))
                cb.stroke()
            }
        }
        cb.setColorStroke(Color(58, 123, 213))
        cb.setLineWidth(0.6f)
        cb.rectangle(sx, cv.bY(sy, sh), sw, sh)
        cb.stroke()
        cb.restoreState()
    }

    // Per-group: label and resolution around the group's centre
    for (sb in groupBounds) {
        val cx = offX + ((sb.minX + sb.maxX) / 2f) * scale
        val cyPx = (sb.minY + sb.maxY) / 2f
        val cy = offY + cyPx * scale
        // Groups with more than one wall prefer the subgroup name, then the group name, then the
        // first wall's name, then "Group".
        val labelName = if (sb.group.size > 1)
            sb.group.firstOrNull { it.subgroupName.isNotEmpty() }?.subgroupName
                ?: sb.group.firstOrNull { it.groupName.isNotEmpty() }?.groupName
                ?: sb.group.first().name.ifEmpty { "Group" }
        else
            sb.group.first().name.ifEmpty { sb.group.first().productShortName }
        val resW = sb.maxX - sb.minX
        val resH = sb.maxY - sb.minY
        mgLabelCentered(cb, labelName, cx, cv.bY(cy + 5f, 8f), 8f, true, mgWhite)
        mgLabelCentered(cb, "${resW}×${resH}", cx, cv.bY(cy - 8f, 7f), 7f, false, Color(0x88, 0x88, 0xaa), true)
    }

    cv.pen = topY + previewH
}
