/*
 * Builds an LED-screen export bundle: per-screen and combined SVG design canvases, an After
 * Effects JSX script that creates one composition per wall, and a multi-page PDF media guide.
 * exportMediaBundle asks for a destination, commits the store's version counter, then writes the
 * three artifacts on the IO dispatcher, collecting one error per failed file instead of stopping.
 * SVG paths come from buildSVGExportFiles, which branches on ContentLayoutExportMode and on how
 * buildSummaryGroups partitions the walls, and always ends with the full-canvas SVG. The PDF pages
 * are drawn in a fixed order onto a PDFCanvas whose pen field is advanced by every drawing helper.
 * The JSX header, the ALL_SCREENS file name and several PDF pages each repeat the same layout
 * rule: summed group widths, tallest group, groups packed left to right.
 */
package com.lorlanix.ui.exports

import com.lorlanix.models.*
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.canvasRemapPixelHeight
import com.lorlanix.models.canvasRemapPixelWidth
import com.lorlanix.models.hasCanvasRemap
import com.lorlanix.ui.screenDisplayName
import com.lowagie.text.Document
import com.lowagie.text.Element
import com.lowagie.text.FontFactory
import com.lowagie.text.Image
import com.lowagie.text.PageSize
import com.lowagie.text.Phrase
import com.lowagie.text.pdf.BaseFont
import com.lowagie.text.pdf.ColumnText
import com.lowagie.text.pdf.PdfContentByte
import com.lowagie.text.pdf.PdfPageEventHelper
import com.lowagie.text.pdf.PdfWriter
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import javax.imageio.ImageIO
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── Custom SVG palette (muted pastels for export only) ───────────────────────

private val mgSvgPalette = listOf(
    "#5775A3", "#4F8F66", "#805CA3", "#9E5656",
    "#A87A47", "#478C94", "#A39447", "#A8668C"
)

// ── Media guide palette ──────────────────────────────────────────────────────

private val mgTextDark = Color(51, 51, 68)
/**
 * mgTextMid colours secondary text such as subtitles and the segment-type column; mgWhite and
 * mgBlack only give short names to the AWT constants.
 */
private val mgTextMid  = Color(102, 102, 119)
private val mgWhite    = Color.WHITE
private val mgBlack    = Color.BLACK

// ─────────────────────────────────────────────────────────────────────────────

/**
 * Export all content as a bundle folder named after the project:
 *   [ProjectName]/
 *     SVG/          ← the SVG export files
 *     [name]_AE.jsx ← After Effects script
 *     [name]_media_guide.pdf
 *
 * The folder name is the project name. Versioned folders: [Name], [Name]_v2, [Name]_v3 …
 * Opens the bundle folder when every file was written.
 */
suspend fun exportMediaBundle(
    store: ProjectStore,
    showGapNote: Boolean = true,
    layoutMode: ContentLayoutExportMode = ContentLayoutExportMode.PER_SCREEN,
) {
    // Empty and projector walls are removed before anything else. If none remain, the function
    // returns before any dialog opens and before the version counter changes.
    val walls = store.walls.value.filter { !it.isEmpty && !it.isProjector }
    if (walls.isEmpty()) return

    // Characters that are illegal in file names on common systems become hyphens, then the result
    // is trimmed. For example "Show: A/B" becomes "Show- A-B", and a name of only spaces becomes
    // "project".
    val safe = store.projectName.value
        .replace(Regex("[/:\\\\*?\"<>|]"), "-").trim().ifEmpty { "project" }

    // Determine versioned folder name
    val nextVer = store.mediaGuideVersion.value.toInt() + 1
    // The first export has no suffix. For example, a stored version of 0 gives "Name" and a stored
    // version of 2 gives nextVer 3 and the folder "Name_v3".
    val vSuffix = if (nextVer >= 2) "_v$nextVer" else ""
    val folderName = "$safe$vSuffix"

    // Let user choose the bundle folder location
    val parent = withContext(Dispatchers.IO) {
        // A SAVE-mode AWT FileDialog serves as the folder picker: the name typed in the file box
        // becomes the new bundle folder inside the chosen directory. The dialog is shown from the
        // IO dispatcher, and because it is modal that worker thread waits until the user closes
        // it.
        val d = java.awt.FileDialog(null as java.awt.Frame?,
            "Choose Export Destination, folder \"$folderName\" will be created",
            java.awt.FileDialog.SAVE)
        // Pre-fills the versioned folder name. The user may type a different name, and the typed
        // name is what gets created.
        d.file = folderName
        d.isVisible = true
        // A null file or directory means the dialog was dismissed. The lambda then yields null,
        // and the elvis after withContext returns from the whole export.
        val f = d.file ?: return@withContext null
        val dir = d.directory ?: return@withContext null
        java.io.File(dir, f)   // path of the new bundle folder
    } ?: return   // user cancelled, bail before touching the counter

    // User chose a location → commit the version
    store.setMediaGuideVersion(nextVer)

    // Pre-render logo PNG
    val logoPng = store.exportLogoPng()

    // The version was committed before any write, so an export that later fails still uses up that
    // number, and the next export moves on to nextVer + 1.
    withContext(Dispatchers.IO) {
        // mkdirs also creates any missing ancestors; its false result for an existing folder is
        // ignored, so exporting into an existing folder simply overwrites same-named files.
        parent.mkdirs()
        // Errors are collected per artifact. A failing SVG therefore does not stop the JSX or the
        // PDF from being attempted, and the user sees every failure at once.
        val errors = mutableListOf<String>()

        // SVG subfolder
        val svgFolder = java.io.File(parent, "SVG").also { it.mkdirs() }
        // Relative names from buildSVGExportFiles can include a subfolder, such as
        // "Main/Main_1920x1080.svg", which is why each file's parent directory is created below
        // before writing.
        val svgFiles = buildSVGExportFiles(walls, store.projectName.value, layoutMode)
        for ((name, content) in svgFiles) {
            try {
                val f = java.io.File(svgFolder, name)
                // Creates the per-screen or per-group subfolder under SVG; for the ALL_SCREENS
                // file the parent is the SVG folder itself, which already exists.
                f.parentFile?.mkdirs()
                f.writeText(content)
            } catch (e: Exception) { errors.add("SVG/$name: ${e.message}") }
        }

        // JSX into bundle folder, no version suffix
        val jsxFile = java.io.File(parent, "${safe}_AE.jsx")
        // File names use the sanitized project name, not the folder name from the dialog, so
        // renaming the folder there leaves the JSX and PDF names unchanged.
        try { jsxFile.writeText(buildJSXContent(walls, store.projectName.value)) }
        catch (e: Exception) { errors.add("JSX: ${e.message}") }

        // PDF into bundle folder, no version suffix
        val pdfFile = java.io.File(parent, "${safe}_media_guide.pdf")
        // On failure buildMediaGuidePdf deletes its partial file and rethrows, so the exception
        // lands here as a "Media Guide PDF" entry.
        try { buildMediaGuidePdf(pdfFile, store, walls, logoPng, nextVer, showGapNote, layoutMode) }
        catch (e: Exception) { errors.add("Media Guide PDF: ${e.message}") }

        // On full success the folder is opened in the desktop file browser on the Swing event
        // thread. Desktop failures, such as an unsupported platform, are swallowed so they never
        // turn a successful export into an error.
        if (errors.isEmpty()) {
            javax.swing.SwingUtilities.invokeLater {
                try { java.awt.Desktop.getDesktop().open(parent) } catch (_: Exception) {}
            }
        } else {
            // Partial failure shows one error dialog on the event thread, listing every failed
            // file with its exception message, one per line.
            javax.swing.SwingUtilities.invokeLater {
                javax.swing.JOptionPane.showMessageDialog(
                    null,
                    "Some files could not be written:\n" + errors.joinToString("\n"),
                    "Export Incomplete",
                    javax.swing.JOptionPane.ERROR_MESSAGE
                )
            }
        }
    }
}


// ── SVG bundle builder ────────────────────────────────────────────────────────

/**
 * Build the list of (relative path, SVG content) pairs for the given layout mode,
 * always ending with one SVG that shows all screens.
 */
