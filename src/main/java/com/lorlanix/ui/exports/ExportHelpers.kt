/*
 * Builds the project's export documents from the active walls: a screen-setup XML, a single layout
 * SVG, a composition script in JavaScript and a set of SVG artboards. The suspend entry points
 * build a document on Dispatchers.IO, then ask for a file or folder and write it there. The XML
 * and SVG builders walk the walls in order and form blocks: walls sharing a subgroup ID make one
 * block, then walls sharing a processor group ID, then each remaining wall alone. Seen-ID sets let
 * each block appear only once. The script builder groups by processor group only. Blocks sit side
 * by side, each moving a running x offset by its width. Names come from screenDisplayName over all
 * of the project's walls.
 */
package com.lorlanix.ui.exports

import com.lorlanix.models.BigTrianglePosition
import com.lorlanix.models.CornerPosition
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.TrianglePosition
import com.lorlanix.models.activeFixtures
import com.lorlanix.models.bigTriangleSpots
import com.lorlanix.models.canvasColSpacingX
import com.lorlanix.models.canvasRemapPixelHeight
import com.lorlanix.models.canvasRemapPixelWidth
import com.lorlanix.models.canvasRowSpacingY
import com.lorlanix.models.canvasSplitCols
import com.lorlanix.models.canvasSplitRows
import com.lorlanix.models.cornerSpots
import com.lorlanix.models.effectiveCanvasHeight
import com.lorlanix.models.effectiveCanvasWidth
import com.lorlanix.models.groupCanvasY
import com.lorlanix.models.hasCanvasRemap
import com.lorlanix.models.manualCanvasHeight
import com.lorlanix.models.manualCanvasOffsetX
import com.lorlanix.models.manualCanvasOffsetY
import com.lorlanix.models.manualCanvasWidth
import com.lorlanix.models.triangleSpots
import com.lorlanix.ui.screenDisplayName
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.time.LocalDate
import java.util.Locale
import javax.swing.JFileChooser
import kotlin.jvm.internal.Ref
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Name of the default logo resource. */
fun defaultLogoResourceName(): String = "primary_logo.png"

/**
 * Aspect ratio (width / height) of the canvas that holds every non-empty wall.
 * Falls back to 1 when there are no such walls or the height is zero.
 */
fun producerCanvasAspectRatio(walls: List<ScreenWall>): Float {
    // Only non-empty walls count; with none left the ratio is 1.
    val active = walls.filter { !it.isEmpty }
    if (active.isEmpty()) return 1f
    // The extents are the furthest right and bottom edges measured from 0, using the positions
    // effCol and effRow give. For example, two 1920 × 1080 walls at x 0 and x 1920 give 3840 /
    // 1080 ≈ 3.56.
    val maxX = active.maxOf { effCol(it) + it.pixelWidth }
    val maxY = active.maxOf { effRow(it) + it.pixelHeight }
    // Guards the division: a zero height would otherwise make the ratio infinite.
    if (maxY <= 0) return 1f
    return maxX.toFloat() / maxY.toFloat()
}

/**
 * Does all its work on Dispatchers.IO. When no active wall is non-empty it returns without showing
 * a dialog.
 */
suspend fun exportResolumeArena(store: ProjectStore) {
    withContext(Dispatchers.IO) {
        val active = store.activeWalls.filter { !it.isEmpty }
        if (active.isEmpty()) return@withContext
        val projectName = store.projectName.value

        // The XML is built before the dialog opens. It receives every wall of the project, so the
        // "Screen N" fallback names count places in the whole project, not only the exported
        // walls.
        val xml = buildArenaXML(active, projectName, store.walls.value)

        // A null Frame gives the save dialog no owner window; the suggested name is the sanitized
        // project name plus a fixed suffix.
        val dialog = FileDialog(null as Frame?, "Save Resolume Arena Output", FileDialog.SAVE)
        dialog.file = "${sanitizeFilename(projectName)}_ArenaOutput.xml"
        dialog.isVisible = true
        // AWT leaves file null when the dialog is cancelled, which ends the export without
        // writing.
        val filename = dialog.file ?: return@withContext
        val target = File(dialog.directory, filename)
        // Appends ".xml" when the chosen name lacks it. The check is case-sensitive, so
        // "Setup.XML" becomes "Setup.XML.xml".
        val finalTarget = if (target.name.endsWith(".xml")) target else File(target.parent, "${target.name}.xml")
        // Kotlin's writeText uses UTF-8, matching the encoding the XML header declares, and
        // replaces any existing file.
        finalTarget.writeText(xml)
    }
}

/** Geometry of a single screen region within an artboard */
private data class SvgRegion(
    val wall: ScreenWall,
    val nativeW: Int,
    val nativeH: Int,
    val nativeOffX: Int,
    val nativeOffY: Int,
    val designOffX: Int,
    val designOffY: Int,
    val designW: Int,
    val designH: Int,
    val scale: Double,
)

/**
 * A named display unit: its screen regions, the artboard size and the raster size.
 */
private data class SvgDisplayUnit(
    val name: String,
    val regions: List<SvgRegion>,
    val artboardW: Int,
    val artboardH: Int,
    val rasterW: Int,
    val rasterH: Int,
    val isMixed: Boolean,
)

/**
 * Built only by cornerPx and read by jsxSpecialFixtures. Every value is in the wall's pixels,
 * measured from the wall's top-left corner.
 */
private data class CornerPx(val x: Int, val y: Int, val h: Int, val r: Int, val topY: Int)

/**
 * Build a Resolume Arena screen-setup XML.
 *
 * Emits one `<Screen>` with a single `<Slice>` per Input subgroup, per processor group, or per
 * remaining wall. Screens are placed side by side along the top row of the composition.
 */
