package com.lorlanix.ui.exports

import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.screenDisplayName
import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

// Export helpers: build SVG documents for design and raster regions with their labels,
// and build the JavaScript shape-drawing snippets for fixtures.
// The members below are declared elsewhere in this file and are used here:
//   private fun jsEsc(s: String): String
//   private fun svgEsc(s: String): String
//   private fun svgID(s: String): String
//   private fun svgOpen(buf: MutableList<String>, w: Int, h: Int, title: String)
//   private fun backplate(buf: MutableList<String>, w: Int, h: Int, fill: String)

// ---------------------------------------------------------------------------
// Shared clip defs + helpers
// ---------------------------------------------------------------------------

private fun regionClipDef(buf: MutableList<String>, id: String, w: Int, h: Int) {
    buf.add("""  <defs><clipPath id="$id"><rect x="0" y="0" width="$w" height="$h"/></clipPath></defs>""")
}

private fun rasterBox(buf: MutableList<String>, x: Int, y: Int, w: Int, h: Int, color: String = "#3a7bd5") {
    // Each border strip lies inside the w×h box, so the outline never extends past the region.
    val s = 2
    // canvas-aligned solid hairline borders (top / bottom / left / right)
    buf.add("""  <rect x="$x" y="$y" width="$w" height="$s" fill="$color" fill-opacity="0.85"/>""")
    buf.add("""  <rect x="$x" y="${y + h - s}" width="$w" height="$s" fill="$color" fill-opacity="0.85"/>""")
    buf.add("""  <rect x="$x" y="$y" width="$s" height="$h" fill="$color" fill-opacity="0.85"/>""")
    buf.add("""  <rect x="${x + w - s}" y="$y" width="$s" height="$h" fill="$color" fill-opacity="0.85"/>""")
}

private fun screenLabel(
    buf: MutableList<String>, cx: Int, cy: Int,
    name: String, natW: Int, natH: Int, intpW: Int, intpH: Int, scale: Double
) {
    // Anything below this counts as scaled, so a ratio that should be 1.0 but comes out slightly
    // low after floating-point math does not get the extra line.
    val isScaled = scale < 0.9999
    val smaller = minOf(natW, natH)
    // Text size follows the smaller native side. For 1920×1080: 1080/18 = 60, so the name is 60,
    // resolution 40 and gap 15.
    val namePx = (smaller / 18).coerceIn(48, 200)
    val resPx = maxOf(32, namePx * 68 / 100)
    val gap = maxOf(12, namePx / 4)
    // Total height of the text block, used to centre it on cy. For 1920×1080 it is 60+15+40 = 115,
    // plus 7+30 = 37 when scaled.
    val totalH = namePx + gap + resPx + if (isScaled) gap / 2 + resPx * 3 / 4 else 0
    // SVG text y is the baseline, so the name's font size is added back to the block's top edge.
    val y1 = cy - totalH / 2 + namePx
    val ff = "font-family=\"'Helvetica Neue',Helvetica,Arial,sans-serif\""
    buf.add("  <text text-anchor=\"middle\">")
    buf.add(
        "    <tspan x=\"$cx\" y=\"$y1\" $ff font-size=\"$namePx\" font-weight=\"700\" " +
                "fill=\"#ffffff\" fill-opacity=\"0.92\">${svgEsc(name)}</tspan>"
    )
    buf.add("""    <tspan x="$cx" dy="${gap + resPx}" $ff font-size="$resPx" fill="#aaaacc">${natW}×${natH}</tspan>""")
    if (isScaled) {
        buf.add(
            """    <tspan x="$cx" dy="${gap / 2 + resPx * 3 / 4}" $ff font-size="${resPx * 3 / 4}" """ +
                    """fill="#5599ff">${intpW}×${intpH} interpolated</tspan>"""
        )
    }
    buf.add("  </text>")
}

