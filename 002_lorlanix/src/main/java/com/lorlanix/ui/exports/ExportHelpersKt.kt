package com.lorlanix.ui.exports

import com.lorlanix.models.ScreenWall
import com.lorlanix.models.canvasRemapPixelHeight
import com.lorlanix.models.canvasRemapPixelWidth
import com.lorlanix.models.hasCanvasRemap
import com.lorlanix.ui.screenDisplayName
import java.time.LocalDate
import kotlin.math.roundToInt

// Writes the After Effects script text for a list of walls, grouping walls that share a processor group.
private fun buildJSX(walls: List<ScreenWall>, projectName: String, allWalls: List<ScreenWall>): String {
    // Whether any processor group mixes pixel pitches.
    val seenForMix = mutableSetOf<String>()
    // seenForMix.add is true only on a group's first wall, so each group is filtered and checked
    // once. Ungrouped walls never count.
    val hasMixedPitch = walls.any { w ->
        val gid = w.processorGroupID?.toString() ?: return@any false
        seenForMix.add(gid) && walls.filter { it.processorGroupID?.toString() == gid }.mixesPixelPitch()
    }

    // Every user-supplied name goes through jsEsc before being spliced into quoted script strings
    // or script comments.
    val safeName = jsEsc(projectName)
    val date = LocalDate.now().toString()

    data class WallMaster(val masterX: Int, val masterY: Int, val masterW: Int, val scale: Double)

    val lines = mutableListOf<String>()
    lines += ""
    lines += "// LorlaNix — After Effects Composition Generator"
    lines += "// Project: $safeName"
    lines += "// Generated: $date"
    lines += "//"
    lines += "// ══════════════════════════════════════════════════════════════════"
    lines += "//  EXPORT SETTINGS — Optimised for Millumin on Mac"
    lines += "// ──────────────────────────────────────────────────────────────────"
    lines += "//  PROJECT SETTINGS  (After Effects)"
    lines += "//    Color Depth: 32-bit float  ← set BEFORE compositing"
    lines += "//                 File > Project Settings > Color > Depth"
    lines += "//  RENDER QUEUE"
    lines += "//    Render Settings: Best Settings | Frame Rate: match screen Hz"
    lines += "//    Output Module:   QuickTime › Format Options"
    lines += "//      Codec:         Apple ProRes 422 HQ (no alpha)"
    lines += "//                     Apple ProRes 4444  (alpha/transparency)"
    lines += "//      Color Space:   sRGB IEC61966-2.1"
    lines += "// ══════════════════════════════════════════════════════════════════"
    lines += "//"
    lines += "// ┌─ \"Content Layout for Export\" ──────────────────────────────────┐"
    lines += "// │  Native-resolution comps ready for LED output.                 │"
    lines += "// │  • One comp per screen (with panel grid guides)                │"
    lines += "// │  • One combined master per group                               │"
    lines += "// └────────────────────────────────────────────────────────────────┘"
    lines += "(function() {"
    lines += "    var proj = app.project;"
    // This matches the 32-bit float colour depth the header asks for.
    lines += "    proj.bitsPerChannel = 32;"
    // Remove the folders of a previous run so re-running is idempotent.
    lines += "    for (var i = proj.items.length; i >= 1; i--) {"
    // proj.items is 1-based. Walking down from length keeps the indexes valid while items are
    // removed.
    lines += "        var it = proj.items[i];"
    lines += "        if (it instanceof FolderItem &&"
    lines += "            (it.name === \"Content Layout for Export\" || it.name === \"Design Content Here\")) {"
    lines += "            it.remove();"
    lines += "        }"
    lines += "    }"
    lines += "    var exportFolder = proj.items.addFolder(\"Content Layout for Export\");"
    lines += "    var designFolder = proj.items.addFolder(\"Design Content Here\");"
    lines += ""

    // ── Combined Groups ───────────────────────────────────────────────────────
    val processedGroupIDs = mutableSetOf<String>()
    // processedGroupIDs makes a group emit once, at its first member's position. Later members are
    // skipped because they were already drawn as part of groupWalls.
    walls.forEach { wall ->
        val gid = wall.processorGroupID?.toString()
        if (gid != null) {
            if (processedGroupIDs.add(gid)) {
                val groupWalls    = walls.filter { it.processorGroupID?.toString() == gid }
                val isMixed       = groupWalls.mixesPixelPitch()
                // The group extent is the furthest right and bottom edge. For example, walls at
                // col 0 and 1920, each 1920 wide, give groupW=3840.
                val groupW        = groupWalls.maxOf { it.groupPanelCol + it.pixelWidth }
                val groupH        = groupWalls.maxOf { it.groupPanelRow + it.pixelHeight }
                val hasRemap      = !isMixed && groupWalls.hasCanvasRemap
                val primaryWall   = groupWalls.firstOrNull { it.groupName.isNotEmpty() }
                    ?: groupWalls.first()
                // The name falls back from the first non-empty group name, to the first non-empty
                // wall name, to the display name of primaryWall.
                val groupName     = (groupWalls.firstOrNull { it.groupName.isNotEmpty() }?.groupName)
                    ?: (groupWalls.firstOrNull { it.name.isNotEmpty() }?.name)
                    ?: screenDisplayName(primaryWall, allWalls)
                val name          = jsEsc(groupName)
                // The first wall's refresh rate sets the frame rate for every comp in the group.
                val fps           = groupWalls.first().frequency.hz
                // Canvas height: for mixed-pitch groups the tallest wall sets the strip height.
                val canvasH       = if (isMixed) groupWalls.maxOf { it.pixelHeight } else groupH

                // Compute each wall's master-canvas position:
                //   • mixed pitch  → strip layout: width scaled to canvasH, X = running sum
                //   • remap        → 1:1 grid positions (scale=1), Y from groupCanvasY when set
                //   • otherwise    → grid + manual offsets, no scaling
                val wallMasters = mutableListOf<WallMaster>()
                var masterXAcc  = 0           // only used for mixed strip layout
                for (w in groupWalls) {
                    val nw = w.pixelWidth; val nh = w.pixelHeight
                    wallMasters += if (isMixed) {
                        // The width is stretched by the same ratio as the height. For example, a
                        // 1920x1080 wall in a 2160-high strip becomes 3840 wide.
                        val mw    = (nw.toDouble() * canvasH / nh).roundToInt()
                        // The scale is the inverse of the width stretch (1080/2160=0.5), so the
                        // wall comp shrinks its stretched strip region back to native pixels.
                        // masterXAcc then advances so the next wall starts where this one ends.
                        WallMaster(masterXAcc, 0, mw, nh.toDouble() / canvasH).also { masterXAcc += mw }
                    } else if (hasRemap) {
                        // Respect user-defined remap: 1:1 scale, positions from groupPanelCol/Row
                        val my = if (w.groupCanvasY != 0) w.groupCanvasY else w.groupPanelRow
                        WallMaster(w.groupPanelCol, my, nw, 1.0)
                    } else {
                        // The offsets come from primaryWall and apply to every wall, so the whole
                        // group shifts together.
                        WallMaster(
                            primaryWall.manualCanvasOffsetX + w.groupPanelCol,
                            primaryWall.manualCanvasOffsetY + w.groupPanelRow,
                            nw, 1.0
                        )
                    }
                }

                // ── Design comp: spatial/strip view with screen shapes and labels ──
                val designCompW = when {
                    // After the loop, masterXAcc holds the sum of all scaled widths, which is the
                    // full strip length.
                    isMixed -> masterXAcc                              // strip: sum of scaled widths
                    !hasRemap -> groupWalls.firstNotNullOfOrNull { it.manualCanvasWidth } ?: groupW
                    else -> groupWalls.canvasRemapPixelWidth
                }
                val designCompH = when {
                    isMixed -> canvasH
                    !hasRemap -> groupWalls.firstNotNullOfOrNull { it.manualCanvasHeight } ?: groupH
                    else -> groupWalls.canvasRemapPixelHeight
                }
                lines += ""
                lines += "    // ── Combined Group: $name ──────────────────────────────────────"
                lines += "    (function() {"
                lines += "        var designName = \"${name}_design\";"
                // A comp of the same name from an earlier run is removed first, so re-running does
                // not pile up duplicates.
                lines += "        for (var i = proj.items.length; i >= 1; i--) {"
                lines += "            if (proj.items[i].name === designName) proj.items[i].remove();"
                lines += "        }"
                // The addComp arguments are name, width, height, pixel aspect, duration in seconds
                // and frame rate.
                lines += "        var designComp = proj.items.addComp(designName, $designCompW, $designCompH, 1.0, 10, $fps);"
                lines += "        designComp.bgColor = [0.04, 0.02, 0.08];"
                // In addGuide, orientation 1 is a vertical guide at x and 0 is a horizontal guide
                // at y. These mark the canvas centre.
                lines += "        designComp.addGuide(1, $designCompW / 2);"
                lines += "        designComp.addGuide(0, $designCompH / 2);"
                lines += "        designComp.parentFolder = designFolder;"

                // Color for each wall's screen region
                val regionColors = listOf(
                    Triple(0.20, 0.78, 1.00),   // cyan
                    Triple(1.00, 0.58, 0.08),   // orange
                    Triple(0.38, 1.00, 0.46),   // green
                    Triple(1.00, 0.28, 0.52),   // pink
                    Triple(0.72, 0.38, 1.00),   // purple
                    Triple(1.00, 0.85, 0.18),   // yellow
                )
                // The stroke is 1/160 of the shorter side, but never below 4 px. For example,
                // 3840x2160 gives 13.
                val regionStroke = maxOf(4, minOf(designCompW, designCompH) / 160)

                groupWalls.forEachIndexed { wi, w ->
                    val wm = wallMasters[wi]
                    val nw = w.pixelWidth; val nh = w.pixelHeight
                    // Screen rect bounds in designComp coords
                    val rectW = if (isMixed) wm.masterW else nw
                    val rectH = if (isMixed) canvasH    else nh
                    // Rect Position is measured from the comp centre, where the new shape layer
                    // sits, so the region's centre is offset by half the comp size. The Int
                    // division truncates odd sizes by half a pixel.
                    val rectCX = wm.masterX + rectW / 2 - designCompW / 2
                    val rectCY = wm.masterY + rectH / 2 - designCompH / 2

                    val wname = jsEsc(screenDisplayName(w, allWalls))
                    // The six colours repeat from the seventh wall on.
                    val rc = regionColors[wi % regionColors.size]
                    val rR = "%.2f".format(rc.first)
                    val rG = "%.2f".format(rc.second)
                    val rB = "%.2f".format(rc.third)

                    // Label position = center of this screen
                    val labelCX = wm.masterX + wm.masterW / 2
                    // In a strip every wall spans the full height, so the label sits at
                    // mid-height.
                    val labelCY = if (isMixed) designCompH / 2 else wm.masterY + nh / 2

                    lines += ""
                    // Region boundary guides
                    lines += "        designComp.addGuide(1, ${wm.masterX});"
                    lines += "        designComp.addGuide(1, ${wm.masterX + wm.masterW});"
                    lines += "        designComp.addGuide(0, ${wm.masterY});"
                    // For mixed groups rectH is the strip height, so the bottom guide spans the
                    // full strip.
                    lines += "        designComp.addGuide(0, ${wm.masterY + rectH});"

                    // Screen rectangle shape layer
                    lines += "        (function() {"
                    lines += "            var sl = designComp.layers.addShape(); sl.name = \"SCREEN: $wname\";"
                    lines += "            var rv = sl.property(\"ADBE Root Vectors Group\");"
                    lines += "            var grp = rv.addProperty(\"ADBE Vector Group\"); grp.name = \"Region\";"
                    lines += "            var cts = grp.property(\"ADBE Vectors Group\");"
                    lines += "            var rect = cts.addProperty(\"ADBE Vector Shape - Rect\");"
                    lines += "            rect.property(\"ADBE Vector Rect Size\").setValue([$rectW, $rectH]);"
                    lines += "            rect.property(\"ADBE Vector Rect Position\").setValue([$rectCX, $rectCY]);"
                    lines += "            var stroke = cts.addProperty(\"ADBE Vector Graphic - Stroke\");"
                    lines += "            stroke.property(\"ADBE Vector Stroke Color\").setValue([$rR, $rG, $rB, 1.0]);"
                    lines += "            stroke.property(\"ADBE Vector Stroke Width\").setValue($regionStroke);"
                    lines += "            var fill = cts.addProperty(\"ADBE Vector Graphic - Fill\");"
                    lines += "            fill.property(\"ADBE Vector Fill Color\").setValue([$rR, $rG, $rB, 0.07]);"
                    // moveToEnd puts the region shape at the bottom of the stack, under the
                    // labels.
                    lines += "            sl.moveToEnd(); sl.property(\"Opacity\").setValue(80);"
                    lines += "        })();"

                    // Screen name + resolution label
                    lines += "        (function() {"
                    // The label shows the wall's native resolution, not its stretched size in the
                    // strip.
                    lines += "            var tl = designComp.layers.addText(\"$wname\\n${nw}x${nh}px\");"
                    lines += "            var tp = tl.property(\"Source Text\"); var td = tp.value;"
                    // The font size is 1/18 of the design comp height, so labels scale with the
                    // canvas.
                    lines += "            td.fontSize = Math.round($designCompH / 18); td.fillColor = [$rR, $rG, $rB];"
                    lines += "            td.justification = ParagraphJustification.CENTER_JUSTIFY;"
                    lines += "            tp.setValue(td); tl.property(\"Opacity\").setValue(65);"
                    lines += "            tl.property(\"Position\").setValue([$labelCX, $labelCY]);"
                    lines += "        })();"
                }

                // ── Wall comps: each shows its region of designComp, scaled by the wall's master scale ─
                groupWalls.forEachIndexed { wi, w ->
                    val nw = w.pixelWidth; val nh = w.pixelHeight
                    // The variable name wallComp$wi must match the name the layer code below uses.
                    // The index keeps it unique inside this group's function scope.
                    emitWallComp(allWalls, lines, w, "wallComp$wi", nw, nh)
                    val wm = wallMasters[wi]
                    val scalePct = wm.scale * 100.0
                    // The designComp layer is centred on its own anchor, so this offset lands
                    // designComp's point masterX at the wall comp's left edge. For example,
                    // designCompW=7680, masterX=3840 and scale=0.5 give posX=0.
                    val posX = (designCompW / 2.0 - wm.masterX) * wm.scale
                    val posY = (designCompH / 2.0 - wm.masterY) * wm.scale
                    lines += ""
                    lines += "        (function() {"
                    lines += "            var lyr = wallComp$wi.layers.add(designComp);"
                    // This sends designComp below the layers already in the wall comp, so they
                    // stay visible on top of the content.
                    lines += "            lyr.moveToEnd();"
                    lines += "            lyr.property(\"Scale\").setValue([${String.format("%.4f", scalePct)}, ${String.format("%.4f", scalePct)}]);"
                    lines += "            lyr.property(\"Position\").setValue([${String.format("%.2f", posX)}, ${String.format("%.2f", posY)}]);"
                    lines += "        })();"
                    lines += "        wallComp$wi.parentFolder = exportFolder;"
                }

                // ── Combined master — same canvas as designComp ────────────────
                // designComp is already defined at designCompW×designCompH above.
                lines += ""
                lines += "        var masterName = \"${name}_combined\";"
                lines += "        for (var i = proj.items.length; i >= 1; i--) {"
                lines += "            if (proj.items[i].name === masterName) proj.items[i].remove();"
                lines += "        }"
                lines += "        var master = proj.items.addComp(masterName, $designCompW, $designCompH, 1.0, 10, $fps);"
                lines += "        master.bgColor = [0.05, 0.05, 0.05];"
                lines += "        master.addGuide(1, $designCompW / 2);"
                lines += "        master.addGuide(0, $designCompH / 2);"
                for ((wi, w) in groupWalls.withIndex()) {
                    val wm    = wallMasters[wi]
                    val nw    = w.pixelWidth; val nh = w.pixelHeight
                    val rectW = if (isMixed) wm.masterW else nw
                    // Layers are placed by their centre, so each wall comp is centred on its
                    // region of the master canvas.
                    val cx    = wm.masterX + rectW / 2
                    val cy    = if (isMixed) canvasH / 2 else wm.masterY + nh / 2
                    lines += ""
                    lines += "        (function() {"
                    lines += "            var lyr = master.layers.add(wallComp$wi);"
                    lines += "            lyr.property(\"Position\").setValue([$cx, $cy]);"
                    lines += "        })();"
                }
                lines += ""
                lines += "        master.parentFolder = exportFolder;"
                lines += "    })();"
            }
        } else {
            // ── No group: single-screen comp ─────────────────────────────────────
            // ── Design comp: wall fills canvas 1:1 ──
            val cw = wall.effectiveCanvasWidth; val ch = wall.effectiveCanvasHeight
            val name = jsEsc(screenDisplayName(wall, allWalls))
            val fps = wall.frequency.hz
            lines += ""
            lines += "    // ── Screen: $name ──────────────────────────────────────────────────────"
            lines += "    (function() {"
            lines += "        var designName = \"${name}_design\";"
            lines += "        for (var i = proj.items.length; i >= 1; i--) {"
            lines += "            if (proj.items[i].name === designName) proj.items[i].remove();"
            lines += "        }"
            lines += "        var designComp = proj.items.addComp(designName, $cw, $ch, 1.0, 10, $fps);"
            lines += "        designComp.bgColor = [0.04, 0.02, 0.08];"
            lines += "        designComp.addGuide(1, $cw / 2);"
            lines += "        designComp.addGuide(0, $ch / 2);"
            lines += "        (function() {"
            lines += "            var tl = designComp.layers.addText(\"$name\\n${cw}x${ch}px\");"
            lines += "            var tp = tl.property(\"Source Text\"); var td = tp.value;"
            lines += "            td.fontSize = Math.round($cw / 40); td.fillColor = [1,1,1];"
            lines += "            td.justification = ParagraphJustification.CENTER_JUSTIFY;"
            lines += "            tp.setValue(td); tl.property(\"Opacity\").setValue(35);"
            lines += "            tl.property(\"Position\").setValue([$cw/2, $ch/2]);"
            lines += "        })();"
            lines += "        designComp.parentFolder = designFolder;"
            // The single-screen comp uses the same size as designComp, so a 100% scale centred at
            // cw/2, ch/2 maps it 1:1.
            emitWallComp(allWalls, lines, wall, "comp", cw, ch)
            lines += ""
            lines += "        (function() {"
            lines += "            var lyr = comp.layers.add(designComp);"
            lines += "            lyr.moveToEnd();"
            lines += "            lyr.property(\"Scale\").setValue([100, 100]);"
            lines += "            lyr.property(\"Position\").setValue([$cw/2, $ch/2]);"
            lines += "        })();"
            lines += "        comp.parentFolder = exportFolder;"
            lines += "    })();"
        }
    }

    lines += ""
    // This closing alert tells the user which folder is for designing content and which is for
    // rendering.
    lines += "    alert(\"LorlaNix: Created comps for '$safeName'.\\n\\nDesign Content Here, create content in these comps.\\nContent Layout for Export, render these for LED playback.\");"
    lines += "})();"
    // The leading empty entry makes the script text start with a newline.
    return lines.joinToString("\n")
}