internal fun buildArenaXML(
    walls:       List<ScreenWall>,
    projectName: String,
    allWalls:    List<ScreenWall> = emptyList(),
): String {
    /**
     * One composition rectangle per emitted screen; y is always 0 because screens only ever line
     * up along the top row.
     */
    data class ScreenEntry(val name: String, val x: Int, val y: Int, val w: Int, val h: Int)

    val screens     = mutableListOf<ScreenEntry>()
    val seenSIDs    = mutableSetOf<String>()
    val seenGIDs    = mutableSetOf<String>()
    /**
     * Left edge of the next screen; each added screen moves it on by its width, so screens never
     * overlap.
     */
    var xCursor     = 0

    for (w in walls) {
        // IDs are compared as strings throughout, in the seen sets and in the member filters
        // alike.
        val sid = w.subgroupID?.toString()
        val gid = w.processorGroupID?.toString()

        // Composite / Grid screen — iterate by Input subgroup.
        if (sid != null) {
            // Deduplicate by subgroup ID so we emit one screen per subgroup.
            if (seenSIDs.add(sid)) {
                // The members are taken from the whole list, not only from walls after this one,
                // so the first wall of a subgroup brings in all its members.
                val members      = walls.filter { it.subgroupID?.toString() == sid && !it.isEmpty }
                val memberGroups = members.mapNotNull { it.processorGroupID?.toString() }.toSet()
                // For example, if a subgroup holds walls of processor group G, a later wall of G
                // that has no subgroup finds G already seen and adds nothing.
                seenGIDs.addAll(memberGroups)   // prevent PG cluster double-counting
                // The bounding box is measured from the members' smallest grid position. Members
                // at col 0 (1920 wide) and col 1920 (1280 wide) give grpW = 3200 - 0 = 3200.
                val minColPos = members.minOfOrNull { it.groupPanelCol } ?: 0
                val minRowPos = members.minOfOrNull { it.groupPanelRow } ?: 0
                val grpW      = (members.maxOfOrNull { it.groupPanelCol + it.pixelWidth }  ?: 0) - minColPos
                val grpH      = (members.maxOfOrNull { it.groupPanelRow + it.pixelHeight } ?: 0) - minRowPos
                // A zero-sized subgroup adds no screen and leaves the cursor where it was, but its
                // ID stays seen, so it is not retried.
                if (grpW > 0 && grpH > 0) {
                    // Name order: the first non-empty subgroup name, then the first non-empty
                    // group name, then the display name of the first member.
                    val name = members.firstOrNull { it.subgroupName.isNotEmpty() }?.subgroupName
                        ?: members.firstOrNull { it.groupName.isNotEmpty() }?.groupName
                        ?: screenDisplayName(members.first(), allWalls)
                    screens.add(ScreenEntry(name, xCursor, 0, grpW, grpH))
                    xCursor += grpW
                }
            }
            // Keeps a subgroup wall from also being emitted as a group screen or a single screen.
            continue
        }

        // PG cluster — one screen per processor group.
        if (gid != null) {
            // Only the first wall of a group emits its screen; later members fall through to the
            // continue below.
            if (seenGIDs.add(gid)) {
                val members = walls.filter { it.processorGroupID?.toString() == gid && !it.isEmpty }
                // Prefer a member that carries the group name.
                val primary = members.firstOrNull { it.groupName.isNotEmpty() } ?: members.firstOrNull()
                // primary is null only when every member of the group is empty, in which case the
                // group adds nothing.
                if (primary != null) {
                    // A manual canvas width on the primary wins. Otherwise the width is the
                    // furthest right edge measured from 0, not from the smallest column, so any
                    // gap left of the first wall is part of the screen.
                    val nativeW = primary.manualCanvasWidth
                        ?: members.maxOfOrNull { it.groupPanelCol + it.pixelWidth }
                        ?: continue
                    val nativeH = primary.manualCanvasHeight
                        ?: members.maxOfOrNull { it.groupPanelRow + it.pixelHeight }
                        ?: continue
                    // Uses the group name, else the primary's display name; the fallback to member
                    // wall names that the other builders use is not applied here.
                    val name = primary.groupName.ifEmpty { screenDisplayName(primary, allWalls) }
                    screens.add(ScreenEntry(name, xCursor, 0, nativeW, nativeH))
                    xCursor += nativeW
                }
            }
            continue
        }

        // Grid / Unassigned screen — fall back to one screen per individual wall.
        val screenLabel = screenDisplayName(w, allWalls)
        // A lone wall uses its effective canvas size rather than its raw pixel size.
        val wallW = w.effectiveCanvasWidth
        val wallH = w.effectiveCanvasHeight
        screens.add(ScreenEntry(screenLabel, xCursor, 0, wallW, wallH))
        xCursor += wallW
    }

    // Composition big enough to hold all slices, and at least 1080 high.
    val compW = max(1, xCursor)
    /**
     * The composition height is the tallest screen, but never below 1080. Screens 720 and 960 high
     * give 1080; a 2160-high screen gives 2160. The width is at least 1.
     */
    val compH = run {
        val maxH = if (screens.isNotEmpty()) screens.maxOf { it.y + it.h } else 0
        maxOf(maxH, 1080)
    }

    /**
     * The counter is seeded with the current time in milliseconds, so two exports get different
     * IDs. Each screen takes four in a row, in this order: screen, slice list, hash, then the
     * slice's own ID inside the template.
     */
    val idCounter = Ref.LongRef()
    idCounter.element = System.currentTimeMillis()

    return buildString {
        appendLine("""<?xml version="1.0" encoding="utf-8"?>""")
        // Every name placed in an attribute goes through xmlEsc, since a quote or an ampersand in
        // a project or screen name would break the XML.
        appendLine("""<XmlState name="${xmlEsc(projectName)}">""")
        appendLine("""	<versionInfo name="Resolume Arena" majorVersion="7" minorVersion="23" microVersion="1" revision="49731"/>""")
        appendLine("""	<ScreenSetup name="ScreenSetup">""")
        appendLine("""		<Params name="ScreenSetupParams"/>""")
        // The texture size is the composition computed above, which every slice's Bounds must fit
        // inside.
        appendLine("""		<CurrentCompositionTextureSize width="$compW" height="$compH"/>""")
        appendLine("""		<screens>""")

        for (se in screens) {
            val screenId = nextArenaId(idCounter)
            val sliceId  = nextArenaId(idCounter)
            val idHash   = nextArenaId(idCounter)
            // Escaped once here and reused for the screen name, the slice name and their Name
            // params.
            val nv = xmlEsc(se.name)
            // Each screen gets a single slice covering its composition rect, with a bezier output warper.
            appendLine("""			<Screen name="$nv" uniqueId="$screenId">""")
            // trimIndent strips the template's common leading tabs, and prependIndent then sets
            // them to the depth of the enclosing Screen tag.
            appendLine("""
				<Params name="Params">
					<Param name="Name" T="STRING" default="" value="$nv"/>
					<Param name="Enabled" T="BOOL" default="1" value="1"/>
					<Param name="Hidden" T="BOOL" default="0" value="0"/>
				</Params>""".trimIndent().prependIndent("				"))
            // Bounds are "x y width height" in composition pixels. The input crop spans the full 0
            // to 1 range, so each slice shows its whole input rect. The vertex lines are
            // interpolated before trimIndent runs, so they are re-indented along with the tags
            // around them.
            appendLine("""
				<slices uniqueId="$sliceId">
					<Slice name="$nv Out" uniqueId="${nextArenaId(idCounter)}" hash="$idHash">
						<Params name="Params">
							<Param name="Name" T="STRING" default="" value="$nv Out"/>
							<Param name="Enabled" T="BOOL" default="1" value="1"/>
							<Param name="Bounds" T="RECT" default="0 0 0 0" value="${se.x} ${se.y} ${se.w} ${se.h}"/>
						</Params>
						<InputCrop name="InputCrop">
							<Params name="Params">
								<Param name="CropLeft"   T="FLOAT" default="0" value="0"/>
								<Param name="CropTop"    T="FLOAT" default="0" value="0"/>
								<Param name="CropRight"  T="FLOAT" default="1" value="1"/>
								<Param name="CropBottom" T="FLOAT" default="1" value="1"/>
							</Params>
						</InputCrop>
						<OutputWarper name="OutputWarper">
							<vertices>
${arenaBezierVerts(se.w, se.h)}
							</vertices>
						</OutputWarper>
					</Slice>
				</slices>""".trimIndent().prependIndent("				"))
            appendLine("""			</Screen>""")
        }

        // The closing tags mirror the opening ones in reverse order.
        appendLine("""		</screens>""")
        appendLine("""	</ScreenSetup>""")
        appendLine("""</XmlState>""")
    }
}

/** The next id of the Arena setup's single counter (each call moves it on by one). */
private fun nextArenaId(counter: Ref.LongRef): Long = counter.element++

/**
 * The control points of a slice's bezier output warper: a 4 × 4 grid spread evenly over the
 * [w] × [h] slice, row by row (an unwarped output), one `<v>` per line at the vertices' depth.
 */
private fun arenaBezierVerts(w: Int, h: Int): String =
    (0..3).flatMap { r -> (0..3).map { c -> c * w / 3.0 to r * h / 3.0 } }
        .joinToString("\n") { (x, y) -> "\t".repeat(8) + "<v x=\"${arenaNum(x)}\" y=\"${arenaNum(y)}\"/>" }

/** A coordinate as Arena writes it: whole numbers bare, others with a point (any locale). */
private fun arenaNum(v: Double): String = if (v % 1.0 == 0.0) v.toLong().toString() else String.format(Locale.ROOT, "%.4f", v)

// ── Layout SVG ───────────────────────────────────────────────────────────────

suspend fun exportLayoutSVG(store: ProjectStore) {
    // Same flow as the screen-setup export: work on Dispatchers.IO, and nothing happens when there
    // are no non-empty active walls.
    withContext(Dispatchers.IO) {
        val walls = store.activeWalls.filter { !it.isEmpty }
        if (walls.isEmpty()) return@withContext
        val projectName = store.projectName.value
        // Built before the dialog opens, using every wall of the project for the fallback names.
        val svg = buildLayoutSVG(walls, projectName, store.walls.value)
        val fd = FileDialog(null as java.awt.Frame?, "Save SVG Layout", FileDialog.SAVE)
        fd.file = "${sanitizeFilename(projectName)}_layout.svg"
        fd.isVisible = true
        // A cancelled dialog leaves file null, and nothing is written.
        if (fd.file != null) {
            // Adds ".svg" when the chosen name does not end with it (case-sensitive), then writes
            // UTF-8 text over any existing file.
            val dest = File(fd.directory, fd.file)
            (if (dest.name.endsWith(".svg")) dest else File(dest.parent, "${dest.name}.svg")).writeText(svg)
        }
    }
}

/**
 * Draws one translucent rectangle per wall, with the wall's name and its pixel size, on a dark
 * canvas. The canvas is as wide as the final x offset and as tall as the lowest slot edge.
 */
