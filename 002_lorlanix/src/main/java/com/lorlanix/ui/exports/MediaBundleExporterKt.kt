@file:JvmName("MediaBundleExporterKt")

package com.lorlanix.ui.exports

import com.lorlanix.models.ScreenWall
import com.lorlanix.models.canvasRemapPixelHeight
import com.lorlanix.models.canvasRemapPixelWidth
import com.lorlanix.models.hasCanvasRemap
import kotlin.math.ceil

/**
 * One rectangle on the group canvas in pixels, which a single wall may yield several of when it is
 * split.
 */
private data class CanvasSegment(
    val wall: ScreenWall, val label: String,
    val canvasX: Int, val canvasY: Int,
    val segW: Int, val segH: Int,
)

// ── Canvas segment expansion ──────────────────────────────────────────────────

private fun buildGroupCanvasSegments(group: List<ScreenWall>): List<CanvasSegment> {
    val result = mutableListOf<CanvasSegment>()
    for (wall in group) {
        val cCol = wall.canvasSplitCol
        val baseName = wall.name.ifEmpty { wall.productShortName }
        when {
            // The split column must fall strictly inside the wall. Segment A keeps the wall's own
            // origin, while segment B is placed at the separate split offset rather than next to
            // A.
            cCol != null && cCol > 0 && cCol < wall.widthPanels -> {
                result.add(CanvasSegment(wall, "$baseName A",
                    wall.groupPanelCol, wall.groupCanvasY, cCol * wall.pixelsWide, wall.pixelHeight))
                result.add(CanvasSegment(wall, "$baseName B",
                    wall.canvasSplitOffsetX, wall.canvasSplitOffsetY,
                    (wall.widthPanels - cCol) * wall.pixelsWide, wall.pixelHeight))
            }
            wall.canvasSplitRows > 1 -> {
                val n = wall.canvasSplitRows
                // Each row gets the rounded-up share of panel columns, with the last row taking
                // the remainder. With 10 panels and 3 rows the widths are 4, 4 and 2 panels. With
                // 4 panels and 3 rows the third row would have 0 panels and is skipped by the
                // check below.
                val cps = ceil(wall.widthPanels.toDouble() / n).toInt()
                // A groupCanvasY of 0 is treated as unset, and the panel row is used instead.
                val baseY = if (wall.groupCanvasY != 0) wall.groupCanvasY else wall.groupPanelRow
                for (i in 0 until n) {
                    val sc = i * cps; val tc = minOf(cps, wall.widthPanels - sc)
                    if (tc > 0) result.add(CanvasSegment(wall, "$baseName row ${i+1}",
                        wall.groupPanelCol, baseY + i * (wall.pixelHeight + wall.canvasRowSpacingY),
                        tc * wall.pixelsWide, wall.pixelHeight))
                }
            }
            wall.canvasSplitCols > 1 -> {
                val n = wall.canvasSplitCols
                // Rows per segment round down, with a floor of 1. With 5 rows split 2 ways each
                // segment is 2 panels tall, so segH = 2 × pixelsTall. Every segment spans the full
                // wall width.
                val rps = maxOf(1, wall.heightRows / n); val segH = rps * wall.pixelsTall
                val effY = if (wall.groupCanvasY != 0) wall.groupCanvasY else wall.groupPanelRow
                for (i in 0 until n) result.add(CanvasSegment(wall, "$baseName col ${i+1}",
                    wall.groupPanelCol + i * (wall.pixelWidth + wall.canvasColSpacingX), effY,
                    wall.pixelWidth, segH))
            }
            else -> {
                val effY = if (wall.groupCanvasY != 0) wall.groupCanvasY else wall.groupPanelRow
                result.add(CanvasSegment(wall, baseName, wall.groupPanelCol, effY,
                    wall.pixelWidth, wall.pixelHeight))
            }
        }
    }
    return result
}

// ── SVG builders ──────────────────────────────────────────────────────────────

private val mgSvgPalette = listOf(
    "#FF6464","#64FF80","#6496FF","#FFD764",
    "#FF8BF5","#50F2F0","#FF9664","#AA82FF",
)

