package com.lorlanix.ui.exports

import com.lorlanix.models.ScreenWall

private val mgSvgPalette = listOf(
    "#3366CC", "#CC3333", "#33AA55", "#CC8822",
    "#8833CC", "#0099AA", "#CC5500", "#557722"
)

// ── SVG bundle builder ────────────────────────────────────────────────────────

/**
 * Build the list of (relative path, SVG content) pairs for the given layout mode,
 * always ending with one SVG that shows all screens.
 */
private fun buildSVGExportFiles(
    walls: List<ScreenWall>,
    projectName: String,
    layoutMode: ContentLayoutExportMode = ContentLayoutExportMode.PER_SCREEN
): List<Pair<String, String>> {
    val safe = sanitizeSvgName(projectName)
    val result = mutableListOf<Pair<String, String>>()
    val summaryGroupsSvg = buildSummaryGroups(walls)
    // Group widths are summed and heights maxed, which sizes a canvas with all groups side by side
    // in one row. This runs before the mode switch because the summary file name needs it in every
    // mode.
    var rTotalW = 0
    var rMaxH = 0
    for (group in summaryGroupsSvg) {
        rTotalW += boundingPixelWidth(group)
        rMaxH = maxOf(rMaxH, boundingPixelHeight(group))
    }

    when (layoutMode) {
        // FULL_RASTER adds no per-screen files, so only the all-screens SVG is returned.
        ContentLayoutExportMode.FULL_RASTER -> Unit
        ContentLayoutExportMode.PER_SCREEN -> {
            for (group in summaryGroupsSvg) {
                // A group with any subgrouped wall counts as a parent even when it has one member,
                // so this check must come before the size test.
                val isParent = group.any { it.subgroupID != null }
                if (isParent) {
                    val parentName = group.firstOrNull { it.subgroupName.isNotEmpty() }?.subgroupName
                        ?: group.firstOrNull { it.groupName.isNotEmpty() }?.groupName
                        ?: "Group"
                    val safeParent = sanitizeSvgName(parentName)
                    group.forEach { w ->
                        val name = w.name.ifEmpty { w.productShortName }
                        // Two members with the same name and resolution produce the same path, and
                        // both pairs are kept.
                        result.add("$safeParent/${sanitizeSvgName(name)}_${w.pixelWidth}x${w.pixelHeight}.svg" to buildWallSVG(w, name))
                    }
                    continue
                }
                if (group.size > 1) {
                    val groupName = group.firstOrNull { it.groupName.isNotEmpty() }?.groupName
                        ?: group.firstOrNull { it.name.isNotEmpty() }?.name
                        ?: "Group"
                    val safeGroup = sanitizeSvgName(groupName)
                    group.forEach { w ->
                        val name = w.name.ifEmpty { w.productShortName }
                        result.add("$safeGroup/${sanitizeSvgName(name)}_${w.pixelWidth}x${w.pixelHeight}.svg" to buildWallSVG(w, name))
                    }
                    continue
                }
                // first() throws on an empty group, so every summary group must hold at least one
                // wall.
                val wall = group.first()
                val name = wall.name.ifEmpty { wall.productShortName }
                val safeName = sanitizeSvgName(name)
                // A lone wall still gets its own folder, named after itself.
                result.add("$safeName/${safeName}_${wall.pixelWidth}x${wall.pixelHeight}.svg" to buildWallSVG(wall, name))
            }
        }
        ContentLayoutExportMode.PER_SCREEN_AND_PARTS -> {
            for (group in summaryGroupsSvg) {
                val isParent = group.any { it.subgroupID != null }
                if (isParent) {
                    val parentName = group.firstOrNull { it.subgroupName.isNotEmpty() }?.subgroupName
                        ?: group.firstOrNull { it.groupName.isNotEmpty() }?.groupName
                        ?: "Group"
                    val safeParent = sanitizeSvgName(parentName)
                    val pW = boundingPixelWidth(group)
                    val pH = boundingPixelHeight(group)
                    result.add("$safeParent/${safeParent}_${pW}x$pH.svg" to buildGroupSVG(group, parentName))
                    group.forEach { w ->
                        val memberName = "${safeParent}_${sanitizeSvgName(w.name.ifEmpty { w.productShortName })}"
                        result.add(
                            "$safeParent/${memberName}_${w.pixelWidth}x${w.pixelHeight}.svg" to
                                buildWallSVG(w, w.name.ifEmpty { w.productShortName })
                        )
                    }
                    continue
                }
                if (group.size > 1) {
                    val groupName = group.firstOrNull { it.groupName.isNotEmpty() }?.groupName
                        ?: group.firstOrNull { it.name.isNotEmpty() }?.name
                        ?: "Group"
                    val safeGroup = sanitizeSvgName(groupName)
                    // Group extent from the panel origins plus each wall's pixel size
                    val gW = group.maxOfOrNull { it.groupPanelCol + it.pixelWidth } ?: 0
                    val gH = group.maxOfOrNull { it.groupPanelRow + it.pixelHeight } ?: 0
                    result.add("$safeGroup/${safeGroup}_${gW}x$gH.svg" to buildGroupSVG(group, groupName))
                    group.forEach { w ->
                        val memberName = "${safeGroup}_${sanitizeSvgName(w.name.ifEmpty { w.productShortName })}"
                        result.add(
                            "$safeGroup/${memberName}_${w.pixelWidth}x${w.pixelHeight}.svg" to
                                buildWallSVG(w, w.name.ifEmpty { w.productShortName })
                        )
                    }
                    continue
                }
                val wall = group.first()
                val name = wall.name.ifEmpty { wall.productShortName }
                val safeName = sanitizeSvgName(name)
                result.add("$safeName/${safeName}_${wall.pixelWidth}x${wall.pixelHeight}.svg" to buildWallSVG(wall, name))
            }
        }
    }

    // The summary goes at the root, not in a folder, and is always the last entry.
    result.add("${safe}_ALL_SCREENS_${rTotalW}x$rMaxH.svg" to buildAllScreensSVG(walls, projectName))
    return result
}