internal fun buildLayoutSVG(
    walls: List<ScreenWall>,
    projectName: String,
    allWalls: List<ScreenWall> = emptyList()
): String {
    // Coordinate space: blocks are laid out left→right, each advancing xOffset by its width.
    // Walls in an explicit subgroup: placed by groupPanelCol/Row relative to the subgroup's bounding box.
    // Walls in an explicit group (no subgroup): placed by groupPanelCol/Row offset by xOffset.
    // Auto-placed walls: extend the coordinate space in row 0.
    data class WallSlot(val wall: ScreenWall, val x: Int, val y: Int, val w: Int, val h: Int)
    // Only the Boolean result of add is used, to spot the first wall of each subgroup or group.
    val seenSIDs = LinkedHashSet<String>()
    val seenGIDs = LinkedHashSet<String>()
    var xOffset  = 0

    val slots = mutableListOf<WallSlot>()

    // One pass in wall order; each block is placed at the current xOffset, which then moves on by
    // the block's width.
    for (wall in walls) {
        val sid = wall.subgroupID?.toString()
        val gid = wall.processorGroupID?.toString()
        when {
            sid != null -> {
                // A subgroup is placed relative to its bounding box, so the member with the
                // smallest column sits at xOffset and the top member sits at y 0.
                if (seenSIDs.add(sid)) {
                    val group = walls.filter { it.subgroupID?.toString() == sid && !it.isEmpty }
                    // Marks the members' processor groups as seen, so those groups are not drawn a
                    // second time below.
                    group.forEach { w -> w.processorGroupID?.toString()?.let { seenGIDs.add(it) } }
                    val minCol = group.minOfOrNull { it.groupPanelCol } ?: 0
                    val minRow = group.minOfOrNull { it.groupPanelRow } ?: 0
                    val bboxW  = (group.maxOfOrNull { it.groupPanelCol + it.pixelWidth } ?: 0) - minCol
                    group.forEach { w ->
                        slots += WallSlot(w, xOffset + (w.groupPanelCol - minCol), w.groupPanelRow - minRow, w.pixelWidth, w.pixelHeight)
                    }
                    // Only the bounding box width moves the offset; height affects only the canvas
                    // height through the slots.
                    xOffset += bboxW
                }
            }
            gid != null -> {
                // This filter keeps empty walls as well; the export entry passes only non-empty
                // walls.
                if (seenGIDs.add(gid)) {
                    val group  = walls.filter { it.processorGroupID?.toString() == gid }
                    // The group width is measured from 0, and members keep their absolute
                    // groupPanelCol, so a group whose first column is 500 starts 500 pixels right
                    // of xOffset.
                    val groupW = group.maxOf { it.groupPanelCol + it.pixelWidth }
                    group.forEach { w ->
                        slots += WallSlot(w, xOffset + w.groupPanelCol, w.groupPanelRow, w.pixelWidth, w.pixelHeight)
                    }
                    xOffset += groupW
                }
            }
            else -> {
                // A wall with neither ID is placed at row 0 with its raw pixel size.
                slots += WallSlot(wall, xOffset, 0, wall.pixelWidth, wall.pixelHeight)
                xOffset += wall.pixelWidth
            }
        }
    }

    val totalW = maxOf(1, xOffset)
    // Needs at least one slot, since maxOf throws on an empty list. The export entry returns
    // before calling when there are no walls.
    val totalH = slots.maxOf { it.y + it.h }.coerceAtLeast(1)

    // A wall's colour is palette[colorIndex % 8], so colour indexes 0 and 8 share a colour.
    val palette = listOf("#5775A3","#4F8F66","#805CA3","#9E5656","#A87A47","#478C94","#A39447","#A8668C")

    return buildString {
        appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
        // "--" may not stand inside an XML comment.
        appendLine("<!-- LorlaNix, ${projectName.replace(Regex("-(?=-)"), "- ")} -->")
        appendLine("""<svg xmlns="http://www.w3.org/2000/svg" width="$totalW" height="$totalH" viewBox="0 0 $totalW $totalH">""")
        // Dark backing that covers the whole canvas under the wall rectangles.
        appendLine("""  <rect width="$totalW" height="$totalH" fill="#0d0d0d"/>""")
        // Slots are drawn in the order they were placed, so a later slot paints over an earlier
        // one where they overlap.
        slots.forEach { slot ->
            val color = palette[slot.wall.colorIndex % palette.size]
            val name  = xmlEsc(screenDisplayName(slot.wall, allWalls))
            appendLine("""  <rect x="${slot.x}" y="${slot.y}" width="${slot.w}" height="${slot.h}" fill="$color" fill-opacity="0.25" stroke="$color" stroke-width="2"/>""")
            // The name's font size is an eighth of the slot height, clamped to 12–64: a height of
            // 1080 gives 64, and a height of 200 gives 25. The name is centred on the slot.
            appendLine("""  <text x="${slot.x + slot.w/2}" y="${slot.y + slot.h/2}" text-anchor="middle" dominant-baseline="middle" font-family="Helvetica Neue,sans-serif" font-size="${(slot.h/8).coerceIn(12,64)}" fill="white">$name</text>""")
            // The size line sits one name font size plus 4 below the centre, at a twelfth of the
            // height clamped to 10–40.
            appendLine("""  <text x="${slot.x + slot.w/2}" y="${slot.y + slot.h/2 + (slot.h/8).coerceIn(12,64) + 4}" text-anchor="middle" font-family="Helvetica Neue,sans-serif" font-size="${(slot.h/12).coerceIn(10,40)}" fill="#aaaaaa">${slot.w}×${slot.h}</text>""")
        }
        appendLine("</svg>")
    }
}

// ── AE .jsx ───────────────────────────────────────────────────────────────────

suspend fun exportProjectJSX(store: ProjectStore) {
    // Same flow as the other exports: work on Dispatchers.IO, and nothing happens without
    // non-empty active walls.
    withContext(Dispatchers.IO) {
        val walls = store.activeWalls.filter { !it.isEmpty }
        if (walls.isEmpty()) return@withContext
        val projectName = store.projectName.value
        val jsx   = buildJSX(walls, projectName, store.walls.value)
        val fd = FileDialog(null as java.awt.Frame?, "Export JSX for After Effects", FileDialog.SAVE)
        fd.file = "${sanitizeFilename(projectName)}_AE.jsx"
        fd.isVisible = true
        // A cancelled dialog leaves file null; otherwise ".jsx" is added when missing and the
        // script is written.
        if (fd.file != null) {
            val dest = File(fd.directory, fd.file)
            (if (dest.name.endsWith(".jsx")) dest else File(dest.parent, "${dest.name}.jsx")).writeText(jsx)
        }
    }
}

/** Stable hundredths-of-mm key used to group walls by pixel size. */
private fun ScreenWall.pixelPitchKey(): Int =
    if (isProjector || pixelsWide <= 0) -1
    else (panelWidthMM / pixelsWide * 100).roundToInt()  // in 0.01 mm — stable for exact grouping

/** Returns true when the walls use more than one distinct pixel pitch. */
private fun List<ScreenWall>.mixesPixelPitch(): Boolean =
    asSequence().filter { !it.isProjector }.map { it.pixelPitchKey() }.distinct().take(2).count() > 1

// SVG export entry point: gathers the non-empty active walls, asks the user
// for a destination folder and writes the generated SVG files into it.
suspend fun exportProjectSVG(store: ProjectStore, mode: ContentLayoutExportMode = ContentLayoutExportMode.PER_SCREEN) {
    withContext(Dispatchers.IO) {
        val walls = store.activeWalls.filter { !it.isEmpty }
        if (walls.isEmpty()) return@withContext
        val projectName = store.projectName.value
        val safeProject = sanitizeFilename(projectName)
        // The file contents are built before the folder is chosen, so a cancelled chooser simply
        // discards them.
        val fileContents = buildSVGFiles(walls, projectName, mode, store.walls.value)
        val chooser = JFileChooser().apply {
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            dialogTitle = "Choose SVG Export Destination"
            approveButtonText = "Export Here"
        }
        // Anything but approval ends the export without writing.
        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return@withContext
        val selectedDir = chooser.selectedFile ?: return@withContext
        // Writes into a "<project>_SVG" subfolder, made with its parents when missing. Files of
        // the same names in it are replaced.
        val outputDir = File(selectedDir, "${safeProject}_SVG").also { it.mkdirs() }
        fileContents.forEach { (filename, content) ->
            File(outputDir, filename).writeText(content)
        }
        // Opens the folder in the system file browser only where java.awt.Desktop is supported.
        if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(outputDir)
    }
}

// Export helpers: build SVG documents for design and raster regions with their labels,
// and build the JavaScript shape-drawing snippets for fixtures.
// The members below are declared elsewhere in this file and are used here:
//   private fun jsEsc(s: String): String
//   fun xmlEsc(s: String): String

// ---------------------------------------------------------------------------
// Shared clip defs + helpers
// ---------------------------------------------------------------------------

/** Starts an SVG document of [w] × [h] pixels titled [title]; the caller closes it with `</svg>`. */
private fun svgOpen(buf: MutableList<String>, w: Int, h: Int, title: String) {
    buf.add("""<?xml version="1.0" encoding="UTF-8"?>""")
    buf.add("""<svg xmlns="http://www.w3.org/2000/svg" width="$w" height="$h" viewBox="0 0 $w $h">""")
    // The title is escaped, since unit and screen names may hold XML-special characters.
    buf.add("  <title>${xmlEsc(title)}</title>")
}

/** A solid [fill] rectangle under a region's content. */
private fun backplate(buf: MutableList<String>, w: Int, h: Int, fill: String) {
    // Always placed at the origin of the current user space, so a translated parent group moves it
    // along.
    buf.add("""  <rect x="0" y="0" width="$w" height="$h" fill="$fill"/>""")
}

/** [s] as an XML id: letters, digits, '_' and '-' kept, others '_', never starting with a digit or '-'. */
private fun svgID(s: String): String {
    val id = s.replace(Regex("[^A-Za-z0-9_-]"), "_")
    // For example, "Screen 1" becomes "Screen_1", while "2 Left" becomes "2_Left" and then
    // "_2_Left", because an ID may not start with a digit.
    return if (id.firstOrNull()?.let { it.isLetter() || it == '_' } == true) id else "_$id"
}

private fun regionClipDef(buf: MutableList<String>, id: String, w: Int, h: Int) {
    // The clip rect sits at 0,0. A clip path without clipPathUnits uses the user space of the
    // element that references it, so a translated group clips at its own origin.
    buf.add("""  <defs><clipPath id="$id"><rect x="0" y="0" width="$w" height="$h"/></clipPath></defs>""")
}

private fun rasterBox(buf: MutableList<String>, x: Int, y: Int, w: Int, h: Int, color: String = "#3a7bd5") {
    // The border is four bars 2 pixels thick, drawn inside the box. For a box at x 0 that is 1920
    // wide, the vertical bars cover x 0–2 and x 1918–1920.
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
    // Scales of 0.9999 and above count as unscaled, so rounding does not add the "interpolated"
    // line.
    val isScaled = scale < 0.9999
    val smaller = minOf(natW, natH)
    // The name's font size is a eighteenth of the smaller native side, clamped to 48–200; the
    // resolution line uses 68% of it, but at least 32.
    val namePx = (smaller / 18).coerceIn(48, 200)
    val resPx = maxOf(32, namePx * 68 / 100)
    val gap = maxOf(12, namePx / 4)
    // The block height includes the third line only when the region is scaled. For 3840 × 2160
    // unscaled: name 120, resolution 81, gap 30, giving 231. The first baseline is then cy - 115 +
    // 120 = cy + 5.
    val totalH = namePx + gap + resPx + if (isScaled) gap / 2 + resPx * 3 / 4 else 0
    val y1 = cy - totalH / 2 + namePx
    val ff = "font-family=\"'Helvetica Neue',Helvetica,Arial,sans-serif\""
    buf.add("  <text text-anchor=\"middle\">")
    buf.add(
        "    <tspan x=\"$cx\" y=\"$y1\" $ff font-size=\"$namePx\" font-weight=\"700\" " +
                "fill=\"#ffffff\" fill-opacity=\"0.92\">${xmlEsc(name)}</tspan>"
    )
    // dy is relative to the name's baseline, so the resolution line sits one gap plus its own size
    // lower.
    buf.add("""    <tspan x="$cx" dy="${gap + resPx}" $ff font-size="$resPx" fill="#aaaacc">${natW}×${natH}</tspan>""")
    // The third line shows the design size, meaning the size the native raster is stretched to.
    if (isScaled) {
        buf.add(
            """    <tspan x="$cx" dy="${gap / 2 + resPx * 3 / 4}" $ff font-size="${resPx * 3 / 4}" """ +
                    """fill="#5599ff">${intpW}×${intpH} interpolated</tspan>"""
        )
    }
    buf.add("  </text>")
}

