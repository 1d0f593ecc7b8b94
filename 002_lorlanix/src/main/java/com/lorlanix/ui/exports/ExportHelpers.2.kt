package com.lorlanix.ui.exports

import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.screenDisplayName
import kotlin.jvm.internal.Ref
import kotlin.math.max

/**
 * Build a Resolume Arena screen-setup XML.
 *
 * Emits one `<Screen>` with a single `<Slice>` per Input subgroup, per processor group, or per
 * remaining wall. Screens are placed side by side along the top row of the composition.
 */
private fun buildArenaXML(
    walls:       List<ScreenWall>,
    projectName: String,
    allWalls:    List<ScreenWall> = emptyList(),
): String {
    data class ScreenEntry(val name: String, val x: Int, val y: Int, val w: Int, val h: Int)

    val screens     = mutableListOf<ScreenEntry>()
    val seenSIDs    = mutableSetOf<String>()
    val seenGIDs    = mutableSetOf<String>()
    var xCursor     = 0

    for (w in walls) {
        val sid = w.subgroupID?.toString()
        val gid = w.processorGroupID?.toString()

        // Composite / Grid screen — iterate by Input subgroup.
        if (sid != null) {
            // Deduplicate by subgroup ID so we emit one screen per subgroup.
            if (seenSIDs.add(sid)) {
                val members      = walls.filter { it.subgroupID?.toString() == sid && !it.isEmpty }
                val memberGroups = members.mapNotNull { it.processorGroupID?.toString() }.toSet()
                // Processor groups covered by this subgroup screen are marked as seen, so a later
                // wall in the same group gets no second screen of its own.
                seenGIDs.addAll(memberGroups)   // prevent PG cluster double-counting
                val minColPos = members.minOfOrNull { it.groupPanelCol } ?: 0
                val minRowPos = members.minOfOrNull { it.groupPanelRow } ?: 0
                // Width spans from the leftmost column to the furthest right edge. For example,
                // walls at column 0 and column 1920, each 1920 wide, give 3840 - 0 = 3840.
                val grpW      = (members.maxOfOrNull { it.groupPanelCol + it.pixelWidth }  ?: 0) - minColPos
                val grpH      = (members.maxOfOrNull { it.groupPanelRow + it.pixelHeight } ?: 0) - minRowPos
                // When every member is empty, `members` is empty and both sizes are 0, so nothing
                // is emitted. This check also guarantees that `members.first()` below has an
                // element.
                if (grpW > 0 && grpH > 0) {
                    val name = members.firstOrNull { it.subgroupName.isNotEmpty() }?.subgroupName
                        ?: members.firstOrNull { it.groupName.isNotEmpty() }?.groupName
                        ?: screenDisplayName(members.first(), allWalls)
                    // Screens are laid side by side with no gap, so each x is the sum of the
                    // widths before it.
                    screens.add(ScreenEntry(name, xCursor, 0, grpW, grpH))
                    xCursor += grpW
                }
            }
            // A wall in a subgroup never falls through to the per-wall screen, even when its
            // subgroup produced no screen.
            continue
        }

        // PG cluster — one screen per processor group.
        if (gid != null) {
            // `add` returns false once a subgroup has already claimed this group.
            if (seenGIDs.add(gid)) {
                val members = walls.filter { it.processorGroupID?.toString() == gid && !it.isEmpty }
                // Prefer a member that carries the group name.
                val primary = members.firstOrNull { it.groupName.isNotEmpty() } ?: members.firstOrNull()
                if (primary != null) {
                    // A manual canvas size takes precedence. Otherwise the extent is measured from
                    // column 0, not from the smallest member column as it is for subgroups.
                    val nativeW = primary.manualCanvasWidth
                        ?: members.maxOfOrNull { it.groupPanelCol + it.pixelWidth }
                        ?: continue
                    val nativeH = primary.manualCanvasHeight
                        ?: members.maxOfOrNull { it.groupPanelRow + it.pixelHeight }
                        ?: continue
                    val name = primary.groupName.ifEmpty { screenDisplayName(primary, allWalls) }
                    screens.add(ScreenEntry(name, xCursor, 0, nativeW, nativeH))
                    xCursor += nativeW
                }
            }
            continue
        }

        // Grid / Unassigned screen — fall back to one screen per individual wall.
        val screenLabel = screenDisplayName(w, allWalls)
        val wallW = w.effectiveCanvasWidth
        val wallH = w.effectiveCanvasHeight
        screens.add(ScreenEntry(screenLabel, xCursor, 0, wallW, wallH))
        xCursor += wallW
    }

    // Composition big enough to hold all slices, and at least 1080 high.
    val compW = max(1, xCursor)
    val compH = run {
        // Every y is 0, so this is simply the tallest screen.
        val maxH = if (screens.isNotEmpty()) screens.maxOf { it.y + it.h } else 0
        maxOf(maxH, 1080)
    }

    // Ids come from one counter seeded with the current time. Screen, slice, hash and slice
    // uniqueId draw from it in that order, so reordering these calls changes which value each one
    // gets.
    val idCounter = Ref.LongRef()
    idCounter.element = System.currentTimeMillis()

    return buildString {
        appendLine("""<?xml version="1.0" encoding="utf-8"?>""")
        appendLine("""<XmlState name="${xmlEsc(projectName)}">""")
        appendLine("""\t<versionInfo name="Resolume Arena" majorVersion="7" minorVersion="23" microVersion="1" revision="49731"/>""")
        appendLine("""\t<ScreenSetup name="ScreenSetup">""")
        appendLine("""\t\t<Params name="ScreenSetupParams"/>""")
        appendLine("""\t\t<CurrentCompositionTextureSize width="$compW" height="$compH"/>""")
        appendLine("""\t\t<screens>""")

        for (se in screens) {
            val screenId = nextArenaId(idCounter)
            val sliceId  = nextArenaId(idCounter)
            val idHash   = nextArenaId(idCounter)
            val nv = xmlEsc(se.name)
            // Each screen gets a single slice covering its composition rect, with a bezier output warper.
            appendLine("""\t\t\t<Screen name="$nv" uniqueId="$screenId">""")
            appendLine("""
\t\t\t\t<Params name="Params">
\t\t\t\t\t<Param name="Name" T="STRING" default="" value="$nv"/>
\t\t\t\t\t<Param name="Enabled" T="BOOL" default="1" value="1"/>
\t\t\t\t\t<Param name="Hidden" T="BOOL" default="0" value="0"/>
\t\t\t\t</Params>""".trimIndent().prependIndent("\t\t\t\t"))
            appendLine("""
\t\t\t\t<slices uniqueId="$sliceId">
\t\t\t\t\t<Slice name="$nv Out" uniqueId="${nextArenaId(idCounter)}" hash="$idHash">
\t\t\t\t\t\t<Params name="Params">
\t\t\t\t\t\t\t<Param name="Name" T="STRING" default="" value="$nv Out"/>
\t\t\t\t\t\t\t<Param name="Enabled" T="BOOL" default="1" value="1"/>
\t\t\t\t\t\t\t<Param name="Bounds" T="RECT" default="0 0 0 0" value="${se.x} ${se.y} ${se.w} ${se.h}"/>
\t\t\t\t\t\t</Params>
\t\t\t\t\t\t<InputCrop name="InputCrop">
\t\t\t\t\t\t\t<Params name="Params">
\t\t\t\t\t\t\t\t<Param name="CropLeft"   T="FLOAT" default="0" value="0"/>
\t\t\t\t\t\t\t\t<Param name="CropTop"    T="FLOAT" default="0" value="0"/>
\t\t\t\t\t\t\t\t<Param name="CropRight"  T="FLOAT" default="1" value="1"/>
\t\t\t\t\t\t\t\t<Param name="CropBottom" T="FLOAT" default="1" value="1"/>
\t\t\t\t\t\t\t</Params>
\t\t\t\t\t\t</InputCrop>
\t\t\t\t\t\t<OutputWarper name="OutputWarper">
\t\t\t\t\t\t\t<vertices>
${arenaBezierVerts(se.w, se.h)}
\t\t\t\t\t\t\t</vertices>
\t\t\t\t\t\t</OutputWarper>
\t\t\t\t\t</Slice>
\t\t\t\t</slices>""".trimIndent().prependIndent("\t\t\t\t"))
            appendLine("""\t\t\t</Screen>""")
        }

        appendLine("""\t\t</screens>""")
        appendLine("""\t</ScreenSetup>""")
        appendLine("""</XmlState>""")
    }
}
