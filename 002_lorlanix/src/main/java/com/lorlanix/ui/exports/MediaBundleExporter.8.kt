package com.lorlanix.ui.exports

import com.lorlanix.models.ScreenWall
import java.awt.Color

// ══════════════════════════════════════════════════════════════════════════════
// After Effects / Motion Graphics pages
// ══════════════════════════════════════════════════════════════════════════════

private fun drawMgAfterEffectsPage(
    cv: PDFCanvas,
    walls: List<ScreenWall>,
    projectName: String,
    theme: MgTheme,
    showGapNote: Boolean,
    layoutMode: ContentLayoutExportMode,
) {
    // The pen is the vertical cursor for this page and grows downward with every gap and label. It
    // restarts at the margin so the page does not inherit the previous page's position.
    cv.pen = cv.margin
    // The name is sanitized once and reused in every file name shown on the page, so all
    // references agree.
    val safe = sanitizeSvgName(projectName)

    // Full canvas: summed group widths, tallest group height
    val (aeFullW, aeFullH) = buildSummaryGroups(walls).let { groups ->
        var tw = 0
        // Groups are laid side by side for the AE canvas, so widths add and only the tallest
        // height counts. For example, groups of 1920×1080 and 3840×2160 give a 5760×2160 canvas.
        var mh = 0
        for (group in groups) {
            tw += boundingPixelWidth(group)
            mh = maxOf(mh, boundingPixelHeight(group))
        }
        tw to mh
    }

    // ── Section header ───────────────────────────────────────────────────────
    mgSectionHeader(cv, "AFTER EFFECTS / MOTION GRAPHICS", "Composition Structure", theme)

    cv.gap(8f)
    mgBodyText(cv, "The JSX script creates two main folders in your After Effects project:", theme)
    cv.gap(10f)

    // Folder diagram
    val cb = cv.writer.directContent

    val treeX = cv.left + 12f
    // Each line advances the pen by hand because label() draws at the given position without
    // moving it.
    cv.label("📁  Design Content Here", treeX, cv.pen, 9.5f, true, mgTextDark)
    cv.pen += 14f
    cv.label("📁  Content Layout for Export", treeX, cv.pen, 9.5f, true, mgTextDark)
    cv.pen += 18f

    // ── Step 1: Run the Script ────────────────────────────────────────────────
    mgStepHeader(cv, 1, "Run the JSX Script", theme)
    mgBodyText(
        cv,
        "In After Effects:  File › Scripts › Run Script File › select ${safe}_AE.jsx.  The script automatically sets the project to 32-bit float color depth.",
        theme
    )
    cv.gap(10f)

    // ── Step 2: Color Depth ───────────────────────────────────────────────────
    mgStepHeader(cv, 2, "Project Color Depth: 32-bit Float", theme)
    mgBodyText(
        cv,
        "Verify:  File › Project Settings › Color › Depth: 32 bits per channel (float).  This is set automatically by the JSX script. 32-bit ensures gradients and blending use full precision,file size is unaffected since ProRes encodes at a fixed rate regardless of internal bit depth.",
        theme
    )
    cv.gap(10f)

    // ── Step 3: Understand the Structure ─────────────────────────────────────
    mgStepHeader(cv, 3, "Understand the Structure", theme)

    when (layoutMode) {
        ContentLayoutExportMode.FULL_RASTER -> {
            mgBodyText(
                cv,
                "SVG reference:  ${safe}_ALL_SCREENS.svg  (${aeFullW}×${aeFullH} px)  is the single design canvas for all screens. Named layer groups mark each screen's region within the full canvas.",
                theme
            )
            cv.gap(4f)
            mgBodyText(
                cv,
                "[ Design Content Here ], one master comp spanning all screens at their physical layout positions. Region guides mark each screen's boundary within the full canvas.",
                theme
            )
            cv.gap(4f)
            mgBodyText(
                cv,
                "[ Content Layout for Export ], one export comp per screen at that screen's native resolution, each automatically slicing and scaling its region from the master comp. Render these for playback delivery. Do not design in them.",
                theme
            )
        }
        ContentLayoutExportMode.PER_SCREEN -> {
            mgBodyText(
                cv,
                "SVG reference:  ${safe}_ALL_SCREENS.svg  shows all screens at correct layout positions within a single raster composition. Per-screen breakout SVGs are also included, one per standalone screen, and one per individual screen within combined groups.",
                theme
            )
            cv.gap(4f)
            mgBodyText(
                cv,
                "[ Design Content Here ], one design comp per standalone screen, and one per individual screen within combined groups. This is where you create all artwork.",
                theme
            )
            cv.gap(4f)
            mgBodyText(
                cv,
                "[ Content Layout for Export ], mirrors every design comp at native resolution. Render these comps for playback delivery. Do not design in them, they update automatically.",
                theme
            )
            cv.gap(6f)
            // Groups are rebuilt here from the same walls, so the order matches the canvas totals
            // computed at the top.
            val summaryGroups = buildSummaryGroups(walls)
            summaryGroups.forEach { group ->
                val isParent = group.any { it.subgroupID != null }
                // Parent groups prefer the subgroup name, then the group name, then "Combined".
                // Multi-wall groups fall back to the first non-empty screen name instead. A single
                // wall gets null, which marks it as standalone below.
                val groupName = when {
                    isParent -> group.firstOrNull { it.subgroupName.isNotEmpty() }?.subgroupName
                        ?: group.firstOrNull { it.groupName.isNotEmpty() }?.groupName ?: "Combined"
                    group.size > 1 -> group.firstOrNull { it.groupName.isNotEmpty() }?.groupName
                        ?: group.firstOrNull { it.name.isNotEmpty() }?.name ?: "Combined"
                    else -> null
                }
                // List each member screen (standalone screens use their canvas size)
                group.forEach { wall ->
                    val sn = wall.name.ifEmpty { wall.productShortName }
                    // Grouped members always report their raw pixel size. Only standalone screens
                    // honour a manual canvas override, which matches the comment above.
                    val entry = if (groupName != null) {
                        "${groupName}_${sn}_design:  ${wall.pixelWidth}×${wall.pixelHeight} px"
                    } else {
                        val w = wall.manualCanvasWidth ?: wall.pixelWidth
                        val h = wall.manualCanvasHeight ?: wall.pixelHeight
                        "${sn}_design:  ${w}×${h} px"
                    }
                    // The bullet list is indented 24 pt, further than the 12 pt folder tree above,
                    // so it reads as nested under the step text.
                    cv.label("•  $entry", cv.left + 24f, cv.pen, 9f, false, Color(68, 68, 85), true)
                    cv.pen += 13f
                }
            }
        }
        ContentLayoutExportMode.PER_SCREEN_AND_PARTS -> {
            mgBodyText(
                cv,
                "SVG reference:  ${safe}_ALL_SCREENS.svg  shows the full layout. Per-screen breakouts include one SVG per standalone screen, one per combined group, and one per individual screen within each group.",
                theme
            )
            cv.gap(4f)
            mgBodyText(
                cv,
                "[ Design Content Here ], contains a group-level comp per combined group (for spanning content), plus individual member comps for each screen within that group, and standalone screen comps for non-grouped screens.",
                theme
            )
            cv.gap(4f)
            mgBodyText(
                cv,
                "[ Content Layout for Export ], one export comp per screen at native resolution. Render these for playback. Do not design in them, they update automatically.",
                theme
            )
            cv.gap(6f)
            val summaryGroups = buildSummaryGroups(walls)
            summaryGroups.forEach { group ->
                val isParent = group.any { it.subgroupID != null }
                val bW = boundingPixelWidth(group)
                val bH = boundingPixelHeight(group)
                val groupName = when {
                    isParent -> group.firstOrNull { it.subgroupName.isNotEmpty() }?.subgroupName
                        ?: group.firstOrNull { it.groupName.isNotEmpty() }?.groupName ?: "Combined"
                    group.size > 1 -> group.firstOrNull { it.groupName.isNotEmpty() }?.groupName
                        ?: group.firstOrNull { it.name.isNotEmpty() }?.name ?: "Combined"
                    else -> null
                }
                if (groupName != null) {
                    // Group-level comp
                    val gW = group.firstOrNull { !it.isEmpty() }?.manualCanvasWidth ?: bW
                    val gH = group.firstOrNull { !it.isEmpty() }?.manualCanvasHeight ?: bH
                    cv.label(
                        "•  ${groupName}_design (${if (isParent) "parent group" else "group"}):  ${gW}×${gH} px",
                        cv.left + 24f, cv.pen, 9f, false, Color(68, 68, 85), true
                    )
                    cv.pen += 13f
                    // Member comps
                    group.forEach { wall ->
                        val sn = wall.name.ifEmpty { wall.productShortName }
                        // Member rows use a smaller font, a lighter colour and a 12 pt step, so
                        // they read as children of the group line above.
                        cv.label(
                            "   ↳  ${groupName}_${sn}_design (member):  ${wall.pixelWidth}×${wall.pixelHeight} px",
                            cv.left + 24f, cv.pen, 8.5f, false, Color(85, 85, 102), true
                        )
                        cv.pen += 12f
                    }
                } else {
                    // Standalone
                    val wall = group.first()
                    val w = wall.manualCanvasWidth ?: wall.pixelWidth
                    val h = wall.manualCanvasHeight ?: wall.pixelHeight
                    val sn = wall.name.ifEmpty { wall.productShortName }
                    cv.label(
                        "•  ${sn}_design:  ${w}×${h} px",
                        cv.left + 24f, cv.pen, 9f, false, Color(68, 68, 85), true
                    )
                    cv.pen += 13f
                }
            }
        }
    }
    cv.gap(10f)

    // ── Step 4: Create Your Motion Graphics ──────────────────────────────────
    mgStepHeader(cv, 4, "Create Your Motion Graphics", theme)

    when (layoutMode) {
        ContentLayoutExportMode.FULL_RASTER -> {
            mgBodyText(
                cv,
                "Open ${safe}_full_raster from [ Design Content Here ]. The canvas is ${aeFullW}×${aeFullH} px, covering the entire physical rig. Use the ALL_SCREENS.svg as a visual reference for exact screen positions.",
                theme
            )
            cv.gap(4f)
            mgBodyText(
                cv,
                "Use View › Show Guides (⌘;) to see each screen's region boundary. Design content across the full canvas, the export comps in [ Content Layout for Export ] slice each screen's region at render time.",
                theme
            )
            // The gap note needs both the caller's flag and at least one wall with a processor
            // group. Without grouped screens there are no inter-screen gaps to explain.
            if (showGapNote && walls.any { it.processorGroupID != null }) {
                cv.gap(4f)
                mgBodyText(
                    cv,
                    "Black areas between screen regions represent physical gaps. Content placed in gap areas will not appear on any screen, use them as breathing room or for parallax effects.",
                    theme
                )
            }
            cv.gap(4f)
            mgBodyText(
                cv,
                "When rendering, add each comp from [ Content Layout for Export ] to the Render Queue individually. Each exports at that screen's native resolution.",
                theme
            )
        }
        ContentLayoutExportMode.PER_SCREEN -> {
            mgBodyText(
                cv,
                "Open [ScreenName]_design from [ Design Content Here ]. Design at the comp's native resolution, the export comp in [ Content Layout for Export ] reflects your work automatically.",
                theme
            )
            // This note depends only on grouped walls existing, not on showGapNote. It names the
            // comps for grouped screens, which exist whether or not gaps are noted.
            if (walls.any { it.processorGroupID != null }) {
                cv.gap(4f)
                mgBodyText(
                    cv,
                    "For screens within combined groups, open [GroupName]_[ScreenName]_design. Use the ALL_SCREENS_Canvas.svg as a positional reference to see how each screen relates to the full layout.",
                    theme
                )
            }
            if (showGapNote && walls.any { it.processorGroupID != null }) {
                cv.gap(4f)
                mgBodyText(
                    cv,
                    "Refer to the all-screens canvas to understand gap areas between screens. These are physical gaps, no screen output occupies those pixels.",
                    theme
                )
            }
        }
        ContentLayoutExportMode.PER_SCREEN_AND_PARTS -> {
            mgBodyText(
                cv,
                "For spanning content across a combined group:  open [GroupName]_design. The canvas covers the full combined width; region guides show each member screen's boundary. Use the ALL_SCREENS.svg as a positional reference.",
                theme
            )
            cv.gap(4f)
            mgBodyText(
                cv,
                "For screen-specific artwork within a combined group:  open [GroupName]_[ScreenName]_design. Design at that screen's native resolution; the export comp for that screen links to it automatically.",
                theme
            )
            cv.gap(4f)
            mgBodyText(
                cv,
                "For standalone screens:  open [ScreenName]_design and design at native resolution.",
                theme
            )
            if (showGapNote && walls.any { it.processorGroupID != null }) {
                cv.gap(4f)
                mgBodyText(
                    cv,
                    "Black areas between screen regions in group-level comps represent physical gaps. Treat them as intentional negative space.",
                    theme
                )
            }
        }
    }
    cv.gap(10f)

    // ── Step 5: Use the Guides ────────────────────────────────────────────────
    mgStepHeader(cv, 5, "Screen Guides", theme)
    mgBodyText(
        cv,
        "Each composition has center guides pre-set. View › Show Guides  (⌘;)  to toggle visibility.",
        theme
    )
    cv.gap(10f)

    // ── Step 6: Render Settings ───────────────────────────────────────────────
    mgStepHeader(cv, 6, "Export Settings", theme)
    cv.gap(6f)
    val settingsRows = listOf(
        "AE Project" to "32-bit float  (File › Project Settings › Color › Depth)",
        "Codec" to "Apple ProRes 422 HQ, standard, no alpha",
        "Alpha" to "Apple ProRes 4444, only when content has transparency",
        "Color Space" to "sRGB IEC61966-2.1",
        "Frame Rate" to "Match screen Hz (typically 60 fps)",
        "Audio" to "AAC 48 kHz / 320 kbps   or   PCM 16-bit 48 kHz stereo",
        "Loudness" to "-18 LUFS integrated  |  -1 dBTP true peak",
        "File Name" to "[ScreenName]_[WxH].mov"
    )
    // The key column takes 28% of the content width. Values start 6 pt past it, matching the key's
    // own 6 pt inset.
    val labelW = cv.contentW * 0.28f
    settingsRows.forEachIndexed { i, (k, v) ->
        val rowH = 16f
        // Even and odd rows alternate between two light greys by index.
        val bg = if (i % 2 == 0) Color(245, 245, 248) else Color(235, 235, 240)
        // The fill colour is set inside saveState/restoreState so it does not leak into the labels
        // drawn next. The background must be drawn before the labels, or it would cover them.
        cb.run {
            saveState(); setColorFill(bg)
            rectangle(cv.left, cv.bY(cv.pen, rowH), cv.contentW, rowH); fill(); restoreState()
        }
        // Text sits 3 pt below the row top, inside the 16 pt band.
        cv.label(k, cv.left + 6f, cv.pen + 3f, 8f, true, mgTextDark)
        cv.label(v, cv.left + labelW + 6f, cv.pen + 3f, 8f, false, mgTextDark)
        // The pen moves down by exactly one row height, so bands touch with no gap between them.
        cv.pen += rowH
    }
    cv.gap(12f)

    // ── Composition Reference table ───────────────────────────────────────────
    mgSubHeader(cv, "Composition Reference", theme)
    mgTableHeaderLight(cv, listOf("Screen", "Resolution", "FPS", "Codec"))
    // This toggles once per summary group, so shading alternates by table row and not by wall.
    var alt = false
    buildSummaryGroups(walls).forEach { group ->
        val isParent = group.any { it.subgroupID != null }
        val bW = boundingPixelWidth(group)
        val bH = boundingPixelHeight(group)
        // This mirrors the naming in step 3, except a standalone row gets the screen's own name
        // instead of null. The table needs a label for every row.
        val name = when {
            isParent -> group.firstOrNull { it.subgroupName.isNotEmpty() }?.subgroupName
                ?: group.firstOrNull { it.groupName.isNotEmpty() }?.groupName ?: "Combined"
            group.size > 1 -> group.firstOrNull { it.groupName.isNotEmpty() }?.groupName
                ?: group.firstOrNull { it.name.isNotEmpty() }?.name ?: "Combined"
            else -> group.first().let { it.name.ifEmpty { it.productShortName } }
        }
        // This uses the same size rule as the group-level comp in step 3. For a standalone wall,
        // the bounding box is that wall alone, so a manual canvas still wins.
        val compW = group.firstOrNull { !it.isEmpty() }?.manualCanvasWidth ?: bW
        val compH = group.firstOrNull { !it.isEmpty() }?.manualCanvasHeight ?: bH
        // The first wall's frequency label stands for the whole group. The value falls back to
        // "60" when there is none.
        val fps = group.firstOrNull()?.frequency?.hzLabel ?: "60"
        mgTableRowLight(
            cv,
            listOf(name, "$compW×$compH", "$fps fps", "ProRes 422 HQ"),
            alt
        )
        alt = !alt
    }
}