private fun drawDesignRegion(
    svgPalette: List<String>,
    allWalls: List<ScreenWall>,
    buf: MutableList<String>,
    reg: SvgRegion,
    isMixed: Boolean
) {
    // The palette must not be empty. The modulo wraps the colour index so walls share colours in
    // turn.
    val accent = svgPalette[reg.wall.colorIndex % svgPalette.size]
    buf.add("""  <g id="Design_Template">""")
    backplate(buf, reg.designW, reg.designH, "#030308")
    buf.add("""  <rect x="0" y="0" width="${reg.designW}" height="${reg.designH}" fill="$accent" fill-opacity="0.10"/>""")

    // The native-size outline is centred inside the larger design area. It is only drawn when a
    // mixed unit is scaled down.
    if (isMixed && reg.scale < 0.9999) {
        val ny = (reg.designH - reg.nativeH) / 2
        val nx = (reg.designW - reg.nativeW) / 2
        rasterBox(buf, nx, ny, reg.nativeW, reg.nativeH, accent)
    }

    val wname = screenDisplayName(reg.wall, allWalls)
    screenLabel(
        buf, reg.designW / 2, reg.designH / 2,
        wname, reg.nativeW, reg.nativeH, reg.designW, reg.designH, reg.scale
    )
    buf.add("  </g>")
}

private fun drawRasterRegion(
    svgPalette: List<String>,
    allWalls: List<ScreenWall>,
    buf: MutableList<String>,
    reg: SvgRegion,
    clipID: String
) {
    val accent = svgPalette[reg.wall.colorIndex % svgPalette.size]
    buf.add("""  <g id="Design_Template" clip-path="url(#$clipID)">""")
    backplate(buf, reg.nativeW, reg.nativeH, "#030308")
    buf.add("""  <rect x="0" y="0" width="${reg.nativeW}" height="${reg.nativeH}" fill="$accent" fill-opacity="0.10"/>""")
    val wname = screenDisplayName(reg.wall, allWalls)
    // The label is drawn at native size with scale 1.0, so the "interpolated" line never appears
    // here.
    screenLabel(
        buf, reg.nativeW / 2, reg.nativeH / 2,
        wname, reg.nativeW, reg.nativeH, reg.nativeW, reg.nativeH, 1.0
    )
    buf.add("  </g>")
}

// ---------------------------------------------------------------------------
// SVG unit builders
// ---------------------------------------------------------------------------

private fun unitSVG(
    allWalls: List<ScreenWall>,
    svgPalette: List<String>,
    unit: SvgDisplayUnit,
    title: String
): String {
    val buf = mutableListOf<String>()
    svgOpen(buf, unit.artboardW, unit.artboardH, title)

    val gid = svgID(unit.name)
    if (unit.regions.size == 1) {
        val r = unit.regions[0]
        // Clip ids are keyed by size, so regions of the same size share one clipPath.
        val clipID = "clip_${r.designW}x${r.designH}"
        regionClipDef(buf, clipID, r.designW, r.designH)
        buf.add("""<g id="$gid" clip-path="url(#$clipID)">""")
        drawDesignRegion(svgPalette, allWalls, buf, r, unit.isMixed)
        buf.add("</g>")
    } else {
        // one clip def per distinct region size
        val emitted = mutableSetOf<String>()
        for (reg in unit.regions) {
            val cid = "clip_${reg.designW}x${reg.designH}"
            // The clip def is only emitted the first time a size is seen, so the document never
            // holds two clip defs with the same id.
            if (emitted.add(cid)) {
                regionClipDef(buf, cid, reg.designW, reg.designH)
            }
        }
        buf.add("""<g id="$gid">""")
        buf.add("""  <rect x="0" y="0" width="${unit.artboardW}" height="${unit.artboardH}" fill="#000000"/>""")
        for (reg in unit.regions) {
            val rname = screenDisplayName(reg.wall, allWalls)
            val rid = svgID(rname)
            val cid = "clip_${reg.designW}x${reg.designH}"
            buf.add(
                """  <g id="$rid" transform="translate(${reg.designOffX},${reg.designOffY})" clip-path="url(#$cid)">"""
            )
            drawDesignRegion(svgPalette, allWalls, buf, reg, unit.isMixed)
            buf.add("  </g>")
        }
        buf.add("</g>")
    }

    buf.add("</svg>")
    return buf.joinToString("\n")
}