/**
 * Draws at the region's own origin, 0,0 to designW × designH. The caller supplies any translation
 * and clip.
 */
private fun drawDesignRegion(
    svgPalette: List<String>,
    allWalls: List<ScreenWall>,
    buf: MutableList<String>,
    reg: SvgRegion,
    isMixed: Boolean
) {
    // The accent comes from the wall's colorIndex, so a wall keeps its colour in every artboard.
    val accent = svgPalette[reg.wall.colorIndex % svgPalette.size]
    buf.add("""  <g id="Design_Template">""")
    // A near-black plate, then a 10% accent tint over the whole design area.
    backplate(buf, reg.designW, reg.designH, "#030308")
    buf.add("""  <rect x="0" y="0" width="${reg.designW}" height="${reg.designH}" fill="$accent" fill-opacity="0.10"/>""")

    // Only in mixed-pitch units, where a region is upscaled, is the native raster outlined,
    // centred in the design area. For native 1000 × 900 inside design 1200 × 1080, the box starts
    // at 100, 90.
    if (isMixed && reg.scale < 0.9999) {
        val ny = (reg.designH - reg.nativeH) / 2
        val nx = (reg.designW - reg.nativeW) / 2
        rasterBox(buf, nx, ny, reg.nativeW, reg.nativeH, accent)
    }

    val wname = screenDisplayName(reg.wall, allWalls)
    // The design size is passed as the interpolated size, which screenLabel shows only when the
    // scale is below 1.
    screenLabel(
        buf, reg.designW / 2, reg.designH / 2,
        wname, reg.nativeW, reg.nativeH, reg.designW, reg.designH, reg.scale
    )
    buf.add("  </g>")
}

/**
 * Like drawDesignRegion but at native size with scale 1.0, so the label never has the interpolated
 * line. The clip ID comes from the caller.
 */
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
    // One standalone SVG for one display unit, with the artboard at the unit's size.
    val buf = mutableListOf<String>()
    svgOpen(buf, unit.artboardW, unit.artboardH, title)

    val gid = svgID(unit.name)
    // A single region is drawn at the artboard origin, and its design offsets are not applied.
    if (unit.regions.size == 1) {
        val r = unit.regions[0]
        // Clip IDs carry only the region size, since this document holds a single unit.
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
            if (emitted.add(cid)) {
                regionClipDef(buf, cid, reg.designW, reg.designH)
            }
        }
        buf.add("""<g id="$gid">""")
        // Black fills any artboard area that no region covers.
        buf.add("""  <rect x="0" y="0" width="${unit.artboardW}" height="${unit.artboardH}" fill="#000000"/>""")
        for (reg in unit.regions) {
            val rname = screenDisplayName(reg.wall, allWalls)
            val rid = svgID(rname)
            val cid = "clip_${reg.designW}x${reg.designH}"
            // Each region is moved to its design offset, and its clip, being in the group's user
            // space, moves with it.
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

/**
 * One SVG for a single region of a multi-region unit, sized to that region's design size. The
 * title also serves as the group ID.
 */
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
/**
 * Comp coordinate for a value v with origin oy: v - oy. For example, oy = 100 and v = 340 give
 * 240.0.
 */
private fun cy(oy: Int, v: Int) = (v - oy).toDouble()

// up to four decimals, trailing zeros and a bare decimal point dropped
private fun jsN(v: Double): String {
    // Rounds to four decimals with a point in any locale, then drops trailing zeros: 1.5 gives
    // "1.5", 2.0 gives "2" and 10.0 gives "10".
    val s = String.format(Locale.ROOT, "%.4f", v)
    return if (s.endsWith(".0000")) s.dropLast(5)
    else s.trimEnd('0').trimEnd('.')
}

/**
 * Gives steps + 1 points spaced evenly from startDeg to endDeg, both ends included, around the
 * centre shifted by the origin. With y pointing down, 90° points down: steps 2 from 0 to 90 gives
 * the angles 0, 45 and 90.
 */
private fun arcPts(
    ox: Int, oy: Int, centX: Int, centY: Int, r: Int,
    startDeg: Double, endDeg: Double, steps: Int
): List<Pair<Double, Double>> =
    (0..steps).map { i ->
        val t = startDeg + (endDeg - startDeg) * i / steps
        val rad = t * PI / 180.0
        Pair(cx(ox, centX) + r * cos(rad), cy(oy, centY) + r * sin(rad))
    }

/**
 * Flattens the points to "[x,y],[x,y]" for a JavaScript vertex array.
 */
private fun jsVerts(pts: List<Pair<Double, Double>>) =
    pts.joinToString(",") { "[${jsN(it.first)},${jsN(it.second)}]" }

/**
 * One zero tangent per vertex, so every segment of the shape is straight.
 */
private fun jsTangents(n: Int) = Array(n) { "[0,0]" }.joinToString(",")

/**
 * Emits a self-invoking JavaScript block that adds a filled black shape layer to a script variable
 * named comp. Anchor and position are both 0,0, so the vertices are read as comp coordinates.
 */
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
    // A two-point open path, so the shape is a single straight segment.
    addShape(lines, name, listOf(p1, p2), closed = false)
}

/**
 * Emits the comp [varName] of [wall] at [w] × [h] for LED output: black, with guides on the panel
 * seams, and the wall's fixture pieces as shape layers (JS function `addFixtureShape`, bound to
 * this comp; closed pieces filled black, borders and dividers as white lines).
 */
private fun emitWallComp(allWalls: List<ScreenWall>, lines: MutableList<String>, wall: ScreenWall, varName: String, w: Int, h: Int) {
    // The comp name is the wall's display name escaped for a double-quoted JavaScript string.
    val name = jsEsc(screenDisplayName(wall, allWalls))
    lines += ""
    // The arguments after the size are 1.0, 10 and the wall's frequency in hertz, so each comp's
    // rate follows its wall.
    lines += "        var $varName = proj.items.addComp(\"$name\", $w, $h, 1.0, 10, ${wall.frequency.hz});"
    lines += "        $varName.bgColor = [0, 0, 0];"
    // Orientation 1 guides sit at each column seam. Four columns 256 pixels wide give guides at
    // 256, 512 and 768; there is no guide at either outer edge.
    for (c in 1 until wall.widthPanels) lines += "        $varName.addGuide(1, ${c * wall.pixelsWide});"
    var y = 0
    // Row seams follow column 0 only, using rowHPx heights. Rows of full 128, half 64 and full 128
    // give guides at 128 and 192.
    for (r in 0 until wall.visualRowCount(0) - 1) {
        y += rowHPx(wall, r, 0)
        lines += "        $varName.addGuide(0, $y);"
    }
    // Fixtures are built with origin 0,0, since this comp holds exactly one wall.
    val fixtures = jsxSpecialFixtures(wall, 0, 0)
    // With no fixtures, no helper function is emitted, leaving the comp with guides only.
    if (fixtures.isEmpty()) return
    lines += "        (function() {"
    // Defines addFixtureShape bound to this comp's variable; every call line that
    // jsxSpecialFixtures produces depends on it.
    lines += "        function addFixtureShape(name, verts, closed) {"
    lines += "            var sl = $varName.layers.addShape(); sl.name = name; sl.label = 3;"
    lines += "            var grp = sl.property(\"ADBE Root Vectors Group\").addProperty(\"ADBE Vector Group\");"
    lines += "            var vecs = grp.property(\"ADBE Vectors Group\");"
    lines += "            var ps = vecs.addProperty(\"ADBE Vector Shape - Group\");"
    lines += "            var t = []; for (var i = 0; i < verts.length; i++) t.push([0, 0]);"
    lines += "            var sh = new Shape(); sh.vertices = verts; sh.inTangents = t; sh.outTangents = t; sh.closed = closed;"
    lines += "            ps.property(\"ADBE Vector Shape\").setValue(sh);"
    // Closed pieces get a black fill; open paths (borders and dividers) get a white 2-pixel stroke
    // instead.
    lines += "            if (closed) {"
    lines += "                vecs.addProperty(\"ADBE Vector Graphic - Fill\").property(\"ADBE Vector Fill Color\").setValue([0, 0, 0, 1]);"
    lines += "            } else {"
    lines += "                var st = vecs.addProperty(\"ADBE Vector Graphic - Stroke\");"
    lines += "                st.property(\"ADBE Vector Stroke Color\").setValue([1, 1, 1, 1]);"
    lines += "                st.property(\"ADBE Vector Stroke Width\").setValue(2);"
    lines += "            }"
    lines += "            sl.property(\"ADBE Transform Group\").property(\"ADBE Anchor Point\").setValue([0, 0]);"
    lines += "            sl.property(\"ADBE Transform Group\").property(\"ADBE Position\").setValue([0, 0]);"
    lines += "        }"
    // Adds the whole fixture text as one list element; its embedded newlines keep one call per
    // line in the output.
    lines += fixtures
    lines += "        })();"
}

