package com.lorlanix.ui.exports

import com.lorlanix.models.ScreenWall
import java.awt.Color
import kotlin.math.max

// ──────────────────────────────────────────────────────────────────────────
// Stills page drawing
// ──────────────────────────────────────────────────────────────────────────

private fun drawMgStillsPage(cv: PDFCanvas, walls: List<ScreenWall>, projectName: String, theme: MgTheme) {
    cv.pen = cv.margin
    val safe = sanitizeSvgName(projectName)

    // A wall counts as interpolated only when a manual canvas size is set and differs from the
    // native pixel size. A null override, or one equal to the native size, does not count. The
    // result decides whether the interpolated-canvas section below is drawn.
    val hasInterpolated = walls.any { wall ->
        val cw = wall.manualCanvasWidth; val ch = wall.manualCanvasHeight
        (cw != null && cw != wall.pixelWidth) || (ch != null && ch != wall.pixelHeight)
    }

    // Compute combined canvas dimensions
    val rGroups = buildSummaryGroups(walls)
    // Groups sit side by side on the combined canvas, so widths add up and the height is the
    // tallest group. For example, groups of 1920×1080 and 1280×720 give 3200×1080. With no walls
    // both stay 0, and the file name reads 0x0.
    var rTotalW = 0; var rMaxH = 0
    for (g in rGroups) { rTotalW += boundingPixelWidth(g); rMaxH = max(rMaxH, boundingPixelHeight(g)) }
    // This one name is reused in every instruction below, so all references in the text agree with
    // each other.
    val allScreensFile = "${safe}_ALL_SCREENS_${rTotalW}x${rMaxH}.svg"

    mgSectionHeader(cv, "STILLS & GRAPHICS: SVG FILE LAYOUT", "Affinity Designer · Photoshop · Illustrator", theme)

    mgBodyText(cv, "This bundle includes pixel-accurate SVG design canvases for each screen and a combined full-raster canvas. Each SVG is pre-sized to the exact native LED pixel dimensions: 1 px = 1 LED pixel. Use these as your design templates; do not resize or rescale the documents.", theme)
    cv.gap(10f)

    mgSubHeader(cv, "SVG Files Included", theme)
    mgBodyText(cv, "Per-screen SVGs are organized in named folders, one folder per standalone screen, one shared folder per combined group. Open an individual screen SVG for single-screen work at native resolution.", theme)
    mgBodyText(cv, "Full canvas: $allScreensFile, all screens side-by-side at their physical layout positions.", theme)
    cv.gap(10f)

    if (hasInterpolated) {
        mgSubHeader(cv, "Interpolated Canvas Screens", theme)
        mgBodyText(cv, "Some screens in this project use an interpolated (upscaled) canvas, the design canvas is larger than the screen's native LED resolution. The SVG canvas reflects the design (interpolated) size. Design at the full SVG canvas dimensions; your media server handles the scale-down to native LED resolution during playback.", theme)
        cv.gap(10f)
    }

    // ── Affinity Designer ─────────────────────────────────────────────────

    mgSubHeader(cv, "Affinity Designer", theme)

    mgStepHeader(cv, 1, "Per-Screen Export: Individual SVG File", theme)
    mgBodyText(cv, "Open the screen's SVG from its named folder. The canvas is already sized to the screen's exact native pixel dimensions.", theme)
    mgBodyText(cv, "File > Export > PNG > Area: Whole Document. Confirm the pixel dimensions match the native resolution. Export.", theme)
    cv.gap(8f)

    mgStepHeader(cv, 2, "Per-Screen Export: From Full Canvas SVG", theme)
    mgBodyText(cv, "Open $allScreensFile. In the Layers panel, click the named group for the screen you want to export.", theme)
    mgBodyText(cv, "File > Export > PNG > Area: Selection. Affinity Designer uses the group's clip bounds, exports at the exact screen dimensions.", theme)
    cv.gap(8f)

    mgStepHeader(cv, 3, "Full Raster Export", theme)
    mgBodyText(cv, "Open $allScreensFile. File > Export > PNG > Area: Whole Document.", theme)
    mgBodyText(cv, "Exports the entire combined canvas at full resolution, spanning all screens at their layout positions.", theme)
    cv.gap(14f)

    // ── Photoshop ─────────────────────────────────────────────────────────

    mgSubHeader(cv, "Photoshop", theme)

    mgStepHeader(cv, 4, "Per-Screen Export", theme)
    mgBodyText(cv, "Open the screen's SVG from its named folder. The canvas is already sized to the screen's native pixel dimensions.", theme)
    mgBodyText(cv, "File > Export > Export As > confirm Width and Height match the native resolution > Format: PNG. Export.", theme)
    mgBodyText(cv, "For gradient-heavy content: File > Export > Export As > Format: TIFF > Bit Depth: 16-bit. Reduces banding on LED panels.", theme)
    cv.gap(8f)

    mgStepHeader(cv, 5, "Full Raster Export", theme)
    mgBodyText(cv, "Open $allScreensFile. File > Export > Export As > confirm total raster dimensions > Format: PNG or TIFF 16-bit.", theme)
    cv.gap(14f)

    // ── Illustrator ───────────────────────────────────────────────────────

    mgSubHeader(cv, "Illustrator", theme)

    mgStepHeader(cv, 6, "Per-Screen Export", theme)
    mgBodyText(cv, "Open the screen's SVG from its named folder.", theme)
    mgBodyText(cv, "File > Export > Export As > Format: PNG > uncheck Use Artboards > Resolution: 72 PPI.", theme)
    mgBodyText(cv, "Confirm the pixel dimensions match the screen's native resolution. Export.", theme)
    mgBodyText(cv, "Note: LorlaNix SVG files do not include Illustrator artboards, always export the whole document, not as artboards.", theme)
    cv.gap(8f)

    mgStepHeader(cv, 7, "Full Raster Export", theme)
    mgBodyText(cv, "Open $allScreensFile. File > Export > Export As > Format: PNG > uncheck Use Artboards > Resolution: 72 PPI. Export.", theme)
    cv.gap(14f)

    // ── Export Settings Reference ─────────────────────────────────────────

    mgSubHeader(cv, "Export Settings Reference", theme)
    val pairs = listOf(
        "Format"        to "PNG (standard)  /  TIFF 16-bit (gradient-heavy content)",
        "Resolution"    to "72 PPI: 1 px = 1 LED pixel",
        "Color Space"   to "sRGB IEC61966-2.1",
        "Bit Depth"     to "8-bit PNG  /  16-bit TIFF for smooth gradients",
        "Color Profile" to "Embed sRGB"
    )
    mgCodeBox(cv, pairs, theme)
}