internal fun buildSVGExportFiles(
    walls: List<ScreenWall>,
    projectName: String,
    layoutMode: ContentLayoutExportMode = ContentLayoutExportMode.PER_SCREEN
): List<Pair<String, String>> {
    // This sanitizer replaces bad characters with underscores, while exportMediaBundle uses
    // hyphens. "A/B" therefore gives "A_B_ALL_SCREENS_…svg" inside a folder named "A-B".
    val safe = sanitizeSvgName(projectName)
    val result = mutableListOf<Pair<String, String>>()
    // Groups are placed side by side, so the combined width is the sum of the bounding widths and
    // the height is the tallest group. For example, groups of 1920×1080 and 3840×720 give
    // 5760×1080.
    val summaryGroupsSvg = buildSummaryGroups(walls)
    var rTotalW = 0
    var rMaxH = 0
    for (group in summaryGroupsSvg) {
        rTotalW += boundingPixelWidth(group)
        rMaxH = maxOf(rMaxH, boundingPixelHeight(group))
    }

    // FULL_RASTER produces no per-screen files; only the ALL_SCREENS SVG appended after the when
    // is written.
    when (layoutMode) {
        ContentLayoutExportMode.FULL_RASTER -> Unit
        ContentLayoutExportMode.PER_SCREEN -> {
            for (group in summaryGroupsSvg) {
                // Any wall carrying a subgroupID makes the whole summary group a parent group. Its
                // folder name prefers a subgroupName, then a groupName, then the literal "Group".
                val isParent = group.any { it.subgroupID != null }
                if (isParent) {
                    val parentName = group.firstOrNull { it.subgroupName.isNotEmpty() }?.subgroupName
                        ?: group.firstOrNull { it.groupName.isNotEmpty() }?.groupName
                        ?: "Group"
                    val safeParent = sanitizeSvgName(parentName)
                    // Each member is written into the parent's folder as "<name>_<W>x<H>.svg",
                    // using productShortName when the wall has no name. No combined parent SVG is
                    // produced in this mode.
                    group.forEach { w ->
                        val name = w.name.ifEmpty { w.productShortName }
                        result.add("$safeParent/${sanitizeSvgName(name)}_${w.pixelWidth}x${w.pixelHeight}.svg" to buildWallSVG(w, name))
                    }
                    continue
                }
                // A multi-wall group without subgroups is named from the first non-empty
                // groupName, then from the first named wall, so the folder may carry a screen's
                // name.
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
                // A standalone wall gets a folder and a file with the same sanitized name, for
                // example "Main/Main_1920x1080.svg".
                val wall = group.first()
                val name = wall.name.ifEmpty { wall.productShortName }
                val safeName = sanitizeSvgName(name)
                result.add("$safeName/${safeName}_${wall.pixelWidth}x${wall.pixelHeight}.svg" to buildWallSVG(wall, name))
            }
        }
        // Same grouping as PER_SCREEN, but every combined group also gets one group-level SVG from
        // buildGroupSVG, and member file names are prefixed with the group name.
        ContentLayoutExportMode.PER_SCREEN_AND_PARTS -> {
            for (group in summaryGroupsSvg) {
                val isParent = group.any { it.subgroupID != null }
                if (isParent) {
                    val parentName = group.firstOrNull { it.subgroupName.isNotEmpty() }?.subgroupName
                        ?: group.firstOrNull { it.groupName.isNotEmpty() }?.groupName
                        ?: "Group"
                    val safeParent = sanitizeSvgName(parentName)
                    // The parent file name uses the bounding pixel size. The document's own width
                    // and height are decided inside buildGroupSVG, which may use a canvas remap
                    // size or a manual override instead.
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

    // Appended last in every mode. The size in its name comes from the same sums as above, and
    // buildAllScreensSVG sizes the document the same way, so the name matches the file's contents.
    result.add("${safe}_ALL_SCREENS_${rTotalW}x$rMaxH.svg" to buildAllScreensSVG(walls, projectName))
    return result
}

/**
 * Build a single-wall SVG with a tinted background, center cross,
 * outline, coordinate badge, and centered name/resolution text.
 */
private fun buildWallSVG(wall: ScreenWall, title: String): String {
    // The SVG document is exactly the wall's native pixel size, so one SVG unit equals one LED
    // pixel.
    val w = wall.pixelWidth
    val h = wall.pixelHeight
    // colorIndex wraps around the eight-colour palette; for example, index 10 uses entry 2.
    val accent = mgSvgPalette[wall.colorIndex % mgSvgPalette.size]
    // Name text is the shorter side divided by 18, clamped to 48–200 px. For 1920×1080: 1080/18 =
    // 60, resPx = max(32, 40) = 40, gap = max(12, 15) = 15, totalH = 115, cy = 540, y1 = 540 − 57
    // + 60 = 543.
    val namePx = maxOf(48, minOf(200, minOf(w, h) / 18))
    val resPx  = maxOf(32, namePx * 68 / 100)
    val gap    = maxOf(12, namePx / 4)
    val totalH = namePx + gap + resPx
    val cy     = h / 2
    // y1 is the baseline of the name line. The resolution line follows gap + resPx lower through
    // dy, so the two-line block sits about the vertical centre.
    val y1     = cy - totalH / 2 + namePx
    val ff     = "font-family=\"'Helvetica Neue',Helvetica,Arial,sans-serif\""
    // Badge height is namePx/8 with an 18 px floor, and the badge font is 10/18 of that with a 9
    // px floor. For namePx 60 this gives badgeH 18, badgeFont 10, and a badge width of 4·10 + 8 =
    // 48.
    val badgeH = maxOf(18, namePx / 8)
    val badgeFont = maxOf(9, badgeH * 10 / 18)

    return buildString {
        appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
        appendLine("<!-- LorlaNix, ${svgEscape(title)} -->")
        // overflow="hidden" together with the clipPath keeps the 3 px outline stroke from painting
        // outside the document bounds.
        appendLine("""<svg xmlns="http://www.w3.org/2000/svg" overflow="hidden" width="$w" height="$h" viewBox="0 0 $w $h">""")
        appendLine("""  <defs><clipPath id="screen_clip"><rect x="0" y="0" width="$w" height="$h"/></clipPath></defs>""")
        // The group id is the escaped title with spaces turned into underscores; other characters
        // are kept as they are.
        appendLine("""  <g id="${svgEscape(title).replace(" ", "_")}" clip-path="url(#screen_clip)">""")
        // background
        appendLine("""    <rect x="0" y="0" width="$w" height="$h" fill="#030308"/>""")
        // A near-black base rectangle with the accent colour at 10% opacity over it gives each
        // wall a dark tint of its palette colour.
        appendLine("""    <rect x="0" y="0" width="$w" height="$h" fill="$accent" fill-opacity="0.10"/>""")
        // center cross
        appendLine("""    <g opacity="0.15">""")
        // One-pixel white lines through the middle of each axis at 15% group opacity form the
        // centre cross.
        appendLine("""      <rect x="0" y="${h / 2}" width="$w" height="1" fill="white"/>""")
        appendLine("""      <rect x="${w / 2}" y="0" width="1" height="$h" fill="white"/>""")
        appendLine("""    </g>""")
        // panel outline
        appendLine("""    <rect x="0" y="0" width="$w" height="$h" fill="none" stroke="$accent" stroke-width="3" stroke-opacity="0.7"/>""")
        // coordinate badge
        appendLine("""    <rect x="4" y="4" width="${4 * badgeFont + 8}" height="$badgeH" rx="3" fill="rgba(0,0,0,0.70)"/>""")
        // The baseline is placed 13/18 of the badge height below its top. A standalone wall is its
        // own origin, so the coordinate label is always "(0, 0)".
        appendLine("""    <text x="8" y="${4 + badgeH * 13 / 18}" fill="rgba(255,255,255,0.9)" font-size="$badgeFont" font-family="Courier New, monospace" font-weight="bold">(0, 0)</text>""")
        // name + resolution
        appendLine("""    <text text-anchor="middle">""")
        appendLine("""      <tspan x="${w / 2}" y="$y1" $ff font-size="$namePx" font-weight="700" fill="#ffffff" fill-opacity="0.92">${svgEscape(title)}</tspan>""")
        appendLine("""      <tspan x="${w / 2}" dy="${gap + resPx}" $ff font-size="$resPx" fill="#aaaacc">$w${'\u00d7'}$h</tspan>""")
        appendLine("""    </text>""")
        appendLine("  </g>")
        appendLine("</svg>")
    }
}

// ─── JSX ─────────────────────────────────────────────────────────────────

/**
 * After Effects JSX that creates one composition per [ScreenWall].
 *
 * All comps are sized using **raster-space** pixel dimensions (pixelWidth × pixelHeight).
 * The top-left of the full raster canvas is the origin (0,0).  Each screen's canvas
 * position within the whole canvas is shown in the comment as "Canvas origin in full
 * raster: (x, y)".
 */
internal fun buildJSXContent(walls: List<ScreenWall>, projectName: String): String {
    // Build a lookup from wall ID → raster-space origin (x, y).
    // Groups are packed left-to-right; each wall is offset by its panel column within the group.
    val wallRasterX = mutableMapOf<String, Int>()
    // X is the running cursor plus the wall's column offset from the group's leftmost column. For
    // example, if group A is 1920 wide and group B has walls at columns 100 and 2020, B's walls
    // get X 1920 and 3840. Y is the raw groupPanelRow.
    val wallRasterY = mutableMapOf<String, Int>()
    var cursor = 0
    for (group in buildSummaryGroups(walls)) {
        val minCol = group.minOfOrNull { it.groupPanelCol } ?: 0
        for (wall in group) {
            wallRasterX[wall.id.toString()] = cursor + (wall.groupPanelCol - minCol)
            wallRasterY[wall.id.toString()] = wall.groupPanelRow
        }
        cursor += boundingPixelWidth(group)
    }
    val totalRasterW = cursor
    // The header height takes the tallest single wall, not the tallest group bounding height that
    // the ALL_SCREENS file name uses, so stacked groups can show different heights in the two
    // places.
    val maxRasterH   = walls.maxOfOrNull { it.pixelHeight } ?: 0

    val sb = StringBuilder()
    sb.appendLine("// LorlaNix: After Effects Composition Generator")
    // Only double quotes are escaped here because the name appears only in a // comment line of
    // the script.
    sb.appendLine("// Project: ${projectName.replace("\"", "\\\"")}")
    // The date is formatted in the JVM's default time zone at build time.
    sb.appendLine("// Generated: ${SimpleDateFormat("yyyy-MM-dd").format(Date())}")
    sb.appendLine("// Run via: File > Scripts > Run Script File...")
    sb.appendLine("// Full raster canvas: ${totalRasterW}×${maxRasterH}px")
    sb.appendLine()
    // beginUndoGroup and endUndoGroup bracket every addComp call, so a single undo in After
    // Effects removes all the generated comps.
    sb.appendLine("app.beginUndoGroup('LorlaNix Import');")
    sb.appendLine("var proj = app.project;")
    sb.appendLine()

    // Comps are emitted in the input order of walls, not in summary-group order, even though the
    // origins were computed per group.
    for (wall in walls) {
        // Escaped for use inside a single-quoted JS string literal
        val name   = (wall.name.ifEmpty { wall.productShortName })
            .replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'")
        val w      = wall.pixelWidth
        val h      = wall.pixelHeight
        val fps    = wall.frequency.hzValue
        val rx = wallRasterX[wall.id.toString()] ?: 0
        val ry = wallRasterY[wall.id.toString()] ?: 0
        sb.appendLine("// $name, ${w}×${h}px @ ${wall.frequency.hzLabel}fps: Canvas origin in full raster: ($rx, $ry)")
        // addComp arguments are name, width, height, pixel aspect 1.0, duration 10.0 seconds and
        // frame rate. Two walls whose names sanitize alike share one variable name, which
        // JavaScript allows as a plain reassignment.
        sb.appendLine("var comp_${sanitizeJsName(name)} = proj.items.addComp('$name', $w, $h, 1.0, 10.0, $fps);")
    }

    sb.appendLine()
    sb.appendLine("app.endUndoGroup();")
    // The reported count is walls.size, the number of addComp lines emitted above.
    sb.appendLine("alert('LorlaNix: ${walls.size} composition(s) created successfully.');")
    return sb.toString()
}

/**
 * The ampersand is replaced first so the entities produced by the later replacements are not
 * escaped a second time. Single quotes are left alone because every attribute is double-quoted.
 */
private fun svgEscape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

/**
 * Path separators and wildcard characters become underscores and surrounding spaces are trimmed;
 * for example "Left/Right" becomes "Left_Right".
 */
private fun sanitizeSvgName(name: String) =
    name.replace(Regex("[/:\\\\*?\"<>|]"), "_").trim()

/**
 * Every character outside ASCII letters, digits and underscore becomes an underscore, so "LED Wall
 * 2" becomes "LED_Wall_2". The "comp_" prefix added by the caller keeps names that start with a
 * digit valid.
 */
private fun sanitizeJsName(name: String) =
    name.replace(Regex("[^a-zA-Z0-9_]"), "_")

// ─── Media Guide PDF ─────────────────────────────────────────────────────

// ── Dynamic theme ─────────────────────────────────────────────────────────

private fun buildMgTheme(logoPng: ByteArray?): MgTheme {
    // Converts a 0..1 channel value to a clamped 0..255 component
    fun ch(v: Double) = (v * 255).toInt().coerceIn(0, 255)

    // The fixed purple accent is used when there is no logo or when no pixel of the logo qualifies
    // in extractDominantColor.
    val accent = logoPng?.let { extractDominantColor(it) } ?: Color(107, 33, 168)
    val r = accent.red   / 255.0
    val g = accent.green / 255.0
    val b = accent.blue  / 255.0
    // Backgrounds are the accent scaled to 12–31% per channel, with blue scaled slightly more. For
    // accent (107,33,168): darkBg = (12,3,23). panelBg is a fixed near-black. Arguments are
    // positional in MgTheme order: accent, darkBg, coverIntroBg, coverNoteBg, panelBg, logo.
    return MgTheme(
        accent,
        Color(ch(r*0.12), ch(g*0.12), ch(b*0.14)),
        Color(ch(r*0.19), ch(g*0.18), ch(b*0.22)),
        Color(ch(r*0.28), ch(g*0.26), ch(b*0.31)),
        Color(14, 14, 18),
        logoPng
    )
}

/**
 * Finds a logo's most prominent saturated hue. It builds a 36-bucket hue histogram (10° per
 * bucket) weighted toward vivid mid-lightness pixels, then returns the weighted mean colour of the
 * heaviest bucket, or null.
 */
private fun extractDominantColor(data: ByteArray): Color? {
    return try {
        val bi   = ImageIO.read(java.io.ByteArrayInputStream(data)) ?: return null
        val size = 80
        val buf  = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val g    = buf.createGraphics()
        // The logo is squashed to 80×80 regardless of aspect ratio. That is enough for a colour
        // histogram and caps the loop at 6400 pixels.
        g.drawImage(bi.getScaledInstance(size, size, java.awt.Image.SCALE_FAST), 0, 0, null)
        g.dispose()
        val bktW = DoubleArray(36); val bktR = DoubleArray(36)
        val bktG = DoubleArray(36); val bktB = DoubleArray(36)
        for (y in 0 until size) for (x in 0 until size) {
            val argb  = buf.getRGB(x, y)
            val alpha = (argb shr 24 and 0xFF) / 255.0
            // Pixels with less than 40% opacity are skipped so transparent backgrounds do not
            // count.
            if (alpha < 0.4) continue
            val cr = (argb shr 16 and 0xFF) / 255.0 / alpha
            val cg = (argb shr  8 and 0xFF) / 255.0 / alpha
            val cb = (argb        and 0xFF) / 255.0 / alpha
            val mx = maxOf(cr, cg, cb); val mn = minOf(cr, cg, cb)
            val lum = (mx + mn) / 2.0
            // Near-black, near-white and pure grey pixels are skipped. The mx <= mn test also
            // prevents a division by zero in the saturation and hue formulas below.
            if (lum <= 0.10 || lum >= 0.90 || mx <= mn) continue
            // HSL saturation: chroma divided by (max + min) below mid-lightness and by (2 − max −
            // min) above it.
            val sat = (mx - mn) / (if (lum < 0.5) mx + mn else 2.0 - mx - mn)
            // Pixels below 25% saturation are dropped so muted tones cannot win the histogram.
            if (sat < 0.25) continue
            // Standard RGB-to-hue conversion, giving hue in 0..1; the +6 term wraps negative
            // red-sector values, such as magentas, back into range.
            val hue = when (mx) {
                cr   -> (((cg - cb) / (mx - mn)) + (if (cg < cb) 6.0 else 0.0)) / 6.0
                cg   -> ((cb - cr) / (mx - mn) + 2.0) / 6.0
                else -> ((cr - cg) / (mx - mn) + 4.0) / 6.0
            }
            // Hue times 36 selects the bucket; a hue of exactly 1.0 would give 36 and is clamped
            // to 35.
            val bkt = (hue * 36).toInt().coerceIn(0, 35)
            // Weight is saturation times a triangle that peaks at lightness 0.5. For example, sat
            // 0.8 and lum 0.3 give 0.8 × (1 − 0.4) = 0.48.
            val w   = sat * (1.0 - Math.abs(lum - 0.5) * 2.0)
            bktW[bkt] += w; bktR[bkt] += cr * w; bktG[bkt] += cg * w; bktB[bkt] += cb * w
        }
        // Over a non-empty range maxByOrNull always returns an index; the next check handles the
        // case where nothing qualified and every bucket weight is still 0.
        val best = (0 until 36).maxByOrNull { bktW[it] } ?: return null
        if (bktW[best] <= 0) return null
        val wt = bktW[best]
        // The weighted mean of the winning bucket is clamped to 0..1 because AWT's float Color
        // constructor rejects values outside that range.
        Color(
            (bktR[best] / wt).coerceIn(0.0, 1.0).toFloat(),
            (bktG[best] / wt).coerceIn(0.0, 1.0).toFloat(),
            (bktB[best] / wt).coerceIn(0.0, 1.0).toFloat()
        )
    } catch (_: Throwable) { null }
}

/**
 * Writes the PDF guide to file: cover, screen layout, optional canvas remap page, After Effects,
 * stills, Millumin and design guidelines, each page starting with newPage. On any exception the
 * partial file is deleted and the exception is rethrown to the caller.
 */
fun buildMediaGuidePdf(
    file:          File,
    store:         ProjectStore,
    walls:         List<ScreenWall>,
    logoPng:       ByteArray?,
    version:       Int,
    showGapNote:   Boolean = true,
    layoutMode:    ContentLayoutExportMode = ContentLayoutExportMode.PER_SCREEN
) {
    val theme   = buildMgTheme(logoPng)
    // The app icon is read from the classpath through the thread's context class loader. A missing
    // resource or a read error gives null, and the footer then omits the icon.
    val appIcon = runCatching {
        val s = Thread.currentThread().contextClassLoader
            ?.getResourceAsStream("app_icon.png")
        s?.use { it.readBytes() }
    }.getOrNull()

    // US Letter with 40 pt margins on every side; MgFooterEvents hard-codes the same 40 pt margin.
    val doc    = Document(PageSize.LETTER, 40f, 40f, 40f, 40f)
    // The stream is opened before the try, so a failure to open it propagates without the delete
    // below.
    val out    = file.outputStream()
    try {
    val writer = PdfWriter.getInstance(doc, out)
    // The page-event handler is attached before open so onEndPage draws the footer on every page,
    // including the cover.
    writer.pageEvent = MgFooterEvents(store.projectName.value, version, theme, appIcon)
    doc.open()
    // Every page-drawing function resets pen to the margin itself; the canvas carries only writer,
    // document and pen state between pages.
    val cv = PDFCanvas(writer, doc)

    drawMgCoverPage(cv, walls, store.projectName.value, theme, version)
    cv.newPage(); drawMgScreenLayoutPage(cv, walls, store, theme, store.useMetric.value)
    // The canvas remap page is added once if any processor group needs remapping.
    val seenRemapGids  = mutableSetOf<String>()
    // Walls are partitioned by processorGroupID; seenRemapGids makes each group's hasCanvasRemap
    // check run once, and any stops at the first group that needs remapping. Walls without a
    // processor group never trigger the page.
    val hasAnyRemap = walls.any { w ->
        val gid = w.processorGroupID?.toString() ?: return@any false
        if (!seenRemapGids.add(gid)) return@any false
        // Gather all walls that share this processor group
        walls.filter { it.processorGroupID?.toString() == gid }.hasCanvasRemap
    }
    if (hasAnyRemap) {
        cv.newPage(); drawMgCanvasRemapPage(cv, walls, theme)
    }
    cv.newPage(); drawMgAfterEffectsPage(cv, walls, store.projectName.value, theme, showGapNote, layoutMode)
    cv.newPage(); drawMgStillsPage(cv, walls, store.projectName.value, theme)
    cv.newPage(); drawMgMilluminPage(cv, walls, theme)
    cv.newPage(); drawMgDesignGuidelinesPage(cv, walls, theme)

    // The document is closed first so the writer finishes the PDF structure while the stream is
    // still open.
    doc.close(); out.close()
    } catch (e: Exception) {
        // Cleanup steps are wrapped in runCatching so a second failure while closing cannot hide
        // the original exception, which is rethrown after the partial file is deleted.
        runCatching { if (doc.isOpen) doc.close() }
        runCatching { out.close() }
        file.delete()
        throw e
    }
}


// ── Cover page ────────────────────────────────────────────────────────────

private fun drawMgCoverPage(
    cv: PDFCanvas, walls: List<ScreenWall>, projectName: String, theme: MgTheme, version: Int = 1
) {
    // The cover draws directly on the content byte, beginning with a full-bleed fill in the
    // theme's darkBg.
    val cb = cv.writer.directContent
    // Full-page dark background (darkBg is already theme-tinted)
    cb.saveState(); cb.setColorFill(theme.darkBg)
    cb.rectangle(0f, 0f, cv.pageW, cv.pageH); cb.fill(); cb.restoreState()

    // pen is set to 0 so the 72 pt accent banner starts at the very top edge of the page, ignoring
    // the margin.
    cv.pen = 0f
    val bannerH = 72f
    cb.saveState(); cb.setColorFill(theme.accent)
    cb.rectangle(0f, cv.bY(0f, bannerH), cv.pageW, bannerH); cb.fill(); cb.restoreState()

    // Logo — fit within banner height (accounting for its aspect ratio)
    val logo = theme.logoPng
    if (logo != null) runCatching {
        val img = Image.getInstance(logo)
        val lhMax   = bannerH - 20f
        val lwMax   = 180f
        // The logo is fitted into a 52 × 180 pt box. For example, a 400×100 logo has ratio 4:
        // height 52 would need width 208, so width becomes 180 and height 45. It is right-aligned
        // at the margin and centred vertically in the banner.
        val ratio   = img.width / img.height
        var lh = lhMax; var lw = lh * ratio
        if (lw > lwMax) { lw = lwMax; lh = lw / ratio }
        img.setAbsolutePosition(cv.pageW - cv.margin - lw, cv.bY(0f, bannerH) + (bannerH - lh) / 2)
        img.scaleAbsolute(lw, lh); cb.addImage(img)
    }

    // A version below 1 shows just "MEDIA GUIDE" with no suffix.
    val vStr = if (version >= 1) "  v$version" else ""
    cv.label("MEDIA GUIDE$vStr", cv.margin, 18f, 36f, bold = true, color = mgWhite)
    cv.pen = bannerH + 18f
    cv.label(projectName, cv.margin, cv.pen, 18f, bold = true, color = mgWhite)
    cv.pen += 26f
    cv.label("Generated ${SimpleDateFormat("MMM d, yyyy").format(Date())}",
             cv.margin, cv.pen, 10f, color = Color(0xBB, 0xBB, 0xCC))

    // The intro box is a fixed 66 pt tall. The wrapped text starts 10 pt inside it and is indented
    // 12 pt from each side, and pen then skips past the box plus 14 pt.
    cv.pen += 24f
    val introBgH = 66f
    cb.saveState(); cb.setColorFill(theme.coverIntroBg)
    cb.rectangle(cv.margin, cv.bY(cv.pen, introBgH), cv.contentW, introBgH); cb.fill(); cb.restoreState()
    cv.pen += 10f
    mgWrappedText(
        cb,
        "This guide provides step-by-step instructions for designing pixel-accurate content for your LED screens, optimized for ProRes playback in Millumin on Mac. All resolutions, frame rates, and codec recommendations are derived from your project's LED screen specifications. Info here will generally be applicable to other various media server softwares as well, but may not be optimal, consult the documentation for your softwares recommendations.",
        cv.margin + 12f, cv.bY(cv.pen), cv.contentW - 24f, 10f, Color(0xBB, 0xBB, 0xCC)
    )
    cv.pen += introBgH + 14f

    // Scale-to-fit screen previews in the area between intro box and notice box
    val noteY  = cv.pageH - cv.margin - 40f
    val availH = noteY - cv.pen - 10f
    drawCoverScreenPreviews(cv, walls, availH, theme)
    cv.pen = noteY
    val noteH = 38f
    cb.saveState()
    cb.setColorFill(theme.coverNoteBg); cb.rectangle(cv.margin, cv.bY(noteY, noteH), cv.contentW, noteH); cb.fill()
    cb.setColorStroke(theme.accent); cb.setLineWidth(0.75f)
    cb.rectangle(cv.margin, cv.bY(noteY, noteH), cv.contentW, noteH); cb.stroke()
    cb.restoreState()
    // A lighter tint of the accent, made by adding 60 to each channel with a cap at 255, used for
    // the small heading in the notice box.
    val accentLight = Color(
        minOf(255, theme.accent.red   + 60),
        minOf(255, theme.accent.green + 60),
        minOf(255, theme.accent.blue  + 60)
    )
    cv.label("INCLUDED WITH THIS PROJECT:", cv.margin + 10f, noteY + 6f,  7f, bold = true, color = accentLight)
    cv.label("SVG files (one per screen / group)  •  JSX script for After Effects  •  This Media Guide PDF",
             cv.margin + 10f, noteY + 18f, 8.5f, color = Color(0xBB, 0xBB, 0xCC))
}

// Cover-page drawing helpers of the exporter: one card per display group, each wall's pixel
// grid and labels, and word-wrapped text.

// ── PDF helpers (OpenPDF / iText-compat) --------------------------------------
// Y convention: canvas.pen is the TOP of the next element.
// bY() converts canvas-top-Y → PDF bottom-origin Y for rect/move/lineTo calls.
// Text is positioned by its baseline: supply canvas.bY(elementTopY, textSizePt).


// ── Cover-page screen preview ────────────────────────────────────────────────

private fun drawCoverScreenPreviews(
    canvas: PDFCanvas,
    walls: List<ScreenWall>,
    availH: Float,
    theme: MgTheme,
) {
    // One preview card per summary group, holding its display name, bounding resolution text,
    // product list and the walls drawn inside it.
    data class Card(
        val name: String,
        val resolution: String,
        val product: String,
        val pxW: Int,
        val pxH: Int,
        val subWalls: List<ScreenWall>,
    )

    val groups = buildSummaryGroups(walls)
    if (groups.isEmpty()) return

    // Naming follows the same preference chain as the SVG folders, but falls back to "Combined"
    // instead of "Group".
    val cards = groups.map { group ->
        val isParent = group.any { it.subgroupID != null }
        val bW = boundingPixelWidth(group)
        val bH = boundingPixelHeight(group)
        val name = when {
            isParent      -> group.firstOrNull { it.subgroupName.isNotEmpty() }?.subgroupName
                                 ?: group.firstOrNull { it.groupName.isNotEmpty() }?.groupName
                                 ?: "Combined"
            group.size>1  -> group.firstOrNull { it.groupName.isNotEmpty() }?.groupName
                                 ?: group.firstOrNull { it.name.isNotEmpty() }?.name
                                 ?: "Combined"
            else          -> group.first().name.ifEmpty { group.first().productShortName }
        }
        // Products are de-duplicated and sorted, so a group mixing panel types reads like "A + B"
        // whatever the wall order.
        val products = group.map { it.productShortName }.distinct().sorted().joinToString(" + ")
        Card(name, "${bW}×${bH}", products, bW, bH, group)
    }

    val n    = cards.size
    // Grid columns by card count: 1 card gives 1, 2–4 give 2, 5–6 give 3, more give 4. For
    // example, 5 cards give 3 columns and (5+2)/3 = 2 rows.
    val cols = when { n == 1 -> 1; n == 2 -> 2; n <= 4 -> 2; n <= 6 -> 3; else -> 4 }
    val rows = (n + cols - 1) / cols

    val hGap   = 8f
    val vGap   = 10f
    val labelH = 38f

    // Cards share the content width and the available height evenly after the gaps. The preview
    // part is whatever remains above the 38 pt label band, never less than 40 pt.
    val cardW = (canvas.contentW - (cols - 1) * hGap) / cols
    val cardH = (availH - (rows - 1) * vGap) / rows
    val prevH = (cardH - labelH).coerceAtLeast(40f)

    val startY = canvas.pen    // canvas-top-Y at top of preview area
    val cb: PdfContentByte = canvas.writer.directContent

    cards.forEachIndexed { i, card ->
        val col = i % cols
        val row = i / cols
        val cardX  = canvas.margin + col * (cardW + hGap)
        val cardCY = startY + row * (cardH + vGap)   // canvas-top-Y of card top

        // Preview canvas region (inset inside card)
        val prevInset = 6f
        // The wall canvas is fitted into the card with a 6 pt inset on each side, using the
        // smaller scale factor; the floor of 1 px avoids division by zero. For example, a
        // 3840×1080 card in a 172×100 pt preview gets scale 160/3840 ≈ 0.042, which gives 160×45
        // pt.
        val scaleX = (cardW - prevInset * 2) / card.pxW.toFloat().coerceAtLeast(1f)
        val scaleY = (prevH - prevInset * 2) / card.pxH.toFloat().coerceAtLeast(1f)
        val scale  = min(scaleX, scaleY)

        val sW = card.pxW * scale
        val sH = card.pxH * scale
        // The scaled canvas is centred horizontally in the card and vertically within the preview
        // height.
        val sX = cardX + (cardW - sW) / 2
        val sY = cardCY + (prevH - sH) / 2   // canvas-top-Y of scaled canvas top

        // Preview background (theme panel colour)
        cb.saveState()
        cb.setColorFill(theme.panelBg)
        cb.rectangle(cardX, canvas.bY(cardCY, prevH), cardW, prevH)
        cb.fill()
        cb.restoreState()

        // Clip to scaled canvas rect and draw all content inside it
        cb.saveState()
        cb.rectangle(sX, canvas.bY(sY, sH), sW, sH)
        cb.clip()
        // newPath clears the clip rectangle from the current path so the next fill does not paint
        // it as well.
        cb.newPath()

        card.subWalls.forEach { w ->
            val offX = if (card.subWalls.size > 1) w.groupPanelCol else 0
            val offY = if (card.subWalls.size > 1) w.groupPanelRow else 0
            val ww = w.pixelWidth * scale
            val wh = w.pixelHeight * scale
            val wx = sX + offX * scale
            val wy = sY + offY * scale

            // Wall background
            cb.setColorFill(Color(10, 10, 18))
            cb.rectangle(wx, canvas.bY(wy, wh), ww, wh)
            cb.fill()

            // Module grid, only when the wall is large enough to show it
            if (ww > 4f && wh > 4f) {
                cb.setColorStroke(Color(0x3A, 0x7B, 0xD5))
                cb.setLineWidth(0.3f)
                val nC = w.widthPanels.coerceAtLeast(1)
                val nR = w.heightRows.coerceAtLeast(1)
                for (c in 0..nC) {
                    val lx = wx + c * ww / nC
                    cb.moveTo(lx, canvas.bY(wy))
                    cb.lineTo(lx, canvas.bY(wy, wh))
                    cb.stroke()
                }
                for (r in 0..nR) {
                    val ly = wy + r * wh / nR
                    cb.moveTo(wx, canvas.bY(ly))
                    cb.lineTo(wx + ww, canvas.bY(ly))
                    cb.stroke()
                }
            }

            // Wall border: blue for grouped walls, white otherwise
            val isGroup = card.subWalls.size > 1
            cb.setColorStroke(if (isGroup) Color(0x3A, 0x7B, 0xD5) else Color(0xFF, 0xFF, 0xFF))
            cb.setLineWidth(0.6f)
            cb.rectangle(wx, canvas.bY(wy, wh), ww, wh)
            cb.stroke()
        }

        // Dashed X — from top-left to bottom-right and top-right to bottom-left
        cb.setColorStroke(Color(0xFF, 0xFF, 0xFF))
        cb.setLineWidth(0.5f)
        val dashOn  = 4f
        val dashOff = 3f
        // A 4-on, 3-off dash draws the cross-diagonals through the scaled canvas.
        cb.setLineDash(floatArrayOf(dashOn, dashOff), 0f)

        // Top-left → bottom-right
        cb.moveTo(sX, canvas.bY(sY))
        cb.lineTo(sX + sW, canvas.bY(sY, sH))
        cb.stroke()

        // Top-right → bottom-left
        cb.moveTo(sX + sW, canvas.bY(sY))
        cb.lineTo(sX, canvas.bY(sY, sH))
        cb.stroke()

        // Solid — resets dash for subsequent draws
        cb.setLineDash(floatArrayOf(), 0f)

        // restoreState ends the clip, so the card border and labels below are not clipped to the
        // scaled canvas.
        cb.restoreState()   // ← clip ends here

        // Card border
        cb.saveState()
        val borderColor = if (card.subWalls.size > 1) theme.accent else Color(200, 200, 200)
        cb.setColorStroke(borderColor)
        cb.setLineWidth(0.75f)
        cb.rectangle(cardX, canvas.bY(cardCY, prevH), cardW, prevH)
        cb.stroke()
        cb.restoreState()

        // Name label — centered on card, below preview area
        val textPt = (cardW / 22f).coerceIn(6f, 8.5f)
        val cx = cardX + cardW / 2
        val textY = cardCY + prevH + 5f

        // Three centred lines are stacked under the preview: the bold name, the resolution in
        // monospace, and the product list in the lightened accent.
        mgLabelCentered(cb, card.name, cx, canvas.bY(textY + textPt + 2f, textPt),
            textPt, bold = true, color = mgWhite)
        mgLabelCentered(cb, card.resolution, cx, canvas.bY(textY + 2 * textPt + 5f, textPt - 1.5f),
            textPt - 1.5f, color = Color(0xBB, 0xBB, 0xCC), mono = true)
        mgLabelCentered(cb, card.product, cx, canvas.bY(textY + 3 * textPt + 8f, textPt - 2f),
            textPt - 2f,
            color = Color(
                min(255, theme.accent.red   + 60),
                min(255, theme.accent.green + 60),
                min(255, theme.accent.blue  + 60)))
    }
}

private fun mgLabelCentered(
    cb: PdfContentByte,
    text: String,
    cx: Float,
    y: Float,
    pt: Float,
    bold: Boolean = false,
    color: Color = mgWhite,
    mono: Boolean = false,
) {
    // A fresh standard-14 font is created for each call in the CP1252 encoding without embedding.
    // Its width measurement positions the text so its midpoint lands on cx, and y is used as the
    // baseline.
    val bf = when {
        mono && bold -> BaseFont.createFont(BaseFont.COURIER_BOLD, BaseFont.CP1252, false)
        mono         -> BaseFont.createFont(BaseFont.COURIER,      BaseFont.CP1252, false)
        bold         -> BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.CP1252, false)
        else         -> BaseFont.createFont(BaseFont.HELVETICA,      BaseFont.CP1252, false)
    }
    val w = bf.getWidthPoint(text, pt)
    cb.beginText()
    cb.setFontAndSize(bf, pt)
    cb.setColorFill(color)
    cb.setTextMatrix(cx - w / 2, y)
    cb.showText(text)
    cb.endText()
}

private fun mgWrappedText(
    cb: PdfContentByte,
    text: String,
    x: Float,
    y: Float,
    maxW: Float,
    pt: Float,
    color: Color,
) {
    // Greedy word wrap in 10 pt Helvetica. y is the first baseline and each later line moves 1.4 ×
    // pt lower (14 pt at 10 pt), since PDF y grows upward.
    val bf   = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false)
    val spW  = bf.getWidthPoint(" ", pt)
    val lineH = pt * 1.4f
    var lineX = x
    var lineY = y
    val words = text.split(" ")
    val sb = StringBuilder()

    for (word in words) {
        val ww = bf.getWidthPoint(word, pt)
        // A word starts a new line only when the current line has content and the word would pass
        // maxW. A single word wider than maxW is therefore still printed on a line of its own.
        if (sb.isNotEmpty() && lineX - x + ww > maxW) {
            cb.beginText(); cb.setFontAndSize(bf, pt); cb.setColorFill(color)
            cb.setTextMatrix(x, lineY); cb.showText(sb.toString().trim()); cb.endText()
            sb.clear(); lineX = x; lineY -= lineH
        }
        sb.append("$word ")
        // lineX counts each word plus a trailing space, so the width test is slightly strict by
        // one space width.
        lineX += ww + spW
    }
    if (sb.isNotEmpty()) {
        cb.beginText(); cb.setFontAndSize(bf, pt); cb.setColorFill(color)
        cb.setTextMatrix(x, lineY); cb.showText(sb.toString().trim()); cb.endText()
    }
}

// ─── Screen Layout page ───────────────────────────────────────────────────────

private fun drawMgScreenLayoutPage(
    cv: PDFCanvas,
    walls: List<ScreenWall>,
    store: ProjectStore,
    theme: MgTheme,
    useMetric: Boolean = true
) {
    // Each page restarts its pen at the top margin after the newPage call made by
    // buildMediaGuidePdf.
    cv.pen = cv.margin

    mgSectionHeader(cv, "SCREEN LAYOUT", "Screens", theme)

    drawMgScreenPreview(cv, walls, theme)
    cv.gap(18f)

    // Table: one row per summary group, under a colour header
    val col0 = cv.left
    // Four table columns start at 0%, 27%, 50% and 73% of the content width; text is inset 8 pt in
    // the first column and 4 pt in the others.
    val col1 = cv.left + cv.contentW * 0.27f
    val col2 = cv.left + cv.contentW * 0.50f
    val col3 = cv.left + cv.contentW * 0.73f
    val hdrH = 20f
    val cb = cv.writer.directContent

    // The unfiltered wall list, including empty and projector walls, is passed to the naming
    // helpers, while only the filtered walls produce rows.
    val allWalls = store.walls.value

    // Draw header row once before the loop
    drawTableHeader(cb, col0, cv, hdrH, col1, col2, col3)

    var rowIdx = 0

    // All three branches draw the same 20 pt row. They differ only in where the name, size,
    // products and panel count come from: the whole group for combined rows, the single wall
    // otherwise.
    for (group in buildSummaryGroups(walls)) {
        val isParent = group.any { it.subgroupID != null }
        val isGroup = !isParent && group.size > 1

        val bW = boundingPixelWidth(group)
        val bH = boundingPixelHeight(group)
        // Rows alternate between two light greys by row index, starting with the lighter one.
        val rBg = if (rowIdx % 2 == 0) Color(245, 245, 248) else Color(235, 235, 240)

        if (isParent) {
            val nm = groupDisplayName(group, allWalls)
            val prod = group.map { it.productShortName }.distinct().sorted().joinToString(" + ")
            val panels = group.sumOf { it.totalPanelCount }
            // ensureRoom makes sure there is room for the row (20 pt plus 20 pt extra) before
            // drawing; otherwise it starts a new page and repeats the column header there.
            ensureRoom(cv, cb, col0, hdrH, col1, col2, col3, 20f)
            cb.saveState()
            cb.setColorFill(rBg)
            cb.rectangle(col0, cv.bY(cv.pen, 20f), cv.contentW, 20f)
            cb.fill()
            cb.restoreState()
            cv.label(nm, col0 + 8, cv.pen + 5, 8f, bold = true, mgTextDark)
            cv.label("$bW\u00D7$bH", col1 + 4, cv.pen + 5, 8f, color = mgTextDark, mono = true)
            cv.label(prod, col2 + 4, cv.pen + 5, 7.5f, color = mgTextDark)
            cv.label(panels.toString(), col3 + 4, cv.pen + 5, 8f, color = mgTextDark, mono = true)
            cv.pen += 20f
            rowIdx++
        } else if (isGroup) {
            val gw = group
            val nm = groupDisplayName(gw, allWalls)
            val dispW = bW; val dispH = bH
            val prod = gw.map { it.productShortName }.distinct().sorted().joinToString(" + ")
            val panels = gw.sumOf { it.totalPanelCount }
            ensureRoom(cv, cb, col0, hdrH, col1, col2, col3, 20f)
            cb.saveState()
            cb.setColorFill(rBg)
            cb.rectangle(col0, cv.bY(cv.pen, 20f), cv.contentW, 20f)
            cb.fill()
            cb.restoreState()
            cv.label(nm, col0 + 8, cv.pen + 5, 8f, bold = true, mgTextDark)
            cv.label("$dispW\u00D7$dispH", col1 + 4, cv.pen + 5, 8f, color = mgTextDark, mono = true)
            cv.label(prod, col2 + 4, cv.pen + 5, 7.5f, color = mgTextDark)
            cv.label(panels.toString(), col3 + 4, cv.pen + 5, 8f, color = mgTextDark, mono = true)
            cv.pen += 20f
            rowIdx++
        } else {
            val wall = group.first()
            ensureRoom(cv, cb, col0, hdrH, col1, col2, col3, 20f)
            cb.saveState()
            cb.setColorFill(rBg)
            cb.rectangle(col0, cv.bY(cv.pen, 20f), cv.contentW, 20f)
            cb.fill()
            cb.restoreState()
            val nm = screenDisplayName(wall, allWalls)
            cv.label(nm, col0 + 8, cv.pen + 5, 8f, bold = true, mgTextDark)
            cv.label("${wall.pixelWidth}\u00D7${wall.pixelHeight}", col1 + 4, cv.pen + 5, 8f, color = mgTextDark, mono = true)
            cv.label(wall.productShortName, col2 + 4, cv.pen + 5, 7.5f, color = mgTextDark)
            cv.label(wall.totalPanelCount.toString(), col3 + 4, cv.pen + 5, 8f, color = mgTextDark, mono = true)
            cv.pen += 20f
            rowIdx++
        }
    }

    // One pending callout: the group's name, its current canvas, and the canvas padded up to the
    // processor minimum.
    data class BrWarn(val name: String, val canvas: String, val padded: String)

    // Collect warnings for groups whose canvas is below the processor's minimum
    val brWarnings = mutableListOf<BrWarn>()
    for (group in buildSummaryGroups(walls)) {
        val bW = boundingPixelWidth(group)
        val bH = boundingPixelHeight(group)
        val nm = groupDisplayName(group, allWalls)
        /**
         * Only the first wall's processorType is consulted. Groups without a processor type or a
         * minimum dimension are skipped.
         */
        val firstWall = group.firstOrNull() ?: continue
        val proc = firstWall.processorType ?: continue
        val minD = proc.minCanvasDimension ?: continue
        /**
         * Each axis is padded independently up to the minimum. For example, 1920×480 with a
         * minimum of 720 gives a required 1920×720.
         */
        if (bW >= minD && bH >= minD) continue
        brWarnings.add(BrWarn(nm, "${bW}\u00D7${bH}", "${maxOf(bW, minD)}\u00D7${maxOf(bH, minD)}"))
    }

    // Combine warnings sharing the same canvas → same required size
    val combinedWarnings = brWarnings
        .groupBy { it.canvas to it.padded }
        .map { (key, group) ->
            Triple(group.joinToString(", ") { it.name }, key.first, key.second)
        }

    // ── Warning callouts ──────────────────────────────────────────────────────
    val warnBf = BaseFont.createFont(BaseFont.HELVETICA_BOLD, BaseFont.CP1252, false)
    for ((nm, canvas, padded) in combinedWarnings) {
        // Wrap title across lines when it would overflow contentW
        val titleLines = wrapWarningTitle(warnBf, "!  BROMPTON 720px MINIMUM, $nm", cv.contentW - 20f)
        // Each extra wrapped title line adds 12 pt to the box and moves the body down by the same
        // amount.
        val extraH = (titleLines.size - 1) * 12f   // extra height for each additional title line
        val warnH = 76f + extraH                   // base 76pt fits 1 title line + 5 body lines

        cv.gap(12f)
        // The whole callout is checked for a page break at once so the box and its text stay
        // together.
        cv.checkBreak(warnH)
        val warnCb = cv.writer.directContent
        warnCb.saveState()
        warnCb.setColorFill(Color(255, 240, 224))
        warnCb.rectangle(cv.left, cv.bY(cv.pen, warnH), cv.contentW, warnH)
        warnCb.fill()
        warnCb.setColorStroke(Color(224, 112, 0))
        warnCb.setLineWidth(2.5f)
        warnCb.moveTo(cv.left, cv.bY(cv.pen, warnH))
        warnCb.lineTo(cv.left, cv.bY(cv.pen))
        warnCb.stroke()
        warnCb.restoreState()

        val warnTitleColor = Color(139, 58, 0)
        val warnBodyColor = Color(91, 42, 0)
        titleLines.forEachIndexed { i, line ->
            cv.label(line, cv.left + 10f, cv.pen + 8f + i * 12f, 7.5f, bold = true, color = warnTitleColor)
        }
        // The body text starts after the title lines; the first body line, in monospace, repeats
        // the current and required sizes.
        val bodyY = cv.pen + 8f + extraH   // anchor for the 5 body lines
        cv.label("Canvas: $canvas  ->  Required raster output: $padded", cv.left + 10f, bodyY + 12f, 7f, color = warnTitleColor, mono = true)
        cv.label("Brompton Tessera processors use standard video timing formats and require a minimum of 720px on both", cv.left + 10f, bodyY + 25f, 7f, color = warnBodyColor)
        cv.label("horizontal and vertical axes. The processor pads the input to fill the minimum raster automatically.", cv.left + 10f, bodyY + 36f, 7f, color = warnBodyColor)
        cv.label("Your media server must output at $padded, failure to match will result in clipped or offset content.", cv.left + 10f, bodyY + 47f, 7f, color = warnBodyColor)
        cv.label("Configure your composition to $padded and place LED content within the ${canvas}px region.", cv.left + 10f, bodyY + 58f, 7f, color = warnBodyColor)
        cv.pen = cv.pen + warnH
    }

    // ── Dead space note (once, only when any combined group has gaps) ─────────
    val hasAnyGaps = buildSummaryGroups(walls)
        .filter { it.size > 1 }
        .any { groupDeadSpaces(it).isNotEmpty() }

    if (hasAnyGaps) {
        cv.gap(12f)
        val noteH = 36f
        cb.saveState()
        cb.setColorFill(Color(255, 248, 225))
        cb.rectangle(cv.left, cv.bY(cv.pen, noteH), cv.contentW, noteH)
        cb.fill()
        cb.setColorStroke(Color(240, 165, 0))
        cb.setLineWidth(2f)
        cb.moveTo(cv.left, cv.bY(cv.pen, noteH))
        cb.lineTo(cv.left, cv.bY(cv.pen))
        cb.stroke()
        cb.restoreState()
        cv.label("DEAD SPACE (blank rows above)", cv.left + 8, cv.pen + 6, 7.5f, bold = true, color = Color(122, 85, 0))
        cv.label("Black gaps between screens in combined groups. Shown in px, mm, and inches. Treat as intentional negative space, do not fill with content.", cv.left + 8, cv.pen + 18, 7f, color = Color(122, 85, 0))
        cv.pen += noteH
    }

}

/**
 * Draws a fixed 160 pt dark strip with every summary group laid out side by side, scaled to fit,
 * with module grids and a centred name and size for each group.
 */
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
    // The gap between groups is 80 source pixels, not points, so its printed width shrinks
    // together with the layout scale.
    val gap = 80

    for (sg in buildSummaryGroups(walls)) {
        val baseCol = sg.minOfOrNull { it.groupPanelCol } ?: 0
        var minX = Int.MAX_VALUE; var maxX = Int.MIN_VALUE
        var minY = Int.MAX_VALUE; var maxY = Int.MIN_VALUE
        for (wall in sg) {
            // X is measured from the group's leftmost column plus the running offset, and Y is the
            // raw groupPanelRow, matching the JSX placement.
            val wx = hOffset + (wall.groupPanelCol - baseCol)
            val wy = wall.groupPanelRow
            allPanels.add(PItem(wall, wx, wy, wall.pixelWidth, wall.pixelHeight))
            minX = minOf(minX, wx); maxX = maxOf(maxX, wx + wall.pixelWidth)
            minY = minOf(minY, wy); maxY = maxOf(maxY, wy + wall.pixelHeight)
        }
        groupBounds.add(GInfo(sg, minX, maxX, minY, maxY))
        // The offset advances by the group's bounding width plus the gap, while minX and maxX
        // track the drawn rectangles for label placement.
        hOffset += boundingPixelWidth(sg) + gap
    }

    // With no walls the empty dark strip still takes its full height.
    if (allPanels.isEmpty()) { cv.pen += previewH; return }

    // The last group's trailing gap is removed. For example, groups 1920 and 1280 wide end with
    // hOffset 3360 and totalW 3280.
    val totalW = (hOffset - gap).coerceAtLeast(1)
    val totalH = allPanels.maxOf { it.pxY + it.pxH }.coerceAtLeast(1)

    val pad = 16f
    val scaleW = (panelW - pad * 2) / totalW
    val scaleH = (previewH - pad * 2) / totalH
    // Fits with 16 pt padding on each side. For a 532 pt width, 3280×1080 gives scaleW ≈ 0.152 and
    // scaleH ≈ 0.119, so 0.119 is used and the layout is centred horizontally.
    val scale = minOf(scaleW, scaleH)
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
        // The module grid is drawn only when the scaled wall exceeds 4 pt on both axes, drawing n
        // + 1 lines per axis from the wall's panel counts.
        if (sw > 4f && sh > 4f) {
            // Module grid lines inside the wall
            cb.setColorStroke(Color(58, 123, 213))
            cb.setLineWidth(0.3f)
            val cols = p.wall.widthPanels.coerceAtLeast(1)
            val rows = p.wall.heightRows.coerceAtLeast(1)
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
        // The label is centred on the group's drawn bounding box rather than on any single wall.
        val cx = offX + ((sb.minX + sb.maxX) / 2f) * scale
        val cyPx = (sb.minY + sb.maxY) / 2f
        val cy = offY + cyPx * scale
        // Multi-wall groups try subgroupName, then groupName, then the first wall's name or
        // "Group"; a single wall uses its name or its product.
        val labelName = if (sb.group.size > 1)
            sb.group.firstOrNull { it.subgroupName.isNotEmpty() }?.subgroupName
                ?: sb.group.firstOrNull { it.groupName.isNotEmpty() }?.groupName
                ?: sb.group.first().name.ifEmpty { "Group" }
        else
            sb.group.first().name.ifEmpty { sb.group.first().productShortName }
        // The resolution shown is the span of the drawn rectangles, measured from the group's
        // leftmost column and topmost row.
        val resW = sb.maxX - sb.minX
        val resH = sb.maxY - sb.minY
        mgLabelCentered(cb, labelName, cx, cv.bY(cy + 5f, 8f), 8f, true, mgWhite)
        mgLabelCentered(cb, "${resW}×${resH}", cx, cv.bY(cy - 8f, 7f), 7f, false, Color(0x88, 0x88, 0xaa), true)
    }

    // pen moves to the bottom of the strip whatever was drawn inside it.
    cv.pen = topY + previewH
}