// Writes the After Effects script text for a list of walls, grouping walls that share a processor group.
internal fun buildJSX(walls: List<ScreenWall>, projectName: String, allWalls: List<ScreenWall>): String {
    // Whether any processor group mixes pixel pitches.
    val seenForMix = mutableSetOf<String>()
    val hasMixedPitch = walls.any { w ->
        val gid = w.processorGroupID?.toString() ?: return@any false
        seenForMix.add(gid) && walls.filter { it.processorGroupID?.toString() == gid }.mixesPixelPitch()
    }

    // Escaped for the JavaScript strings and comments it is placed in.
    val safeName = jsEsc(projectName)
    val date = LocalDate.now().toString()

    // A wall's left edge, top edge and width on the design canvas, plus the factor from design to
    // native size.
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
    // The whole script runs inside a self-invoking function, so its variables stay out of the
    // global scope.
    lines += "(function() {"
    lines += "    var proj = app.project;"
    // Sets the project to 32 bits per channel, as the header's colour-depth note asks.
    lines += "    proj.bitsPerChannel = 32;"
    // Remove the folders of a previous run so re-running is idempotent.
    lines += "    for (var i = proj.items.length; i >= 1; i--) {"
    // Items are indexed from 1, and the loop runs backwards so a removal does not shift items it
    // has yet to visit.
    lines += "        var it = proj.items[i];"
    lines += "        if (it instanceof FolderItem &&"
    lines += "            (it.name === \"Content Layout for Export\" || it.name === \"Design Content Here\")) {"
    lines += "            it.remove();"
    lines += "        }"
    lines += "    }"
    // Both folders are created afresh after the removal above, so each run refills empty folders.
    lines += "    var exportFolder = proj.items.addFolder(\"Content Layout for Export\");"
    lines += "    var designFolder = proj.items.addFolder(\"Design Content Here\");"
    lines += ""

    // ── Combined Groups ───────────────────────────────────────────────────────
    val processedGroupIDs = mutableSetOf<String>()
    walls.forEach { wall ->
        val gid = wall.processorGroupID?.toString()
        if (gid != null) {
            // The first wall of a processor group emits the whole group; later members are skipped
            // here.
            if (processedGroupIDs.add(gid)) {
                // Members keep the order of walls, and wallMasters and wallComp indexes follow
                // that order.
                val groupWalls    = walls.filter { it.processorGroupID?.toString() == gid }
                val isMixed       = groupWalls.mixesPixelPitch()
                val groupW        = groupWalls.maxOf { it.groupPanelCol + it.pixelWidth }
                val groupH        = groupWalls.maxOf { it.groupPanelRow + it.pixelHeight }
                // Remap applies only to uniform-pitch groups; a mixed group always uses the strip
                // layout.
                val hasRemap      = !isMixed && groupWalls.hasCanvasRemap
                // The primary wall supplies the manual canvas offsets.
                val primaryWall   = groupWalls.firstOrNull { it.groupName.isNotEmpty() }
                    ?: groupWalls.first()
                // Name order: the first non-empty group name, then the first wall's own name, then
                // the primary's display name.
                val groupName     = (groupWalls.firstOrNull { it.groupName.isNotEmpty() }?.groupName)
                    ?: (groupWalls.firstOrNull { it.name.isNotEmpty() }?.name)
                    ?: screenDisplayName(primaryWall, allWalls)
                val name          = jsEsc(groupName)
                // The first member's frequency sets the rate of the design comp and of the master.
                val fps           = groupWalls.first().frequency.hz
                // Canvas height: for mixed-pitch groups the tallest wall sets the strip height.
                val canvasH       = if (isMixed) groupWalls.maxOf { it.pixelHeight } else groupH

                // Compute each wall's master-canvas position:
                //   • mixed pitch  → strip layout: width scaled to canvasH, X = running sum
                //   • remap        → 1:1 grid positions (scale=1), Y from groupCanvasY when set
                //   • otherwise    → grid + manual offsets, no scaling
                val wallMasters = mutableListOf<WallMaster>()
                // Used only by the mixed strip layout, where it is the left edge of the next wall.
                var masterXAcc  = 0           // only used for mixed strip layout
                for (w in groupWalls) {
                    val nw = w.pixelWidth; val nh = w.pixelHeight
                    wallMasters += if (isMixed) {
                        // The width is scaled so the wall fills the strip height. With nw 1920, nh
                        // 1080 and canvasH 1440: mw = 2560 and scale = 0.75, and the next wall
                        // starts at x 2560.
                        val mw    = (nw.toDouble() * canvasH / nh).roundToInt()
                        WallMaster(masterXAcc, 0, mw, nh.toDouble() / canvasH).also { masterXAcc += mw }
                    } else if (hasRemap) {
                        // Respect user-defined remap: 1:1 scale, positions from groupPanelCol/Row
                        val my = if (w.groupCanvasY != 0) w.groupCanvasY else w.groupPanelRow
                        // A groupCanvasY of 0 counts as unset and falls back to groupPanelRow.
                        WallMaster(w.groupPanelCol, my, nw, 1.0)
                    } else {
                        // Grid positions are moved by the primary wall's manual offsets at scale
                        // 1.
                        WallMaster(
                            primaryWall.manualCanvasOffsetX + w.groupPanelCol,
                            primaryWall.manualCanvasOffsetY + w.groupPanelRow,
                            nw, 1.0
                        )
                    }
                }

                // ── Design comp: spatial/strip view with screen shapes and labels ──
                val designCompW = when {
                    // Mixed: the sum of the scaled widths. Otherwise: a manual canvas size if any
                    // member has one, else the group extent, or the remap size.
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
                // One self-invoking block per group, so names such as designComp, wallComp0 and
                // master can be reused by every group.
                lines += "    (function() {"
                lines += "        var designName = \"${name}_design\";"
                // Removes items with this name from a previous run before creating the comp again.
                lines += "        for (var i = proj.items.length; i >= 1; i--) {"
                lines += "            if (proj.items[i].name === designName) proj.items[i].remove();"
                lines += "        }"
                lines += "        var designComp = proj.items.addComp(designName, $designCompW, $designCompH, 1.0, 10, $fps);"
                lines += "        designComp.bgColor = [0.04, 0.02, 0.08];"
                // The division is written into the script and done there, so an odd width gives a
                // guide at a half pixel.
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
                // The stroke is the smaller comp side divided by 160, at least 4: a 3840 × 2160
                // comp gives 13.
                val regionStroke = maxOf(4, minOf(designCompW, designCompH) / 160)

                // Index wi matches both wallMasters and the wallComp variables emitted further
                // down.
                groupWalls.forEachIndexed { wi, w ->
                    val wm = wallMasters[wi]
                    val nw = w.pixelWidth; val nh = w.pixelHeight
                    // Screen rect bounds in designComp coords
                    val rectW = if (isMixed) wm.masterW else nw
                    val rectH = if (isMixed) canvasH    else nh
                    // The rect position is taken from the comp centre, so the rect lands on the
                    // wall's region. With designCompW 3840, masterX 0 and rectW 1920: 960 - 1920 =
                    // -960.
                    val rectCX = wm.masterX + rectW / 2 - designCompW / 2
                    val rectCY = wm.masterY + rectH / 2 - designCompH / 2

                    val wname = jsEsc(screenDisplayName(w, allWalls))
                    // Colours repeat every six walls.
                    val rc = regionColors[wi % regionColors.size]
                    // Locale.ROOT keeps a decimal point, which the script needs, in any system
                    // locale.
                    val rR = "%.2f".format(Locale.ROOT, rc.first)
                    val rG = "%.2f".format(Locale.ROOT, rc.second)
                    val rB = "%.2f".format(Locale.ROOT, rc.third)

                    // Label position = center of this screen
                    val labelCX = wm.masterX + wm.masterW / 2
                    // Mixed walls are centred vertically on the strip; other walls on their own
                    // native height.
                    val labelCY = if (isMixed) designCompH / 2 else wm.masterY + nh / 2

                    lines += ""
                    // Region boundary guides
                    lines += "        designComp.addGuide(1, ${wm.masterX});"
                    lines += "        designComp.addGuide(1, ${wm.masterX + wm.masterW});"
                    lines += "        designComp.addGuide(0, ${wm.masterY});"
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
                    // Sends the screen shape to the bottom of the stack, beneath the labels added
                    // later.
                    lines += "            sl.moveToEnd(); sl.property(\"Opacity\").setValue(80);"
                    lines += "        })();"

                    // Screen name + resolution label
                    lines += "        (function() {"
                    // "\\n" puts a backslash-n into the script, which becomes a line break inside
                    // the label text.
                    lines += "            var tl = designComp.layers.addText(\"$wname\\n${nw}x${nh}px\");"
                    lines += "            var tp = tl.property(\"Source Text\"); var td = tp.value;"
                    // The font size is worked out in the script, at one eighteenth of the comp
                    // height.
                    lines += "            td.fontSize = Math.round($designCompH / 18); td.fillColor = [$rR, $rG, $rB];"
                    lines += "            td.justification = ParagraphJustification.CENTER_JUSTIFY;"
                    lines += "            tp.setValue(td); tl.property(\"Opacity\").setValue(65);"
                    lines += "            tl.property(\"Position\").setValue([$labelCX, $labelCY]);"
                    lines += "        })();"
                }

                // ── Wall comps: each shows its region of designComp, scaled by the wall's master scale ─
                groupWalls.forEachIndexed { wi, w ->
                    val nw = w.pixelWidth; val nh = w.pixelHeight
                    // Each wall comp has the wall's native size, with its panel guides and fixture
                    // shapes.
                    emitWallComp(allWalls, lines, w, "wallComp$wi", nw, nh)
                    val wm = wallMasters[wi]
                    // The design comp sits in the wall comp with its centre at the scaled distance
                    // from the wall's region origin, so that region lands on 0,0. With designCompW
                    // 3840, masterX 1920 and scale 1: posX = 0, so the left half of the design
                    // lies outside the comp.
                    val scalePct = wm.scale * 100.0
                    val posX = (designCompW / 2.0 - wm.masterX) * wm.scale
                    val posY = (designCompH / 2.0 - wm.masterY) * wm.scale
                    lines += ""
                    lines += "        (function() {"
                    // Moved to the bottom so the fixture shapes stay above the design.
                    lines += "            var lyr = wallComp$wi.layers.add(designComp);"
                    lines += "            lyr.moveToEnd();"
                    // Scale percentages and positions use Locale.ROOT, so the script always has
                    // decimal points.
                    lines += "            lyr.property(\"Scale\").setValue([${String.format(Locale.ROOT, "%.4f", scalePct)}, ${String.format(Locale.ROOT, "%.4f", scalePct)}]);"
                    lines += "            lyr.property(\"Position\").setValue([${String.format(Locale.ROOT, "%.2f", posX)}, ${String.format(Locale.ROOT, "%.2f", posY)}]);"
                    lines += "        })();"
                    // Wall comps go to the export folder; the design comp went to the design
                    // folder.
                    lines += "        wallComp$wi.parentFolder = exportFolder;"
                }

                // ── Combined master — same canvas as designComp ────────────────
                // designComp is already defined at designCompW×designCompH above.
                lines += ""
                lines += "        var masterName = \"${name}_combined\";"
                lines += "        for (var i = proj.items.length; i >= 1; i--) {"
                lines += "            if (proj.items[i].name === masterName) proj.items[i].remove();"
                lines += "        }"
                // The master has the same size and rate as the design comp, so wall comps return
                // to their design positions in it.
                lines += "        var master = proj.items.addComp(masterName, $designCompW, $designCompH, 1.0, 10, $fps);"
                lines += "        master.bgColor = [0.05, 0.05, 0.05];"
                lines += "        master.addGuide(1, $designCompW / 2);"
                lines += "        master.addGuide(0, $designCompH / 2);"
                for ((wi, w) in groupWalls.withIndex()) {
                    val wm    = wallMasters[wi]
                    val nw    = w.pixelWidth; val nh = w.pixelHeight
                    val rectW = if (isMixed) wm.masterW else nw
                    // Region centres use integer division, so an odd width puts the centre half a
                    // pixel to the left.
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
            // A wall without a processor group gets its own design comp, wall comp and
            // self-invoking block.
            val name = jsEsc(screenDisplayName(wall, allWalls))
            val fps = wall.frequency.hz
            lines += ""
            lines += "    // ── Screen: $name ──────────────────────────────────────────────────────"
            lines += "    (function() {"
            lines += "        var designName = \"${name}_design\";"
            lines += "        for (var i = proj.items.length; i >= 1; i--) {"
            lines += "            if (proj.items[i].name === designName) proj.items[i].remove();"
            lines += "        }"
            // The design comp and the wall comp below both use the effective canvas size, not the
            // raw pixel size.
            lines += "        var designComp = proj.items.addComp(designName, $cw, $ch, 1.0, 10, $fps);"
            lines += "        designComp.bgColor = [0.04, 0.02, 0.08];"
            lines += "        designComp.addGuide(1, $cw / 2);"
            lines += "        designComp.addGuide(0, $ch / 2);"
            lines += "        (function() {"
            lines += "            var tl = designComp.layers.addText(\"$name\\n${cw}x${ch}px\");"
            lines += "            var tp = tl.property(\"Source Text\"); var td = tp.value;"
            // The label's font size is a fortieth of the comp width, worked out in the script.
            lines += "            td.fontSize = Math.round($cw / 40); td.fillColor = [1,1,1];"
            lines += "            td.justification = ParagraphJustification.CENTER_JUSTIFY;"
            lines += "            tp.setValue(td); tl.property(\"Opacity\").setValue(35);"
            lines += "            tl.property(\"Position\").setValue([$cw/2, $ch/2]);"
            lines += "        })();"
            lines += "        designComp.parentFolder = designFolder;"
            // The wall comp's variable is named comp, which the script lines below refer to.
            emitWallComp(allWalls, lines, wall, "comp", cw, ch)
            lines += ""
            lines += "        (function() {"
            // The design is added at 100%, centred, under any fixture shapes.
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
    // The "\\n" sequences become line breaks in the alert text.
    lines += "    alert(\"LorlaNix: Created comps for '$safeName'.\\n\\nDesign Content Here, create content in these comps.\\nContent Layout for Export, render these for LED playback.\");"
    lines += "})();"
    return lines.joinToString("\n")
}

/**
 * Builds every SVG file of the content-layout export as name and text pairs. Step 1 turns walls
 * into display units; Step 2 draws the combined canvas; Step 3 draws flat surfaces; Step 4 draws
 * native pixels, only when some unit mixes pitches. The per-screen files follow, depending on
 * mode.
 */
private fun buildSVGFiles(
    walls: List<ScreenWall>,
    projectName: String,
    mode: ContentLayoutExportMode,
    allWalls: List<ScreenWall>  // all walls in project, used for display names
): List<Pair<String, String>> {
    val FONT = "font-family:'Helvetica Neue', sans-serif"
    // Sanitized once and used as the prefix of every combined file name.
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

        when {
            sid != null -> {
                // Later members of a subgroup that was already handled are skipped.
                if (sid in seenSIDs) continue
                seenSIDs.add(sid)

                val subWalls = walls.filter { it.subgroupID?.toString() == sid && !it.isEmpty }
                // Marks the members' processor groups as seen so those groups do not become
                // separate units.
                subWalls.forEach { w -> w.processorGroupID?.let { seenGIDs.add(it.toString()) } }

                val minCol = subWalls.minOfOrNull { it.groupPanelCol } ?: 0
                val minRow = subWalls.minOfOrNull { it.groupPanelRow } ?: 0
                val maxCol = subWalls.maxOfOrNull { it.groupPanelCol + it.pixelWidth } ?: 0
                val maxRow = subWalls.maxOfOrNull { it.groupPanelRow + it.pixelHeight } ?: 0
                val bboxW = maxCol - minCol
                val bboxH = maxRow - minRow
                // A zero-sized subgroup gives no unit.
                if (bboxW <= 0 || bboxH <= 0) continue

                // Name order: the first non-empty subgroup name, then the first wall's group name,
                // then that wall's display name.
                val unitName = subWalls.firstOrNull { it.subgroupName.isNotEmpty() }
                    ?.subgroupName
                    ?: subWalls.first().groupName.ifEmpty { screenDisplayName(subWalls.first(), allWalls) }

                // SvgRegion(wall, nativeW, nativeH, nativeOffX, nativeOffY, designOffX, designOffY, designW, designH, scale)
                val regions = subWalls.map { w ->
                    val relX = w.groupPanelCol - minCol
                    val relY = w.groupPanelRow - minRow
                    // Native and design offsets are both relative to the bounding box, and sizes
                    // are kept at scale 1.
                    SvgRegion(
                        w,
                        w.pixelWidth, w.pixelHeight,
                        relX, relY,
                        relX, relY,
                        w.pixelWidth, w.pixelHeight,
                        1.0
                    )
                }
                // The artboard and raster are both the bounding box, and a subgroup is never
                // treated as mixed.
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

                // This filter keeps empty walls; the export entry passes only non-empty walls.
                val gWalls = walls.filter { it.processorGroupID?.toString() == gid }
                // The raster extent is measured from 0 with absolute grid positions.
                val rasterW = gWalls.maxOf { it.groupPanelCol + it.pixelWidth }
                val rasterH = gWalls.maxOf { it.groupPanelRow + it.pixelHeight }
                val isMixed = gWalls.mixesPixelPitch()

                // design artboard (pitch-normalized for mixed)
                val primaryWall = gWalls.firstOrNull { it.groupName.isNotEmpty() } ?: gWalls.first()

                // Use the stored manual canvas values directly, falling back to the raster extent.
                val canvasW = primaryWall.manualCanvasWidth  ?: rasterW
                val canvasH = primaryWall.manualCanvasHeight ?: rasterH
                // The offsets apply only to the standard layout; the mixed strip ignores them.
                val canvasOffX = primaryWall.manualCanvasOffsetX
                val canvasOffY = primaryWall.manualCanvasOffsetY

                // For mixed, artboardW = designCanvasW (normalized), artboardH = designCanvasH
                // For standard, artboardW = canvasW (uniform pitch), artboardH = canvasH
                val regions = mutableListOf<SvgRegion>()
                // Each is assigned exactly once, in whichever branch runs.
                val artW: Int
                val artH: Int

                if (isMixed) {
                    // The strip is as tall as the tallest wall, and every region is scaled to that
                    // height.
                    artH = gWalls.maxOf { it.pixelHeight }  // canvas height = tallest screen
                    // designW per wall = its share of the normalized canvas
                    // Sort by panelCol to keep left-to-right layout order in SVG
                    var dxCur = 0
                    // Sorting by column keeps the strip in left-to-right order whatever the order
                    // of walls.
                    val sorted = gWalls.sortedBy { it.groupPanelCol }
                    for (w in sorted) {
                        val nw = w.pixelWidth; val nh = w.pixelHeight
                        // normalized designW: nw * (artH / nh)
                        val dw = (nw.toDouble() * artH / nh).roundToInt()
                        // Native offsets stay on the grid while design offsets run along the
                        // strip. For 1920 × 1080 at col 0 and 1000 × 900 at col 1920, with artH
                        // 1080: widths 1920 and 1200, scales 1.0 and 0.8333, and the artboard is
                        // 3120 wide.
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
                    // Uniform pitch: the manual canvas or the raster extent, with each region at
                    // its grid position plus the manual offsets.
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
                // The artboard takes the effective canvas, while the raster and the single region
                // take the manual size or the raw pixel size.
                val ch = wall.effectiveCanvasHeight
                val rawW = wall.manualCanvasWidth  ?: wall.pixelWidth
                val rawH = wall.manualCanvasHeight ?: wall.pixelHeight
                val wname = screenDisplayName(wall, allWalls)

                val regions = mutableListOf<SvgRegion>()
                when {
                    // The wall is cut into n bands of rps rows, laid side by side with the gap.
                    // With heightRows 6, n 3 and pixelsTall 128: bands 256 high, band i at native
                    // y i × 256 and design x i × (width + gap). Fewer rows than n still gives one
                    // row per band.
                    wall.canvasSplitCols > 1 -> {
                        val n = wall.canvasSplitCols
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
                    // Columns are split into n sections of ceil(widthPanels / n), stacked
                    // vertically with the gap. 10 columns with n 3 give 4, 4 and 2 columns.
                    wall.canvasSplitRows > 1 -> {
                        val n = wall.canvasSplitRows
                        val cps = ceil(wall.widthPanels.toDouble() / n).toInt()
                        val gap = wall.canvasRowSpacingY
                        for (i in 0 until n) {
                            val sc = i * cps
                            val tc = minOf(cps, wall.widthPanels - sc)
                            // Skips sections that would start past the last column: 4 columns with
                            // n 3 give 2, 2, then nothing.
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

    // No units means no files at all, not even the combined ones.
    if (units.isEmpty()) return emptyList()

    val result = mutableListOf<Pair<String, String>>()

    // ── Step 2: ALL_SCREENS_Canvas.svg ───────────────────────────────────────
    val desTotalW = units.sumOf { it.artboardW }
    // The combined canvas lays units side by side at their artboard sizes and is as tall as the
    // tallest.
    val desTotalH = units.maxOf { it.artboardH }
    val desBuf = mutableListOf<String>()
    svgOpen(desBuf, desTotalW, desTotalH, "ALL SCREENS Canvas")

    var ddx = 0
    for (unit in units) {
        val ugid = svgID(unit.name)
        if (unit.regions.size == 1) {
            val r = unit.regions[0]
            // The clip ID adds the unit's ID, so units with regions of equal size each write their
            // own clip def in this shared document.
            val clipID = "clip_${r.designW}x${r.designH}_$ugid"
            regionClipDef(desBuf, clipID, r.designW, r.designH)
            // A single region goes at the unit's x with no design offset; the group it opens is
            // closed after the branch.
            desBuf.add("""<g id="$ugid" transform="translate($ddx,0)" clip-path="url(#$clipID)">""")
            drawDesignRegion(pal, allWalls, desBuf, r, unit.isMixed)
        } else {
            val emitted = mutableSetOf<String>()
            for (reg in unit.regions) {
                val cid = "clip_${reg.designW}x${reg.designH}_$ugid"
                if (emitted.add(cid)) regionClipDef(desBuf, cid, reg.designW, reg.designH)
            }
            desBuf.add("""<g id="$ugid" transform="translate($ddx,0)">""")
            // Black under a multi-region unit, for areas no region covers.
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
        // Closes the unit group opened in either branch.
        desBuf.add("</g>")
        ddx += unit.artboardW
    }
    desBuf.add("</svg>")
    // The file name carries the canvas size, such as "_3120x1080".
    result.add("${safe}_ALL_SCREENS_Canvas_${desTotalW}x$desTotalH.svg" to desBuf.joinToString("\n"))

    // ── Step 3: ALL_SCREENS_Surfaces.svg ─────────────────────────────────────
    val surBuf = mutableListOf<String>()
    // Same canvas as Step 2, but flat: a tinted rect per unit and, for multi-region units, one per
    // region, with no labels or clips.
    svgOpen(surBuf, desTotalW, desTotalH, "ALL SCREENS Surfaces")
    var sdx = 0
    for (unit in units) {
        val ugid = svgID(unit.name)
        // The unit colour comes from the unit's position in the list, not from a wall's
        // colorIndex.
        val accent = pal[units.indexOf(unit) % pal.size]
        surBuf.add("<g id=\"$ugid\"><rect x=\"$sdx\" y=\"0\" " +
                   "width=\"${unit.artboardW}\" height=\"${unit.artboardH}\" fill=\"#000000\"/>" +
                   "<rect x=\"$sdx\" y=\"0\" width=\"${unit.artboardW}\" height=\"${unit.artboardH}\" " +
                   "fill=\"$accent\" fill-opacity=\"0.15\"/></g>")
        // Regions are drawn only for multi-region units, coloured by region index at their design
        // offsets.
        if (unit.regions.size > 1) {
            for ((ri, reg) in unit.regions.withIndex()) {
                val rname = screenDisplayName(reg.wall, allWalls)
                val rid  = svgID(rname)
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
        // The units are laid side by side at their raster sizes rather than their artboard sizes.
        val rastTotalW = units.sumOf { it.rasterW }
        val rastTotalH = units.maxOf { it.rasterH }
        val rastBuf = mutableListOf<String>()
        svgOpen(rastBuf, rastTotalW, rastTotalH, "ALL SCREENS Native Pixels")
        var rx = 0
        for (unit in units) {
            val ugid = svgID(unit.name)
            if (unit.regions.size == 1) {
                val r = unit.regions[0]
                // Clip IDs here carry only the native size.
                val clipID = "clip_${r.nativeW}x${r.nativeH}"
                regionClipDef(rastBuf, clipID, r.nativeW, r.nativeH)
                // This group does no clipping; drawRasterRegion applies the clip on its own group.
                rastBuf.add("<g id=\"$ugid\" transform=\"translate($rx,0)\">")
                drawRasterRegion(pal, allWalls, rastBuf, r, clipID)
            } else {
                val emitted = mutableSetOf<String>()
                for (reg in unit.regions) {
                    val cid = "clip_${reg.nativeW}x${reg.nativeH}"
                    if (emitted.add(cid)) regionClipDef(rastBuf, cid, reg.nativeW, reg.nativeH)
                }
                rastBuf.add("<g id=\"$ugid\" transform=\"translate($rx,0)\">")
                // Backing as large as the unit's raster extent.
                rastBuf.add("  <rect x=\"0\" y=\"0\" width=\"${unit.rasterW}\" height=\"${unit.rasterH}\" style=\"fill:#080814;\"/>")
                for (reg in unit.regions) {
                    val rname = screenDisplayName(reg.wall, allWalls)
                    val rid  = svgID(rname)
                    // Regions go to their native grid offsets, not their design offsets.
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
        // Only the combined files above are written.
        ContentLayoutExportMode.FULL_RASTER -> { /* canvas already emitted above */ }
        // One file per unit, named after the unit and its artboard size.
        ContentLayoutExportMode.PER_SCREEN -> {
            for (unit in units) {
                result.add(
                    "${sanitizeFilename(unit.name)}_${unit.artboardW}x${unit.artboardH}.svg" to
                        unitSVG(allWalls, pal, unit, unit.name)
                )
            }
        }
        // The per-unit files, plus one file per region of each multi-region unit.
        ContentLayoutExportMode.PER_SCREEN_AND_PARTS -> {
            for (unit in units) {
                // full screen
                result.add(
                    "${sanitizeFilename(unit.name)}_${unit.artboardW}x${unit.artboardH}.svg" to
                        unitSVG(allWalls, pal, unit, unit.name)
                )
                // per-region if multi-region
                if (unit.regions.size > 1) {
                    for (reg in unit.regions) {
                        val rname = screenDisplayName(reg.wall, allWalls)
                        // The unit and screen names are joined for the title and the file name.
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

/**
 * Vertical pixel height of a single virtual row in column [col].
 *
 * Companion rows, half-height panels and rows without a logical row are
 * half the panel height; all others are full height.
 */
private fun rowHPx(w: ScreenWall, vRow: Int, col: Int): Int {
    // Halving uses integer division: pixelsTall 129 gives 64.
    val ph = w.pixelsTall
    if (w.isCompanionRow(vRow, col)) return ph / 2
    // A virtual row without a logical row counts as half height.
    val lr = w.logicalRow(vRow, col) ?: return ph / 2
    return if (w.isHalfHeightPanel(lr, col)) ph / 2 else ph
}

/** Y-pixel offset of the top edge of virtual row [vRow] in column [col]. */
private fun rowYPx(w: ScreenWall, vRow: Int, col: Int): Int {
    // Adds the heights of the rows above vRow in this column only.
    var sum = 0
    for (r in 0 until vRow) sum += rowHPx(w, r, col)
    return sum
}

/**
 * Pixel geometry of a corner spot: cell origin, row height, corner radius
 * (the panel width) and the top edge of the corner piece.
 */
private fun cornerPx(w: ScreenWall, c: CornerPosition, col: Int, vRow: Int): CornerPx {
    val cellX = col * w.pixelsWide
    val rowY  = rowYPx(w, vRow, col)
    val cellH = rowHPx(w, vRow, col)
    // The corner radius is the panel width, whatever the row height.
    val rr    = w.pixelsWide
    // For bottom corners topY is the row bottom minus the radius. With rowY 256 and a row height
    // of 128 against radius 128, topY is 256; a half row of 64 gives 192, above the row's top
    // edge.
    return CornerPx(
        x    = cellX,
        y    = rowY,
        h    = cellH,
        r    = rr,
        topY = if (c.isTop) rowY else rowY + cellH - rr
    )
}

private fun jsxSpecialFixtures(wall: ScreenWall, ox: Int, oy: Int): String {
    val fixtures = wall.activeFixtures
    // Returns an empty string, which emitWallComp checks before writing the helper function.
    if (fixtures.isEmpty()) return ""
    val lines = mutableListOf<String>()
    val pw = wall.pixelsWide

    // These add the origin, unlike the file-level cx and cy, which subtract it.
    fun cx(v: Int) = (ox + v).toDouble()
    fun cy(v: Int) = (oy + v).toDouble()

    // Quarter-circle arc from startDeg to endDeg, offset into comp space.
    fun arcPts(
        centX: Int, centY: Int, r: Int,
        startDeg: Double, endDeg: Double, steps: Int = 16
    ): List<Pair<Double, Double>> {
        val pts = mutableListOf<Pair<Double, Double>>()
        val step = (endDeg - startDeg) / steps
        for (i in 0..steps) {
            val ang = Math.toRadians(startDeg + step * i)
            // 16 steps give 17 points, with both ends included.
            pts.add(Pair(ox + centX + r * cos(ang), oy + centY + r * sin(ang)))
        }
        return pts
    }

    fun addShape(
        lines: MutableList<String>, name: String,
        pts: List<Pair<Double, Double>>, closed: Boolean = true
    ) {
        // Numbers are written with Kotlin's Double text, such as "[128.0, 0.0]", not through jsN.
        val verts = pts.joinToString(", ") { "[${it.first}, ${it.second}]" }
        // Calls the addFixtureShape function that emitWallComp defines just before these lines.
        lines.add("        addFixtureShape(\"${jsEsc(name)}\", [$verts], $closed);")
    }

    fun addLine(lines: MutableList<String>, name: String, p1: Pair<Double, Double>, p2: Pair<Double, Double>) =
        addShape(lines, name, listOf(p1, p2), closed = false)

    for (spot in wall.cornerSpots) {
        val c   = spot.pos as CornerPosition
        val px  = cornerPx(wall, c, spot.col, spot.vRow)
        val r   = px.r
        val centX: Int
        val centY: Int
        val startDeg: Double
        val endDeg: Double
        val midPts: List<Pair<Double, Double>>
        // The cell corner goes before the arc, so the shape fills the area between the corner and
        // the curve. For TL with x 0, y 0 and r 128, the centre is at (128, 128); the arc runs
        // from (128, 0) to (0, 128), and the shape starts at (0, 0).
        when (c) {
            CornerPosition.TL -> {
                centX = px.x + r; centY = px.y + r; startDeg = 270.0; endDeg = 180.0
                midPts = listOf(Pair(cx(px.x), cy(px.y)))
            }
            CornerPosition.TR -> {
                centX = px.x; centY = px.y + r; startDeg = 270.0; endDeg = 360.0
                midPts = listOf(Pair(cx(px.x + pw), cy(px.y)))
            }
            CornerPosition.BL -> {
                // Bottom corners centre on topY, so the arc ends on the row's bottom edge: topY +
                // r = y + h.
                centX = px.x + r; centY = px.topY; startDeg = 180.0; endDeg = 90.0
                midPts = listOf(Pair(cx(px.x), cy(px.y + px.h)))
            }
            CornerPosition.BR -> {
                centX = px.x; centY = px.topY; startDeg = 0.0; endDeg = 90.0
                midPts = listOf(Pair(cx(px.x + pw), cy(px.y + px.h)))
            }
        }
        val arc = arcPts(centX, centY, r, startDeg, endDeg, 16)
        // Arc shape, then a line joining the arc's end points.
        addShape(lines, "Corner Arc: ${c.label}", midPts + arc)
        addLine(lines, "Corner Arc Border: ${c.label}", arc.first(), arc.last())
        // Divider across the cell where the corner piece ends
        when {
            // A divider is drawn only when the cell is more than one pixel taller than the radius:
            // at y + r for top corners and at topY for bottom ones. A cell 256 high with r 128
            // gets one at y + 128.
            c.isTop && px.h > r + 1 -> addLine(
                lines,
                "Corner Divider: ${c.label}",
                Pair(cx(px.x), cy(px.y + r)),
                Pair(cx(px.x + pw), cy(px.y + r))
            )
            !c.isTop && px.topY > px.y + 1 -> addLine(
                lines,
                "Corner Divider: ${c.label}",
                Pair(cx(px.x), cy(px.topY)),
                Pair(cx(px.x + pw), cy(px.topY))
            )
        }
    }

    // Triangle - right-angle wedge of side r in the corner of the cell.
    for (spot in wall.triangleSpots) {
        val pos = spot.pos as TrianglePosition
        // The triangle's position is matched to a corner by rawValue, and a spot that has no match
        // is skipped.
        val c   = CornerPosition.entries.firstOrNull { it.rawValue == pos.rawValue } ?: continue
        val px  = cornerPx(wall, c, spot.col, spot.vRow)
        val r   = px.r
        // Top wedges start at the cell top and bottom wedges at topY, so each lies within r of its
        // own edge.
        val rowTop = if (pos.isTop) px.y else px.topY
        // Each wedge has its right angle in its named corner. For TL with r 128 at (0, 0): (0, 0),
        // (128, 0), (0, 128).
        val pts: List<Pair<Double, Double>> = when (pos) {
            TrianglePosition.TL -> listOf(
                Pair(cx(px.x),     cy(rowTop)),
                Pair(cx(px.x + r), cy(rowTop)),
                Pair(cx(px.x),     cy(rowTop + r))
            )
            TrianglePosition.TR -> listOf(
                Pair(cx(px.x),     cy(rowTop)),
                Pair(cx(px.x + r), cy(rowTop)),
                Pair(cx(px.x + r), cy(rowTop + r))
            )
            TrianglePosition.BL -> listOf(
                Pair(cx(px.x),     cy(rowTop)),
                Pair(cx(px.x),     cy(rowTop + r)),
                Pair(cx(px.x + r), cy(rowTop + r))
            )
            TrianglePosition.BR -> listOf(
                Pair(cx(px.x + r), cy(rowTop)),
                Pair(cx(px.x),     cy(rowTop + r)),
                Pair(cx(px.x + r), cy(rowTop + r))
            )
        }
        addShape(lines, "Triangle: ${pos.label}", pts)
        // Dividers follow the same rule as for corner arcs.
        when {
            pos.isTop && px.h > r + 1 -> addLine(
                lines,
                "Triangle Divider: ${pos.label}",
                Pair(cx(px.x),      cy(px.y + r)),
                Pair(cx(px.x + pw), cy(px.y + r))
            )
            !pos.isTop && px.topY > px.y + 1 -> addLine(
                lines,
                "Triangle Divider: ${pos.label}",
                Pair(cx(px.x),      cy(px.topY)),
                Pair(cx(px.x + pw), cy(px.topY))
            )
        }
    }

    // Big triangle - right-angle wedge spanning the whole cell.
    for (spot in wall.bigTriangleSpots) {
        // A big triangle spans the whole cell, one panel wide and the virtual row's height, so a
        // half row gives a flatter wedge.
        val pos = spot.pos as BigTrianglePosition
        val bcol  = spot.col
        val bvRow = spot.vRow
        val bx  = bcol * pw
        val by  = rowYPx(wall, bvRow, bcol)
        val bw  = pw
        val bh  = rowHPx(wall, bvRow, bcol)
        val pts: List<Pair<Double, Double>> = when (pos) {
            BigTrianglePosition.TL -> listOf(
                Pair(cx(bx),      cy(by)),
                Pair(cx(bx + bw), cy(by)),
                Pair(cx(bx),      cy(by + bh))
            )
            BigTrianglePosition.TR -> listOf(
                Pair(cx(bx),      cy(by)),
                Pair(cx(bx + bw), cy(by)),
                Pair(cx(bx + bw), cy(by + bh))
            )
            BigTrianglePosition.BL -> listOf(
                Pair(cx(bx),      cy(by)),
                Pair(cx(bx),      cy(by + bh)),
                Pair(cx(bx + bw), cy(by + bh))
            )
            BigTrianglePosition.BR -> listOf(
                Pair(cx(bx + bw), cy(by)),
                Pair(cx(bx),      cy(by + bh)),
                Pair(cx(bx + bw), cy(by + bh))
            )
        }
        addShape(lines, "Big Triangle: ${pos.label}", pts)
    }

    // One addFixtureShape call per line; emitWallComp places them inside its helper block.
    return lines.joinToString("\n")
}

// ── Utility ───────────────────────────────────────────────────────────────────

fun sanitizeFilename(s: String) =
    s.replace(Regex("[^a-zA-Z0-9_\\-. ]"), "_").replace(" ", "_")

/**
 * "&" goes first so that the entities added afterwards are not escaped again: "A&B<C" gives
 * "A&amp;B&lt;C". Single quotes stay as they are, since these documents quote attributes with
 * double quotes.
 */
fun xmlEsc(s: String): String = s
    .replace("&", "&amp;")
    .replace("<", "&lt;")
    .replace(">", "&gt;")
    .replace("\"", "&quot;")

/**
 * The backslash goes first so the escapes added afterwards are not doubled: a"b gives a\"b.
 * Carriage returns stay as they are.
 */
private fun jsEsc(s: String): String =
    s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