// ──────────────────────────────────────────────────────────────────────────
// Millumin page drawing
// ──────────────────────────────────────────────────────────────────────────

private fun drawMgMilluminPage(cv: PDFCanvas, walls: List<ScreenWall>, theme: MgTheme) {
    cv.pen = cv.margin

    mgSectionHeader(cv, "MILLUMIN PLAYBACK: MAC", "Setup & Playback Configuration", theme)

    mgBodyText(cv, "Millumin is the recommended playback software for LorlaNix projects on Mac. All export settings in this guide are optimised for Millumin's Preferences.", theme)
    cv.gap(8f)

    // Recommended codecs table
    mgSubHeader(cv, "Recommended Codecs", theme)
    mgTableHeaderLight(cv, listOf("Codec", "Use Case"))
    // The boolean in each pair is the shading flag, and it alternates from row to row.
    listOf(
        listOf("ProRes 422 HQ", "Standard, video, gradients, no alpha") to false,
        listOf("ProRes 4444",   "Only when content has alpha/transparency") to true,
        listOf("HAP Q",         "Still images with very high quality (GPU-decoded, CPU-light)") to false,
        listOf("PNG",           "Still images, maximum quality, no lossy compression") to true
    ).forEach { (cells, even) -> mgTableRowLight(cv, cells, even, listOf(0.4f, 0.6f)) }
    cv.gap(12f)

    // Numbered steps
    mgStepHeader(cv, 1, "Composition Resolution", theme)
    mgBodyText(cv, "Match the Millumin composition size to your LED canvas resolution. For combined screen groups,", theme)
    mgBodyText(cv, "use the canvas resolution from the Screen Layout table on the previous page.", theme)
    cv.gap(8f)

    mgStepHeader(cv, 2, "10-bit Output", theme)
    mgBodyText(cv, "In Millumin: Preferences > Display > Enable 10-bit output for connected LED processors. Essential", theme)
    mgBodyText(cv, "for gradient-heavy content to avoid color banding on-screen.", theme)
    cv.gap(8f)

    mgStepHeader(cv, 3, "Layer Organisation", theme)
    mgBodyText(cv, "Name layers to match screen names from your LorlaNix project file. Use Dashboard layers for screen-", theme)
    mgBodyText(cv, "specific media assignments.", theme)
    cv.gap(8f)

    mgStepHeader(cv, 4, "Frame Rate", theme)
    mgBodyText(cv, "Match the Millumin composition frame rate to your screen's refresh rate (Hz). Reference the canvases table below for each screen's exact fps. Millumin outputs sRGB by default, match the color profile of all exported assets.", theme)
    cv.gap(8f)

    mgStepHeader(cv, 5, "File Naming", theme)
    mgBodyText(cv, "Name media files using the pattern:  [ScreenName]_[WxH].mov, e.g. GP2.6_2304x1920.mov.", theme, mono = true)
    cv.gap(12f)

    mgSubHeader(cv, "Using SVG Files in Millumin", theme)
    mgBodyText(cv, "The SVG files in this bundle can be used directly in Millumin as still-image sources or as layout references when building your composition structure.", theme)
    cv.gap(6f)

    mgStepHeader(cv, 6, "Import SVG as a Media Source", theme)
    mgBodyText(cv, "Drag any SVG file from the SVG folder into Millumin's Media panel. Millumin renders SVGs at the document's native pixel dimensions, each per-screen SVG is already sized to that screen's exact LED resolution.", theme)
    mgBodyText(cv, "Assign the SVG to a column in your composition and route that column to the corresponding output surface for a pixel-perfect still frame.", theme)
    cv.gap(8f)

    mgStepHeader(cv, 7, "Assign Layers to Surfaces / Outputs", theme)
    mgBodyText(cv, "In Millumin: open the Surface Manager (Window > Surface Manager). Create one surface per screen using the resolutions from the Screen Layout table. Name each surface to match the screen name for easy reference.", theme)
    mgBodyText(cv, "In the composition, each column (layer) can be routed to a specific surface via the column's output assignment. Use the ALL_SCREENS SVG as a visual map, each named group in that file corresponds to a surface.", theme)
    mgBodyText(cv, "For combined screen groups processed as a single canvas, create one surface at the combined canvas resolution and route all layers for that group to it.", theme)
    cv.gap(12f)

    mgSubHeader(cv, "Performance Tips", theme)
    val tips = listOf(
        "Store media on internal SSD or fast external NVMe drive for best real-time playback performance.",
        "Use HAP Q codec for scenes with 4 or more simultaneous video layers: GPU-decoded, CPU-light.",
        "ProRes 4444 plays back in real-time on Apple Silicon Macs without needing hardware acceleration.",
        "Pre-render complex After Effects compositions before importing into Millumin.",
        "Keep individual comp resolutions as small as possible, use each screen's native resolution only."
    )
    // The box height is estimated as 12pt of padding plus 13pt per tip, so five tips give 12 + 5 ×
    // 13 = 77pt.
    val tipBg = Color(240, 240, 245)
    val boxH = 12f + tips.size * 13f
    // The box is painted before the bullets are written so the text lands on top of the fill.
    // saveState and restoreState keep the fill colour, stroke colour and line width from carrying
    // over into later drawing.
    cv.writer.directContent.run {
        saveState()
        setColorFill(tipBg)
        rectangle(cv.left, cv.bY(cv.pen, boxH), cv.contentW, boxH)
        fill()
        setColorStroke(Color(204, 204, 221)); setLineWidth(0.5f)
        // The same rectangle is issued a second time because fill() consumes the path, and the
        // border needs its own stroke pass.
        rectangle(cv.left, cv.bY(cv.pen, boxH), cv.contentW, boxH)
        stroke()
        restoreState()
    }
    // The pen starts 8pt into the box so the first bullet clears the top edge of the fill.
    cv.pen += 8f
    tips.forEach { tip -> mgBodyText(cv, "• $tip", theme) }
    // This adds 4pt of space after the last bullet.
    cv.pen += 4f
    cv.gap(12f)

    // Canvases table
    mgSubHeader(cv, "Your Project Canvases", theme)
    mgTableHeaderLight(cv, listOf("Screen", "Resolution", "FPS"))
    // This flag toggles after each row to alternate the row shading.
    var even = false
    // Rows come from the same grouping that sizes the combined SVG, so each row's resolution is
    // that group's bounding size.
    for (group in buildSummaryGroups(walls)) {
        // Any wall with a subgroupID makes the whole group a parent group. Its label is then taken
        // from the first non-empty subgroupName, then the first non-empty groupName, then
        // "Combined".
        val isParent = group.any { it.subgroupID != null }
        val bW = boundingPixelWidth(group)
        val bH = boundingPixelHeight(group)
        val name = if (isParent)
            group.firstOrNull { it.subgroupName.isNotEmpty() }?.subgroupName
                ?: group.firstOrNull { it.groupName.isNotEmpty() }?.groupName ?: "Combined"
        else if (group.size > 1)
            group.firstOrNull { it.groupName.isNotEmpty() }?.groupName
                ?: group.firstOrNull { it.name.isNotEmpty() }?.name ?: "Combined"
        else group.first().name.ifEmpty { group.first().productShortName }
        // The first wall's frequency stands for the whole group. The label falls back to "60" when
        // the group is empty or the frequency is null.
        val hz = group.firstOrNull()?.frequency?.hzLabel ?: "60"
        // The column fractions add up to 1.0 (0.35 + 0.40 + 0.25) so the table fills the content
        // width.
        mgTableRowLight(cv, listOf(name, "${bW}×${bH}", "$hz fps"), even, listOf(0.35f, 0.40f, 0.25f))
        even = !even
    }
}