private fun regionSVG(
    svgPalette: List<String>,
    allWalls: List<ScreenWall>,
    reg: SvgRegion,
    unit: SvgDisplayUnit,
    title: String
): String {
    val buf = mutableListOf<String>()
    svgOpen(buf, reg.designW, reg.designH, title)
    val clipID = "clip_${reg.designW}x${reg.designH}"
    regionClipDef(buf, clipID, reg.designW, reg.designH)
    buf.add("""<g id="${svgID(title)}" clip-path="url(#$clipID)">""")
    drawDesignRegion(svgPalette, allWalls, buf, reg, unit.isMixed)
    buf.add("</g>")
    buf.add("</svg>")
    return buf.joinToString("\n")
}

// ---------------------------------------------------------------------------
// JSX fixture builders
// ---------------------------------------------------------------------------

// coordinates relative to the composition origin
private fun cx(ox: Int, v: Int) = (v - ox).toDouble()
private fun cy(oy: Int, v: Int) = (v - oy).toDouble()

// up to four decimals, trailing zeros and a bare decimal point dropped
private fun jsN(v: Double): String {
    // Locale.ROOT keeps '.' as the decimal separator, so the number parses as JavaScript. For
    // example, 3.0 becomes "3" and 2.5000 becomes "2.5".
    val s = String.format(Locale.ROOT, "%.4f", v)
    return if (s.endsWith(".0000")) s.dropLast(5)
    else s.trimEnd('0').trimEnd('.')
}

private fun arcPts(
    ox: Int, oy: Int, centX: Int, centY: Int, r: Int,
    startDeg: Double, endDeg: Double, steps: Int
): List<Pair<Double, Double>> =
    (0..steps).map { i ->
        val t = startDeg + (endDeg - startDeg) * i / steps
        val rad = t * PI / 180.0
        Pair(cx(ox, centX) + r * cos(rad), cy(oy, centY) + r * sin(rad))
    }

private fun jsVerts(pts: List<Pair<Double, Double>>) =
    pts.joinToString(",") { "[${jsN(it.first)},${jsN(it.second)}]" }

/**
 * Zero tangents make straight segments between vertices. The count must match the vertex count.
 */
private fun jsTangents(n: Int) = Array(n) { "[0,0]" }.joinToString(",")

private fun addShape(
    lines: MutableList<String>,
    name: String,
    pts: List<Pair<Double, Double>>,
    closed: Boolean = true
) {
    val v = jsVerts(pts)
    val t = jsTangents(pts.size)
    lines.add(
        "\n        (function() {\n" +
                "            var sl = comp.layers.addShape(); sl.name = \"${jsEsc(name)}\"; sl.label = 3;\n" +
                "            var grp = sl.property(\"ADBE Root Vectors Group\").addProperty(\"ADBE Vector Group\");\n" +
                "            var vecs = grp.property(\"ADBE Vectors Group\");\n" +
                "            var ps = vecs.addProperty(\"ADBE Vector Shape - Group\");\n" +
                "            var sh = new Shape(); sh.vertices = [$v]; sh.inTangents = [$t]; sh.outTangents = [$t]; sh.closed = ${if (closed) "true" else "false"};\n" +
                "            ps.property(\"ADBE Vector Shape\").setValue(sh);\n" +
                "            var fill = vecs.addProperty(\"ADBE Vector Graphic - Fill\");\n" +
                "            fill.property(\"ADBE Vector Fill Color\").setValue([0,0,0,1]);\n" +
                "            sl.property(\"ADBE Transform Group\").property(\"ADBE Anchor Point\").setValue([0,0]);\n" +
                "            sl.property(\"ADBE Transform Group\").property(\"ADBE Position\").setValue([0,0]);\n" +
                "        })();"
    )
}

private fun addLine(lines: MutableList<String>, name: String, p1: Pair<Double, Double>, p2: Pair<Double, Double>) {
    // A line is an open two-point path.
    addShape(lines, name, listOf(p1, p2), closed = false)
}
