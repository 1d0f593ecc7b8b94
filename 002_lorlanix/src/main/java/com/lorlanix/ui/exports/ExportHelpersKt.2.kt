package com.lorlanix.ui.exports

import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.screenDisplayName
import kotlin.math.ceil
import kotlin.math.roundToInt

/**
 * Builds the export SVGs as (file name, content) pairs. Walls are first grouped into display
 * units: by subgroup, otherwise by processor group, otherwise as a standalone wall.
 */
private fun buildSVGFiles(
    walls: List<ScreenWall>,
    projectName: String,
    mode: ContentLayoutExportMode,
    allWalls: List<ScreenWall>  // all walls in project, used for display names
): List<Pair<String, String>> {
    val FONT = "font-family:'Helvetica Neue', sans-serif"
    val safe = sanitizeFilename(projectName)

    val pal = listOf(
        "#5775A3", "#4F8F66", "#805CA3", "#9E5656",
        "#A87A47", "#478C94", "#A39447", "#A8668C"
    )

    // ── Step 1: build DisplayUnits ───────────────────────────────────────────
    val units = mutableListOf<SvgDisplayUnit>()
    val seenSIDs  = mutableSetOf<String>()
    val seenGIDs  = mutableSetOf<String>()

    for (wall in walls) {
        val sid = wall.subgroupID?.toString()
        val gid = wall.processorGroupID?.toString()

        // A wall with both IDs is always handled as part of its subgroup, because this branch is
        // checked first.
        when {
            sid != null -> {
                if (sid in seenSIDs) continue
                seenSIDs.add(sid)

                // Empty walls are excluded. If every wall is empty, the min/max fall back to 0 and
                // the zero-size box is skipped below.
                val subWalls = walls.filter { it.subgroupID?.toString() == sid && !it.isEmpty }
                // Marks the subgroup walls' processor groups as seen, so a later wall from the
                // same processor group is not exported again as its own group unit.
                subWalls.forEach { w -> w.processorGroupID?.let { seenGIDs.add(it.toString()) } }

                val minCol = subWalls.minOfOrNull { it.groupPanelCol } ?: 0
                val minRow = subWalls.minOfOrNull { it.groupPanelRow } ?: 0
                val maxCol = subWalls.maxOfOrNull { it.groupPanelCol + it.pixelWidth } ?: 0
                val maxRow = subWalls.maxOfOrNull { it.groupPanelRow + it.pixelHeight } ?: 0
                // The bounding box spans the leftmost column to the furthest right edge. For
                // example, walls at col 0 and col 1920, each 1920 wide, give bboxW 3840.
                val bboxW = maxCol - minCol
                val bboxH = maxRow - minRow
                if (bboxW <= 0 || bboxH <= 0) continue

                val unitName = subWalls.firstOrNull { it.subgroupName.isNotEmpty() }
                    ?.subgroupName
                    ?: subWalls.first().groupName.ifEmpty { screenDisplayName(subWalls.first(), allWalls) }

                // SvgRegion(wall, nativeW, nativeH, nativeOffX, nativeOffY, designOffX, designOffY, designW, designH, scale)
                val regions = subWalls.map { w ->
                    val relX = w.groupPanelCol - minCol
                    val relY = w.groupPanelRow - minRow
                    SvgRegion(
                        w,
                        w.pixelWidth, w.pixelHeight,
                        relX, relY,
                        relX, relY,
                        w.pixelWidth, w.pixelHeight,
                        1.0
                    )
                }
                units.add(SvgDisplayUnit(
                    name = unitName, regions = regions,
                    artboardW = bboxW, artboardH = bboxH,
                    rasterW = bboxW, rasterH = bboxH,
                    isMixed = false
                ))
            }

            gid != null -> {
                if (gid in seenGIDs) continue
                seenGIDs.add(gid)

                val gWalls = walls.filter { it.processorGroupID?.toString() == gid }
                // maxOf cannot see an empty list here, because gWalls always contains the current
                // wall.
                val rasterW = gWalls.maxOf { it.groupPanelCol + it.pixelWidth }
                val rasterH = gWalls.maxOf { it.groupPanelRow + it.pixelHeight }
                val isMixed = mixesPixelPitch(gWalls)

                // design artboard (pitch-normalized for mixed)
                val primaryWall = gWalls.firstOrNull { it.groupName.isNotEmpty() } ?: gWalls.first()

                // Use the stored manual canvas values directly, falling back to the raster extent.
                val canvasW = primaryWall.manualCanvasWidth  ?: rasterW
                val canvasH = primaryWall.manualCanvasHeight ?: rasterH
                val canvasOffX = primaryWall.manualCanvasOffsetX
                val canvasOffY = primaryWall.manualCanvasOffsetY

                // For mixed, artboardW = designCanvasW (normalized), artboardH = designCanvasH
                // For standard, artboardW = canvasW (uniform pitch), artboardH = canvasH
                val regions = mutableListOf<SvgRegion>()
                val artW: Int
                val artH: Int

                // Mixed pitch scales every wall to the tallest height and lays them left to right.
                // For example, 1000x500 and 800x1000 give artH 1000, widths 2000 and 800, and artW
                // 2800. The first wall's scale is 500/1000 = 0.5. Canvas size and offsets are
                // ignored here.
                if (isMixed) {
                    artH = gWalls.maxOf { it.pixelHeight }  // canvas height = tallest screen
                    // designW per wall = its share of the normalized canvas
                    // Sort by panelCol to keep left-to-right layout order in SVG
                    var dxCur = 0
                    val sorted = gWalls.sortedBy { it.groupPanelCol }
                    for (w in sorted) {
                        val nw = w.pixelWidth; val nh = w.pixelHeight
                        // normalized designW: nw * (artH / nh)
                        val dw = (nw.toDouble() * artH / nh).roundToInt()
                        regions.add(SvgRegion(
                            w,
                            nw, nh,
                            w.groupPanelCol, w.groupPanelRow,
                            dxCur, 0,
                            dw, artH,
                            nh.toDouble() / artH
                        ))
                        dxCur += dw
                    }
                    artW = dxCur
                } else {
                    // Uniform pitch keeps native sizes. Each region is moved by the canvas offset
                    // plus its panel position.
                    artW = canvasW; artH = canvasH
                    for (w in gWalls) {
                        regions.add(SvgRegion(
                            w,
                            w.pixelWidth, w.pixelHeight,
                            w.groupPanelCol, w.groupPanelRow,
                            canvasOffX + w.groupPanelCol,
                            canvasOffY + w.groupPanelRow,
                            w.pixelWidth, w.pixelHeight,
                            1.0
                        ))
                    }
                }

                // Name logic:
                // 1. Prefer the group's manual name if set.
                // 2. Otherwise, take the first individual panel name if available.
                // 3. Finally, fall back to the standard display name.
                val unitName = gWalls.firstOrNull { it.groupName.isNotEmpty() }?.groupName
                    ?: gWalls.firstOrNull { it.name.isNotEmpty() }?.name
                    ?: screenDisplayName(primaryWall, allWalls)
                units.add(SvgDisplayUnit(
                    name = unitName, regions = regions,
                    artboardW = artW, artboardH = artH,
                    rasterW = rasterW, rasterH = rasterH,
                    isMixed = isMixed
                ))
            }

            else -> {
                // standalone wall
                val cw = wall.effectiveCanvasWidth
                val ch = wall.effectiveCanvasHeight
                // The raster size uses the manual canvas or the pixel size, while the artboard
                // uses the effective canvas values.
                val rawW = wall.manualCanvasWidth  ?: wall.pixelWidth
                val rawH = wall.manualCanvasHeight ?: wall.pixelHeight
                val wname = screenDisplayName(wall, allWalls)

                val regions = mutableListOf<SvgRegion>()
                when {
                    // Column splits are checked first, so they win when both split counts exceed
                    // 1. Row bands are cut top to bottom and placed side by side with the gap
                    // between them. For example, 6 rows split 3 ways gives 2 rows per band. With 7
                    // rows the remainder row falls outside every band.
                    wall.canvasSplitCols > 1 -> {
                        val n = wall.canvasSplitCols
                        // The band always has at least one row, even when there are fewer rows
                        // than splits.
                        val rps = maxOf(1, wall.heightRows / n)
                        val gap = wall.canvasColSpacingX
                        val bandH = rps * wall.pixelsTall
                        for (i in 0 until n) {
                            regions.add(SvgRegion(
                                wall,
                                wall.pixelWidth, bandH,
                                0, i * bandH,
                                i * (wall.pixelWidth + gap), 0,
                                wall.pixelWidth, bandH,
                                1.0
                            ))
                        }
                    }
                    wall.canvasSplitRows > 1 -> {
                        val n = wall.canvasSplitRows
                        // Sections round up, so the last one can be narrower or empty. For
                        // example, 5 panels split 3 ways gives 2, 2, 1. 4 panels split 3 ways
                        // gives 2, 2, 0, and the empty section is skipped.
                        val cps = ceil(wall.widthPanels.toDouble() / n).toInt()
                        val gap = wall.canvasRowSpacingY
                        for (i in 0 until n) {
                            val sc = i * cps
                            val tc = minOf(cps, wall.widthPanels - sc)
                            if (tc <= 0) continue
                            val secW = tc * wall.pixelsWide
                            regions.add(SvgRegion(
                                wall,
                                secW, wall.pixelHeight,
                                sc * wall.pixelsWide, 0,
                                0, i * (wall.pixelHeight + gap),
                                secW, wall.pixelHeight,
                                1.0
                            ))
                        }
                    }
                    else -> regions.add(SvgRegion(
                        wall,
                        rawW, rawH,
                        0, 0,
                        0, 0,
                        rawW, rawH,
                        1.0
                    ))
                }

                units.add(SvgDisplayUnit(
                    name = wname, regions = regions,
                    artboardW = cw, artboardH = ch,
                    rasterW = rawW, rasterH = rawH,
                    isMixed = false
                ))
            }
        }
    }

    // With no usable units, no files are produced at all, not even the combined ones.
    if (units.isEmpty()) return emptyList()

    val result = mutableListOf<Pair<String, String>>()

    // ── Step 2: ALL_SCREENS_Canvas.svg ───────────────────────────────────────
    val desTotalW = units.sumOf { it.artboardW }
    val desTotalH = units.maxOf { it.artboardH }
    val desBuf = mutableListOf<String>()
    svgOpen(desBuf, desTotalW, desTotalH, "ALL SCREENS Canvas")

    var ddx = 0
    for (unit in units) {
        val ugid = svgID(unit.name)
        if (unit.regions.size == 1) {
            val r = unit.regions[0]
            // The clip ID includes the unit ID, so clips of the same size in different units do
            // not share an ID.
            val clipID = "clip_${r.designW}x${r.designH}_$ugid"
            regionClipDef(desBuf, clipID, r.designW, r.designH)
            desBuf.add("""<g id="$ugid" transform="translate($ddx,0)" clip-path="url(#$clipID)">""")
            drawDesignRegion(pal, allWalls, desBuf, r, unit.isMixed)
        } else {
            val emitted = mutableSetOf<String>()
            for (reg in unit.regions) {
                val cid = "clip_${reg.designW}x${reg.designH}_$ugid"
                // Regions of equal size within a unit share one clip definition, which is emitted
                // once.
                if (emitted.add(cid)) regionClipDef(desBuf, cid, reg.designW, reg.designH)
            }
            desBuf.add("""<g id="$ugid" transform="translate($ddx,0)">""")
            // The black backing fills any gaps between regions on the artboard.
            desBuf.add("""  <rect x="0" y="0" width="${unit.artboardW}" height="${unit.artboardH}" fill="#000000"/>""")
            for (reg in unit.regions) {
                val rname = screenDisplayName(reg.wall, allWalls)
                val rid  = svgID(rname)
                val cid  = "clip_${reg.designW}x${reg.designH}_$ugid"
                desBuf.add("""  <g id="$rid" transform="translate(${reg.designOffX},${reg.designOffY})" clip-path="url(#$cid)">""")
                drawDesignRegion(pal, allWalls, desBuf, reg, unit.isMixed)
                desBuf.add("  </g>")
            }
        }
        desBuf.add("</g>")
        ddx += unit.artboardW
    }
    desBuf.add("</svg>")
    result.add("${safe}_ALL_SCREENS_Canvas_${desTotalW}x$desTotalH.svg" to desBuf.joinToString("\n"))

    // ── Step 3: ALL_SCREENS_Surfaces.svg ─────────────────────────────────────
    val surBuf = mutableListOf<String>()
    svgOpen(surBuf, desTotalW, desTotalH, "ALL SCREENS Surfaces")
    var sdx = 0
    for (unit in units) {
        val ugid = svgID(unit.name)
        // Unit accents cycle through the eight palette colours by unit position.
        val accent = pal[units.indexOf(unit) % pal.size]
        surBuf.add("<g id=\"$ugid\"><rect x=\"$sdx\" y=\"0\" " +
                   "width=\"${unit.artboardW}\" height=\"${unit.artboardH}\" fill=\"#000000\"/>" +
                   "<rect x=\"$sdx\" y=\"0\" width=\"${unit.artboardW}\" height=\"${unit.artboardH}\" " +
                   "fill=\"$accent\" fill-opacity=\"0.15\"/></g>")
        if (unit.regions.size > 1) {
            for ((ri, reg) in unit.regions.withIndex()) {
                val rname = screenDisplayName(reg.wall, allWalls)
                val rid  = svgID(rname)
                // Region accents restart from the first colour in each unit.
                val ra   = pal[ri % pal.size]
                surBuf.add("<g id=\"$rid\"><rect x=\"${sdx + reg.designOffX}\" y=\"${reg.designOffY}\" " +
                           "width=\"${reg.designW}\" height=\"${reg.designH}\" " +
                           "fill=\"$ra\" fill-opacity=\"0.25\"/></g>")
            }
        }
        sdx += unit.artboardW
    }
    surBuf.add("</svg>")
    result.add("${safe}_Surfaces_${desTotalW}x$desTotalH.svg" to surBuf.joinToString("\n"))

    // ── Step 4: ALL_SCREENS_Native_Pixels.svg ────────────────────────────────
    if (units.any { it.isMixed }) {
        val rastTotalW = units.sumOf { it.rasterW }
        val rastTotalH = units.maxOf { it.rasterH }
        val rastBuf = mutableListOf<String>()
        svgOpen(rastBuf, rastTotalW, rastTotalH, "ALL SCREENS Native Pixels")
        var rx = 0
        for (unit in units) {
            val ugid = svgID(unit.name)
            if (unit.regions.size == 1) {
                val r = unit.regions[0]
                // Here clip IDs are keyed by native size only, without the unit ID.
                val clipID = "clip_${r.nativeW}x${r.nativeH}"
                regionClipDef(rastBuf, clipID, r.nativeW, r.nativeH)
                rastBuf.add("<g id=\"$ugid\" transform=\"translate($rx,0)\">")
                drawRasterRegion(pal, allWalls, rastBuf, r, clipID)
            } else {
                val emitted = mutableSetOf<String>()
                for (reg in unit.regions) {
                    val cid = "clip_${reg.nativeW}x${reg.nativeH}"
                    if (emitted.add(cid)) regionClipDef(rastBuf, cid, reg.nativeW, reg.nativeH)
                }
                rastBuf.add("<g id=\"$ugid\" transform=\"translate($rx,0)\">")
                rastBuf.add("  <rect x=\"0\" y=\"0\" width=\"${unit.rasterW}\" height=\"${unit.rasterH}\" style=\"fill:#080814;\"/>")
                for (reg in unit.regions) {
                    val rname = screenDisplayName(reg.wall, allWalls)
                    val rid  = svgID(rname)
                    rastBuf.add("  <g id=\"$rid\" transform=\"translate(${reg.nativeOffX},${reg.nativeOffY})\">")
                    drawRasterRegion(pal, allWalls, rastBuf, reg, "clip_${reg.nativeW}x${reg.nativeH}")
                    rastBuf.add("  </g>")
                }
            }
            rastBuf.add("</g>")
            rx += unit.rasterW
        }
        rastBuf.add("</svg>")
        result.add("${safe}_ALL_SCREENS_Native_Pixels_${rastTotalW}x$rastTotalH.svg" to rastBuf.joinToString("\n"))
    }

    // ── Step 3b/3c: per-screen / per-part SVGs ───────────────────────────────
    when (mode) {
        // This mode adds nothing beyond the combined files.
        ContentLayoutExportMode.FULL_RASTER -> { /* canvas already emitted above */ }
        ContentLayoutExportMode.PER_SCREEN -> {
            for (unit in units) {
                result.add(
                    "${sanitizeFilename(unit.name)}_${unit.artboardW}x${unit.artboardH}.svg" to
                        unitSVG(allWalls, pal, unit, unit.name)
                )
            }
        }
        ContentLayoutExportMode.PER_SCREEN_AND_PARTS -> {
            for (unit in units) {
                // full screen
                result.add(
                    "${sanitizeFilename(unit.name)}_${unit.artboardW}x${unit.artboardH}.svg" to
                        unitSVG(allWalls, pal, unit, unit.name)
                )
                // per-region if multi-region
                if (unit.regions.size > 1) {
                    // Part files exist only for multi-region units, and each title joins the unit
                    // name with the region name.
                    for (reg in unit.regions) {
                        val rname = screenDisplayName(reg.wall, allWalls)
                        val title = "${unit.name}_${rname}"
                        result.add(
                            "${sanitizeFilename(title)}_${reg.designW}x${reg.designH}.svg" to
                                regionSVG(pal, allWalls, reg, unit, title)
                        )
                    }
                }
            }
        }
    }

    return result
}