/**
 * Build a single-wall SVG with a tinted background, center cross,
 * outline, coordinate badge, and centered name/resolution text.
 */
private fun buildWallSVG(wall: ScreenWall, title: String): String {
    val w = wall.pixelWidth
    val h = wall.pixelHeight
    // The colour index wraps around the eight-entry palette, so index 10 picks entry 2; a negative
    // colorIndex gives a negative index and throws.
    val accent = mgSvgPalette[wall.colorIndex % mgSvgPalette.size]
    // Name size is the short side divided by 18, clamped to 48..200. For 1920x1080: 1080/18 = 60,
    // so resPx = 40, gap = 15 and totalH = 115.
    val namePx = maxOf(48, minOf(200, minOf(w, h) / 18))
    val resPx  = maxOf(32, namePx * 68 / 100)
    val gap    = maxOf(12, namePx / 4)
    val totalH = namePx + gap + resPx
    val cy     = h / 2
    // y1 is the baseline of the name line, placed so the name-plus-resolution block is centred
    // vertically. For 1080 high: 540 - 57 + 60 = 543.
    val y1     = cy - totalH / 2 + namePx
    val ff     = "font-family=\"'Helvetica Neue',Helvetica,Arial,sans-serif\""
    val badgeH = maxOf(18, namePx / 8)
    val badgeFont = maxOf(9, badgeH * 10 / 18)

    return buildString {
        appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
        appendLine("<!-- LorlaNix, ${svgEscape(title)} -->")
        appendLine("""<svg xmlns="http://www.w3.org/2000/svg" overflow="hidden" width="$w" height="$h" viewBox="0 0 $w $h">""")
        appendLine("""  <defs><clipPath id="screen_clip"><rect x="0" y="0" width="$w" height="$h"/></clipPath></defs>""")
        // Spaces become underscores because an XML id cannot contain whitespace.
        appendLine("""  <g id="${svgEscape(title).replace(" ", "_")}" clip-path="url(#screen_clip)">""")
        // background
        appendLine("""    <rect x="0" y="0" width="$w" height="$h" fill="#030308"/>""")
        appendLine("""    <rect x="0" y="0" width="$w" height="$h" fill="$accent" fill-opacity="0.10"/>""")
        // center cross
        appendLine("""    <g opacity="0.15">""")
        appendLine("""      <rect x="0" y="${h / 2}" width="$w" height="1" fill="white"/>""")
        appendLine("""      <rect x="${w / 2}" y="0" width="1" height="$h" fill="white"/>""")
        appendLine("""    </g>""")
        // panel outline
        appendLine("""    <rect x="0" y="0" width="$w" height="$h" fill="none" stroke="$accent" stroke-width="3" stroke-opacity="0.7"/>""")
        // coordinate badge
        appendLine("""    <rect x="4" y="4" width="${4 * badgeFont + 8}" height="$badgeH" rx="3" fill="rgba(0,0,0,0.70)"/>""")
        // The baseline sits at 13/18 of the badge height, so the text stays inside the badge at
        // any size.
        appendLine("""    <text x="8" y="${4 + badgeH * 13 / 18}" fill="rgba(255,255,255,0.9)" font-size="$badgeFont" font-family="Courier New, monospace" font-weight="bold">(0, 0)</text>""")
        // name + resolution
        appendLine("""    <text text-anchor="middle">""")
        appendLine("""      <tspan x="${w / 2}" y="$y1" $ff font-size="$namePx" font-weight="700" fill="#ffffff" fill-opacity="0.92">${svgEscape(title)}</tspan>""")
        // dy is relative to the name baseline, so the resolution baseline sits gap + resPx lower
        // (15 + 40 = 55 in the 1080 example).
        appendLine("""      <tspan x="${w / 2}" dy="${gap + resPx}" $ff font-size="$resPx" fill="#aaaacc">$w${'\u00d7'}$h</tspan>""")
        appendLine("""    </text>""")
        appendLine("  </g>")
        appendLine("</svg>")
    }
}