private fun buildGroupSVG(group: List<ScreenWall>, title: String): String {
    val svgW: Int; val svgH: Int
    val hasRemap = group.hasCanvasRemap
    // Manual canvas overrides are read only from the first non-empty wall.
    val primary = group.firstOrNull { !it.isEmpty }
    val ovW = primary?.manualCanvasWidth
    val ovH = primary?.manualCanvasHeight
    if (hasRemap) {
        svgW = group.canvasRemapPixelWidth
        svgH = group.canvasRemapPixelHeight
    } else {
        // Without an override, the size is the furthest right and bottom edge of any wall. An
        // empty group gives 0.
        svgW = ovW ?: (group.maxOfOrNull { it.groupPanelCol + it.pixelWidth } ?: 0)
        svgH = ovH ?: (group.maxOfOrNull { it.groupPanelRow + it.pixelHeight } ?: 0)
    }
    val ff = "font-family=\"'Helvetica Neue',Helvetica,Arial,sans-serif\""
    return buildString {
        appendLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        appendLine("<!-- LorlaNix, ${svgEscape(title)} -->")
        appendLine("<svg xmlns=\"http://www.w3.org/2000/svg\" overflow=\"hidden\" " +
            "width=\"$svgW\" height=\"$svgH\" viewBox=\"0 0 $svgW $svgH\">")
        appendLine("  <defs><clipPath id=\"group_clip\"><rect x=\"0\" y=\"0\" " +
            "width=\"$svgW\" height=\"$svgH\"/></clipPath></defs>")
        appendLine("  <g id=\"${svgEscape(title).replace(" ","_")}\" clip-path=\"url(#group_clip)\">")
        appendLine("    <rect x=\"0\" y=\"0\" width=\"$svgW\" height=\"$svgH\" fill=\"#030308\"/>")

        if (hasRemap) {
            val segs = buildGroupCanvasSegments(group)
            for (seg in segs) {
                val accent = mgSvgPalette[seg.wall.colorIndex % mgSvgPalette.size]
                val sw = seg.segW; val sh = seg.segH
                // The name size is the shorter side divided by 18, clamped to 48..200. For
                // 1920×1080 that gives namePx 60, resPx 40, gap 15 and totalH 115. The name
                // baseline y1 = 540 − 57 + 60 = 543, which centres the two-line block.
                val namePx = maxOf(48, minOf(200, minOf(sw, sh) / 18))
                val resPx  = maxOf(32, namePx * 68 / 100)
                val gap    = maxOf(12, namePx / 4)
                val totalH = namePx + gap + resPx
                val cy = sh / 2; val y1 = cy - totalH / 2 + namePx
                val coordLabel = "(${seg.canvasX}, ${seg.canvasY})"
                // With a 14px monospace font each character is taken as 8px wide. "(0, 0)" gives
                // badgeW 6 × 8 + 8 = 56, badgeH 28, and a text baseline at 4 + 20 = 24.
                val badgeFont = maxOf(9, 14); val badgeH = maxOf(18, badgeFont * 2)
                val badgeW = coordLabel.length * (badgeFont * 6 / 10) + 8
                appendLine("    <g id=\"${svgEscape(seg.label).replace(" ","_")}\" " +
                    "transform=\"translate(${seg.canvasX},${seg.canvasY})\">")
                appendLine("      <rect x=\"0\" y=\"0\" width=\"$sw\" height=\"$sh\" " +
                    "fill=\"$accent\" fill-opacity=\"0.10\"/>")
                appendLine("      <rect x=\"0\" y=\"0\" width=\"$sw\" height=\"$sh\" " +
                    "fill=\"none\" stroke=\"$accent\" stroke-width=\"3\" stroke-opacity=\"0.7\"/>")
                appendLine("      <text text-anchor=\"middle\">")
                appendLine("        <tspan x=\"${sw/2}\" y=\"$y1\" $ff " +
                    "font-size=\"$namePx\" font-weight=\"700\" fill=\"#ffffff\" fill-opacity=\"0.92\">" +
                    svgEscape(seg.label) + "</tspan>")
                appendLine("        <tspan x=\"${sw/2}\" dy=\"${gap + resPx}\" $ff " +
                    "font-size=\"$resPx\" fill=\"#aaaacc\">${sw}×${sh}</tspan>")
                appendLine("      </text>")
                appendLine("      <rect x=\"4\" y=\"4\" width=\"$badgeW\" height=\"$badgeH\" rx=\"3\" " +
                    "fill=\"rgba(0,0,0,0.70)\"/>")
                appendLine("      <text x=\"8\" y=\"${4 + (badgeH * 13 / 18)}\" " +
                    "fill=\"rgba(255,255,255,0.9)\" font-size=\"$badgeFont\" " +
                    "font-family=\"Courier New, monospace\" font-weight=\"bold\">" +
                    svgEscape(coordLabel) + "</text>")
                appendLine("    </g>")
            }
        } else {
            for (wall in group) {
                val accent = mgSvgPalette[wall.colorIndex % mgSvgPalette.size]
                // Subtracting the manual canvas offset moves that offset to the SVG origin. Walls
                // left of or above it fall partly outside and are cut by group_clip.
                val wx = wall.groupPanelCol - wall.manualCanvasOffsetX
                val wy = wall.groupPanelRow - wall.manualCanvasOffsetY
                val ww = wall.pixelWidth; val wh = wall.pixelHeight
                val namePx = maxOf(48, minOf(200, minOf(ww, wh) / 18))
                val resPx  = maxOf(32, namePx * 68 / 100)
                val gap    = maxOf(12, namePx / 4)
                val totalH = namePx + gap + resPx
                val cy = wh / 2; val y1 = cy - totalH / 2 + namePx
                val cn = wall.name.ifEmpty { wall.productShortName }
                val coordLabel = "($wx, $wy)"
                val badgeFont = maxOf(9, 14); val badgeH = maxOf(18, badgeFont * 2)
                val badgeW = coordLabel.length * (badgeFont * 6 / 10) + 8
                appendLine("    <g id=\"${svgEscape(cn).replace(" ","_")}\" " +
                    "transform=\"translate($wx,$wy)\">")
                appendLine("      <rect x=\"0\" y=\"0\" width=\"$ww\" height=\"$wh\" " +
                    "fill=\"$accent\" fill-opacity=\"0.10\"/>")
                appendLine("      <rect x=\"0\" y=\"0\" width=\"$ww\" height=\"$wh\" " +
                    "fill=\"none\" stroke=\"$accent\" stroke-width=\"3\" stroke-opacity=\"0.7\"/>")
                appendLine("      <text text-anchor=\"middle\">")
                appendLine("        <tspan x=\"${ww/2}\" y=\"$y1\" $ff " +
                    "font-size=\"$namePx\" font-weight=\"700\" fill=\"#ffffff\" fill-opacity=\"0.92\">" +
                    svgEscape(cn) + "</tspan>")
                appendLine("        <tspan x=\"${ww/2}\" dy=\"${gap + resPx}\" $ff " +
                    "font-size=\"$resPx\" fill=\"#aaaacc\">${ww}×${wh}</tspan>")
                appendLine("      </text>")
                appendLine("      <rect x=\"4\" y=\"4\" width=\"$badgeW\" height=\"$badgeH\" rx=\"3\" " +
                    "fill=\"rgba(0,0,0,0.70)\"/>")
                appendLine("      <text x=\"8\" y=\"${4 + (badgeH * 13 / 18)}\" " +
                    "fill=\"rgba(255,255,255,0.9)\" font-size=\"$badgeFont\" " +
                    "font-family=\"Courier New, monospace\" font-weight=\"bold\">" +
                    svgEscape(coordLabel) + "</text>")
                appendLine("    </g>")
            }
        }

        appendLine("  </g>")
        appendLine("</svg>")
    }
}