// Canvas remap page: one segment table per processor group that uses canvas remap, then usage notes.
private fun drawMgCanvasRemapPage(cv: PDFCanvas, walls: List<ScreenWall>, theme: MgTheme) {
    // Called only when at least one processor group has a canvas remap; non-remapped groups are
    // skipped in the loop below.
    cv.pen = cv.margin
    mgSectionHeader(cv, "CANVAS REMAP: CONTENT GUIDE", "Processor Canvas Layout", theme)
    mgBodyText(cv, "These screens use canvas remap, the LED processor maps physical output segments to a remapped canvas.", theme)
    mgBodyText(cv, "Design content at the canvas dimensions listed below. The segment table shows where each screen's output", theme)
    mgBodyText(cv, "maps within the processor's output canvas.", theme)
    cv.gap(12f)

    val cb: PdfContentByte = cv.writer.directContent
    // Walls are visited in input order, and each processorGroupID is handled once, when it is
    // first seen; walls without one are skipped.
    val seenGids = mutableSetOf<String>()
    for (wall in walls) {
        val gid = wall.processorGroupID?.toString() ?: continue
        if (!seenGids.add(gid)) continue
        val gw = walls.filter { it.processorGroupID?.toString() == gid }
        if (!gw.hasCanvasRemap) continue

        // The title prefers the group's name, then the first named wall, then "Combined".
        val gname = gw.firstOrNull { it.groupName.isNotEmpty() }?.groupName
            ?: (gw.firstOrNull { it.name.isNotEmpty() }?.name ?: "Combined")
        val cW = gw.canvasRemapPixelWidth
        val cH = gw.canvasRemapPixelHeight

        // Group title bar
        cv.checkBreak(80f)
        cb.saveState()
        cb.setColorFill(Color(232, 234, 248))
        cb.rectangle(cv.left, cv.bY(cv.pen, 24f), cv.contentW, 24f)
        cb.fill()
        cb.setColorStroke(theme.accent)
        cb.setLineWidth(2f)
        cb.moveTo(cv.left, cv.bY(cv.pen, 24f))
        cb.lineTo(cv.left, cv.bY(cv.pen))
        cb.stroke()
        cb.restoreState()
        cv.label(gname, cv.left + 10f, cv.pen + 6f, 10f, true, mgBlack)
        cv.label(
            "Canvas Output: ${cW}×${cH} px",
            cv.left + cv.contentW * 0.45f, cv.pen + 6f, 9f,
            color = theme.accent, mono = true
        )
        cv.pen = cv.pen + 24f

        // Table header
        val c0 = cv.left
        val c1 = cv.left + cv.contentW * 0.3f
        val c2 = cv.left + cv.contentW * 0.52f
        val c3 = cv.left + cv.contentW * 0.74f
        val hH = 17f
        cb.saveState()
        cb.setColorFill(Color(45, 45, 56))
        cb.rectangle(c0, cv.bY(cv.pen, hH), cv.contentW, hH)
        cb.fill()
        cb.restoreState()
        cv.label("SEGMENT", c0 + 6, cv.pen + 4f, 7f, true, mgWhite)
        cv.label("CANVAS ORIGIN (X, Y)", c1 + 4, cv.pen + 4f, 7f, true, mgWhite)
        cv.label("DIMENSIONS", c2 + 4, cv.pen + 4f, 7f, true, mgWhite)
        cv.label("TYPE", c3 + 4, cv.pen + 4f, 7f, true, mgWhite)
        cv.pen = cv.pen + hH

        // Segment rows with alternating background
        val segments = buildGroupCanvasSegments(gw)
        // even starts false, so the first segment row gets the lighter grey.
        var even = false
        for (seg in segments) {
            // Each segment row is checked for a page break on its own, so a long segment list can
            // continue on the next page without the header.
            cv.checkBreak(18f)
            val rBg = if (even) Color(235, 235, 240) else Color(245, 245, 248)
            cb.saveState()
            cb.setColorFill(rBg)
            cb.rectangle(c0, cv.bY(cv.pen, 18f), cv.contentW, 18f)
            cb.fill()
            cb.restoreState()
            cv.label(seg.label, c0 + 6, cv.pen + 4f, 7.5f, true, mgTextDark)
            cv.label("(${seg.canvasX}, ${seg.canvasY})", c1 + 4, cv.pen + 4f, 7.5f, color = mgTextDark, mono = true)
            cv.label("${seg.segW}×${seg.segH}", c2 + 4, cv.pen + 4f, 7.5f, color = mgTextDark, mono = true)
            // The type label is picked by precedence: row split, then column split, then split
            // column, then a non-zero canvas Y, otherwise "direct".
            val segType = when {
                seg.wall.canvasSplitRows > 1 -> "row split"
                seg.wall.canvasSplitCols > 1 -> "col split"
                seg.wall.canvasSplitCol != null -> "split col"
                seg.wall.groupCanvasY != 0 -> "Y offset"
                else -> "direct"
            }
            cv.label(segType, c3 + 4, cv.pen + 4f, 7f, color = mgTextMid)
            cv.pen = cv.pen + 18f
            even = !even
        }
        cv.gap(14f)
    }

    // 120 pt is checked for the guide notes so the sub-header and first step are not stranded at
    // the bottom of a page.
    cv.checkBreak(120f)
    mgSubHeader(cv, "How to Use This Guide", theme)
    mgStepHeader(cv, 1, "Physical Layout: Signal Routing", theme)
    mgBodyText(cv, "Use physical screen coordinates from the Screen Layout page when programming signal routing in your LED", theme)
    mgBodyText(cv, "processor. Each screen's physical origin defines where it connects to processor outputs.", theme)
    cv.gap(8f)
    mgStepHeader(cv, 2, "Remapped Canvas: Content Design", theme)
    mgBodyText(cv, "Design content at the canvas dimensions listed above (marked * in the Screen Layout table). The processor", theme)
    mgBodyText(cv, "automatically maps each screen's physical output to the correct canvas position.", theme)
    cv.gap(8f)
    mgStepHeader(cv, 3, "Content Positioning", theme)
    mgBodyText(cv, "Use the Canvas Origin (X,Y) values to align content elements. Segments sharing the same Y position form", theme)
    mgBodyText(cv, "contiguous horizontal bands, treat them as a unified canvas region for content design.", theme)
}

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
    // The After Effects page describes the comps the JSX is said to create and the render
    // settings, with step 3 and step 4 text chosen by layoutMode.
    cv.pen = cv.margin
    val safe = sanitizeSvgName(projectName)

    // Full canvas: summed group widths, tallest group height
    val (aeFullW, aeFullH) = buildSummaryGroups(walls).let { groups ->
        var tw = 0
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
    // The folder names are printed as plain labels 14 pt and 18 pt apart; no drawing is involved.
    cv.label("Folder: Design Content Here", treeX, cv.pen, 9.5f, true, mgTextDark)
    cv.pen += 14f
    cv.label("Folder: Content Layout for Export", treeX, cv.pen, 9.5f, true, mgTextDark)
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
            val summaryGroups = buildSummaryGroups(walls)
            summaryGroups.forEach { group ->
                val isParent = group.any { it.subgroupID != null }
                // groupName is null for standalone screens, which selects the standalone entry
                // format below.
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
                    // Group members are listed at their native pixel size, while standalone
                    // screens use a manual canvas size when set; for example, a 1920-wide wall
                    // with manualCanvasWidth 2560 is listed at 2560.
                    val entry = if (groupName != null) {
                        "${groupName}_${sn}_design:  ${wall.pixelWidth}×${wall.pixelHeight} px"
                    } else {
                        val w = wall.manualCanvasWidth ?: wall.pixelWidth
                        val h = wall.manualCanvasHeight ?: wall.pixelHeight
                        "${sn}_design:  ${w}×${h} px"
                    }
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
                // A combined group gets one group-level line plus an indented line per member; the
                // group size is the first non-empty wall's manual canvas size if set, else the
                // bounding size.
                if (groupName != null) {
                    // Group-level comp
                    val gW = group.firstOrNull { !it.isEmpty }?.manualCanvasWidth ?: bW
                    val gH = group.firstOrNull { !it.isEmpty }?.manualCanvasHeight ?: bH
                    cv.label(
                        "•  ${groupName}_design (${if (isParent) "parent group" else "group"}):  ${gW}×${gH} px",
                        cv.left + 24f, cv.pen, 9f, false, Color(68, 68, 85), true
                    )
                    cv.pen += 13f
                    // Member comps
                    group.forEach { wall ->
                        val sn = wall.name.ifEmpty { wall.productShortName }
                        cv.label(
                            "   ->  ${groupName}_${sn}_design (member):  ${wall.pixelWidth}×${wall.pixelHeight} px",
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
                "Use View › Show Guides (Cmd+;) to see each screen's region boundary. Design content across the full canvas, the export comps in [ Content Layout for Export ] slice each screen's region at render time.",
                theme
            )
            // The gap note needs both the caller's flag and at least one wall assigned to a
            // processor group.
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
        "Each composition has center guides pre-set. View › Show Guides  (Cmd+;)  to toggle visibility.",
        theme
    )
    cv.gap(10f)

    // ── Step 6: Render Settings ───────────────────────────────────────────────
    mgStepHeader(cv, 6, "Export Settings", theme)
    cv.gap(6f)
    // Fixed render settings; only the table layout depends on the code, with keys taking 28% of
    // the width.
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
    val labelW = cv.contentW * 0.28f
    // Rows are 16 pt and alternate greys starting with the lighter one. There is no page-break
    // check inside the loop.
    settingsRows.forEachIndexed { i, (k, v) ->
        val rowH = 16f
        val bg = if (i % 2 == 0) Color(245, 245, 248) else Color(235, 235, 240)
        cb.run {
            saveState(); setColorFill(bg)
            rectangle(cv.left, cv.bY(cv.pen, rowH), cv.contentW, rowH); fill(); restoreState()
        }
        cv.label(k, cv.left + 6f, cv.pen + 3f, 8f, true, mgTextDark)
        cv.label(v, cv.left + labelW + 6f, cv.pen + 3f, 8f, false, mgTextDark)
        cv.pen += rowH
    }
    cv.gap(12f)

    // ── Composition Reference table ───────────────────────────────────────────
    mgSubHeader(cv, "Composition Reference", theme)
    mgTableHeaderLight(cv, listOf("Screen", "Resolution", "FPS", "Codec"))
    var alt = false
    // One row per summary group. The size is the first non-empty wall's manual canvas or the
    // bounding size, and fps is the first wall's hzLabel, with "60" used only for an empty group.
    buildSummaryGroups(walls).forEach { group ->
        val isParent = group.any { it.subgroupID != null }
        val bW = boundingPixelWidth(group)
        val bH = boundingPixelHeight(group)
        val name = when {
            isParent -> group.firstOrNull { it.subgroupName.isNotEmpty() }?.subgroupName
                ?: group.firstOrNull { it.groupName.isNotEmpty() }?.groupName ?: "Combined"
            group.size > 1 -> group.firstOrNull { it.groupName.isNotEmpty() }?.groupName
                ?: group.firstOrNull { it.name.isNotEmpty() }?.name ?: "Combined"
            else -> group.first().let { it.name.ifEmpty { it.productShortName } }
        }
        val compW = group.firstOrNull { !it.isEmpty }?.manualCanvasWidth ?: bW
        val compH = group.firstOrNull { !it.isEmpty }?.manualCanvasHeight ?: bH
        val fps = group.firstOrNull()?.frequency?.hzLabel ?: "60"
        mgTableRowLight(
            cv,
            listOf(name, "$compW×$compH", "$fps fps", "ProRes 422 HQ"),
            alt
        )
        alt = !alt
    }
}

// ──────────────────────────────────────────────────────────────────────────
// Stills page drawing
// ──────────────────────────────────────────────────────────────────────────

private fun drawMgStillsPage(cv: PDFCanvas, walls: List<ScreenWall>, projectName: String, theme: MgTheme) {
    // The stills page explains the SVG files. It shows the ALL_SCREENS file name and an extra
    // section when any wall has an interpolated canvas.
    cv.pen = cv.margin
    val safe = sanitizeSvgName(projectName)

    // A wall counts as interpolated when a manual canvas dimension is set and differs from its
    // native pixel dimension on that axis.
    val hasInterpolated = walls.any { wall ->
        val cw = wall.manualCanvasWidth; val ch = wall.manualCanvasHeight
        (cw != null && cw != wall.pixelWidth) || (ch != null && ch != wall.pixelHeight)
    }

    // Compute combined canvas dimensions
    val rGroups = buildSummaryGroups(walls)
    var rTotalW = 0; var rMaxH = 0
    for (g in rGroups) { rTotalW += boundingPixelWidth(g); rMaxH = max(rMaxH, boundingPixelHeight(g)) }
    // The name is built with the same sanitizer and size rule as buildSVGExportFiles, so the
    // printed name matches the file actually written.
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

    // Step numbers run 1–7 across the Affinity, Photoshop and Illustrator sections rather than
    // restarting for each application.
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
    // The settings are drawn as a single boxed key/value block with monospace values.
    mgCodeBox(cv, pairs, theme)
}

// ──────────────────────────────────────────────────────────────────────────
// Millumin page drawing
// ──────────────────────────────────────────────────────────────────────────

private fun drawMgMilluminPage(cv: PDFCanvas, walls: List<ScreenWall>, theme: MgTheme) {
    // The Millumin page contains fixed codec, setup and performance text followed by a per-group
    // canvas table built from the walls.
    cv.pen = cv.margin

    mgSectionHeader(cv, "MILLUMIN PLAYBACK: MAC", "Setup & Playback Configuration", theme)

    mgBodyText(cv, "Millumin is the recommended playback software for LorlaNix projects on Mac. All export settings in this guide are optimised for Millumin's Preferences.", theme)
    cv.gap(8f)

    // Recommended codecs table
    mgSubHeader(cv, "Recommended Codecs", theme)
    mgTableHeaderLight(cv, listOf("Codec", "Use Case"))
    // Each row carries its own stripe flag, and cell widths of 40% and 60% are passed to the rows
    // only; the header above uses its default equal split.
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
    val tipBg = Color(240, 240, 245)
    // The box height assumes one 13 pt line per tip plus 12 pt of padding; for 5 tips that is 77
    // pt. It is drawn before the text, and mgBodyText moves pen for each wrapped line.
    val boxH = 12f + tips.size * 13f
    cv.writer.directContent.run {
        saveState()
        setColorFill(tipBg)
        rectangle(cv.left, cv.bY(cv.pen, boxH), cv.contentW, boxH)
        fill()
        setColorStroke(Color(204, 204, 221)); setLineWidth(0.5f)
        rectangle(cv.left, cv.bY(cv.pen, boxH), cv.contentW, boxH)
        stroke()
        restoreState()
    }
    // The 8 pt top padding and 4 pt bottom padding add up to the 12 pt included in boxH.
    cv.pen += 8f
    tips.forEach { tip -> mgBodyText(cv, "• $tip", theme) }
    cv.pen += 4f
    cv.gap(12f)

    // Canvases table
    mgSubHeader(cv, "Your Project Canvases", theme)
    mgTableHeaderLight(cv, listOf("Screen", "Resolution", "FPS"))
    var even = false
    for (group in buildSummaryGroups(walls)) {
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
        val hz = group.firstOrNull()?.frequency?.hzLabel ?: "60"
        // Columns are 35%, 40% and 25% wide; the size is the group's bounding size with no manual
        // canvas override.
        mgTableRowLight(cv, listOf(name, "${bW}×${bH}", "$hz fps"), even, listOf(0.35f, 0.40f, 0.25f))
        even = !even
    }
}

/**
 * The guidelines page draws a legibility table computed from the first wall of each summary group,
 * followed by fixed advice text.
 */
private fun drawMgDesignGuidelinesPage(cv: PDFCanvas, walls: List<ScreenWall>, theme: MgTheme) {
    cv.pen = cv.margin

    mgSectionHeader(cv, "DESIGN GUIDELINES", "Text & Font Legibility", theme)

    // Legibility quick reference table
    mgTableHeaderLight(cv, listOf("Screen", "Pixel Pitch", "Min Stride", "Pixels/Tile", "Pixel/ft"))
    var even = false
    for (group in buildSummaryGroups(walls)) {
        val isParent = group.any { w -> w.subgroupID != null }
        // Every figure in a row comes from the group's first wall, so mixed-product groups show
        // only that wall's pitch.
        val rep = group.firstOrNull() ?: continue
        val nm = if (isParent)
            group.firstOrNull { w -> w.subgroupName.isNotEmpty() }?.subgroupName
                ?: group.firstOrNull { w -> w.groupName.isNotEmpty() }?.groupName
                ?: rep.productShortName
        else if (group.size > 1)
            group.firstOrNull { w -> w.groupName.isNotEmpty() }?.groupName
                ?: group.firstOrNull { w -> w.name.isNotEmpty() }?.name
                ?: rep.productShortName
        else if (rep.name.isNotEmpty()) rep.name else rep.productShortName
        // Pitch is panel width in mm divided by pixels across the panel. For example, 500 mm and
        // 192 px give 2.604, shown as "2.60mm"; the stride is that rounded to "3mm", and pixels
        // per foot is 304.8 / 2.604 ≈ "117".
        val pitchMm = rep.panelWidthMM / rep.pixelsWide
        val stride = "%.0fmm".format(pitchMm)
        val perFt = "%.0f".format(304.8 / pitchMm)
        val cells = listOf(nm, "%.2fmm".format(pitchMm), stride, "${rep.pixelsWide}×${rep.pixelsTall}", perFt)
        mgTableRowLight(cv, cells, even, listOf(0.25f, 0.18f, 0.18f, 0.22f, 0.17f))
        even = !even
    }
    cv.gap(14f)

    mgSubHeader(cv, "All Screens: All Screens Canvas", theme)
    mgBodyText(cv, "Keep all critical text and logos within the inner 80% of each screen, a 5% inset from every edge.", theme)
    mgBodyText(cv, "Applies to physical panel trim and installation tolerances, not the digital canvas size.", theme)
    cv.gap(12f)

    mgStepHeader(cv, 1, "Safe Zones", theme)
    mgBodyText(cv, "Keep all critical content (text, logos, faces) within the inner 80% of each screen.", theme)
    mgBodyText(cv, "Allow 10% margin on all sides to account for physical installation tolerances.", theme)
    cv.gap(8f)

    mgStepHeader(cv, 2, "Pixel Accuracy", theme)
    mgBodyText(cv, "Always design at the exact native pixel resolution, never scale up or down.", theme)
    mgBodyText(cv, "Avoid sub-pixel positioning of text or sharp lines; always align to whole pixels.", theme)
    mgBodyText(cv, "Test designs on the actual LED wall at production brightness before the event.", theme)
    cv.gap(8f)

    mgStepHeader(cv, 3, "Color & Brightness", theme)
    mgBodyText(cv, "LED panels reproduce colors differently from display monitors, calibrate with a colorimeter.", theme)
    mgBodyText(cv, "Avoid pure white (#FFFFFF) for large areas at full brightness, risk of power overload.", theme)
    mgBodyText(cv, "Recommended maximum average picture level (APL): 70% for sustained operation.", theme)
    cv.gap(8f)

    mgStepHeader(cv, 4, "Typography", theme)
    mgBodyText(cv, "Minimum readable font size: 36px at 4m viewing distance (adjust for distance).", theme)
    mgBodyText(cv, "Use bold or heavy weights, thin fonts appear washed out on LED.", theme)
    mgBodyText(cv, "Avoid fine serifs; sans-serif typefaces render more cleanly on pixel grids.", theme)
    cv.gap(8f)

    mgStepHeader(cv, 5, "Brightness & Environment", theme)
    mgBodyText(cv, "Set LED brightness based on ambient light: outdoor daylight needs 80–100%, indoor 20–40%.", theme)
    mgBodyText(cv, "Recommended maximum average picture level (APL): 70% for sustained operation.", theme)
    mgBodyText(cv, "Avoid 100% white static frames for extended periods, increases power draw and heat.", theme)
}

// ── PDF drawing helpers for Media Guidelines layout ──────────────────────────


private fun mgSectionHeader(cv: PDFCanvas, label: String, heading: String, theme: MgTheme) {
    // A 7 pt accent eyebrow label is drawn first, then the heading 12 pt lower. No page-break
    // check is made, and every caller in this file draws it at the top of a page.
    cv.label(label, cv.left, cv.pen, pt = 7f, bold = true, color = theme.accent)
    cv.pen += 12f
    // heading may contain a newline (multi-line display heading)
    val lines = heading.split("\n")
    // A one-line heading is drawn at 22 pt with a 26 pt advance; a heading containing a newline
    // shrinks to 13 pt with an 18 pt advance and its later lines become 9 pt subtitles. None of
    // the headings passed in this file contain a newline.
    val headingPt = if (lines.size == 1) 22f else 13f
    // Wrap heading[0] if needed
    val hBf = BaseFont.createFont(BaseFont.HELVETICA_BOLD, "Cp1252", false)
    val hSpW = hBf.getWidthPoint(" ", headingPt)
    val hWords = lines[0].split(" ")
    val hWrapped = ArrayList<String>(); val hlw = ArrayList<String>(); var hlWidth = 0f
    for (word in hWords) {
        val ww = hBf.getWidthPoint(word, headingPt)
        // Greedy wrap against the full content width, carrying each word's width plus a space; a
        // word wider than the line still gets its own line.
        if (hlw.isNotEmpty() && hlWidth + ww > cv.contentW) { hWrapped.add(hlw.joinToString(" ")); hlw.clear(); hlWidth = 0f }
        hlw.add(word); hlWidth += ww + hSpW
    }
    if (hlw.isNotEmpty()) hWrapped.add(hlw.joinToString(" "))
    val lineAdvance = if (lines.size == 1) 26f else 18f
    hWrapped.forEach { wl ->
        cv.label(wl, cv.left, cv.pen, pt = headingPt, bold = true, color = mgBlack)
        cv.pen += lineAdvance
    }
    // Additional lines (subtitle)
    if (lines.size > 1) {
        val subBf = BaseFont.createFont(BaseFont.HELVETICA, "Cp1252", false)
        val subPt = 9f; val subSpW = subBf.getWidthPoint(" ", subPt)
        val subMaxW = cv.contentW
        for (rawLine in lines.drop(1)) {
            val words = rawLine.split(" ")
            val wrapped = ArrayList<String>(); val lw = ArrayList<String>(); var lWidth = 0f
            for (word in words) {
                val ww = subBf.getWidthPoint(word, subPt)
                if (lw.isNotEmpty() && lWidth + ww > subMaxW) { wrapped.add(lw.joinToString(" ")); lw.clear(); lWidth = 0f }
                lw.add(word); lWidth += ww + subSpW
            }
            if (lw.isNotEmpty()) wrapped.add(lw.joinToString(" "))
            wrapped.forEach { wl -> cv.label(wl, cv.left, cv.pen, pt = subPt, color = mgTextMid); cv.pen += 13f }
        }
        cv.pen += 4f
    }
    val cb = cv.writer.directContent
    // A thin rule closes the header, and pen then drops 14 pt to the body.
    cb.saveState(); cb.setColorStroke(Color(221, 221, 232)); cb.setLineWidth(0.5f)
    cb.moveTo(cv.left, cv.bY(cv.pen))
    cb.lineTo(cv.left + cv.contentW, cv.bY(cv.pen))
    cb.stroke(); cb.restoreState()
    cv.pen += 14f
}

private fun mgSubHeader(cv: PDFCanvas, text: String, theme: MgTheme) {
    // The 20 pt break check covers the 11 pt heading line, and pen then advances 16 pt.
    cv.checkBreak(20f)
    cv.label(text, cv.left, cv.pen, pt = 11f, bold = true, color = mgBlack)
    cv.pen += 16f
}

private fun mgStepHeader(cv: PDFCanvas, num: Int, title: String, theme: MgTheme) {
    cv.checkBreak(32f)
    val cb = cv.writer.directContent
    // A 9 pt-radius circle sits at the left margin with its centre 9 pt below pen; the number is
    // centred in it, and the title starts 8 pt to the right of the circle.
    val rad = 9f; val cx = cv.left + rad; val cy = cv.bY(cv.pen + rad, 0f)
    cb.saveState(); cb.setColorFill(theme.accent)
    cb.arc(cx - rad, cy - rad, cx + rad, cy + rad, 0f, 360f); cb.fill(); cb.restoreState()
    val bf = BaseFont.createFont(BaseFont.HELVETICA_BOLD, "Cp1252", false)
    val nw = bf.getWidthPoint(num.toString(), 9f)
    cb.beginText(); cb.setFontAndSize(bf, 9f); cb.setColorFill(mgWhite)
    cb.setTextMatrix(cx - nw / 2, cv.bY(cv.pen + 2.5f, 9f)); cb.showText(num.toString()); cb.endText()
    cv.label(title, cv.left + rad * 2 + 8f, cv.pen + 2f, pt = 10f, bold = true, color = mgBlack)
    // The step header takes 22 pt of vertical space, less than the 32 pt checked above, which
    // leaves room for at least one line of body text.
    cv.pen += 22f
}

private fun mgBodyText(cv: PDFCanvas, text: String, theme: MgTheme, mono: Boolean = false) {
    // Body text is 8 pt with 13 pt line spacing, wrapped to the content width minus 8 pt and
    // indented 4 pt.
    val pt = 8f; val lineH = 13f
    val bf = if (mono) BaseFont.createFont(BaseFont.COURIER, "Cp1252", false)
             else     BaseFont.createFont(BaseFont.HELVETICA, "Cp1252", false)
    val maxW = cv.contentW - 8f
    val spW = bf.getWidthPoint(" ", pt)
    val words = text.split(" ")
    val lines = ArrayList<String>(); var lw = ArrayList<String>(); var lWidth = 0f
    for (word in words) {
        val ww = bf.getWidthPoint(word, pt)
        // A new list is created rather than cleared because the finished line was already joined
        // into lines, so reusing the list would be safe too.
        if (lw.isNotEmpty() && lWidth + ww > maxW) { lines.add(lw.joinToString(" ")); lw = ArrayList(); lWidth = 0f }
        lw.add(word); lWidth += ww + spW
    }
    if (lw.isNotEmpty()) lines.add(lw.joinToString(" "))
    // Each line is checked for a page break on its own, so a paragraph can be split across pages.
    lines.forEach { line ->
        cv.checkBreak(lineH)
        cv.label(line, cv.left + 4f, cv.pen, pt = pt, color = mgTextDark, mono = mono)
        cv.pen += lineH
    }
}

private fun mgCodeBox(cv: PDFCanvas, rows: List<Pair<String, String>>, theme: MgTheme) {
    // The box holds 14 pt per row plus 10 pt of padding; five rows give 80 pt.
    val boxH = 10f + rows.size * 14f
    cv.checkBreak(boxH, 12f)
    val cb = cv.writer.directContent
    cb.saveState()
    cb.setColorFill(Color(242, 242, 245))
    cb.rectangle(cv.left, cv.bY(cv.pen, boxH), cv.contentW, boxH)
    cb.fill()
    cb.setColorStroke(Color(204, 204, 221)); cb.setLineWidth(0.5f)
    cb.rectangle(cv.left, cv.bY(cv.pen, boxH), cv.contentW, boxH)
    cb.stroke(); cb.restoreState()
    cv.pen += 8f
    // Keys take 28% of the width; values start after that in monospace.
    val keyW = cv.contentW * 0.28f
    for ((key, value) in rows) {
        cv.label(key, cv.left + 8f, cv.pen, pt = 8f, bold = true, color = mgTextDark)
        cv.label(value, cv.left + 8f + keyW, cv.pen, pt = 8f, color = mgTextDark, mono = true)
        cv.pen += 14f
    }
    cv.pen += 2f
}

private fun mgTableHeaderLight(cv: PDFCanvas, cols: List<String>, colRatios: List<Float>? = null) {
    cv.checkBreak(22f)
    val hdrH = 20f
    val cb = cv.writer.directContent
    cb.saveState()
    cb.setColorFill(Color(45, 45, 56))
    cb.rectangle(cv.left, cv.bY(cv.pen, hdrH), cv.contentW, hdrH)
    cb.fill(); cb.restoreState()
    // Without ratios every column gets an equal share. A caller must pass the same ratios here and
    // to mgTableRowLight for header and cells to line up.
    val ratios = colRatios ?: List(cols.size) { 1f / cols.size }
    var x = cv.left + 8f
    cols.forEachIndexed { i, h ->
        cv.label(h.uppercase(), x, cv.pen + 5f, pt = 7.5f, bold = true, color = mgWhite)
        // Columns are positioned by summing ratio × content width from an 8 pt left inset.
        x += cv.contentW * ratios[i]
    }
    cv.pen += hdrH
}


// ── Drawing primitives ────────────────────────────────────────────────────────

private fun mgTableRowLight(cv: PDFCanvas, cells: List<String>, even: Boolean, cols: List<Float> = emptyList()) {
    cv.checkBreak(20f)
    val rowH = 20f
    val bg = if (even) Color(235, 235, 240) else Color(245, 245, 248)
    val cb = cv.writer.directContent
    cb.saveState(); cb.setColorFill(bg)
    cb.rectangle(cv.left, cv.bY(cv.pen, rowH), cv.contentW, rowH); cb.fill(); cb.restoreState()
    // The given weights are used only when there is one per cell; otherwise widths fall back to an
    // equal split.
    val weights = if (cols.size == cells.size) cols else List(cells.size) { 1f / cells.size }
    var x = cv.left + 8f
    cells.forEachIndexed { i, txt ->
        cv.label(txt, x, cv.pen + 5f, 8f, bold = i == 0, color = mgTextDark)
        x += cv.contentW * weights[i]
    }
    cv.pen += rowH
}

// Maps a 0..1 channel value to 0..255, clamping out-of-range input.
private fun buildMgThemeChannel(v: Double): Int {
    return (v.coerceIn(0.0, 1.0) * 255).toInt()
}



private fun drawTableHeader(
    cb: PdfContentByte, col0: Float, cv: PDFCanvas,
    hdrH: Float, col1: Float, col2: Float, col3: Float
) {
    cb.saveState(); cb.setColorFill(Color(45, 45, 56))
    cb.rectangle(col0, cv.bY(cv.pen, hdrH), cv.contentW, hdrH); cb.fill(); cb.restoreState()
    listOf("NAME", "RESOLUTION", "PRODUCT", "PANELS").forEachIndexed { i, h ->
        val hx = when (i) { 0 -> col0 + 8; 1 -> col1 + 4; 2 -> col2 + 4; else -> col3 + 4 }
        cv.label(h, hx, cv.pen + 5f, 7.5f, bold = true, color = mgWhite)
    }
    cv.pen += hdrH
}

// Starts a new page and repeats the table header when the next row would not fit.
private fun ensureRoom(
    cv: PDFCanvas, cb: PdfContentByte, col0: Float,
    hdrH: Float, col1: Float, col2: Float, col3: Float, h: Float
) {
    // The extra 20 pt is on top of the row height, so a 20 pt row needs 40 pt remaining; the
    // header is redrawn at the top of the new page.
    if (cv.remaining < h + 20f) {
        cv.newPage()
        drawTableHeader(cb, col0, cv, hdrH, col1, col2, col3)
    }
}

// Greedy word wrap at 7.5 pt so that each line stays within maxW.
private fun wrapWarningTitle(warnBf: BaseFont, text: String, maxW: Float): List<String> {
    // A word longer than maxW still goes on a line by itself. The title callout uses the number of
    // returned lines to size its box.
    val words = text.split(" ")
    val lines = ArrayList<String>()
    val cur = ArrayList<String>()
    var w = 0f
    val spW = warnBf.getWidthPoint(" ", 7.5f)
    for (word in words) {
        val ww = warnBf.getWidthPoint(word, 7.5f)
        if (cur.isNotEmpty() && w + ww > maxW) { lines.add(cur.joinToString(" ")); cur.clear(); w = 0f }
        cur.add(word); w += ww + spW
    }
    if (cur.isNotEmpty()) lines.add(cur.joinToString(" "))
    return lines
}

/**
 * One rectangle on a remapped processor canvas: the wall it comes from, a display label, its
 * top-left canvas position and its pixel size.
 */
private data class CanvasSegment(
    val wall: ScreenWall, val label: String,
    val canvasX: Int, val canvasY: Int,
    val segW: Int, val segH: Int,
)

// ── Canvas segment expansion ──────────────────────────────────────────────────

private fun buildGroupCanvasSegments(group: List<ScreenWall>): List<CanvasSegment> {
    /**
     * Expands each wall into one or more canvas segments, choosing the first matching case: a
     * split column, row splits, column splits, or the whole wall.
     */
    val result = mutableListOf<CanvasSegment>()
    for (wall in group) {
        val cCol = wall.canvasSplitCol
        val baseName = wall.name.ifEmpty { wall.productShortName }
        when {
            // The split only applies when cCol falls strictly inside the wall's panel columns. For
            // example, 10 panels of 192 px split at 4 give part A 768 px at the wall's own origin
            // and part B 1152 px at the explicit split offset.
            cCol != null && cCol > 0 && cCol < wall.widthPanels -> {
                result.add(CanvasSegment(wall, "$baseName A",
                    wall.groupPanelCol, wall.groupCanvasY, cCol * wall.pixelsWide, wall.pixelHeight))
                result.add(CanvasSegment(wall, "$baseName B",
                    wall.canvasSplitOffsetX, wall.canvasSplitOffsetY,
                    (wall.widthPanels - cCol) * wall.pixelsWide, wall.pixelHeight))
            }
            wall.canvasSplitRows > 1 -> {
                val n = wall.canvasSplitRows
                // The wall's panel columns are cut into n chunks of ceil(width / n) panels, each
                // stacked below the previous with extra row spacing. For example, 10 panels with n
                // = 3 give 4, 4 and 2 panels; an empty trailing chunk is skipped.
                val cps = ceil(wall.widthPanels.toDouble() / n).toInt()
                // A groupCanvasY of 0 is treated as unset and falls back to groupPanelRow, so a
                // real canvas Y of 0 cannot be expressed through it.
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
                // Panel rows are divided by integer division with a floor of 1, so 5 rows split
                // into 2 gives 2 rows each. Each segment keeps the full pixel width and is placed
                // to the right of the previous one with extra spacing.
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


private fun buildGroupSVG(group: List<ScreenWall>, title: String): String {
    // The document size is the canvas remap size when the group is remapped; otherwise it is the
    // first non-empty wall's manual canvas size, or else the group's extent.
    val svgW: Int; val svgH: Int
    val hasRemap = group.hasCanvasRemap
    val primary = group.firstOrNull { !it.isEmpty }
    val ovW = primary?.manualCanvasWidth
    val ovH = primary?.manualCanvasHeight
    if (hasRemap) {
        svgW = group.canvasRemapPixelWidth
        svgH = group.canvasRemapPixelHeight
    } else {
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

        // Remapped groups draw each segment at its canvas position; other groups draw each wall at
        // its panel position.
        if (hasRemap) {
            val segs = buildGroupCanvasSegments(group)
            for (seg in segs) {
                val accent = mgSvgPalette[seg.wall.colorIndex % mgSvgPalette.size]
                val sw = seg.segW; val sh = seg.segH
                // Text sizing uses the same rule as buildWallSVG, here applied to the segment's
                // own size.
                val namePx = maxOf(48, minOf(200, minOf(sw, sh) / 18))
                val resPx  = maxOf(32, namePx * 68 / 100)
                val gap    = maxOf(12, namePx / 4)
                val totalH = namePx + gap + resPx
                val cy = sh / 2; val y1 = cy - totalH / 2 + namePx
                val coordLabel = "(${seg.canvasX}, ${seg.canvasY})"
                // The badge font is always 14 and its height 28. Width is estimated at 0.6 em per
                // character, so "(0, 0)" gives 6 × 8 + 8 = 56.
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
                // Subtracting the manual canvas offset places each wall relative to the manual
                // canvas origin, and the badge reports that shifted position.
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
    // Each wall's X follows the same left-to-right packing as the JSX, so badge coordinates here
    // equal the JSX "Canvas origin" values for grouped walls.
    val groups = buildSummaryGroups(walls)
    // Assign raster-correct X positions consistent with the summary.
    val rasterX = mutableMapOf<String, Int>()
    var cursor = 0
    for (group in groups) {
        val minCol = group.minOfOrNull { it.groupPanelCol } ?: 0
        for (w in group) rasterX[w.id.toString()] = cursor + (w.groupPanelCol - minCol)
        cursor += boundingPixelWidth(group)
    }
    val totalW = cursor
    // The height is the tallest group's bounding pixel height, matching the summary file name.
    val maxH = groups.maxOfOrNull { boundingPixelHeight(it) } ?: 0
    val ff = "font-family=\"'Helvetica Neue',Helvetica,Arial,sans-serif\""
    return buildString {
        appendLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
        appendLine("<!-- LorlaNix, ${svgEscape(projectName)}: All Screens (Full Raster) -->")
        appendLine("<svg xmlns=\"http://www.w3.org/2000/svg\" overflow=\"hidden\" " +
            "width=\"$totalW\" height=\"$maxH\" viewBox=\"0 0 $totalW $maxH\">")
        appendLine("  <defs>")
        for (wall in walls) {
            val ww = wall.pixelWidth; val wh = wall.pixelHeight
            val wx = rasterX[wall.id.toString()] ?: 0
            // Only walls in a processor group keep their panel row as Y; standalone walls sit at
            // the top edge.
            val wy = if (wall.processorGroupID != null) wall.groupPanelRow else 0
            // Clip ids come from each wall's id, so each wall's group is clipped to its own
            // rectangle on the shared canvas.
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
            // Centring is done in absolute canvas coordinates by adding the wall's Y to half its
            // height.
            val cy = wy + wh / 2; val y1 = cy - totalH / 2 + namePx
            val coordLabel = "($wx, $wy)"
            // A fixed 14 px badge font with a height of 28 is used, so badges do not scale with
            // the wall.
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


internal data class MgTheme(
    val accent: Color,
    val darkBg: Color,
    val coverIntroBg: Color,
    val coverNoteBg: Color,
    val panelBg: Color,
    val logoPng: ByteArray?
)

/**
 * Footer drawn by OpenPDF at the end of each page: an accent rule, an optional logo at left, the
 * app icon at right, and the guide title text.
 */
internal class MgFooterEvents(
    private val projectName: String,
    private val version: Int,
    private val theme: MgTheme,
    private val appIconPng: ByteArray?
) : PdfPageEventHelper() {

    /**
     * Uses the page size directly rather than the canvas, and repeats the 40 pt margin given to
     * the Document.
     */
    override fun onEndPage(writer: PdfWriter, document: Document) {
        val cb = writer.directContent
        val rect = document.pageSize
        val margin = 40f
        // The rule sits 28 pt above the page bottom and the text baseline 10 pt below it.
        val lineY = rect.bottom + 28f
        val textY = lineY - 10f
        val logoH = 16f
        val iconS = logoH

        cb.saveState()
        // Alpha 153 of 255 draws the rule at about 60% opacity of the accent colour.
        cb.setColorStroke(Color(theme.accent.red, theme.accent.green, theme.accent.blue, 153))
        cb.setLineWidth(0.4f)
        cb.moveTo(rect.left + margin, lineY)
        cb.lineTo(rect.right - margin, lineY)
        cb.stroke()

        var logoImgW = 0f
        theme.logoPng?.let { logo ->
            runCatching {
                val img = Image.getInstance(logo)
                // The logo is 16 pt tall with width from its aspect ratio, capped at 72 pt; a 4:1
                // logo gets 64 pt. Its width plus 4 pt then shifts the footer text right.
                val aspect = img.width / img.height
                val logoW = (logoH * aspect).coerceAtMost(72f)
                img.setAbsolutePosition(rect.left + margin, textY - ((logoH - 7f) / 2))
                img.scaleAbsolute(logoW, logoH)
                cb.addImage(img)
                logoImgW = logoW + 4f
            }
        }

        appIconPng?.let { icon ->
            runCatching {
                val img = Image.getInstance(icon)
                // The icon is a 16 pt square at the right margin, at the same height as the logo;
                // an unreadable image is skipped.
                img.setAbsolutePosition(rect.right - margin - iconS, textY - ((logoH - 7f) / 2))
                img.scaleAbsolute(iconS, iconS)
                cb.addImage(img)
            }
        }
        cb.restoreState()

        val font = FontFactory.getFont("Helvetica", 6.5f, Color(102, 102, 119))
        val text = "MEDIA GUIDE  •  $projectName"
        // The footer text is placed after restoreState, at the left margin plus the logo width, or
        // right at the margin when there is no logo.
        ColumnText.showTextAligned(cb, Element.ALIGN_LEFT, Phrase(text, font), rect.left + margin + logoImgW, textY, 0f)
    }
}