private fun buildAllScreensSVG(walls: List<ScreenWall>, projectName: String): String {
    val groups = buildSummaryGroups(walls)
    // Assign raster-correct X positions consistent with the summary.
    val rasterX = mutableMapOf<String, Int>()
    // Groups are laid left to right. Each wall keeps its column offset from its group's leftmost
    // column, and the cursor then advances by the group's bounding width.
    var cursor = 0
    for (group in groups) {
        val minCol = group.minOfOrNull { it.groupPanelCol } ?: 0
        for (w in group) rasterX[w.id.toString()] = cursor + (w.groupPanelCol - minCol)
        cursor += boundingPixelWidth(group)
    }
    val totalW = cursor
    // The height is the tallest wall's pixelHeight and does not include any panel-row offset. A
    // wall placed lower is cut off at the SVG edge.
    val maxH = walls.maxOfOrNull { it.pixelHeight } ?: 0
    val ff = "font-family=\"'Helvetica Neue',Helvetica,Arial,sans-serif\""
    return buildString {
        appendLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        appendLine("<!-- LorlaNix, ${svgEscape(projectName)}: All Screens (Full Raster) -->")
        appendLine("<svg xmlns=\"http://www.w3.org/2000/svg\" overflow=\"hidden\" " +
            "width=\"$totalW\" height=\"$maxH\" viewBox=\"0 0 $totalW $maxH\">")
        appendLine("  <defs>")
        for (wall in walls) {
            val ww = wall.pixelWidth; val wh = wall.pixelHeight
            // A wall whose id is not in rasterX falls back to x 0.
            val wx = rasterX[wall.id.toString()] ?: 0
            // Only walls with a processor group use their panel row; every other wall sits at y 0.
            val wy = if (wall.processorGroupID != null) wall.groupPanelRow else 0
            // One clip per wall keeps its labels and badge inside its own rectangle. The id comes
            // from wall.id, so each id should appear only once.
            appendLine("    <clipPath id=\"clip_${wall.id}\">" +
                "<rect x=\"$wx\" y=\"$wy\" width=\"$ww\" height=\"$wh\"/></clipPath>")
        }
        appendLine("  </defs>")
        appendLine("  <rect x=\"0\" y=\"0\" width=\"$totalW\" height=\"$maxH\" fill=\"#030308\"/>")
        for (wall in walls) {
            val ww = wall.pixelWidth; val wh = wall.pixelHeight
            val wx = rasterX[wall.id.toString()] ?: 0
            val wy = if (wall.processorGroupID != null) wall.groupPanelRow else 0
            val accent = mgSvgPalette[wall.colorIndex % mgSvgPalette.size]
            val cn = wall.name.ifEmpty { wall.productShortName }
            val namePx = maxOf(48, minOf(200, minOf(ww, wh) / 18))
            val resPx  = maxOf(32, namePx * 68 / 100)
            val gap    = maxOf(12, namePx / 4)
            val totalH = namePx + gap + resPx
            val cy = wy + wh / 2; val y1 = cy - totalH / 2 + namePx
            val coordLabel = "($wx, $wy)"
            val badgeFont = 14; val badgeH = badgeFont * 2
            val badgeW = coordLabel.length * (badgeFont * 6 / 10) + 8
            appendLine("  <g id=\"${svgEscape(cn).replace(" ","_")}\" " +
                "clip-path=\"url(#clip_${wall.id})\">")
            appendLine("    <rect x=\"$wx\" y=\"$wy\" width=\"$ww\" height=\"$wh\" " +
                "fill=\"$accent\" fill-opacity=\"0.10\"/>")
            appendLine("    <rect x=\"$wx\" y=\"$wy\" width=\"$ww\" height=\"$wh\" " +
                "fill=\"none\" stroke=\"$accent\" stroke-width=\"3\" stroke-opacity=\"0.7\"/>")
            appendLine("    <text text-anchor=\"middle\">")
            appendLine("      <tspan x=\"${wx + ww/2}\" y=\"$y1\" $ff " +
                "font-size=\"$namePx\" font-weight=\"700\" fill=\"#ffffff\" fill-opacity=\"0.92\">" +
                svgEscape(cn) + "</tspan>")
            appendLine("      <tspan x=\"${wx + ww/2}\" dy=\"${gap + resPx}\" $ff " +
                "font-size=\"$resPx\" fill=\"#aaaacc\">${ww}×${wh}</tspan>")
            appendLine("    </text>")
            appendLine("    <rect x=\"${wx+4}\" y=\"${wy+4}\" width=\"$badgeW\" height=\"$badgeH\" rx=\"3\" " +
                "fill=\"rgba(0,0,0,0.70)\"/>")
            appendLine("    <text x=\"${wx+8}\" y=\"${wy+4+(badgeH*13/18)}\" " +
                "fill=\"rgba(255,255,255,0.9)\" font-size=\"$badgeFont\" " +
                "font-family=\"Courier New, monospace\" font-weight=\"bold\">" +
                svgEscape(coordLabel) + "</text>")
            appendLine("  </g>")
        }
        appendLine("</svg>")
    }
}

// ── Utilities ─────────────────────────────────────────────────────────────────

private fun svgEscape(s: String): String = s
    .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
