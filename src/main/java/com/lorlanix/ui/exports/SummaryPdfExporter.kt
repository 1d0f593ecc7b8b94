/*
 * Builds the printable summary sheet for a project as a PDF, either as one file or as one file per
 * breakout. Both export entry points pick a destination with a desktop dialog, bump the project's
 * summary version and then call buildPdf on the IO dispatcher. buildPdf draws onto a PDFCanvas
 * whose pen moves down the page, so its sections appear in the order they are drawn: header, stat
 * cards, weight and product tables, screen grids, curve plans, brick-frame layouts, processor
 * tiles, landscape wiring pages and gear lists. Screen grids, wiring diagrams and the shadowed
 * logo are painted with Skia into PNG bytes at several pixels per point and placed scaled to fit
 * without stretching. Wiring pages share two running counters, so circuit badges and processor
 * numbers carry on from one group's diagram to the next.
 */
package com.lorlanix.ui.exports

import androidx.compose.ui.graphics.toArgb
import com.lorlanix.gear.GearExportLists
import com.lorlanix.models.BrickFrameSystem
import com.lorlanix.models.ClientInventory
import com.lorlanix.models.CornerPosition
import com.lorlanix.models.CurveMode
import com.lorlanix.models.FixtureKind
import com.lorlanix.models.GearItem
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.*
import com.lorlanix.models.PowerPhase
import com.lorlanix.models.ProcPortLabel
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProcessorUnit
import com.lorlanix.models.ProductType
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SummaryBreakout
import com.lorlanix.models.activeFixtures
import com.lorlanix.models.aspectRatioLabel
import com.lorlanix.models.cornerSpots
import com.lorlanix.models.defaultProcessorIps
import com.lorlanix.models.deriveProcessorUnits
import com.lorlanix.models.effectiveProcessorNumber
import com.lorlanix.models.getCornerSpots
import com.lorlanix.models.groupRasterOriginX
import com.lorlanix.models.groupRasterOriginY
import com.lorlanix.models.handAssignedPortLabels
import com.lorlanix.models.hasTileGaps
import com.lorlanix.models.isStructuralTile
import com.lorlanix.models.isTileRemoved
import com.lorlanix.models.panelNumberLabel
import com.lorlanix.models.portLabelKey
import com.lorlanix.models.procNumLabel
import com.lorlanix.models.processorGroupKey
import com.lorlanix.models.resolvedProcessorIp
import com.lorlanix.models.rounded1
import com.lorlanix.models.tileGaps
import com.lorlanix.persistence.DesktopInventoryStore
import com.lorlanix.routing.WiringAutoRouter
import com.lorlanix.routing.curvePolyline
import com.lorlanix.ui.screenDisplayName
import com.lorlanix.ui.wiring.InputSelection
import com.lorlanix.ui.wiring.effectiveInputSelection
import com.lorlanix.ui.wiring.layoutPalette
import com.lorlanix.ui.wiring.portBadgeSpots
import com.lorlanix.ui.wiring.wiringPortColor
import com.lorlanix.ui.wiring.connector
import com.lowagie.text.Document
import com.lowagie.text.Element
import com.lowagie.text.FontFactory
import com.lowagie.text.PageSize
import com.lowagie.text.Phrase
import com.lowagie.text.pdf.BaseFont
import com.lowagie.text.pdf.ColumnText
import com.lowagie.text.pdf.PdfContentByte
import com.lowagie.text.pdf.PdfPageEventHelper
import com.lowagie.text.pdf.PdfWriter
import java.awt.Color
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import kotlin.jvm.internal.Ref
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.Color4f
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.Gradient
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PathBuilder
import org.jetbrains.skia.PathEffect
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Shader
import org.jetbrains.skia.Surface
import org.jetbrains.skia.Typeface

// ── Palette ──────────────────────────────────────────────────────────────────
private val lightPalette: List<Int> = listOf(
    0xFF5775A3.toInt(),
    0xFF4F8F66.toInt(),
    0xFF805CA3.toInt(),
    0xFF9E5757.toInt(),
    0xFFA87A47.toInt(),
    0xFF478C94.toInt(),
    0xFFA39447.toInt(),
    0xFFA8668C.toInt(),
)
/**
 * Paired with the list above by index. renderGridPng takes colorIndex modulo the size of the light
 * list and reads the same slot here, alternating the two in a checkerboard by (row + column)
 * parity, so both lists need the same length.
 */
private val darkPalette: List<Int> = listOf(
    0xFF2B4270.toInt(),
    0xFF245738.toInt(),
    0xFF472B6B.toInt(),
    0xFF662929.toInt(),
    0xFF6B471A.toInt(),
    0xFF1F5763.toInt(),
    0xFF665C1A.toInt(),
    0xFF6B3357.toInt(),
)

// ── Phase color lookups (fill colors for PDF) ────────────────────────────────
private val phaseColorsInt: Map<PowerPhase, Int> = mapOf(
    PowerPhase.X to 0xFFE53935.toInt(),
    PowerPhase.Y to 0xFFFDD835.toInt(),
    PowerPhase.Z to 0xFF1E88E5.toInt(),
)

/**
 * Exports the whole project as a single PDF. It returns without doing anything when no LED wall
 * exists or the save dialog is cancelled. With outFile given, the dialog is skipped and the
 * finished file is not opened afterwards.
 */
suspend fun exportSummaryPdf(store: ProjectStore, outFile: File? = null, gearListByScreen: Boolean = false) {
    // Empty placeholders and projector walls are left out of the visible set; buildPdf also
    // receives the full wall list separately as its export scope, where projectors still count.
    val walls = store.walls.value.filter { !it.isEmpty && !it.isProjector }
    if (walls.isEmpty()) return
    val useMetric = store.useMetric.value

    // The save dialog is shown from the IO dispatcher. The block yields null on cancel, and the
    // elvis after it then returns from the whole export.
    val target = outFile ?: withContext(Dispatchers.IO) {
        val chooser = FileDialog(null as Frame?, "Save Summary PDF", FileDialog.SAVE)
        // Characters that file systems reject are replaced with '-', and a name that is blank
        // after trimming falls back to "project".
        val safeName = store.projectName.value.replace(Regex("""[/:\\*?"<>|]"""), "-").trim().ifEmpty { "project" }
        val nextVersion = store.summaryPDFVersion.value + 1
        // The suggested name carries the version this export is about to get: the first export
        // (next version 1) has no suffix, the third gets "_v3".
        val versionSuffix = if (nextVersion >= 2) "_v$nextVersion" else ""
        chooser.file = "${safeName}_summary${versionSuffix}.pdf"
        chooser.isVisible = true
        // FileDialog reports a cancel by leaving file or directory null; either one aborts.
        val fileName = chooser.file ?: return@withContext null
        val dir = chooser.directory ?: return@withContext null
        val f = java.io.File(dir, fileName)
        // Adds .pdf when the chosen name lacks it, compared case-insensitively, so "Show.PDF" is
        // kept as it is.
        if (f.name.endsWith(".pdf", ignoreCase = true)) f else java.io.File(f.parent, f.name + ".pdf")
    } ?: return

    // The version is bumped only once a destination exists and before anything is written, so the
    // header and footer of this file already show the new number.
    store.setSummaryPDFVersion(store.summaryPDFVersion.value + 1)
    val logoPng = store.exportLogoPng()
    withContext(Dispatchers.IO) {
        // Read after the bump above, so this is the incremented value.
        val nextVer = store.summaryPDFVersion.value
        buildPdf(target, store, walls, useMetric, nextVer, logoPng, store.walls.value, gearListByScreen)
        // Only dialog-driven exports open the result. Desktop.open runs later on the Swing thread,
        // and any failure, such as no registered viewer, is ignored.
        if (outFile == null) {
            SwingUtilities.invokeLater {
                try { Desktop.getDesktop().open(target) } catch (_: Exception) {}
            }
        }
    }
}

// ── Typefaces ────────────────────────────────────────────────────────────────

/**
 * Lazy system fonts for the PDF: Helvetica, then Arial, then a sans family the machine has, then an
 * empty typeface, resolved via Skia's `FontMgr.default`.
 */
private val pdfSkiaTf: Typeface by lazy {
    // Resolved once on first use and reused by every skiaFont call for the rest of the process.
    val fm = FontMgr.default
    fm.matchFamilyStyle("Helvetica", FontStyle.NORMAL) ?: fm.matchFamilyStyle("Arial", FontStyle.NORMAL)
        ?: installedTypeface(FontStyle.NORMAL) ?: Typeface.makeEmpty()
}
/**
 * Bold twin of the regular typeface, with the same fallback chain ending in an empty typeface.
 */
private val pdfSkiaTfBold: Typeface by lazy {
    val fm = FontMgr.default
    fm.matchFamilyStyle("Helvetica", FontStyle.BOLD) ?: fm.matchFamilyStyle("Arial", FontStyle.BOLD)
        ?: installedTypeface(FontStyle.BOLD) ?: Typeface.makeEmpty()
}

/**
 * Summary Sheet PDF export.
 *
 *  - [exportSummaryPdfBreakouts] → a folder containing one PDF per breakout
 */

suspend fun exportSummaryPdfBreakouts(
    store: ProjectStore,
    breakouts: List<SummaryBreakout>,
    assignments: Map<UUID, UUID>,   // first-panel UUID → breakout UUID
): List<String> {
    // Groups are built from every project wall, so a breakout is matched by group rather than by
    // the walls visible in the single-file export.
    val allWalls = store.walls.value
    val groups = buildSummaryGroups(allWalls).filter { it.isNotEmpty() }
    // An empty result means "no failures". It is also returned when there is nothing to export or
    // the folder dialog is cancelled, so callers can't tell those cases apart from success.
    if (groups.isEmpty() || breakouts.isEmpty()) return emptyList()
    val useMetric = store.useMetric.value

    // A directory-only chooser; the user picks a parent folder, and a subfolder is created inside
    // it below.
    val outRoot = withContext(Dispatchers.IO) {
        val chooser = JFileChooser().apply {
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            dialogTitle = "Choose Folder for Breakout PDFs"
            approveButtonText = "Export Here"
        }
        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) null
        else chooser.selectedFile
    } ?: return emptyList()

    // Names of breakouts whose PDF threw while being written; this list is the function's result.
    val failed = mutableListOf<String>()
    // One version bump covers every breakout file in this run, so all of them share the same
    // version number and suffix.
    store.setSummaryPDFVersion(store.summaryPDFVersion.value + 1)
    val version = store.summaryPDFVersion.value
    val vsuf = if (version >= 2) "_v$version" else ""
    val logoPng = store.exportLogoPng()
    val safeProj = store.projectName.value.replace(Regex("[/:\\\\*?\"<>|]"), "-").trim()
        .ifEmpty { "project" }

    withContext(Dispatchers.IO) {
        // All PDFs go into one subfolder named after the project and version. mkdirs is a no-op
        // when it already exists, and FileOutputStream truncates files of the same name, so
        // re-exporting the same version replaces them.
        val folder = File(outRoot, sanitizeFilename("${safeProj}_Breakouts$vsuf"))
        folder.mkdirs()
        for (bo in breakouts) {
            // A group belongs to a breakout when the id of its first wall maps to that breakout's
            // id; groups with no assignment appear in no file.
            val boGroups = groups.filter { assignments[it.first().id] == bo.id }
            val boWalls = boGroups.flatten()
            // Breakouts that own no walls at all produce no file and are not reported as failures.
            if (boWalls.isEmpty()) continue
            // LED walls drive the visible sections, while boWalls, projectors included, become the
            // stats and wiring scope passed as allScopedWalls.
            val ledWalls = boWalls.filter { !it.isEmpty && !it.isProjector }
            val fname = "${sanitizeFilename("${safeProj}_${bo.name}_summary$vsuf")}.pdf"
            try {
                // isBreakout makes buildPdf skip the project's processor configs in the stats and
                // switch to the breakout gear list.
                buildPdf(File(folder, fname), store, ledWalls, useMetric, version,
                         logoPng, boWalls, isBreakout = true,
                         pdfSubtitle = "Breakout: ${bo.name}")
            } catch (_: Exception) { failed += bo.name }
        }
        // Opens the output folder once at the end; failures, for example on a headless machine,
        // are ignored.
        try { Desktop.getDesktop().open(folder) } catch (_: Exception) {}
    }
    return failed
}

/**
 * Writes the summary PDF: header, overview cards, power and weight cards, weight breakdown,
 * product mix, group summaries, curved-screen plans, brick-frame layouts, processor cards,
 * wiring pages and the gear list(s).
 */
fun buildPdf(
    file: File,
    store: ProjectStore,
    walls: List<ScreenWall>,                // active (visible) walls
    useMetric: Boolean,
    version: Int,                            // shown as "vN" when >= 1
    logoPngBytes: ByteArray?,
    allScopedWalls: List<ScreenWall>,        // all walls in export scope
    gearListByScreen: Boolean = false,       // true = one gear list page per screen
    isBreakout: Boolean = false,
    pdfSubtitle: String? = null
) {
    // US Letter with 40 pt margins on every side. Wiring pages later switch to landscape through
    // the canvas.
    val doc = Document(PageSize.LETTER, 40f, 40f, 40f, 40f)
    // The stream is closed in the finally even when drawing throws. doc.close, which finishes the
    // PDF, only runs when every section succeeded.
    val out = FileOutputStream(file)
    try {
    val writer = PdfWriter.getInstance(doc, out)
    // Footer on every page, with the version.
    writer.pageEvent = FooterEvents(store.projectName.value, version)
    doc.open()
    // cv carries the vertical pen. Every section below reads cv.pen and moves it forward, so the
    // order of the code is the order on the page.
    val cv = PDFCanvas(writer, doc)

    // Stats read allScopedWalls. Empty placeholders carry no power, so filter them out.
    val statsWalls = allScopedWalls.filter { !it.isEmpty }
    // Breakout exports give computeSummaryStats an empty config list instead of the project's
    // processor configs.
    val breakoutProcessorConfigs = if (isBreakout) emptyList() else store.processorConfigs.value
    val stats = computeSummaryStats(
        statsWalls,
        store.powerStandard.value,
        breakoutProcessorConfigs
    )

    // Header: project logo on the left (when set), project name + date to its right.
    val headerH = 44f
    // Project name text starts at the left margin unless a logo is drawn, which pushes it to the
    // right.
    var nameX = cv.left
    if (logoPngBytes != null) {
        // Any failure while decoding or placing the logo is swallowed; the header is then drawn
        // without it.
        runCatching {
            // Logo size comes from the original PNG (before shadow) so the drawn
            // footprint does not depend on the shadow padding.
            val orig = runCatching { Image.makeFromEncoded(logoPngBytes) }.getOrNull()
            // S is the shadow size handed to pdfLogoWithShadow, which pads 3·S pixels on each
            // side. padPx must equal that padding so the offsets below line the logo itself up
            // with the margin.
            val S = 4
            val padPx = S * 3  // extra pixel padding around shadow
            // Falls back to the raw logo bytes when the shadow pass returns null.
            val fitted = pdfLogoWithShadow(logoPngBytes, S) ?: logoPngBytes
            val img = com.lowagie.text.Image.getInstance(fitted)
            val logoH = 30f
            // Width is the 30 pt height times the original aspect, capped at 150 pt; a 200×100
            // logo gets 60 pt.
            val aspect = if (orig != null) orig.width.toFloat() / orig.height.coerceAtLeast(1) else img.width / img.height
            val logoW = (logoH * aspect).coerceAtMost(150f)
            val logoY = cv.pen + (headerH - logoH) / 2
            // Draw the padded fitted image so the shadow is fully visible
            val scale = if (orig != null) logoH / orig.height else logoH / img.height
            val dx = cv.left - padPx * scale
            val dy = logoY - padPx * scale
            val dw = img.width * scale
            val dh = img.height * scale
            cv.drawPng(fitted, dx, dy, dw, dh)
            // The name starts 12 pt past the logo's own width, not the padded image, so the shadow
            // margin doesn't add space; the 60 pt example puts it 72 pt in.
            nameX = cv.left + logoW + 12
            // Frees the Skia image that was decoded only to measure the logo.
            orig?.close()
        }
    }
    cv.label(store.projectName.value, nameX, cv.pen + 5, 17f, bold = true)
    cv.label(
        "Generated " + SimpleDateFormat("MMM d, yyyy").format(Date()),
        nameX, cv.pen + 28, 7.5f, color = Color.GRAY
    )
    // A version below 1 adds no tag to the title.
    val vTag = if (version >= 1) "  \u00b7  v$version" else ""
    // Right-aligned title tag and optional subtitle
    cv.labelRight("LED FACT SHEET$vTag", cv.left + cv.contentW, cv.pen + 14, 8.5f, bold = true, color = Color.GRAY)
    if (pdfSubtitle != null) {
        cv.labelRight(pdfSubtitle, cv.left + cv.contentW, cv.pen + 28, 8f, color = Color.GRAY)
    }
    // The header band is a fixed 44 pt whether or not a logo or subtitle is present.
    cv.pen += headerH
    cv.gap(8f)
    cv.hLine()
    cv.gap(10f)

    // ── Project Overview stat cards ───────────────────────────────
    // Up to 4 cards in a row: Screens, Processors, Panels (when any), Signal Ports.
    cv.line("PROJECT OVERVIEW", pt = 6.5f, bold = true, color = Color.GRAY)
    cv.gap(6f)
    // LED walls come from the visible set, while projectors are counted across the whole scope, so
    // the cards mix both sources.
    val ledWallsPdf = walls.filter { !it.isProjector }
    val projectorWallsPdf = statsWalls.filter { it.isProjector }
    val totalPanels = ledWallsPdf.sumOf { it.totalPanelCount }   // LED panels only
    val statGap = 6f
    // If the content width is 532 pt, each card is (532 − 18) / 4 = 128.5 pt wide; the width stays
    // a quarter even when the Panels card is missing and only three are drawn.
    val statCellW = (cv.contentW - 3 * statGap) / 4   // always 4 columns
    val statCellH = 52f
    val statY = cv.pen
    data class Stat(val label: String, val value: String, val unit: String)
    val statsRow1 = buildList {
        add(Stat("Screens", stats.logicalScreenCount.toString(), "screens"))
        /**
         * Each projector wall in scope counts as one extra processor on top of the stats'
         * processor total.
         */
        val pGroupCount = stats.totalProcessors + projectorWallsPdf.size
        add(Stat("Processors", pGroupCount.toString(), "units"))
        if (totalPanels > 0) add(Stat("Panels", totalPanels.toString(), "panels"))
        /**
         * Shows a dash instead of a port count when no LED wall is visible.
         */
        add(Stat("Signal Ports", if (ledWallsPdf.isNotEmpty()) stats.totalSignalPorts.toString() else "-", "total ports"))
    }
    statsRow1.take(4).forEachIndexed { i, s ->
        val sx = cv.left + i * (statCellW + statGap)
        cv.fillRect(sx, statY, statCellW, statCellH)
        cv.strokeRect(sx, statY, statCellW, statCellH)
        cv.label(s.label.uppercase(), sx + 6, statY + 5, 6f, bold = true, color = Color.GRAY)
        cv.label(s.value, sx + 6, statY + 14, 14f, bold = true, mono = true)
        cv.label(s.unit, sx + 6, statY + 32, 6.5f, color = Color.DARK_GRAY)
    }
    // The cards are placed at absolute y from statY, so the pen is set explicitly to 5 pt below
    // their bottom.
    cv.pen = statY + statCellH + 5
    // Row 2: Power card + Weight card side-by-side
    val halfW = (cv.contentW - statGap) / 2
    // Top edge shared by the power and weight cards.
    val cardY2 = cv.pen

    // Weight
    val wtUnit = if (useMetric) "kg" else "lbs"
    val allWalls = store.walls.value
    val activePmSnap = DesktopInventoryStore.shared.activeInventory
    // This is null without an active inventory; otherwise it gives the pieces in stock of a name.
    val wtGearLookup = activePmSnap?.let { inv -> { name: String -> inv.qty(name) } }
    // Weight rows are computed for the export scope, with every project wall and the optional
    // stock lookup also passed in. Their total field feeds the weight card, and the rows
    // themselves feed the breakdown table.
    val wtRows = GearExportLists.unitWeights(store, allScopedWalls, allWalls, wtGearLookup)
    // Screen groups for the summary grid and the wiring pages.
    val wallGroups = buildSummaryGroups(allScopedWalls)
    // Weight card height is 7 + 10 + 20 + 7 = 44 pt.
    val cardPadV = 7f; val weightCardH = cardPadV + 10 + 20 + cardPadV
    // Power card height: pad + label row + number rows + pad, plus extra room when mixed voltage
    val isMixedVoltage = stats.hasMixedVoltage
    val hasSinglePhaseLoad = stats.totalSinglePhaseAmpsAdjusted > 0
    // Mixed-voltage projects read per-phase amps from the mixed map, others from the plain
    // adjusted map.
    val phaseAmps = if (isMixedVoltage) stats.phaseAmpsMixedAdjusted else stats.phaseAmpsAdjusted
    // The extra 5 pt is added only when a mixed-voltage project also has a single-phase load,
    // which then gets its own amps row.
    val row120ExtraH = if (isMixedVoltage && hasSinglePhaseLoad) 5f else 0f
    // That comes to 63 pt, or 68 with the extra row. Both exceed the weight card's 44 pt, so
    // localCardH is the power height and the two cards match.
    val powerCardH = cardPadV + 10 + 39 + cardPadV + row120ExtraH
    val localCardH = maxOf(powerCardH, weightCardH)

    // Power
    val cardX = cv.left
    cv.fillRect(cardX, cardY2, halfW, localCardH)
    cv.strokeRect(cardX, cardY2, halfW, localCardH)
    var cy2 = cardY2 + cardPadV
    cv.label("POWER", cardX + 6, cy2, 6f, bold = true, color = Color.GRAY)
    cy2 += 10f
    // Three columns: watts | amps + voltage | per-phase amps
    val helvetica = BaseFont.createFont(BaseFont.HELVETICA, "Cp1252", false)
    val helveticaBold = BaseFont.createFont(BaseFont.HELVETICA_BOLD, "Cp1252", false)
    val courierBold = BaseFont.createFont(BaseFont.COURIER_BOLD, "Cp1252", false)
    val powerStandard = store.powerStandard.value
    // toInt truncates rather than rounds, so 1234.9 W shows as 1234.
    cv.label(stats.totalPowerWattsAdjusted.toInt().toString(), cardX + 6, cy2, 16f, bold = true, mono = true)
    // "W" sits 2pt after the watt number.
    val wattsNumW = courierBold.getWidthPoint(stats.totalPowerWattsAdjusted.toInt().toString(), 16f)
    cv.label("W", cardX + 6 + wattsNumW + 2, cy2 + 5f, 9f, bold = true)
    // "adj." replaces "100%" when any LED wall in scope runs below full brightness.
    val anyBrightnessAdjusted = statsWalls.any { !it.isProjector && it.brightnessPercent < 100 }
    cv.label("@ ${if (anyBrightnessAdjusted) "adj." else "100%"}", cardX + 6, cy2 + 18f, 6f, color = Color.GRAY)
    // Amps: number centered in the card, "A" 2pt after it.
    val ampsCenterX = cardX + halfW / 2f
    // Amps round up, so 12.1 A shows as 13.
    val ampsText = "${ceil(stats.totalPowerAmpsAdjusted).toInt()}"
    val ampsNumW = courierBold.getWidthPoint(ampsText, 14f)
    // Only the number is centred on the card's midline; the "A" hangs 2 pt to its right.
    val ampsX = ampsCenterX - ampsNumW / 2f
    cv.label(ampsText, ampsX, cy2, 14f, bold = true, mono = true)
    cv.label("A", ampsX + ampsNumW + 2, cy2 + 4f, 8f, bold = true, color = Color.DARK_GRAY)
    // For a 208 V three-phase standard this reads "208V · 3Ø"; single phase shows 1Ø.
    val voltageSpec = "${powerStandard.lineVoltage.toInt()}V \u00b7 ${if (powerStandard.isThreePhase) "3\u00d8" else "1\u00d8"}"
    val voltageSpecW = helvetica.getWidthPoint(voltageSpec, 7f)
    cv.label(voltageSpec, ampsCenterX - voltageSpecW / 2f, cy2 + 14f, 7f, color = Color.DARK_GRAY)
    if (row120ExtraH > 0f) {
        // Single-phase 120V amps on their own row below
        val amps120Y = cy2 + 14f + 12f
        val amps120Text = "${ceil(stats.totalSinglePhaseAmpsAdjusted).toInt()}"
        val amps120NumW = courierBold.getWidthPoint(amps120Text, 14f)
        val amps120X = ampsCenterX - amps120NumW / 2f
        cv.label(amps120Text, amps120X, amps120Y, 14f, bold = true, mono = true)
        cv.label("A", amps120X + amps120NumW + 2, amps120Y + 4f, 8f, bold = true, color = Color(120, 144, 160))
        val volts120Text = "120V \u00b7 1\u00d8"
        val volts120W = helvetica.getWidthPoint(volts120Text, 7f)
        cv.label(volts120Text, ampsCenterX - volts120W / 2f, amps120Y + 14f, 7f, color = Color(120, 144, 160))
    }
    // Per-phase amps at the right edge of the card: indicator, right-aligned number, "A".
    val phaseRight = cardX + halfW - 6f
    // The prefix column is as wide as "L1  " in bold 11 pt, even for single phase, so every amps
    // figure starts after the same gap.
    val phasePrefixW = helveticaBold.getWidthPoint("L1  ", 11f)   // letter column before the number
    val phaseSuffixW = helveticaBold.getWidthPoint("A", 8f)         // trailing "A"
    val shownPhases = if (powerStandard.isThreePhase) listOf(PowerPhase.X, PowerPhase.Y, PowerPhase.Z) else listOf(PowerPhase.X)
    // The widest amps figure among the shown phases sets the number column, so every row
    // right-aligns at phaseNumRight. Phases with no load are measured as a dash.
    val phaseNumMaxW = shownPhases.maxOf { p ->
        val a = phaseAmps[p] ?: 0.0
        helveticaBold.getWidthPoint(if (a <= 0.0) "-" else "${ceil(a).toInt()}", 11f)
    }
    // The whole block is pushed left from the card's inner right edge by prefix, widest number,
    // the "A" and 2 pt.
    val phaseX = phaseRight - (phasePrefixW + phaseNumMaxW + phaseSuffixW + 2)   // indicator left edge
    val phaseNumRight = phaseX + phasePrefixW + phaseNumMaxW                    // amps right edge (aligned)
    val phaseLineH = 13f
    val phaseBlockH = 39f   // band for up to 3 rows (L1 L2 L3)
    // Rows are centred in the 39 pt band: three rows fill it exactly, while a single phase row
    // starts 13 pt down.
    val phaseY = cy2 + (phaseBlockH - shownPhases.size * phaseLineH) / 2f
    val l1Color = Color(229, 57, 53); val l2Color = Color(200, 158, 0); val l3Color = Color(30, 136, 229)
    if (powerStandard.isThreePhase) {
        drawPhaseLine(cv, phaseX, phaseAmps, helveticaBold, phaseNumRight, "L1", PowerPhase.X, phaseY,        l1Color)
        drawPhaseLine(cv, phaseX, phaseAmps, helveticaBold, phaseNumRight, "L2", PowerPhase.Y, phaseY + phaseLineH, l2Color)
        drawPhaseLine(cv, phaseX, phaseAmps, helveticaBold, phaseNumRight, "L3", PowerPhase.Z, phaseY + phaseLineH * 2, l3Color)
    } else {
        drawPhaseLine(cv, phaseX, phaseAmps, helveticaBold, phaseNumRight, "L1", PowerPhase.X, phaseY, l1Color)
    }
    cy2 += maxOf(18f + if (row120ExtraH > 0f) 8f + 18f else 0f, phaseBlockH)

    // Weight card on the right, same top and height as the power card
    val wtCardX = cv.left + halfW + statGap
    cv.fillRect(wtCardX, cardY2, halfW, localCardH)
    cv.strokeRect(wtCardX, cardY2, halfW, localCardH)
    var wy2 = cardY2 + cardPadV
    cv.label("WEIGHT", wtCardX + 6, wy2, 6f, bold = true, color = Color.GRAY)
    // Row weights are in pounds; formatWeightNumber converts them to kilograms when metric.
    val weightTotal = wtRows.sumOf { it.total }
    val weightText = formatWeightNumber(useMetric, weightTotal)
    cv.label(weightText, wtCardX + 6, wy2 + 10f, 16f, bold = true, mono = true)
    // Unit sits 2pt after the number.
    val weightNumW = courierBold.getWidthPoint(weightText, 16f)
    cv.label(wtUnit, wtCardX + 6 + weightNumW + 2, wy2 + 15f, 9f, bold = true)
    // The pen continues 5 pt below the shared card height.
    cy2 = cardY2 + localCardH + 5
    cv.pen = cy2
    cv.gap(4f)
    cv.warningBanner("Estimate only, weight values are approximate. Verify all structural loads with a licensed engineer before rigging.")
    cv.gap(6f)
    cv.hLine()
    cv.gap(10f)

    // ── Weight Breakdown ───
    // Same rows as the project total above, so the two cannot disagree.
    val hdrGray = Color(0x77, 0x77, 0x77)
    // Fixed 13 pt rows and a 15 pt header; every row is one text line.
    val breakdownRowH  = 13f
    val breakdownHdrH  = 15f
    val breakdownLeft  = cv.left
    val breakdownW  = cv.contentW
    // The name column takes 34% and five equal data columns share the rest; at 532 pt that is
    // 180.9 pt for the name and 70.2 pt for each data column.
    val nameColW = breakdownW * 0.34f
    val dataColW = (breakdownW - nameColW) / 5f
    val red = Color(0xC6, 0x28, 0x28)
    // Asks for room for the header plus two rows so the heading is not left alone at a page
    // bottom.
    cv.checkBreak(breakdownHdrH + breakdownRowH * 2)
    cv.line("WEIGHT BREAKDOWN", pt = 6.5f, bold = true, color = Color.GRAY)
    cv.gap(6f)
    drawBreakdownHeader(cv, breakdownLeft, breakdownW, breakdownHdrH, nameColW, dataColW, hdrGray)
    wtRows.forEachIndexed { ri, sc ->
        if (cv.remaining < breakdownRowH + 30f) {
            cv.newPage()
            cv.line("WEIGHT BREAKDOWN (cont.)", pt = 6.5f, bold = true, color = Color.GRAY)
            cv.gap(6f)
            drawBreakdownHeader(cv, breakdownLeft, breakdownW, breakdownHdrH, nameColW, dataColW, hdrGray)
        }
        // Rows alternate white and light grey by index.
        cv.fillRect(breakdownLeft, cv.pen, breakdownW, breakdownRowH, gray = if (ri % 2 == 0) 1f else 0.955f)
        cv.label(sc.title, breakdownLeft + 4, cv.pen + 3, 7f)
        // Red under-ballasted suggestion, inline after the screen name (same row);
        // the name width is estimated from its character count.
        if (sc.underBallasted) {
            // Width of the name is estimated as 7 pt × 0.56 per character, so a 10-character title
            // puts the note 4 + 39.2 + 6 pt from the table's left edge.
            cv.label(
                "suggested " + formatWeight(wtUnit, useMetric, sc.requiredBallast),
                breakdownLeft + 4 + sc.title.length * 7f * 0.56f + 6f, cv.pen + 3.6f, 6f, color = red
            )
        }
        cv.label(formatWeight(wtUnit, useMetric, sc.panels),   breakdownLeft +  nameColW + 0 * dataColW + 4, cv.pen + 3, 7f, mono = true)
        cv.label(formatWeight(wtUnit, useMetric, sc.rigging),  breakdownLeft +  nameColW + 1 * dataColW + 4, cv.pen + 3, 7f, mono = true)
        cv.label(formatWeight(wtUnit, useMetric, sc.cables),   breakdownLeft +  nameColW + 2 * dataColW + 4, cv.pen + 3, 7f, mono = true)
        // A dash when the screen neither has nor needs ballast. An asterisk and red text mark a
        // screen below its suggested ballast.
        val bStr = if (sc.ballast > 0 || sc.requiredBallast > 0) formatWeight(wtUnit, useMetric, sc.ballast) + (if (sc.underBallasted) " *" else "") else "-"
        cv.label(bStr, breakdownLeft +  nameColW + 3 * dataColW + 4, cv.pen + 3, 7f, color = if (sc.underBallasted) red else Color.BLACK, mono = true)
        cv.label(formatWeight(wtUnit, useMetric, sc.total),    breakdownLeft +  nameColW + 4 * dataColW + 4, cv.pen + 3, 7f, bold = true, mono = true)
        cv.pen += breakdownRowH
    }
    // Project totals row
    cv.fillRect(breakdownLeft, cv.pen, breakdownW, breakdownRowH, gray = 0.88f)
    cv.label("PROJECT", breakdownLeft + 4, cv.pen + 3, 7f, bold = true)
    // Column sums in header order, each converted and formatted like the rows; the total is the
    // same sum shown on the weight card.
    listOf(
        wtRows.sumOf { it.panels },
        wtRows.sumOf { it.rigging },
        wtRows.sumOf { it.cables },
        wtRows.sumOf { it.ballast },
        wtRows.sumOf { it.total }
    ).forEachIndexed { ci, v ->
        cv.label(formatWeight(wtUnit, useMetric, v), breakdownLeft + nameColW + ci * dataColW + 4, cv.pen + 3, 7f, bold = true, mono = true)
    }
    cv.pen += breakdownRowH
    val anyBallast = wtRows.any { it.ballast > 0 || it.requiredBallast > 0 }
    // The ballast footnote, and any support warnings, appear only when at least one row has or
    // needs ballast.
    if (anyBallast) {
        cv.gap(4f)
        cv.line("Ballast: the bags on the gear list. Suggested per ground stack", pt = 6f, color = Color.GRAY)
        cv.line(
            "(2.56 psf sideways up to 4 m, 1.28 psf above, front + back). Indoor only; outdoor needs a structural engineer.",
            pt = 6f, color = Color.GRAY
        )
        val supportWarns = wtRows.flatMap { it.supportWarnings }
        supportWarns.forEach { cv.line("! $it", pt = 6f, color = red) }
    }
    cv.gap(10f)
    cv.hLine()
    cv.gap(10f)

    // Product mix
    cv.checkBreak(55f)
    cv.line("PRODUCT MIX", pt = 6.5f, bold = true, color = Color.GRAY)
    cv.gap(6f)
    val mixWalls = ledWallsPdf.filter { !it.isEmpty }   // empty walls carry no product
    data class MixType(val label: String, val count: Int)
    data class MixEntry(val name: String, val screens: Int, val panels: Int, val types: List<MixType>)
    // Walls sharing a mixFamily key become one card; custom and projector walls are keyed by their
    // product label.
    val mix = mixWalls
        .groupBy { it.mixFamily() }
        .map { (family, fw) ->
            val fullCount   = fw.sumOf { w -> when (w.product) { ProductType.GRAPHITE_HALF, ProductType.GP_CORNER -> 0; else -> w.fullTileCount } }
            val halfCount   = fw.sumOf { w -> when (w.product) { ProductType.GRAPHITE_HALF -> w.totalPanelCount; ProductType.GP_CORNER -> 0; else -> w.halfTileCount } }
            val cornerCount = fw.sumOf { w -> when (w.product) { ProductType.GP_CORNER -> w.totalPanelCount; ProductType.GRAPHITE_HALF -> 0; else -> w.activeFixtures.count { f -> f.kind == FixtureKind.ROUND_CORNER } } }
            val triangleCount = fw.sumOf { w -> when (w.product) { ProductType.GRAPHITE_HALF, ProductType.GP_CORNER -> 0; else -> w.activeFixtures.count { f -> f.kind != FixtureKind.ROUND_CORNER } } }
            val types = buildList {
                if (fullCount > 0) add(MixType("Full",     fullCount))
                if (halfCount > 0) add(MixType("Half",     halfCount))
                if (cornerCount > 0) add(MixType("Corner",   cornerCount))
                if (triangleCount > 0) add(MixType("Triangle", triangleCount))
            }
            // Screens are counted by distinct wall id, and panels are summed over the family's
            // walls.
            MixEntry(family, fw.map { w -> w.id.toString() }.toSet().size, fw.sumOf { w -> w.totalPanelCount }, types)
        }.sortedByDescending { it.panels }
    if (mix.isNotEmpty()) {
        data class MixCard(val name: String, val nameW: Float, val panels: String, val typeStr: String, val screens: String, val w: Float)
        val pGap = 6f
        // The same standard fonts as the power card, recreated to measure the card text widths.
        val tHelv = BaseFont.createFont(BaseFont.HELVETICA, "Cp1252", false)
        val tBold = BaseFont.createFont(BaseFont.HELVETICA_BOLD, "Cp1252", false)
        // Cards grow to 46 pt when any family lists more than one type, so every card shares one
        // height.
        val hasTypes = mix.any { it.types.size > 1 }
        val pCellH = if (hasTypes) 46f else 34f
        val mixCards = mix.map { entry ->
            val pStr = "${entry.panels} panels"
            val sStr = "${entry.screens} screen${if (entry.screens != 1) "s" else ""}"
            // A family with a single type shows no breakdown line.
            val tStr = if (entry.types.size > 1) entry.types.joinToString("   ") { t -> "${t.label} ${t.count}" } else ""
            val nW = tBold.getWidthPoint(entry.name, 8f)
            val pW = tHelv.getWidthPoint(pStr, 7f)
            val tW = if (tStr.isNotEmpty()) tHelv.getWidthPoint(tStr, 6.5f) else 0f
            val sW = tHelv.getWidthPoint(sStr, 7f)
            // Card width fits the widest of name plus panels, type line and screens line, plus 12
            // pt padding, and is capped at the content width.
            MixCard(entry.name, nW, pStr, tStr, sStr, minOf(cv.contentW, maxOf(nW + 8f + pW, tW, sW) + 12f))
        }
        var pcX = cv.left
        var pcY = cv.pen
        for (pc in mixCards) {
            // A card moves to a new line when it would pass the right edge by more than 0.5 pt.
            // The first card on a line never moves, so an over-wide card is still placed.
            if (pcX > cv.left && pcX + pc.w > cv.left + cv.contentW + 0.5f) {
                pcX = cv.left
                pcY += pCellH + 5f
            }
            cv.fillRect(pcX, pcY, pc.w, pCellH)
            cv.strokeRect(pcX, pcY, pc.w, pCellH)
            // The name is shortened to fit the card, while the panels text stays placed after the
            // full measured name width.
            cv.label(cv.ellipsize(pc.name, pc.w - 12f, 8f, bold = true), pcX + 6, pcY + 5, 8f, bold = true)
            cv.label(pc.panels, pcX + 6 + pc.nameW + 8f, pcY + 6f, 7f, color = Color.DARK_GRAY)
            if (pc.typeStr.isNotEmpty()) {
                cv.label(pc.typeStr, pcX + 6, pcY + 18f, 6.5f, color = Color.GRAY)
                cv.label(pc.screens, pcX + 6, pcY + 30f, 7f, color = Color.GRAY)
            } else {
                cv.label(pc.screens, pcX + 6, pcY + 20f, 7f, color = Color.GRAY)
            }
            pcX += pc.w + pGap
        }
        // The pen ends at the bottom of the last line of cards.
        cv.pen = pcY + pCellH
    }
    cv.gap(10f)
    cv.hLine()
    cv.gap(10f)

    // ── Screen group summaries: two cells per row ───────────────────────────
    val activeGroups = wallGroups.filter { it.isNotEmpty() }
    if (activeGroups.isNotEmpty()) {
        val gridGap = 8f
        val labelH  = 34f
        // Two cells per row; with 532 pt of content each is 262 pt.
        val cellW   = (cv.contentW - gridGap) / 2
        // chunked(2) pairs the groups, so an odd last group gets a row of its own. Only the first
        // row draws the section heading.
        activeGroups.chunked(2).forEachIndexed { idx, pair ->
            renderGridRow(cv, labelH, cellW, gridGap, allWalls, useMetric, pair, idx == 0)
        }
    }

    // ── Curved Screens: plan view (top-down silhouette) + data summary ───────
    // A top-down view shows concave vs convex and each angle, followed by the
    // sweep / radius / developed / chord / depth data.
    val curvedWalls = allScopedWalls.filter { !it.isEmpty && !it.isProjector && it.isCurved }
    if (curvedWalls.isNotEmpty()) {
        // Asks for room for the heading plus one plan card.
        cv.checkBreak(106f)
        cv.line("CURVED SCREENS: PLAN VIEW (top-down)", pt = 6.5f, bold = true, color = Color.GRAY)
        cv.gap(8f)
        val planW = 150f; val planH = 78f; val tgap = 12f
        // Courier metrics give the fixed character width that the angle table wraps on.
        val courierFont = BaseFont.createFont(BaseFont.COURIER, "Cp1252", false)
        for (w in curvedWalls) {
            // Walls here are curved, and the code takes their curveGeometry as non-null.
            val g = w.curveGeometry!!
            val px = cv.left
            val tx = px + planW + tgap
            // Intra-panel mode lists angles at panel edges; otherwise the angles are at the seams
            // between panels.
            val kind = if (w.curveModeResolved == CurveMode.INTRA_PANEL) "Edges" else "Seams"
            val angles = w.curveAngles
            val intra = w.curveModeResolved == CurveMode.INTRA_PANEL

            // One entry per display line; header=true = grey (structural).
            data class ARow(val text: String, val header: Boolean)

            // Long arrays wrap at the text column width and each wrapped block
            // repeats the index header. Each column is cw characters wide.
            val angleRows = if (angles.distinct().size == 1) {
                listOf(ARow("$kind (L->R): ${angles.size} × ${angles.first().rounded1}°", false))
            } else {
                val strs    = angles.map { "${it.rounded1}°" }
                // Column width is the longest angle string, at least 3, plus one space; "12.5°"
                // gives cw = 6.
                val cw      = maxOf(strs.maxOf { it.length }, 3) + 1  // one space between columns
                val angleFontPt = 7.5f
                // Courier advances every glyph 0.6 em, so each character is 4.5 pt at 7.5 pt. The
                // floor keeps the division below away from zero.
                val charW   = courierFont.getWidthPoint("0", angleFontPt).coerceAtLeast(0.1f)
                val xRight  = cv.left + cv.contentW
                val wrapW   = xRight - tx  // max text-block width in PDF points
                val rows    = mutableListOf<ARow>()
                if (intra) {
                    // Intra-panel: one column per panel, two edge angles each
                    val pStart  = "Panel ".padEnd(6)
                    // Two edge angles per panel: 7 edges give 4 panels, and the last panel shows
                    // only one angle.
                    val panelCount = (strs.size + 1) / 2  // panels = ⌈edges/2⌉
                    // Panels per block fill the width after the 6-character prefix, each taking
                    // 2·cw characters. With wrapW 370 pt and cw 6 that is (370 − 27) / 54 = 6
                    // panels, and at least 1.
                    val perBlock = maxOf(1, ((wrapW - pStart.length * charW) / (2 * cw * charW)).toInt())
                    for (ws in 0 until panelCount step perBlock) {
                        val es = ws until minOf(ws + perBlock, panelCount)
                        // Each block is three rows: panel numbers, a caret row, and the angle
                        // pairs joined by '+'.
                        rows += ARow(pStart + es.joinToString("") { "#${it + 1}".padEnd(2 * cw + 1) }, true)
                        rows += ARow(" ".repeat(pStart.length) + es.joinToString("") { "^".padEnd(2 * cw + 1) }, true)
                        rows += ARow(" ".repeat(pStart.length) + es.joinToString("") { ei ->
                            listOf(strs.getOrNull(2 * ei), strs.getOrNull(2 * ei + 1))
                                .filterNotNull().joinToString("+") { s -> s.padEnd(cw) }
                        }, false)
                    }
                } else {
                    // Seams: one column per seam
                    val pStart = "Seam ".padEnd(6)
                    // One cw-wide column per seam; with the same numbers (370 − 27) / 27 gives 12
                    // seams per block.
                    val perBlock = maxOf(1, ((wrapW - pStart.length * charW) / (cw * charW)).toInt())
                    for (ws in strs.indices step perBlock) {
                        val es = ws until minOf(ws + perBlock, strs.size)
                        // Each block is a header row of seam numbers, then the angles.
                        rows += ARow(pStart + es.joinToString("") { "#${it + 1}".padEnd(cw) }, true)
                        rows += ARow(" ".repeat(pStart.length) + es.joinToString("") { strs[it].padEnd(cw) }, false)
                    }
                }
                rows
            }
            // Card text block: row1 name, row2 sweep·radius, row3 developed/chord/depth,
            // then the angle rows, then a footnote.
            val ty0        = 44f          // first angle row, relative to pBlockY
            val rowH       = 9.5f
            val footGap    = 3f           // breathing room between last angle row and footnote
            // With four angle rows the footnote sits at 44 + 38 + 3 = 85 pt, so the card is
            // max(78, 93) = 93 pt tall.
            val footRelY   = ty0 + angleRows.size * rowH + footGap
            val cardH      = maxOf(planH, footRelY + 8f)
            // The whole card moves to a new page when it does not fit, so the plan and its text
            // stay together.
            cv.checkBreak(cardH + 8f)
            val pBlockY = cv.pen
            drawCurvePlan(cv, w, px, pBlockY, planW, planH)
            cv.label(groupDisplayName(listOf(w), allWalls), tx, pBlockY + 3f, 9.5f, bold = true)
            // A null radius prints as a dash.
            cv.label(
                "Sweep ${g.sweepDeg.rounded1}°" +
                    "    Radius ${g.radiusMM?.let { lengthLabel(useMetric, it) } ?: "-"}",
                tx, pBlockY + 18f, 8f, color = Color.GRAY, mono = true)
            cv.label(
                "Developed ${lengthLabel(useMetric, g.developedWidthMM)}" +
                    "    Chord ${lengthLabel(useMetric, g.chordMM)}" +
                    "    Depth ${lengthLabel(useMetric, g.depthMM)}",
                tx, pBlockY + 31f, 8f, color = Color.GRAY, mono = true)
            angleRows.forEachIndexed { i, row ->
                val rowGray = Color(0x9C, 0x9C, 0x9C)
                val cellGray = Color(0x2E, 0x2E, 0x2E)
                // Header rows are drawn lighter grey and data rows near-black.
                cv.label(row.text, tx, pBlockY + ty0 + i * rowH, 7.5f,
                    color = if (row.header) rowGray else cellGray,
                    mono = true)
            }
            cv.label(
                "Developed = flat panel run you order · Chord = straight-line width · Depth = how far it bows out",
                tx, pBlockY + footRelY, 6.5f, color = Color(138, 109, 59))
            // The next card starts 8 pt below this one, measured from the card's own top.
            cv.pen = pBlockY + cardH + 8f
        }
        cv.gap(4f)
    }

    // ── Brick Frame Layout ────────────────────────────────────────
    val brickWallsPdf = allScopedWalls.filter {
        // Only custom-product walls whose spec defines brick frames get a layout drawing.
        !it.isEmpty && it.product == ProductType.CUSTOM &&
            it.customSpec?.brickFrames != null
    }
    if (brickWallsPdf.isNotEmpty()) {
        cv.checkBreak(112f)
        // The project's rear-view setting flips the column order in the drawing and changes the
        // heading.
        val rearPdf = store.wiringRearView.value
        cv.line(
            "BRICK FRAME LAYOUT (" + (if (rearPdf) "rear" else "front") + " view)",
            pt = 6.5f, bold = true, color = Color.GRAY
        )
        cv.gap(8f)
        // The drawing takes 58% of the content width, and the text column starts 14 pt to its
        // right.
        val bfDrawW = cv.contentW * 0.58f
        val bfDrawH = 210f   // height cap for tall screens
        val bfTx = 14f
        brickWallsPdf.forEach { w ->
            val brick = w.customSpec!!.brickFrames!!
            val flownPdf = w.rigging == RiggingMethod.HANGING
            val counts = brick.countsFor(w.widthPanels, w.heightRows)
            // The drawing height follows the wall's shape within the 210 pt cap; the block is at
            // least 104 pt tall so the text column fits.
            val boxH = brickFrameDrawingHeight(w, brick, bfDrawW, bfDrawH)
            val blockH = maxOf(boxH, 104f)
            cv.checkBreak(blockH + 10f)
            val blockY = cv.pen
            drawBrickFrameLayout(cv, w, brick, cv.left, blockY, bfDrawW, boxH, rearPdf)
            val txP = cv.left + bfDrawW + bfTx
            // FloatRef is a mutable cursor shared with row(): each call draws at its value and
            // moves it on by the font size plus 4 pt.
            val tyP = Ref.FloatRef()
            tyP.element = blockY + 2f
            row(cv, txP, tyP, groupDisplayName(listOf(w), allWalls), 9.5f, bold = true, mono = false)
            row(cv, txP, tyP,
                "${w.widthPanels} × ${w.heightRows} panels  ·  " +
                    (if (flownPdf) "Flown: top row full" else "Stacked: bottom row full"),
                7.5f, color = Color.GRAY)
            // A 2 pt extra gap between the size line and the part counts.
            tyP.element += 2f
            row(cv, txP, tyP, "${counts.fullFrames} × ${brick.fullFrameName}", 7.5f)
            if (counts.halfFrames > 0) {
                row(cv, txP, tyP, "${counts.halfFrames} × ${brick.halfFrameName}", 7.5f)
            }
            if (counts.bars > 0) {
                row(cv, txP, tyP, "${counts.bars} × ${brick.barName}", 7.5f)
            }
            if (counts.halfBars > 0) {
                row(cv, txP, tyP, "${counts.halfBars} × ${brick.halfBarName}", 7.5f)
            }
            row(cv, txP, tyP,
                "Frames ${weightLabel(useMetric, brick.frameWeightKg(w.widthPanels, w.heightRows))}" +
                    "  ·  Bars ${weightLabel(useMetric, brick.barWeightKg(w.widthPanels, w.heightRows))}",
                color = Color.GRAY)
            tyP.element += 3f
            row(cv, txP, tyP, "Blue = 2x2 frame · Amber = 1x2 frame", 6.5f,
                color = Color(138, 109, 59), mono = false)
            row(cv, txP, tyP,
                "Black bar = 2W " + (if (flownPdf) "hanging" else "stacking") + " bar" +
                    (if (counts.halfBars > 0) " · Gray bar = 1W" else ""),
                6.5f, color = Color(138, 109, 59), mono = false)
            // Odd row counts leave one frame row half filled; the drawing hatches it.
            if (w.heightRows % 2 != 0) {
                row(cv, txP, tyP,
                    "Odd row count: the " + (if (flownPdf) "bottom" else "top") +
                        " frame row is half empty (hatched)",
                    6.5f, color = Color(0xB8, 0x5E, 0x00), mono = false)
            }
            // The overhang note appears only for odd widths when the system has no half bar to
            // fill the gap.
            if (w.widthPanels % 2 != 0 && !brick.hasHalfBar) {
                row(cv, txP, tyP,
                    "Odd width: the last bar overhangs one panel",
                    6.5f, color = Color(0xB8, 0x5E, 0x00), mono = false)
            }
            // The pen moves past whichever is taller, the drawing block or the text column.
            cv.pen = blockY + maxOf(blockH, tyP.element - blockY) + 10f
        }
        cv.gap(4f)
    }

    // ── Processor cards ───────
    val pwCfgs = store.processorConfigs.value
    // A breakout shows only the processors of its own screens.
    val allProcUnits = allScopedWalls.deriveProcessorUnits(pwCfgs)
    val ipDefaults = defaultProcessorIps(allProcUnits)  // address fallback for unconfigured units
    // Backup units get no card of their own.
    val procUnits = allProcUnits.filter { !it.isBackup }.sortedBy { it.number }
    if (procUnits.isNotEmpty()) {
        // Only the fifth overlay flag is set.
        val labelsOnlyFlags = PngOverlayFlags(false, false, false, false, true, false, false)
        val cGap = 8f
        val cH   = 9.5f   // legend row height
        val cW   = (cv.contentW - cGap) / 2
        // Units sharing a feed root form one tile, sorted by number.
        val unitByKey = procUnits.associateBy { unitKey(it) }
        // If unit 3 is a clone of unit 2, both resolve to unit 2's key and form the tile [2, 3];
        // tiles are ordered by their lowest unit number.
        val clouds = procUnits
            .groupBy { unit -> feedRootKey(unitByKey, unit) }
            .values.map { it.sortedBy(ProcessorUnit::number) }.sortedBy { it.first().number }

        // Multi-unit tiles take a row of their own; single-unit tiles pack two per row.
        val procRows = mutableListOf<List<List<ProcessorUnit>>>()
        var procScanRow = mutableListOf<List<ProcessorUnit>>()
        // For tile sizes [1, 1, 3, 1] the rows become [[a, b]], [[c]], [[d]]; a pending single is
        // flushed before any multi-unit tile so that tile gets its own row.
        for (cloud in clouds) {
            if (cloud.size > 1) {
                if (procScanRow.isNotEmpty()) {
                    procRows.add(procScanRow.toList())
                    procScanRow = mutableListOf()
                }
                procRows.add(listOf(cloud))
                continue
            }
            procScanRow += cloud
            if (procScanRow.size == 2) {
                procRows.add(procScanRow.toList())
                procScanRow = mutableListOf()
            }
        }
        // A last lone single tile gets a row by itself.
        if (procScanRow.isNotEmpty()) procRows.add(procScanRow.toList())

        // Only the first row draws the "PROCESSOR LAYOUT" heading.
        procRows.forEachIndexed { idx, row ->
            buildPdfRenderProcRow(
                cv, cW, cH, allWalls, pwCfgs, store, labelsOnlyFlags, cGap,
                ipDefaults, row, idx == 0,
            )
        }
    }

    // ── Wiring pages: one page per wiring group: label + diagrams ──
    // Mirror-mode groups (2+ screens, group.first().groupMirrorMode) render as a
    // side-by-side pair per page (2 members per page). Everything else keeps the
    // one-group-per-page layout.
    val rearView = store.wiringRearView.value
    // Pre-compute wiring groups with their display label.
    data class WiringEntry(val displayName: String, val group: List<ScreenWall>)
    // One entry per page-set of wiring diagrams; projector groups and groups without signal wiring
    // are left out.
    val wiringEntries = buildList {
        for (g in wallGroups) {
            if (g.isEmpty() || g[0].isProjector) continue
            // Expand parent groups into one entry per sub-group (each processor group)
            val hasSubs = g.any { it.subgroupID != null }
            if (hasSubs) {
                val parentName = groupDisplayName(g, allWalls)
                // Walls with no processor group become a sub-group of their own, keyed by wall id,
                // and each sub-group kept carries the parent's display name.
                val subGroups = g.groupBy { it.processorGroupID?.toString() ?: it.id.toString() }.values
                for (sg in subGroups) {
                    // A sub-group is kept when any of its walls has signal wiring; an ungrouped
                    // group needs it on its first wall.
                    if (sg.any { it.signalWiring != null } && !sg[0].isProjector) {
                        add(WiringEntry(parentName, sg))
                    }
                }
            } else if (g[0].signalWiring != null) {
                add(WiringEntry(groupDisplayName(g, allWalls), g))
            }
        }
    }
    // SOCA circuit numbering runs across the whole PDF: each power-wiring
    // diagram gets a socaStart base (the current total), and its member SOCA
    // circuits advance the counter.
    var globalSocaNum = 1
    // Processor numbering runs across the whole PDF too.
    var globalProcOffset = 0
    wiringEntries.forEach { entry ->
        val group = entry.group
        val name = entry.displayName
        val hasSignal = group[0].signalWiring != null
        // Power wiring stored on the first wall wins; otherwise the router computes it now and
        // only the copy of the first wall carries it.
        val pwWiring = group[0].powerWiring ?: WiringAutoRouter.autoRoutePower(group)
        // Put auto-routed wiring on the first wall for the power diagram.
        val patchedGroup = if (group[0].powerWiring != null) group else
            listOf(group[0].copy(powerWiring = pwWiring)) + group.drop(1)
        val hasPower = group.any { !it.isEmpty && !it.isProjector }
        val pg = ProcessorGroup(group[0].processorGroupID, group)
        // Base processor count, not counting backups, shown as "×N" and used for the running
        // processor offset.
        val procN = WiringAutoRouter.baseProcessorCount(group)
        // Processor summary line: type and count, then the optional extras.
        val procParts = mutableListOf((group[0].processorType?.displayName ?: "Processor") + " ×" + procN)
        if (group[0].processorRedundancy) procParts += "Backup Processor"
        if (group[0].signalRedundant) procParts += "Redundant Signal"
        group[0].ullSummaryLabel?.let(procParts::add)
        // The distribution box count prefers the figure from the wiring and falls back to the
        // estimate. A zero count, or a processor with no box name, adds nothing.
        val procDistroN = pg.xdBoxesFromWiringCombined ?: pg.xdBoxesNeeded
        if (procDistroN > 0) {
            val distroName = group[0].processorType?.distributionBoxName
            if (distroName != null) procParts += "$procDistroN $distroName${if (procDistroN == 1) "" else "s"}"
        }
        val procDetail = procParts.joinToString("   ·   ")
        // Mirror mode: pair up to 2 members per page, side-by-side, each with its own
        // screen label above its diagram. Non-mirror groups fall through as one "chunk".
        val mirror = group[0].groupMirrorMode && group.size > 1
        val mirrorGap = 12f
        // Mirror groups split into pairs, each pair on its own landscape page; five walls give
        // three pages, the last with one diagram.
        val chunks = if (mirror) group.chunked(2) else listOf(group)
        chunks.forEachIndexed { ci, chunkMembers ->
            cv.newLandscapePage()
            cv.label(if (ci == 0) name else "$name  (cont.)", cv.left, cv.pen, 14f, bold = true)
            cv.labelCenter(
                if (rearView) "Wiring Diagrams: Rear View" else "Wiring Diagrams: Front View",
                cv.pen + 2, 9f, bold = true, color = Color.GRAY
            )
            cv.gap(18f)
            cv.hLine()
            cv.gap(12f)
            // Available height for the diagrams stacked, divided evenly between them.
            val diagCount = (if (hasSignal) 1 else 0) + if (hasPower) 1 else 0
            val gapBetween = 16f
            val specBlockH = if (hasSignal) 22f else 0f   // notes + processor summary under the signal title
            // Height left after the gaps between diagrams, 36 pt of headings and the notes block.
            // With 500 pt remaining and both diagrams that is 500 − 16 − 36 − 22 = 426, so 213 pt
            // each, never below 80.
            val mainH = cv.remaining - (diagCount - 1) * gapBetween - 36 - specBlockH
            val singleDiagH = maxOf(80f, mainH / maxOf(1, diagCount))
            // Each mirror cell is half the content width minus half the 12 pt gap.
            val pairImgW = (cv.contentW - mirrorGap) / 2f
            if (hasSignal) {
                // Hand-assigned port labels are gathered across all project walls, so diagrams
                // show the moved port and processor instead of the routed one.
                val pdfMovedPorts = handAssignedPortLabels(allWalls, store.processorConfigs.value)
                cv.label("Signal Wiring", cv.left, cv.pen, 9f, bold = true)
                cv.gap(12f)
                // Site notes (if any), then the processor summary line.
                chunkMembers[0].ullSiteNotes?.let { note ->
                    cv.label(note, cv.left, cv.pen, 7f, color = Color.GRAY)
                    cv.gap(9f)
                }
                cv.label(procDetail, cv.left, cv.pen, 7f, color = Color.GRAY)
                cv.gap(10f)
                if (mirror) {
                    val rowY = cv.pen
                    val lblH = 10f
                    val imgY = rowY + lblH
                    // Track the tallest member so the pen moves past the actual diagrams.
                    var maxCellH = 0f
                    chunkMembers.forEachIndexed { i, wall ->
                        val cx = cv.left + i * (pairImgW + mirrorGap)
                        cv.label(screenDisplayName(wall, allWalls), cx, rowY, 7.5f, bold = true, color = Color.DARK_GRAY)
                        // Renders at twice the cell width in points and twice the height cap;
                        // renderWiringPng doubles both again for supersampling. The whole group is
                        // passed so numbering follows the group, while filterWallID limits drawing
                        // to this wall.
                        val mirSigBytes = renderWiringPng(
                            group = group, signal = true, cellW = pairImgW.toInt() * 2, maxH = singleDiagH.toInt() * 2,
                            viewFromRear = rearView, processorOffset = globalProcOffset,
                            filterWallID = wall.id,
                            procNumberFor = pdfProcNumberFor(group, globalProcOffset, store.processorConfigs.value), movedPorts = pdfMovedPorts,
                        )
                        // Each mirror cell loses 10 pt of its height budget to the screen label
                        // above it.
                        val cellUnit = singleDiagH - 10f
                        if (mirSigBytes != null) {
                            val mirrorImg = com.lowagie.text.Image.getInstance(mirSigBytes)
                            val natH = mirrorImg.height * (pairImgW / mirrorImg.width)
                            val dH = minOf(natH, cellUnit)
                            // When the height cap binds, the width shrinks in proportion so the
                            // image is never stretched, and it is centred in its cell.
                            val dW = if (natH > 0f) minOf(pairImgW, pairImgW * dH / natH) else pairImgW
                            val imgOffsetX = cx + (pairImgW - dW) / 2f
                            cv.drawPng(mirSigBytes, imgOffsetX, imgY, dW, dH)
                            maxCellH = maxOf(maxCellH, dH)
                        } else {
                            // A dark placeholder keeps the layout when there was nothing to
                            // render.
                            cv.fillRect(cx, imgY, pairImgW, cellUnit, gray = 0.1f)
                            maxCellH = maxOf(maxCellH, cellUnit)
                        }
                    }
                    // The pen moves past the tallest of the pair.
                    cv.pen = imgY + maxCellH + gapBetween
                } else {
                    val sigBytes = renderWiringPng(
                        group = group, signal = true, cellW = cv.contentW.toInt() * 2, maxH = singleDiagH.toInt() * 2,
                        viewFromRear = rearView, processorOffset = globalProcOffset,
                        procNumberFor = pdfProcNumberFor(group, globalProcOffset, store.processorConfigs.value), movedPorts = pdfMovedPorts,
                    )
                    if (sigBytes != null) {
                        val sigImg = com.lowagie.text.Image.getInstance(sigBytes)
                        // Height at full width. A 2000×1000 PNG across 712 pt gives 356 pt; capped
                        // at 213 pt, the width becomes 712·213/356 = 426 pt, centred.
                        val natH = sigImg.height * (cv.contentW / sigImg.width)
                        val dH = minOf(natH, singleDiagH)
                        val dW = if (natH > 0f) minOf(cv.contentW, cv.contentW * dH / natH) else cv.contentW
                        val offsetX = cv.left + (cv.contentW - dW) / 2f
                        cv.drawPng(sigBytes, offsetX, cv.pen, dW, dH)
                        cv.pen += dH + gapBetween
                    } else {
                        cv.fillRect(cv.left, cv.pen, cv.contentW, singleDiagH, gray = 0.1f)
                        cv.pen += singleDiagH + gapBetween
                    }
                }
            }
            if (hasPower) {
                cv.label("Power Wiring", cv.left, cv.pen, 9f, bold = true)
                cv.gap(14f)
                if (mirror) {
                    val rowY = cv.pen
                    val lblH = 10f
                    val imgY = rowY + lblH
                    chunkMembers.forEachIndexed { i, wall ->
                        val cx = cv.left + i * (pairImgW + mirrorGap)
                        cv.label(screenDisplayName(wall, allWalls), cx, rowY, 7.5f, bold = true, color = Color.DARK_GRAY)
                        // Both members of a pair start circuit numbering at the same global
                        // number, since the counter only moves once the group is done.
                        val mirPwBytes = renderWiringPng(
                            group = patchedGroup, signal = false, cellW = pairImgW.toInt() * 2, maxH = singleDiagH.toInt() * 2,
                            startSocaNum = globalSocaNum, viewFromRear = rearView, processorOffset = globalProcOffset,
                            filterWallID = wall.id,
                        )
                        val cellUnit2 = singleDiagH - 10f
                        if (mirPwBytes != null) {
                            val mirrorImg = com.lowagie.text.Image.getInstance(mirPwBytes)
                            val natH     = mirrorImg.height * (pairImgW / mirrorImg.width)
                            val dH      = minOf(natH, cellUnit2)
                            val dW      = if (natH > 0f) minOf(pairImgW, pairImgW * dH / natH) else pairImgW
                            val imgOffsetX = cx + (pairImgW - dW) / 2f
                            cv.drawPng(mirPwBytes, imgOffsetX, imgY, dW, dH)
                        } else {
                            cv.fillRect(cx, imgY, pairImgW, cellUnit2, gray = 0.1f)
                        }
                    }
                } else {
                    // Uses patchedGroup so auto-routed power wiring, when nothing was stored, is
                    // drawn from the first wall.
                    val pwBytes = renderWiringPng(
                        group = patchedGroup, signal = false, cellW = cv.contentW.toInt() * 2, maxH = singleDiagH.toInt() * 2,
                        startSocaNum = globalSocaNum, viewFromRear = rearView, processorOffset = globalProcOffset,
                    )
                    if (pwBytes != null) {
                        val pwImg = com.lowagie.text.Image.getInstance(pwBytes)
                        val natH  = pwImg.height * (cv.contentW / pwImg.width)
                        val dH   = minOf(natH, singleDiagH)
                        val dW   = if (natH > 0f) minOf(cv.contentW, cv.contentW * dH / natH) else cv.contentW
                        val offsetX = cv.left + (cv.contentW - dW) / 2f
                        cv.drawPng(pwBytes, offsetX, cv.pen, dW, dH)
                    } else {
                        cv.fillRect(cv.left, cv.pen, cv.contentW, singleDiagH, gray = 0.1f)
                    }
                }
            }
        }
        // Advance the cross-PDF SOCA counter by this diagram's used SOCA outputs.
        val memberDistros = pwWiring.distros
        // Counts outputs with at least one circuit that has panels, the same rule the renderer
        // uses to advance its badge number, so the next group's first badge continues the
        // sequence.
        val memberSocaCount = memberDistros.sumOf { d -> d.socapexOutputs.count { out -> out.circuits.any { c -> c.panelChain.isNotEmpty() } } }
        globalSocaNum += memberSocaCount
        // The processor offset grows by this group's base count; pdfProcNumberFor and the renderer
        // add it to local indices.
        globalProcOffset += WiringAutoRouter.baseProcessorCount(group)
    }

    // ── Gear List page(s) ────────────────────────────────────────────
    val gearPdfInv = DesktopInventoryStore.shared.activeInventory
    // The stock lookup is rebuilt from the active inventory at this point; it is null when no
    // inventory is active.
    val gearPdfLookup = gearPdfInv?.let { inv -> { name: String -> inv.qty(name) } }
    // Breakout exports use the breakout list built from the stats' processor groups; otherwise the
    // gear goes per screen or into one project list.
    if (isBreakout) {
        val bo = GearExportLists.breakout(store, walls, stats.processorGroups, gearPdfLookup)
        if (bo.isNotEmpty()) buildGearListPage(cv, store, "GEAR LIST", bo)
    } else if (gearListByScreen) {
        // One gear list page per section returned by perScreen.
        GearExportLists.perScreen(store, walls, gearPdfLookup, allWalls).forEach { s ->
            val title = if (s.title == "Project-wide") "GEAR LIST: Project-wide" else "GEAR LIST, ${s.title}"
            buildGearListPage(cv, store, title, s.items)
        }
    } else {
        val gearItems = GearExportLists.project(store, walls, gearPdfLookup)
        // An empty project gear list adds no page.
        if (gearItems.isNotEmpty()) buildGearListPage(cv, store, "GEAR LIST", gearItems)
    }

    // Finishes the PDF; it runs only when every section above succeeded.
    doc.close()
    } finally {
        // Runs on success and on failure, so the file handle is never left open.
        out.close()
    }
}

/**
 * Every Skia text draw in the file goes through here, so the lazy typefaces load on the first
 * raster label.
 */
private fun skiaFont(size: Float, bold: Boolean = false): Font = Font(if (bold) pdfSkiaTfBold else pdfSkiaTf, size)

// ─── Shared Barco-tier maths ─────────────────────────────────────────────────

/** Barco tier name for a per-output pixel-clock load: ≤165 MHz → SL, ≤330 → DL, ≤600 → 4K,
 *  beyond that a 4K× multiple of 600 MHz. */
private fun pdfBarcoTier(mhz: Int): String = when {
    // Above 600 MHz the tier is a multiple: 700 MHz gives "4K×2" since ceil(700 / 600) = 2, and
    // 1300 MHz gives "4K×3".
    mhz <= 165 -> "SL"
    mhz <= 330 -> "DL"
    mhz <= 600 -> "4K"
    else -> "4K×${ceil(mhz / 600.0).toInt()}"
}

/** Barco hardware capacity per installed card (same thresholds as [pdfBarcoTier]). */
private fun pdfAwCap(mhz: Int): Int = when {
    // For example 547 MHz gives 2 and 700 MHz gives 4.
    mhz <= 330 -> 1
    mhz <= 600 -> 2
    else -> 4
}

// ─── Shared tile-layout builders ─────────────────────────────────────────────

/** Splits-aware tile layout. The split right half sits at
 *  `groupPanelCol + splitCol × pixelsWide + splitOffsetX`; split rows stack their column chunks
 *  one pixel height (plus row spacing) apart. */
private fun buildPdfTiles(active: List<ScreenWall>): List<PdfTile> {
    // Each wall yields one to several tiles, depending on whether it has a column split, stacked
    // split rows, or neither.
    val tiles = mutableListOf<PdfTile>()
    active.forEach { w ->
        val split = w.canvasSplitCol
        when {
            // A split column strictly inside the wall yields two tiles; 0 or the full width falls
            // through to the other cases.
            split != null && split > 0 && split < w.widthPanels -> {
                tiles.add(PdfTile(w, w.groupPanelCol, w.groupCanvasY, 0, split))
                // With column 0, a split at 4, 128 px panels and a 20 px offset, the right half
                // starts at x 532 and covers columns 4 to 9 of a 10-wide wall.
                val rx = w.groupPanelCol + split * w.pixelsWide + w.canvasSplitOffsetX
                tiles.add(PdfTile(w, rx, w.groupCanvasY + w.canvasSplitOffsetY, split, w.widthPanels - split))
            }
            w.canvasSplitRows > 1 -> {
                // Columns per row round up: 10 columns in 3 rows gives chunks of 4, 4 and 2. The
                // break stops when a later row would have no columns left.
                val cpr = ceil(w.widthPanels.toDouble() / w.canvasSplitRows).toInt()
                // A canvas y of 0 is treated as unset, and the panel row is used instead.
                val baseY = if (w.groupCanvasY != 0) w.groupCanvasY else w.groupPanelRow
                for (i in 0 until w.canvasSplitRows) {
                    val sc = i * cpr; val nc = min(cpr, w.widthPanels - sc); if (nc <= 0) break
                    // Each row chunk sits one pixel height plus the row spacing below the previous
                    // chunk.
                    tiles.add(PdfTile(w, w.groupPanelCol, baseY + i * (w.pixelHeight + w.canvasRowSpacingY), sc, nc))
                }
            }
            else -> {
                // Same rule as above: a zero canvas y falls back to the panel row.
                val effY = if (w.groupCanvasY != 0) w.groupCanvasY else w.groupPanelRow
                tiles.add(PdfTile(w, w.groupPanelCol, effY, 0, w.widthPanels))
            }
        }
    }
    return tiles
}

/** Flat layout for the whole signal wiring: several walls outside mirror mode keep their group
 *  positions, otherwise the walls are laid side by side. */
private fun buildFlatWiringTiles(active: List<ScreenWall>): List<PdfTile> {
    val tiles = mutableListOf<PdfTile>()
    // Several walls outside mirror mode keep their group coordinates plus manual offsets. A single
    // wall or a mirror group is laid left to right from x 0, each wall starting after the previous
    // one's pixel width.
    if (active.size > 1 && active.firstOrNull()?.groupMirrorMode != true) {
        active.forEach { w -> tiles.add(PdfTile(w, w.groupPanelCol + w.manualCanvasOffsetX, w.groupPanelRow + w.manualCanvasOffsetY, 0, w.widthPanels)) }
    } else {
        var seqX = 0
        active.forEach { w ->
            tiles.add(PdfTile(w, seqX + w.manualCanvasOffsetX, w.manualCanvasOffsetY, 0, w.widthPanels))
            seqX += w.pixelWidth
        }
    }
    return tiles
}

// ─── Curve plan renderer ─────────────────────────────────────────────────────

/** Draw a simple top-down curve plan view inside the box at (x,y,w,h). */
private fun drawCurvePlan(cv: PDFCanvas, wall: ScreenWall, x: Float, y: Float, w: Float, h: Float) {
    // Polyline of the curve seen from above, in the same units as the panel width.
    val pts = curvePolyline(
        wall.panelWidthMM,
        wall.curveAngles,
        wall.curveModeResolved == CurveMode.INTRA_PANEL,
    )
    // Nothing is drawn, not even the frame, with fewer than two points.
    if (pts.size < 2) return
    cv.strokeRect(x, y, w, h, 0.85f)
    val pad = 10f
    val minX = pts.minOf { it.first }; val maxX = pts.maxOf { it.first }
    val minY = pts.minOf { it.second }; val maxY = pts.maxOf { it.second }
    // Spans are at least 1 so a flat polyline doesn't divide by zero.
    val spanX = (maxX - minX).coerceAtLeast(1.0); val spanY = (maxY - minY).coerceAtLeast(1.0)
    // A uniform scale fits the plan inside 10 pt padding. A 6000×800 plan in the 150×78 pt box
    // gives min(130 / 6000, 58 / 800) = 0.0217 pt per unit, so width is the limit.
    val scale = min((w - 2 * pad) / spanX, (h - 2 * pad) / spanY)
    val drawW = (spanX * scale).toFloat(); val drawH = (spanY * scale).toFloat()
    // The offsets centre the drawn span in the box and subtract the scaled minimum, so the extreme
    // points land on the centred edges.
    val ox = x + (w - drawW) / 2f - (minX * scale).toFloat()
    val oy = y + (h - drawH) / 2f - (minY * scale).toFloat()
    // Draw the curve polyline, then a dot at each of its points.
    val cb = cv.writer.directContent
    // Colour and line width are changed only between this save and the restore, leaving later
    // drawing unaffected.
    cb.saveState()
    cb.setColorStroke(Color(123, 79, 217)); cb.setLineWidth(1.4f); cb.moveTo(
        scaleCurveX(ox, scale, pts[0]),
        cv.bY(scaleCurveY(oy, scale, pts[0])),
    ); for (i in 1 until pts.size) cb.lineTo(
        scaleCurveX(ox, scale, pts[i]),
        cv.bY(scaleCurveY(oy, scale, pts[i])),
    ); cb.stroke()
    cb.setColorFill(Color(85, 64, 136))
    // A small filled dot marks each polyline point: panel edges or seams.
    pts.forEach { p -> cb.circle(scaleCurveX(ox, scale, p), cv.bY(scaleCurveY(oy, scale, p)), 1.3f); cb.fill() }
    cb.restoreState()
}

// ─── Brick Frame ────────────────────────────────────────────────────────────
// Draws the wall with its frames as pairs/singles, plus the bar rig. Flown walls carry the bar band
// on top, floor walls below.

private fun brickDrawGeom(wall: ScreenWall, brick: BrickFrameSystem, maxW: Float, maxH: Float): BrickDrawGeom {
    // Frame placements depend on whether the wall hangs or stands.
    val layout = brick.layoutFor(wall.widthPanels, wall.heightRows, wall.rigging == RiggingMethod.HANGING)
    // The row range widens to include frames above row 0 or below the last row; each frame covers
    // two rows.
    val minRow = min(0, layout.minOfOrNull { it.row } ?: 0)
    val maxRow = max(wall.heightRows, layout.maxOfOrNull { it.row + 2 } ?: 0)
    val band = 8f
    // Without a half bar the columns round up to even: a width of 5 draws 6 columns.
    val totalCols = if (brick.hasHalfBar) wall.widthPanels else ((wall.widthPanels + 1) / 2 * 2)
    val wMM = (totalCols * wall.panelWidthMM).coerceAtLeast(1.0)
    val hMM = ((maxRow - minRow) * wall.panelHeightMM).coerceAtLeast(1.0)
    // The scale fits the width and the height minus the 8 pt bar band.
    val scale = min(maxW / wMM, (maxH - band) / hMM).toFloat()
    return BrickDrawGeom(layout, minRow, maxRow, scale, band, totalCols)
}

/** Height a brick-frame drawing needs for the given box, including the bar band. */
private fun brickFrameDrawingHeight(wall: ScreenWall, brick: BrickFrameSystem, maxW: Float, maxH: Float): Float {
    val g = brickDrawGeom(wall, brick, maxW, maxH)
    // Must use the same geometry as drawBrickFrameLayout so the reserved height matches the
    // drawing.
    return ((g.maxRow - g.minRow) * wall.panelHeightMM * g.scale).toFloat() + g.band
}

/** Draw the wall with each frame and its bar rig inside [maxW]x[maxH]. Flown walls get the bars at
 *  the top, floor walls below the frames. [viewFromRear] is handed to the column placement so the
 *  rear view can be drawn. */
private fun drawBrickFrameLayout(cv: PDFCanvas, wall: ScreenWall, brick: BrickFrameSystem, x: Float, y: Float, maxW: Float, maxH: Float, viewFromRear: Boolean = false) {
    val g = brickDrawGeom(wall, brick, maxW, maxH)
    val flown = wall.rigging == RiggingMethod.HANGING
    val pw = (wall.panelWidthMM * g.scale).toFloat()
    val ph = (wall.panelHeightMM * g.scale).toFloat()
    // Flown walls put the band above the grid, so the grid starts 8 pt lower.
    val gridTop = y + if (flown) g.band else 0f
    // Bar columns beyond the wall's own width.
    val lead = g.totalCols - wall.widthPanels
    // Screen bounding box (0..widthPanels) — used for the white panel grid.
    val screenL = colXForLayout(lead, x, viewFromRear, g, pw, 0, wall.widthPanels)
    val screenT = rowYForLayout(gridTop, g, ph, 0)
    val screenW = wall.widthPanels * pw
    val screenH = wall.heightRows * ph
    val cb = cv.writer.directContent

    // Pass 1 — fill every frame at its (row,col)
    val frameStroke = Color(0x2B, 0x3A, 0x55)
    for (p in g.layout) {
        // Two-panel-wide frames and one-panel-wide frames get different fills.
        val fill = if (p.widthPanels == 2) Color(0xD6, 0xE4, 0xF5) else Color(0xF8, 0xDF, 0xB0)
        cv.fillRect(colXForLayout(lead, x, viewFromRear, g, pw, p.col, p.widthPanels), rowYForLayout(gridTop, g, ph, p.row), p.widthPanels * pw, 2f * ph, rgb = fill)
    }
    // Pass 2 — hatch the frame rows that lie outside the screen.
    for (p in g.layout) for (r in p.row until p.row + 2) {
        if (r !in 0 until wall.heightRows) {
            val hx = colXForLayout(lead, x, viewFromRear, g, pw, p.col, p.widthPanels); val hy = rowYForLayout(gridTop, g, ph, r); val hw = p.widthPanels * pw
            cv.fillRect(hx, hy, hw, ph, 0.97f)
            // The clip keeps the diagonal lines inside this one row strip.
            cb.saveState(); cb.rectangle(hx, cv.bY(hy, ph), hw, ph); cb.clip(); cb.newPath()   // clip the hatching to this row strip
            // The diagonals are 4 pt apart and start one row height left of the strip, so the
            // clipped pattern covers it fully.
            cb.setColorStroke(Color(0xB0, 0xB0, 0xB0)); cb.setLineWidth(0.4f); var d = -ph; while (d < hw) { cb.moveTo(hx + d, cv.bY(hy + ph)); cb.lineTo(hx + d + ph, cv.bY(hy)); d += 4f }; cb.stroke()
            cb.restoreState()
        }
    }
    // White panel-seam grid over the screen.
    cb.saveState(); cb.setColorStroke(Color.WHITE); cb.setLineWidth(0.5f)
    // White seam lines are drawn inside the screen box only, not over the hatched overhang.
    for (c in 1 until wall.widthPanels) { cb.moveTo(screenL + c * pw, cv.bY(screenT)); cb.lineTo(screenL + c * pw, cv.bY(screenT + screenH)) }
    for (r in 1 until wall.heightRows) { cb.moveTo(screenL, cv.bY(screenT + r * ph)); cb.lineTo(screenL + screenW, cv.bY(screenT + r * ph)) }
    cb.stroke(); cb.restoreState()
    // Pass 3 — frame outlines + pair/single label
    for (p in g.layout) cv.strokeRectRgb(colXForLayout(lead, x, viewFromRear, g, pw, p.col, p.widthPanels), rowYForLayout(gridTop, g, ph, p.row), p.widthPanels * pw, 2f * ph, frameStroke, 1.1f)
    // Frame labels appear only when a panel is at least 14×8 pt; their size is 55% of the row
    // height, clamped to 4.5–7 pt.
    if (pw >= 14f && ph >= 8f) {
        val pt = (ph * 0.55f).coerceIn(4.5f, 7f)
        for (p in g.layout) cv.label(if (p.widthPanels == 2) "2x2" else "1x2", colXForLayout(lead, x, viewFromRear, g, pw, p.col, p.widthPanels) + 2f, rowYForLayout(gridTop, g, ph, p.row) + 2f, pt, color = frameStroke)
    }
    // Bar rig: full bars from the right, plus a half bar at the left when needed.
    val barY = if (flown) y + 1f else rowYForLayout(gridTop, g, ph, g.maxRow) + 2f
    val counts = brick.countsFor(wall.widthPanels, wall.heightRows)
    // Full bars are laid from the right edge in two-column steps: bar b spans column widthPanels −
    // 2 − 2b and the one after it.
    for (b in 0 until counts.bars) cv.fillRect(colXForLayout(lead, x, viewFromRear, g, pw, wall.widthPanels - 2 - b * 2, 2) + 1f, barY, (2f * pw) - 2f, g.barThick, rgb = Color(0x22, 0x22, 0x22))
    // The half bar always sits at column 0.
    if (counts.halfBars > 0) cv.fillRect(colXForLayout(lead, x, viewFromRear, g, pw, 0, 1) + 1f, barY, pw - 2f, g.barThick, rgb = Color(0x6B, 0x6B, 0x6B))
}

// ── Palette (Skia ARGB) ───────────────────────────────────────────────────
private const val BG_DARK          = 0xFF111111.toInt()
private const val PANEL_LINE       = 0xFFFFFFFF.toInt()

/**
 * Paints a group's screen layout as a PNG whose width is twice cellW pixels and whose height
 * follows the canvas aspect, at least 4 px. It returns null when every wall is empty.
 */
fun renderGridPng(group: List<ScreenWall>, cellW: Int, panelPx: Int): ByteArray? {
    val active = group.filter { !it.isEmpty }
    if (active.isEmpty()) return null

    val singleRasterGroupIds = active.filter { it.isSingleRasterGroup }.mapNotNull { it.processorGroupID }.distinct()
    // Only groups with more than one active wall count. For those, the coordinate label is drawn
    // on the first tile and skipped on the rest.
    val singleRasterGroupIdSet = singleRasterGroupIds.filter { gid -> active.count { it.processorGroupID == gid } > 1 }.toSet()
    val emittedSingleRasterGroupClusterIds = mutableSetOf<UUID>()

    val tiles = buildPdfTiles(active)

    // Canvas override rect [left, top, right, bottom]: the group crop first, else the first wall's manual canvas
    val groupOvr = active.firstOrNull()?.let { w ->
        w.groupCanvasCrop?.let { crop ->
            intArrayOf(
                w.groupRasterOriginX, w.groupRasterOriginY,
                w.groupRasterOriginX + (crop.x2 - crop.x1), w.groupRasterOriginY + (crop.y2 - crop.y1)
            )
        }
    }
    // Without a group crop, the first wall's manual canvas size or offset sets the override rect;
    // a zero canvas y falls back to the panel row as in buildPdfTiles.
    val ovr = groupOvr ?: active.firstOrNull()
        ?.takeIf { it.manualCanvasWidth != null || it.manualCanvasHeight != null || it.manualCanvasOffsetX != 0 || it.manualCanvasOffsetY != 0 }
        ?.let { w ->
            val baseX = w.groupPanelCol
            val baseY = if (w.groupCanvasY != 0) w.groupCanvasY else w.groupPanelRow
            val mw = w.manualCanvasWidth ?: w.pixelWidth
            val mh = w.manualCanvasHeight ?: w.pixelHeight
            intArrayOf(
                baseX + w.manualCanvasOffsetX, baseY + w.manualCanvasOffsetY,
                baseX + w.manualCanvasOffsetX + mw, baseY + w.manualCanvasOffsetY + mh
            )
        }

    // Bounds take the union of the tiles and the override rect. With no override, Int.MAX_VALUE
    // and 0 leave the tile bounds unchanged.
    val minX  = minOf(tiles.minOfOrNull { it.canvasXPx } ?: 0, if (ovr != null) ovr[0] else Int.MAX_VALUE)
    val minY  = minOf(tiles.minOfOrNull { it.canvasYPx } ?: 0, if (ovr != null) ovr[1] else Int.MAX_VALUE)
    val maxX  = maxOf(tiles.maxOfOrNull { it.canvasXPx + it.numCols * it.wall.pixelsWide } ?: 1, if (ovr != null) ovr[2] else 0)
    val maxY  = maxOf(tiles.maxOfOrNull { it.canvasYPx + it.wall.pixelHeight } ?: 1, if (ovr != null) ovr[3] else 0)

    val physCanvasW = (maxX - minX).coerceAtLeast(1)
    val physCanvasH = (maxY - minY).coerceAtLeast(1)

    val renderW = cellW * 2
    // A 3840 px wide canvas rendered 1048 px wide gives a scale of 0.273 image pixels per canvas
    // pixel.
    val scale   = renderW.toFloat() / physCanvasW
    val renderH = (physCanvasH * scale).toInt().coerceAtLeast(4)

    // The raster surface is closed in the finally, whether encoding succeeds or throws.
    val surface = Surface.makeRasterN32Premul(renderW, renderH)
    try {
        val canvas = surface.canvas
        canvas.clear(BG_DARK)

        val srcP = Paint(); val ovP = Paint()
        val linePF = Paint().also { it.color = PANEL_LINE; it.mode = PaintMode.STROKE }
        val guideP = Paint().also { it.color = 0x40FFFFFF; it.mode = PaintMode.STROKE }

        // ── Panels ────────────────────────────────────────────────────────
        val allPdfWalls = tiles.map { it.wall }.distinctBy { it.id }
        tiles.forEach { tile ->
            val w      = tile.wall
            val panelW = w.pixelsWide * scale
            val panelH = panelW * w.panelAspect.toFloat()
            val halfH  = panelH * 0.5f
            val ox     = (tile.canvasXPx - minX) * scale
            val oy     = (tile.canvasYPx - minY) * scale
            // The colour index wraps at the palette size.
            val ci     = w.colorIndex % lightPalette.size
            // Seam line width grows with the panel: 1.8% of its width, at least 0.5 px.
            linePF.strokeWidth = maxOf(0.5f, panelW * 0.018f)

            for (c in 0 until tile.numCols) {
                val col = tile.startCol + c
                var yOff = 0f
                for (r in 0 until w.visualRowCount(col)) {
                    // Companion rows and half-height panels are drawn at half the panel height, so
                    // each column's y offset accumulates real heights.
                    val isHalf = w.isCompanionRow(r, col) ||
                        w.isHalfHeightPanel(w.logicalRow(r, col) ?: r, col)
                    val h = if (isHalf) halfH else panelH
                    val ax = c * panelW; val ay = yOff
                    // A visual row with no logical row uses 0 for visual row 1 and the last row
                    // otherwise, only to pick its checker colour.
                    val mathRow = w.logicalRow(r, col)
                        ?: if (r == 1) 0 else w.heightRows - 1
                    // Panels outside the wall's canvas are dimmed to alpha 68 instead of fully
                    // opaque.
                    val panelAlpha = if (w.isColumnWithinCanvas(col) && w.isVisualRowWithinCanvas(r, col)) 255 else 68
                    val pColor = if ((mathRow + col) % 2 == 0) lightPalette[ci] else darkPalette[ci]
                    // Keeps the palette RGB and replaces its alpha.
                    srcP.color = (panelAlpha shl 24) or (pColor and 0xFFFFFF)
                    canvas.drawRect(Rect.makeXYWH(ox + ax, oy + ay, panelW, h), srcP)
                    // A diagonal white-to-clear gradient gives each panel a highlight; the shader
                    // is cleared afterwards so the reused paint stays plain.
                    ovP.shader = Shader.makeLinearGradient(
                        ox + ax, oy + ay, ox + ax + panelW, oy + ay + h,
                        Gradient(Gradient.Colors(arrayOf(Color4f(0x40FFFFFF), Color4f(0x00FFFFFF)), null, FilterTileMode.CLAMP))
                    )
                    canvas.drawRect(Rect.makeXYWH(ox + ax, oy + ay, panelW, h), ovP)
                    ovP.shader = null
                    // The outline is inset by 1 px so neighbouring panels' borders don't overlap.
                    canvas.drawRect(Rect.makeXYWH(ox + ax + 1, oy + ay + 1, panelW - 2f, h - 2f), linePF)
                    yOff += h
                }
            }

            val cornerBgP = Paint().apply { color = BG_DARK; isAntiAlias = true }
            val cornerLinePF = Paint().apply {
                color = PANEL_LINE; mode = PaintMode.STROKE
                strokeWidth = maxOf(1.5f, panelW * 0.03f)
                isAntiAlias = true
            }
            // Corner spots outside this tile's columns are skipped, so a split wall's corners land
            // on the right tile.
            w.cornerSpots.forEach { spot ->
                val corner = spot.pos as CornerPosition
                val col = spot.col
                if (col >= tile.startCol && col < tile.startCol + tile.numCols) {
                    val c  = col - tile.startCol; val vr = spot.vRow
                    val ax = ox + c * panelW
                    // Accumulate actual row heights (half panels are half-height in visual rows)
                    var ay = oy
                    for (r in 0 until vr) {
                        val isHalf = w.isCompanionRow(r, col) || w.isHalfHeightPanel(w.logicalRow(r, col) ?: r, col)
                        ay += if (isHalf) halfH else panelH
                    }
                    val cellH = if (w.isCompanionRow(vr, col) || w.isHalfHeightPanel(w.logicalRow(vr, col) ?: vr, col)) halfH else panelH
                    // The rounding radius is one full panel width.
                    val r  = panelW  // full panel-width radius
                    val isTop = corner.isTop
                    // Bottom corners place the arc's top one radius above the cell bottom.
                    val arcTopY = if (isTop) ay else ay + cellH - r

                    // The background shape is a short edge line closed by the arc; the arc alone is then stroked.
                    val edgePath = PathBuilder()
                    val arcRect: Rect
                    val arcStart: Float; val arcSweep: Float
                    when (corner) {
                        CornerPosition.TL -> {
                            arcRect    = Rect.makeLTRB(ax, ay, ax + 2f*r, ay + 2f*r)
                            arcStart   = 270f; arcSweep = -90f
                            edgePath.moveTo(ax, ay)
                            edgePath.lineTo(ax + r, ay)
                        }
                        CornerPosition.TR -> {
                            arcRect    = Rect.makeLTRB(ax - r, ay, ax + r, ay + 2f*r)
                            arcStart   = 270f; arcSweep = 90f
                            edgePath.moveTo(ax + r, ay)
                            edgePath.lineTo(ax, ay)
                        }
                        CornerPosition.BL -> {
                            arcRect    = Rect.makeLTRB(ax, arcTopY - r, ax + 2f*r, arcTopY + r)
                            arcStart   = 180f; arcSweep = -90f
                            edgePath.moveTo(ax, ay + cellH)
                            edgePath.lineTo(ax, arcTopY)
                        }
                        CornerPosition.BR -> {
                            arcRect    = Rect.makeLTRB(ax - r, arcTopY - r, ax + r, arcTopY + r)
                            arcStart   = 0f; arcSweep = 90f
                            edgePath.moveTo(ax + r, ay + cellH)
                            edgePath.lineTo(ax + r, arcTopY)
                        }
                    }
                    val cornerBgPath = edgePath.apply {
                        arcTo(arcRect, arcStart, arcSweep, forceMoveTo = false)
                        closePath()
                    }.detach()
                    canvas.drawPath(cornerBgPath, cornerBgP)
                    val strokePath = PathBuilder()
                        .apply { arcTo(arcRect, arcStart, arcSweep, forceMoveTo = true) }
                        .detach()
                    canvas.drawPath(strokePath, cornerLinePF)
                }
            }

            // Panel number text is 22% of the panel width, clamped to 5–18 px, drawn in the
            // lower-left corner.
            val fs = (panelW * 0.22f).coerceIn(5f, 18f)
            val labelF  = skiaFont(fs, bold = true)
            val labelPF = Paint().also { it.color = 0xFFFFFFFF.toInt(); it.isAntiAlias = true }
            val mX      = panelW * 0.06f; val mY = panelH * 0.09f

            for (c in 0 until tile.numCols) {
                val col = tile.startCol + c
                var yOff = 0f
                for (r in 0 until w.visualRowCount(col)) {
                    val isHalf = w.isCompanionRow(r, col) ||
                        w.isHalfHeightPanel(w.logicalRow(r, col) ?: r, col)
                    val h      = if (isHalf) halfH else panelH
                    val pTxt   = panelNumberLabel(w, r, col, allPdfWalls)
                    canvas.drawString(pTxt, ox + c * panelW + mX, oy + yOff + h - mY, labelF, labelPF)
                    yOff += h
                }
            }

            val wgid = tile.wall.processorGroupID
            // Set.add returns true only the first time a group id is seen, so later tiles of that
            // group skip the label.
            val shouldDrawLabel = wgid == null || wgid !in singleRasterGroupIdSet || emittedSingleRasterGroupClusterIds.add(wgid)
            if (shouldDrawLabel) {
                val coordF = skiaFont((panelW * 0.16f).coerceIn(6f, 12f))
                val coordP = Paint().also { it.color = 0xFFFFFFFF.toInt(); it.isAntiAlias = true }
                val coordBg = Paint().also { it.color = 0xCC000000.toInt() }
                // The label shows the tile's canvas origin in canvas pixels, not image pixels.
                val coordText = "(${tile.canvasXPx}, ${tile.canvasYPx})"
                val txtW = coordF.measureTextWidth(coordText)
                canvas.drawRect(Rect.makeLTRB(ox + 2, oy + 2, ox + txtW + 10, oy + coordF.size + 8), coordBg)
                canvas.drawString(coordText, ox + 4f, oy + coordF.size + 4f, coordF, coordP)
            }
        }

        // ── Manual-canvas offscreen shading ───────────────────────────────
        val offscreenShadePaint = Paint().also { it.color = 0xA6111111.toInt() }
        tiles.forEach { tile ->
            val w = tile.wall
            // Only walls with a manual offset or size get shading.
            val hasManualOffset = w.manualCanvasOffsetY != 0 || w.manualCanvasOffsetX != 0 ||
                w.manualCanvasWidth != null || w.manualCanvasHeight != null
            if (!hasManualOffset) return@forEach

            val ox      = (tile.canvasXPx - minX) * scale
            val oy      = (tile.canvasYPx - minY) * scale
            val tileRight = ox + tile.numCols * w.pixelsWide * scale
            val tileBot = oy + w.pixelHeight * scale

            // The manual canvas rect is clamped into the tile, so the shaded strips never reach
            // outside it.
            val ct = (oy + w.manualCanvasOffsetY * scale).coerceIn(oy, tileBot)
            val cb = (oy + (w.manualCanvasOffsetY + (w.manualCanvasHeight ?: w.pixelHeight)) * scale).coerceIn(oy, tileBot)
            val cl = (ox + (w.manualCanvasOffsetX - tile.startCol * w.pixelsWide) * scale).coerceIn(ox, tileRight)
            val cr = (ox + (w.manualCanvasOffsetX - tile.startCol * w.pixelsWide + (w.manualCanvasWidth ?: w.pixelWidth)) * scale).coerceIn(ox, tileRight)

            // Shade the four strips of the tile that lie outside the manual canvas rect
            // (clipped to the tile).
            if (ct > oy)           canvas.drawRect(Rect.makeLTRB(ox, oy, tileRight, ct),       offscreenShadePaint)
            if (cb < tileBot)      canvas.drawRect(Rect.makeLTRB(ox, cb, tileRight, tileBot), offscreenShadePaint)
            if (cl > ox)           canvas.drawRect(Rect.makeLTRB(ox, ct, cl, cb),             offscreenShadePaint)
            if (cr < tileRight)      canvas.drawRect(Rect.makeLTRB(cr, ct, tileRight, cb),       offscreenShadePaint)
        }

        // Guide diagonals and circle over the override rect, or over the whole image when there is none
        guideP.strokeWidth = maxOf(0.5f, renderW * 0.0015f)
        // Guides span the override rect when there is one, otherwise the whole image.
        val gL = ovr?.let { (it[0] - minX) * scale } ?: 0f
        val gT = ovr?.let { (it[1] - minY) * scale } ?: 0f
        val gR = ovr?.let { (it[2] - minX) * scale } ?: renderW.toFloat()
        val gB = ovr?.let { (it[3] - minY) * scale } ?: renderH.toFloat()
        canvas.drawLine(gL, gT, gR, gB, guideP)
        canvas.drawLine(gL, gB, gR, gT, guideP)
        val cx = (gL + gR) / 2f; val cy = (gT + gB) / 2f
        // The circle's diameter is the shorter side of that rect.
        canvas.drawCircle(cx, cy, minOf(gR - gL, gB - gT) / 2f, guideP)

        // ── Tile gap overlays: removed cells are painted in the background
        //    colour; structural gaps get a dark fill plus a faint outline. ──
        val removedPaint     = Paint().also { it.color = BG_DARK }
        val structuralFill   = Paint().also { it.color = 0xFF242424.toInt() }
        val structuralStroke = Paint().also { it.color = 0x30FFFFFF; it.mode = PaintMode.STROKE; it.strokeWidth = 1f }
        tiles.forEach { tile ->
            val w = tile.wall
            if (!w.hasTileGaps) return@forEach
            val panelW = w.pixelsWide * scale
            val panelH = panelW * w.panelAspect.toFloat()
            val ox = (tile.canvasXPx - minX) * scale
            val oy = (tile.canvasYPx - minY) * scale
            val removedPath = PathBuilder()
            w.tileGaps.forEach { g ->
                val cell = g.cell
                if (cell.col >= tile.startCol && cell.col < tile.startCol + tile.numCols) {
                    // Gap top and height are given in panel-height units measured from the tile
                    // top.
                    val top = panelH * g.topUnits
                    val h   = panelH * g.heightUnits
                    val x   = ox + (cell.col - tile.startCol) * panelW
                    if (g.structural) {
                        canvas.drawRect(Rect.makeXYWH(x, oy + top, panelW, h), structuralFill)
                        canvas.drawRect(Rect.makeXYWH(x + 1f, oy + top + 1f, panelW - 2f, h - 2f), structuralStroke)
                    } else {
                        // Removed cells are gathered into one path and painted once in the
                        // background colour.
                        removedPath.addRect(Rect.makeXYWH(x, oy + top, panelW, h))
                    }
                }
            }
            canvas.drawPath(removedPath.detach(), removedPaint)
        }

        // ── Dashed canvas boundary lines (white) on any manually resized wall ──
        val dashPaint = Paint().also {
            it.color = 0xFFFFFFFF.toInt(); it.mode = PaintMode.STROKE
            it.strokeWidth = maxOf(1.5f, renderW * 0.003f)
            it.pathEffect = PathEffect.makeDash(floatArrayOf(8f, 5f), 0f)
        }
        tiles.forEach { tile ->
            val w = tile.wall
            // As in the shading pass, any nonzero offset triggers the dashed boundary.
            val hasOverride = w.manualCanvasOffsetY != 0 || w.manualCanvasOffsetX != 0
                || w.manualCanvasWidth != null || w.manualCanvasHeight != null
            if (!hasOverride) return@forEach
            val panelW = w.pixelsWide * scale
            val tleRawX = (tile.canvasXPx - minX) * scale
            val tleRawY = (tile.canvasYPx - minY) * scale
            val tleW    = tile.numCols * panelW
            val cBoundTop    = tleRawY + w.manualCanvasOffsetY * scale
            val cBoundBottom = tleRawY + (w.manualCanvasOffsetY + (w.manualCanvasHeight ?: w.pixelHeight)) * scale
            val cBoundLeft   = tleRawX + (w.manualCanvasOffsetX - tile.startCol * w.pixelsWide) * scale
            val cBoundRight  = cBoundLeft + (w.manualCanvasWidth ?: w.pixelWidth) * scale
            // With an override rect the dashed lines may run across the whole image width;
            // otherwise they stay within the tile.
            val fullDraw = ovr != null
            val minDrawX = if (fullDraw) 0f else tleRawX
            val maxDrawX = if (fullDraw) renderW.toFloat() else tleRawX + tleW
            val drawLeft   = cBoundLeft.coerceIn(minDrawX, maxDrawX)
            val drawRight  = cBoundRight.coerceIn(minDrawX, maxDrawX)
            // Top and bottom are clamped only to the image, not to the tile.
            val drawTop    = cBoundTop.coerceAtLeast(0f)
            val drawBottom = cBoundBottom.coerceAtMost(renderH.toFloat())
            canvas.drawLine(drawLeft, drawTop, drawRight, drawTop, dashPaint)
            canvas.drawLine(drawLeft, drawBottom, drawRight, drawBottom, dashPaint)
            // Side lines are drawn only when that edge falls inside the allowed range, so a
            // clamped edge doesn't draw a false border.
            if (cBoundLeft >= minDrawX) canvas.drawLine(drawLeft, drawTop, drawLeft, drawBottom, dashPaint)
            if (cBoundRight <= maxDrawX) canvas.drawLine(drawRight, drawTop, drawRight, drawBottom, dashPaint)
        }

        // ── Cut lines at split points ─────────────────────────────────────
        active.singleOrNull()?.let { w ->
            val splits = w.displayProcessorSplits()
            if (splits.isNotEmpty()) {
                val cutLinePaint = Paint().also { p ->
                    p.color = 0xE6FFFFFF.toInt(); p.mode = PaintMode.STROKE
                    p.strokeWidth = maxOf(1.5f, renderW * 0.004f)
                }
                splits.forEach { v ->
                    val sc = v.toInt(); val sx = (w.groupPanelCol + sc * w.pixelsWide - minX) * scale
                    canvas.drawLine(sx, 0f, sx, renderH.toFloat(), cutLinePaint)
                }
            }
        }

        // Returns null when PNG encoding yields no data; use closes the snapshot and the data
        // buffer.
        return surface.makeImageSnapshot().use { img -> img.encodeToData(EncodedImageFormat.PNG)?.use { it.bytes } }
    } finally {
        surface.close()
    }
}

// ══ Processor mapping (PDF) ════════════════════════════════════════════════

private fun pdfProcNumberFor(group: List<ScreenWall>, offset: Int, configs: List<ProcessorConfig>): (Int) -> Double {
    // Numbering is keyed by the first non-empty wall's subgroup, group or wall id.
    val firstWall = group.firstOrNull { !it.isEmpty }
    val gk = firstWall?.let { processorGroupKey(it.subgroupID, it.processorGroupID, it.id) }
    // The base is at least 1, so indices at or past it are treated as backups.
    val base = maxOf(1, WiringAutoRouter.baseProcessorCount(group.filter { !it.isEmpty }))
    val backupOwnNumber = firstWall?.processorType?.backupGetsOwnProcessorNumber ?: false
    // The returned function maps a processor index from the wiring to the number shown on the
    // badges.
    return { idx: Int -> processorNumberAt(backupOwnNumber, base, gk, offset, configs, idx) }
}

// Palette of 8 solid base colors
private val paletteColors: List<Int> = listOf(
    0xFFE53935.toInt(), 0xFF1E88E5.toInt(), 0xFF43A047.toInt(),
    0xFFFB8C00.toInt(), 0xFF8E24AA.toInt(), 0xFF00ACC1.toInt(),
    0xFFF4511E.toInt(), 0xFF3949AB.toInt()
)
/**
 * The light variant moves each channel 55% toward 255: 0 becomes 140 and 200 becomes 230.
 */
private val wiringLight: List<Int> = paletteColors.map { c ->
    val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
    val lr = (r + (255 - r) * 0.55).toInt(); val lg = (g + (255 - g) * 0.55).toInt(); val lb = (b + (255 - b) * 0.55).toInt()
    (0xFF shl 24) or (lr shl 16) or (lg shl 8) or lb
}
/**
 * The dark variant halves each channel, so 200 becomes 100.
 */
private val wiringDark: List<Int> = paletteColors.map { c ->
    val r = (c shr 16) and 0xFF; val g = (c shr 8) and 0xFF; val b = c and 0xFF
    val dr = (r * 0.50).toInt(); val dg = (g * 0.50).toInt(); val db = (b * 0.50).toInt()
    (0xFF shl 24) or (dr shl 16) or (dg shl 8) or db
}


/** Renders the signal or power wiring diagram of a group of walls as PNG bytes, or null when there is nothing to draw. */
private fun renderWiringPng(
    group: List<ScreenWall>,
    signal: Boolean,
    cellW: Int,
    maxH: Int,
    startSocaNum: Int = 1,
    viewFromRear: Boolean = false,
    processorOffset: Int = 0,
    filterWallID: UUID? = null,
    procNumberFor: ((Int) -> Double)? = null,
    movedPorts: Map<String, ProcPortLabel> = emptyMap(),
): ByteArray? {
    val allActive = group.filter { !it.isEmpty }
    if (allActive.isEmpty()) return null
    // Wiring is always read from the first active wall of the full group, even when filterWallID
    // narrows the walls drawn.
    val primary = allActive.first()
    val wiring = primary.signalWiring
    val pwiring = primary.powerWiring
    // Keeps every group wall so ordering by leftmost panel can see walls that the filter hides.
    val allWallByUUID = allActive.associateBy { it.id }
    val active = if (filterWallID != null) allActive.filter { it.id == filterWallID } else allActive
    if (active.isEmpty()) return null
    val wallById = active.associateBy { it.id.toString() }
    val wallByUUID = active.associateBy { it.id }

    val tiles = buildFlatWiringTiles(active)

    // The bounds subtract manual offsets back out, so the diagram uses raw layout positions.
    val minPosX = tiles.minOfOrNull { it.canvasXPx - it.wall.manualCanvasOffsetX } ?: 0
    val minPosY = tiles.minOfOrNull { it.canvasYPx - it.wall.manualCanvasOffsetY } ?: 0
    val maxRight = tiles.maxOfOrNull { (it.canvasXPx - it.wall.manualCanvasOffsetX) + it.numCols * it.wall.pixelsWide } ?: 1
    val maxBot   = tiles.maxOfOrNull { (it.canvasYPx - it.wall.manualCanvasOffsetY) + it.wall.pixelHeight } ?: 1
    val canvasW  = (maxRight - minPosX).coerceAtLeast(1)
    val canvasH  = (maxBot  - minPosY).coerceAtLeast(1)

    // 2× supersample: render at double resolution. Height cap scales too.
    val ssaa = 2
    val maxRenderH = (maxH * ssaa).coerceAtLeast(40)
    // Scale fits both the width and the height cap. cellW 1424 and maxH 426 against a 7680×2160
    // canvas give min(2848 / 7680, 852 / 2160) = min(0.371, 0.394) = 0.371.
    val scale = minOf(
        (cellW * ssaa).toFloat() / canvasW.toFloat(),
        maxRenderH.toFloat() / maxOf(canvasH, 1).toFloat(),
    )
    val gridW     = (canvasW * scale).toInt().coerceAtLeast(1)
    // Content height is at least 40 px and at most the height cap.
    val contentH  = (canvasH * scale).toInt().coerceIn(40, maxRenderH)

    val panelPxW = active.map { it.pixelsWide * scale }.average().toFloat()
    val strokeW  = active.map { it.pixelsWide * scale * 0.12f }.average().toFloat().coerceIn(1.5f, 4f)
    val dotR     = strokeW * 1.2f
    // Badge radius is 32% of the average panel width, clamped to 10–38 px.
    val badgeSz  = (panelPxW * 0.32f).coerceIn(10f, 38f)

    // Y-cable junction and branch-start circles can land outside [0, contentH]. Expand the
    // bitmap top/bottom by the overflow and shift the content down by the top overflow.
    var topPad = 0
    var bottomPad = 0
    if (!signal && pwiring != null) {
        val socasInGroup = pwiring.distros.flatMap { it.socapexOutputs }
        val socaList = socasInGroup.flatMap { s ->
            s.circuits.map { c -> s to c }
        }
        // With a wall filter, circuits whose chain starts on another wall are ignored, the same as
        // in the drawing pass.
        for ((_, circuit) in socaList) {
            if (filterWallID != null) {
                val firstWall = circuit.panelChain.firstOrNull()?.wallID
                if (firstWall != filterWallID) continue
            }
            val branches = circuit.yCableBranches ?: continue
            val layout = yCableLayoutPdf(
                panelPxW = panelPxW,
                wallByUUID = wallByUUID,
                tiles = tiles,
                scale = scale,
                minPosX = minPosX,
                minPosY = minPosY,
                contentH = contentH,
                branches = branches
            ) ?: continue
            val (branchStarts, junction) = layout
            // Branch start dots use radius dotR · 1.25 and the junction badge uses badgeSz, the
            // same sizes drawn later.
            val circles = branchStarts.map { it.second to dotR * 1.25f } + listOf(junction.second to badgeSz)
            for ((cy, r) in circles) {
                val top = cy - r; val bot = cy + r
                // A circle centred at y 5 with radius 12 reaches 7 px above the top, so topPad
                // becomes 7.
                if (top < 0f) topPad = maxOf(topPad, ceil(-top).toInt())
                if (bot > contentH.toFloat()) bottomPad = maxOf(bottomPad, ceil(bot - contentH).toInt())
            }
        }
    }
    val paddedH = contentH + topPad + bottomPad

    val surface = Surface.makeRasterN32Premul(gridW, paddedH)
    try {
        val canvas = surface.canvas
        canvas.clear(0xFF1A1A1A.toInt())

        // This translate stays for the whole drawing, outside the rear-view save and restore.
        if (topPad > 0) canvas.translate(0f, topPad.toFloat())

        // Rear view mirrors horizontally: scaling by (−1, 1) and then translating by −gridW maps x
        // to gridW − x.
        if (viewFromRear) {
            canvas.save()
            canvas.scale(-1f, 1f)
            canvas.translate(-gridW.toFloat(), 0f)
        }

        val fillPaint = org.jetbrains.skia.Paint()
        val borderPaint = org.jetbrains.skia.Paint().apply { color = 0xFF222222.toInt(); mode = PaintMode.STROKE; strokeWidth = 1f }
        for (tile in tiles) {
            val wall = tile.wall
            val pW = wall.pixelsWide * scale; val pH = pW * wall.panelAspect.toFloat(); val pHHalf = pH * 0.5f
            val ox = (tile.canvasXPx - wall.manualCanvasOffsetX - minPosX) * scale
            val oy = (tile.canvasYPx - wall.manualCanvasOffsetY - minPosY) * scale
            val colorIdx = wall.colorIndex % wiringLight.size

            for (col in tile.startCol until tile.startCol + tile.numCols) {
                val relCol = col - tile.startCol
                val vRows = wall.visualRowCount(col)
                var yAccum = 0f
                for (vRow in 0 until vRows) {
                    val h = if (!wall.isCompanionRow(vRow, col)) {
                        if (wall.isHalfHeightPanel(wall.logicalRow(vRow, col) ?: vRow, col)) pHHalf else pH
                    } else pHHalf
                    val px = relCol * pW
                    // Removed tiles leave a gap in the background colour but still take up their
                    // row height.
                    if (isTileRemoved(wall, col, vRow)) {
                        yAccum += h; continue
                    }
                    if (isStructuralTile(wall, col, vRow)) {
                        // Structural pole: dark fill, no border.
                        fillPaint.color = 0xFF242424.toInt()
                        canvas.drawRect(Rect.makeXYWH(ox + px, oy + yAccum, pW, h), fillPaint)
                        yAccum += h
                        continue
                    }
                    val withinCanvas = wall.isColumnWithinCanvas(col) && wall.isVisualRowWithinCanvas(vRow, col)
                    // Panels outside the wall's canvas are drawn fainter, alpha 48 instead of 140.
                    val alpha = if (withinCanvas) 140 else 48
                    // Same fallback as the grid renderer: visual row 1 counts as row 0, any other
                    // unmapped row as the last.
                    val checkRow = wall.logicalRow(vRow, col) ?: if (vRow == 1) 0 else wall.heightRows - 1
                    fillPaint.color = if ((checkRow + col) % 2 == 0) alpha shl 24 or (wiringLight[colorIdx] and 0xFFFFFF)
                                      else alpha shl 24 or (wiringDark[colorIdx] and 0xFFFFFF)
                    canvas.drawRect(Rect.makeXYWH(ox + px, oy + yAccum, pW, h), fillPaint)
                    canvas.drawRect(Rect.makeXYWH(ox + px + 0.5f, oy + yAccum + 0.5f, pW - 1f, h - 1f), borderPaint)
                    yAccum += h
                }
            }
        }

        // Corner radius overlay - sharp corners become rounded via a background-colored fill
        // outside the arc with a white arc border.
        for (tile in tiles) {
            val wall = tile.wall
            val pW = wall.pixelsWide * scale; val pH = pW * wall.panelAspect.toFloat(); val pHHalf = pH * 0.5f
            val ox = (tile.canvasXPx - wall.manualCanvasOffsetX - minPosX) * scale
            val oy = (tile.canvasYPx - wall.manualCanvasOffsetY - minPosY) * scale
            val cAreaFill = org.jetbrains.skia.Paint().apply { color = 0xFF1A1A1A.toInt(); isAntiAlias = true }
            val cArcStroke = org.jetbrains.skia.Paint().apply { color = 0xFFFFFFFF.toInt(); mode = PaintMode.STROKE; strokeWidth = maxOf(1.5f, pW * 0.03f); isAntiAlias = true }
            for (spot in getCornerSpots(wall)) {
                val position = spot.pos as CornerPosition
                val col = spot.col; val vRow = spot.vRow
                if (col < tile.startCol || col >= tile.startCol + tile.numCols) continue
                val relCol = col - tile.startCol
                val cx = ox + relCol * pW
                var cy = oy
                for (r in 0 until vRow) {
                    cy += if (!wall.isCompanionRow(r, col)) {
                        if (wall.isHalfHeightPanel(wall.logicalRow(r, col) ?: r, col)) pHHalf else pH
                    } else pHHalf
                }
                val cH = if (!wall.isCompanionRow(vRow, col)) { if (wall.isHalfHeightPanel(wall.logicalRow(vRow, col) ?: vRow, col)) pHHalf else pH } else pHHalf
                val r = pW
                val leftX = cx; val rightX = cx + pW
                val topY = if (position.isTop) cy else cy + cH - r
                val bottomY = topY + r
                val cx0: Float; val cy0: Float; val startDeg: Float; val sweepDeg: Float
                when (position) {
                    CornerPosition.TL -> { cx0 = leftX  + r; cy0 = bottomY; startDeg = 270f; sweepDeg = -90f }
                    CornerPosition.TR -> { cx0 = rightX - r; cy0 = bottomY; startDeg = 270f; sweepDeg =  90f }
                    CornerPosition.BL -> { cx0 = leftX  + r; cy0 = topY;    startDeg = 180f; sweepDeg = -90f }
                    CornerPosition.BR -> { cx0 = rightX - r; cy0 = topY;    startDeg = 0f;   sweepDeg =  90f }
                }
                val oval = Rect.makeLTRB(cx0 - r, cy0 - r, cx0 + r, cy0 + r)
                val path = org.jetbrains.skia.PathBuilder()
                when (position) {
                    CornerPosition.TL -> { path.moveTo(leftX, topY); path.lineTo(leftX+r, topY) }
                    CornerPosition.TR -> { path.moveTo(rightX, topY); path.lineTo(rightX-r, topY) }
                    CornerPosition.BL -> { path.moveTo(leftX, bottomY); path.lineTo(leftX, bottomY-r) }
                    CornerPosition.BR -> { path.moveTo(rightX, bottomY); path.lineTo(rightX, bottomY-r) }
                }
                path.arcTo(oval, startDeg, sweepDeg, false); path.closePath()
                canvas.drawPath(path.detach(), cAreaFill)
                val arcPath = org.jetbrains.skia.PathBuilder()
                arcPath.arcTo(oval, startDeg, sweepDeg, true)
                canvas.drawPath(arcPath.detach(), cArcStroke)
            }
        }

        // Signal diagrams tint each panel by its port and draw the chains. Power diagrams tint by
        // circuit phase instead.
        if (signal && wiring != null) {
            // Port-color overlay on every panel (alpha 0xA0)
            val ov = org.jetbrains.skia.Paint()
            for (tile in tiles) {
                val wall = tile.wall
                val pW = wall.pixelsWide * scale; val pH = pW * wall.panelAspect.toFloat(); val pHHalf = pH * 0.5f
                val ox = (tile.canvasXPx - wall.manualCanvasOffsetX - minPosX) * scale
                val oy = (tile.canvasYPx - wall.manualCanvasOffsetY - minPosY) * scale
                for (col in tile.startCol until tile.startCol + tile.numCols) {
                    val relCol = col - tile.startCol
                    val vRows = wall.visualRowCount(col)
                    var yAccum = 0f
                    for (vRow in 0 until vRows) {
                        val h = if (!wall.isCompanionRow(vRow, col)) {
                            if (wall.isHalfHeightPanel(wall.logicalRow(vRow, col) ?: vRow, col)) pHHalf else pH
                        } else pHHalf
                        val c = PanelCoord(col, vRow, wall.id)
                        val origPort = wiring.portID(c)
                        if (origPort != null) {
                            // A hand-moved label replaces the routed port, looked up by wall id
                            // and original port.
                            val movedLbl = movedPorts[portLabelKey(wall.id, origPort)]
                            val displayPort = movedLbl?.portID ?: origPort
                            // Processor number: a moved label wins, then the group's numbering
                            // function, then index + offset + 1.
                            val displayProc = if (movedLbl != null) movedLbl.procNumber
                                              else if (procNumberFor != null) procNumberFor(origPort.processorIndex)
                                              else (origPort.processorIndex + processorOffset + 1).toDouble()
                            val colorInt = wiringPortColor(displayPort, wall, displayProc).toArgb()
                            ov.color = (0xA0 shl 24) or (colorInt and 0xFFFFFF)
                            canvas.drawRect(Rect.makeXYWH(ox + relCol * pW + 1, oy + yAccum + 1, pW - 2, h - 2), ov)
                        }
                        yAccum += h
                    }
                }
            }

            val linePaint = org.jetbrains.skia.Paint().apply { mode = PaintMode.STROKE; strokeWidth = strokeW }
            val dotPaint  = org.jetbrains.skia.Paint()
            // With a wall filter, only chains whose first panel is on that wall are drawn.
            val displayAssignments = if (filterWallID != null) wiring.assignments.filter { it.panelChain.firstOrNull()?.wallID == filterWallID } else wiring.assignments
            val firstPanelPxW = active.first().pixelsWide * scale
            val sigBadgeSz = (firstPanelPxW * 0.38f).coerceIn(10f, 40f)
            // Badge spots are indexed by assignment position; an entry may be null, and then that
            // chain gets no badge.
            val sigBadgeSpots = portBadgeSpots(
                assignments = displayAssignments,
                centerForCoord = { c -> panelCenterFor(wallById, tiles, scale, minPosX, minPosY, contentH, c) },
                firstPanelCenter = { coords -> panelSizeFor(wallById, scale, coords) },
                size = sigBadgeSz
            )
            data class SigBadge(val bx: Float, val by: Float, val line1: String, val line2: String, val argb: Int, val scale: Float = 1f)
            val badges = mutableListOf<SigBadge>()
            displayAssignments.forEachIndexed { assignIdx, assignment ->
                val chainWall = assignment.panelChain.firstOrNull()?.let { wallById[it.wallID.toString()] }
                val movedPort = assignment.panelChain.firstOrNull()?.let { movedPorts[portLabelKey(it.wallID, assignment.portID)] }
                val displayPort = movedPort?.portID ?: assignment.portID
                val displayProc = if (movedPort != null) movedPort.procNumber
                                  else if (procNumberFor != null) procNumberFor(assignment.portID.processorIndex)
                                  else (assignment.portID.processorIndex + processorOffset + 1).toDouble()
                val color = wiringPortColor(displayPort, chainWall, displayProc).toArgb()
                linePaint.color = color; dotPaint.color = color

                // Panels on walls outside this drawing, or off the content height, are dropped
                // from the chain's line.
                val centers = assignment.panelChain.mapNotNull { c ->
                    wallById[c.wallID.toString()]?.let { panelCenter(tiles, scale, minPosX, minPosY, contentH, it, c.col, c.row) }
                }
                for (i in 0 until centers.size - 1) {
                    canvas.drawLine(centers[i].first, centers[i].second, centers[i + 1].first, centers[i + 1].second, linePaint)
                }
                for ((cx2, cy2) in centers) canvas.drawCircle(cx2, cy2, strokeW * 1.8f, dotPaint)

                val spot = sigBadgeSpots[assignIdx]
                if (centers.isNotEmpty() && spot != null) {
                    val bx = spot.x; val by = spot.y
                    // The wall's own port label is preferred over the port's short label.
                    val portNum = chainWall?.cvtPortLabel(displayPort.port) ?: displayPort.shortLabel
                    badges.add(SigBadge(bx, by, "P" + procNumLabel(displayProc), portNum, color, spot.scale))
                }
            }
            // Badge circles drawn while the canvas is still mirrored; text after restore so it reads correctly
            for (b in badges) {
                canvas.drawCircle(b.bx, b.by, sigBadgeSz * b.scale, org.jetbrains.skia.Paint().apply { this.color = b.argb })
            }
            if (viewFromRear) canvas.restore()
            for (b in badges) {
                // Text x is mirrored by hand to match where the circle landed on the flipped
                // canvas.
                val tx = if (viewFromRear) (gridW - b.bx) else b.bx
                // Badge text is 52% of the badge radius times the spot's scale, clamped to 5–18
                // px.
                val badgeFontPt = (sigBadgeSz * b.scale * 0.52f).coerceIn(5f, 18f)
                val lf = skiaFont(badgeFontPt, bold = true)
                val tp = org.jetbrains.skia.Paint().apply { color = 0xFF111111.toInt(); isAntiAlias = true }
                val lineH = badgeFontPt * 1.05f
                // The processor line sits above the centre and the port line below it.
                canvas.drawString(b.line1, tx - lf.measureTextWidth(b.line1) / 2f, b.by - lineH * 0.05f, lf, tp)
                canvas.drawString(b.line2, tx - lf.measureTextWidth(b.line2) / 2f, b.by + lineH * 1.0f, lf, tp)
            }
        } else if (!signal && pwiring != null) {
            // Power overlay: colored cable paths and Socapex/circuit badges
            val linePaint  = org.jetbrains.skia.Paint().apply { mode = PaintMode.STROKE; strokeWidth = strokeW * 0.8f }
            val dotPaint   = org.jetbrains.skia.Paint()
            val ov = org.jetbrains.skia.Paint()                                          // reused panel overlay

            // Starts at the global number passed in, so numbering continues across groups.
            var socaNum = startSocaNum
            data class SocaBadge(val bx: Float, val by: Float, val label: String, val argb: Int)
            val socaBadges = mutableListOf<SocaBadge>()
            // Stable order: leftmost-starting Socapex first.
            fun socaStartKey(soc: com.lorlanix.models.SocapexOutput): Int =
                soc.circuits.flatMap { it.panelChain }
                    .mapNotNull { allWallByUUID[it.wallID]?.let { w -> w.groupPanelCol + it.col * w.pixelsWide } }
                    .minOrNull() ?: Int.MAX_VALUE
            // Outputs are sorted by the leftmost panel in any of their circuits; outputs with no
            // panels go last.
            val socaList = pwiring.distros
                .flatMap { d -> d.socapexOutputs.map { s -> d to s } }
                .sortedBy { (_, soc) -> socaStartKey(soc) }
            for ((_, soc) in socaList) {
                val socaHasCoords = soc.circuits.any { it.panelChain.isNotEmpty() }
                for ((circIdx, circuit) in soc.circuits.withIndex()) {
                    // Filtered circuits are skipped, but the output number still advances below.
                    if (filterWallID != null) {
                        val firstWall = circuit.panelChain.firstOrNull()?.wallID
                        if (firstWall != filterWallID) continue
                    }
                    // Unknown phases fall back to a fixed colour.
                    val color = phaseColorsInt[circuit.phase] ?: 0xFF888888.toInt()
                    linePaint.color = color; dotPaint.color = color

                    // Y-cable branching: each branch draws its own polyline, joined at a shared junction.
                    val yBranches = circuit.yCableBranches
                    if (yBranches != null) {
                        var firstBranchCenter: Pair<Float, Float>? = null
                        for (branch in yBranches) {
                            val centers = branch.mapNotNull { c ->
                                drawPanelOverlay(wallByUUID, tiles, scale, minPosX, minPosY, ov, canvas, contentH, c, color)
                            }
                            // Remembers the first drawn panel as the badge position in case no
                            // junction can be computed.
                            if (firstBranchCenter == null) firstBranchCenter = centers.firstOrNull()
                            for (i in 0 until centers.size - 1) {
                                canvas.drawLine(centers[i].first, centers[i].second,
                                                centers[i + 1].first, centers[i + 1].second, linePaint)
                            }
                            for ((cx, cy) in centers) canvas.drawCircle(cx, cy, dotR, dotPaint)
                        }
                        // Junction position and per-branch start points.
                        val layout = yCableLayoutPdf(
                            panelPxW = panelPxW,
                            wallByUUID = wallByUUID,
                            tiles = tiles,
                            scale = scale,
                            minPosX = minPosX,
                            minPosY = minPosY,
                            contentH = contentH,
                            branches = yBranches
                        )
                        if (layout != null) {
                            val (branchCenters, junction) = layout
                            for (start in branchCenters) {
                                // Each branch start is joined to the shared junction, which then
                                // gets a dot and the circuit badge.
                                lineTo(canvas, linePaint, junction, start)
                            }
                            canvas.drawCircle(junction.first, junction.second, dotR * 1.25f, dotPaint)
                            socaBadges.add(SocaBadge(junction.first, junction.second,
                                "S${socaNum}C${circIdx + 1}", color))
                        } else {
                            // Fallback: badge on the first panel when no layout was found.
                            val bp = firstBranchCenter
                            if (bp != null) socaBadges.add(SocaBadge(bp.first, bp.second, "S${socaNum}C${circIdx + 1}", color))
                        }
                        // Y-cable circuits skip the plain-chain drawing below.
                        continue
                    }

                    val centers = circuit.panelChain.mapNotNull { c ->
                        drawPanelOverlay(wallByUUID, tiles, scale, minPosX, minPosY, ov, canvas, contentH, c, color)
                    }

                    for (i in 0 until centers.size - 1) {
                        canvas.drawLine(centers[i].first, centers[i].second, centers[i + 1].first, centers[i + 1].second, linePaint)
                    }
                    for ((cx, cy) in centers) canvas.drawCircle(cx, cy, dotR, dotPaint)

                    if (centers.isNotEmpty()) {
                        val (bx, by) = centers.first()
                        socaBadges.add(SocaBadge(bx, by, "S${socaNum}C${circIdx + 1}", color))
                    }
                }
                // The number advances once per output that has any panel, even when the filter
                // skipped all its circuits, so paired diagrams keep the same numbering.
                if (socaHasCoords) socaNum++
            }

            // Badges backgrounds drawn while canvas is still mirrored
            for (b in socaBadges) {
                canvas.drawCircle(b.bx, b.by, badgeSz, org.jetbrains.skia.Paint().apply { color = b.argb })
            }
            if (viewFromRear) canvas.restore()
            // Destructuring reads the data class's first three fields: x, y and label.
            for ((cx, cy, label) in socaBadges) {
                val tx = if (viewFromRear) (gridW - cx) else cx
                // Label size is 56% of the badge radius, clamped to 6–18 px, centred horizontally
                // on the badge.
                val fs = (badgeSz * 0.56f).coerceIn(6f, 18f)
                val lf = skiaFont(fs, bold = true)
                val tp = org.jetbrains.skia.Paint().apply { color = 0xFF111111.toInt(); isAntiAlias = true }
                val tw = lf.measureTextWidth(label)
                canvas.drawString(label, tx - tw / 2f, cy + fs * 0.38f, lf, tp)
            }
        }

        // Returns null when PNG encoding yields no data.
        return surface.makeImageSnapshot().use { image ->
            image.encodeToData(EncodedImageFormat.PNG)?.use { it.bytes }
        }
    } finally {
        surface.close()
    }
}

// ── Gear list ─────────────────────────────────────────────────────────────────

private fun PDFCanvas.renderGearList(items: List<GearItem>) {
    val x0        = left
    val tw        = contentW
    val rowH      = 16f
    val hdrH      = 18f
    val catHdrH   = 17f
    val colQty    = 50f
    val colSpare  = 50f
    val colTotal  = 60f
    val hasNotes  = items.any { it.userNote.isNotEmpty() }
    // The 140 pt notes column appears only when some item has a note; the item column takes the
    // rest, so with 532 pt it is 532 − 50 − 50 − 60 − 140 = 232 pt.
    val colNotes  = if (hasNotes) 140f else 0f
    val colItem   = tw - colQty - colSpare - colTotal - colNotes

    val xItem  = x0
    val xNotes = x0 + colItem
    val xQty   = xNotes + colNotes
    val xSpare = xQty + colQty
    val xTotal = xSpare + colSpare

    // Header
    checkBreak(hdrH + rowH * 2)
    fillRect(x0, pen, tw, hdrH, gray = 0.90f)
    strokeRect(x0, pen, tw, hdrH, gray = 0.75f)
    label("ITEM",  xItem + 8,  pen + 5f, pt = 7f,    bold = true, color = Color.GRAY)
    if (colNotes > 0f) label("NOTES", xNotes + 4, pen + 5f, pt = 7f, bold = true, color = Color.GRAY)
    label("QTY",   xQty + 4,   pen + 5f, pt = 7f,    bold = true, color = Color.GRAY)
    label("SPARE", xSpare + 4, pen + 5f, pt = 7f,    bold = true, color = Color.GRAY)
    label("TOTAL", xTotal + 4, pen + 5f, pt = 7f,    bold = true, color = Color.GRAY)
    pen += hdrH

    // Categories follow the enum order, and only those holding items appear.
    val activeCategories = GearItem.GearCategory.entries.filter { cat -> items.any { it.category == cat } }
    for (cat in activeCategories) {
        val catItems = items.filter { it.category == cat }

        // Category header
        checkBreak(catHdrH + rowH)
        fillRect(x0, pen, tw, catHdrH, gray = 0.93f)
        strokeRect(x0, pen, tw, catHdrH, gray = 0.8f, lw = 0.5f)
        label(cat.rawValue.uppercase(), x0 + 8, pen + 4f, pt = 7.5f, bold = true,
            color = Color(0x40, 0x40, 0x40))
        label(
            "${catItems.size} item${if (catItems.size == 1) "" else "s"}",
            x0 + tw - 60, pen + 4f, pt = 7f, color = Color.GRAY
        )
        pen += catHdrH

        catItems.forEachIndexed { idx, item ->
            val noteLines = if (colNotes > 0f && item.userNote.isNotEmpty())
                wrapText(item.userNote, colNotes - 8, pt = 7.5f)
            else emptyList()
            // Each note line past the first adds 9.5 pt, so a three-line note makes a 35 pt row.
            val noteExtraH = (noteLines.size - 1).coerceAtLeast(0) * 9.5f
            val thisRowH   = rowH + noteExtraH
            // The whole row, notes included, moves to the next page when it doesn't fit.
            checkBreak(thisRowH + 2)

            val bg = if (idx % 2 == 0) 1f else 0.974f
            fillRect(x0, pen, tw, thisRowH, gray = bg)
            strokeRect(x0, pen, tw, thisRowH, gray = 0.88f, lw = 0.25f)

            label(item.name, xItem + 8, pen + 3f, pt = 8f)
            noteLines.forEachIndexed { i, seg ->
                label(seg, xNotes + 4, pen + 3.5f + i * 9.5f, pt = 7.5f, color = Color(0x6e, 0x6e, 0x6e))
            }
            label(item.calculated.toString(), xQty + 4,   pen + 3f, pt = 8f, color = Color(0x5a, 0x5a, 0x5a), mono = true)
            // A zero spare count shows a light dash.
            label(if (item.spare > 0) "+${item.spare}" else "-",
                xSpare + 4, pen + 3f, pt = 8f,
                color = if (item.spare > 0) Color(0x5a, 0x5a, 0x5a) else Color(0xaa, 0xaa, 0xaa), mono = true)
            label(item.total.toString(),    xTotal + 4,  pen + 3f, pt = 8f, bold = true, mono = true)
            pen += thisRowH
        }
    }
    // A closing rule under the last row.
    hLine(gray = 0.75f)
}

// ── Helpers ───────────────────────────────────────────────────────────────────

/**
 * Wraps the logo in a drop shadow and returns PNG bytes, or null if the logo can't be decoded.
 * [shadowPx] controls how soft/large the shadow is.
 */
private fun pdfLogoWithShadow(logoBytes: ByteArray, shadowPx: Int = 5): ByteArray? {
    // Bytes that can't be decoded give null, and the caller then uses the raw bytes.
    val orig = runCatching { Image.makeFromEncoded(logoBytes) }.getOrNull() ?: return null
    orig.use {
        // shadowPx 4 pads 12 px on each side, so a 200×100 logo becomes 224×124.
        val pad    = shadowPx * 3          // canvas growth on each side
        val surf   = Surface.makeRasterN32Premul(orig.width + pad * 2, orig.height + pad * 2)
        surf.use {
            val shadowPaint = Paint().apply {
                // The shadow is offset shadowPx down and right, with blur sigma 0.45 · shadowPx;
                // that is 4 px and 1.8 for the header logo.
                imageFilter = ImageFilter.makeDropShadow(
                    shadowPx.toFloat(), shadowPx.toFloat(),   // dx, dy  — offset down-right
                    shadowPx * 0.45f,   shadowPx * 0.45f,     // sigmaX, sigmaY — blur
                    0x3A000000.toInt()  // ~23% black
                )
            }
            it.canvas.drawImage(orig, pad.toFloat(), pad.toFloat(), shadowPaint)
            // The snapshot is encoded to PNG; null when encoding yields no data.
            it.makeImageSnapshot().use { img ->
                return img.encodeToData(EncodedImageFormat.PNG)?.use { data -> data.bytes }
            }
        }
    }
}

// Lays out one row of screen grid cells in the summary PDF: the grid images, then their name,
// resolution and warning labels.
private fun renderGridRow(
    cv: PDFCanvas, labelH: Float, cellW: Float, gridGap: Float,
    allWalls: List<ScreenWall>, useMetric: Boolean, pair: List<List<ScreenWall>>, first: Boolean,
) {
    // Cap every grid image at just under half the usable page height.
    val maxGridH = maxOf(60f, (cv.pageH - 2 * cv.margin) * 0.46f)

    // Pre-compute images, their scaled heights and widths (for centering), and the row height.
    val images = pair.map { group -> renderGridPng(group, (cellW.toInt()) * 2, 64) }
    // renderGridPng receives twice the cell width and doubles it again, so the images carry about
    // four pixels per point.
    val heights = images.map { bytes ->
        if (bytes != null) {
            val img  = com.lowagie.text.Image.getInstance(bytes)
            // Height when fitted to the cell width, then capped; the width shrinks in proportion
            // so the aspect is kept. A null image reserves an 80 pt placeholder, or less under the
            // cap.
            val natH = img.height * (cellW / img.width)
            val h    = kotlin.math.min(natH, maxGridH)
            val w    = if (natH > 0f) kotlin.math.min(cellW, cellW * h / natH) else cellW
            h to w
        } else {
            kotlin.math.min(80f, maxGridH) to cellW
        }
    }
    // The row is as tall as the taller image of the pair.
    val rowH    = heights.maxOf { it.first }
    val needed  = rowH + labelH + 24f + if (first) 22f else 0f
    // Breaks when the row doesn't fit, unless the pen is still within 40 pt of the top margin,
    // where a break would only leave an empty page.
    if (needed > cv.remaining && cv.pen > cv.margin + 40f) {
        cv.newPage(); cv.line(if (first) "SCREEN GRID LAYOUTS" else "SCREEN GRID LAYOUTS (cont.)", pt = 6.5f, bold = true, color = Color.GRAY); cv.gap(8f)
    } else if (first) { cv.line("SCREEN GRID LAYOUTS", pt = 6.5f, bold = true, color = Color.GRAY); cv.gap(8f) }

    val rowY0   = cv.pen
    var rowBot  = 0f

    pair.forEachIndexed { ci, group ->
        val primary = group.first()
        val imgBytes = images[ci]
        val (imgH, imgW) = heights[ci]
        val cx      = cv.left + ci * (cellW + gridGap)
        // A narrower image is centred in its cell, and its labels start at the image's left edge.
        val imgX    = cx + (cellW - imgW) / 2           // centre the (possibly narrower) image

        if (imgBytes != null)
            cv.drawPng(imgBytes, imgX, rowY0, imgW, imgH)
        else
            cv.fillRect(imgX, rowY0, imgW, imgH, 0.92f)

        // Groups with sub-groups report bounding or manual canvas sizes; plain groups use the
        // processor group's canvas.
        val isGroup = group.any { it.subgroupID != null }
        val name    = groupDisplayName(group, allWalls)
        val pg      = ProcessorGroup(primary.processorGroupID, group)
        val isMulti = group.size > 1
        val bW      = if (isGroup) group.firstOrNull { !it.isEmpty }?.manualCanvasWidth ?: boundingPixelWidth(group)  else pg.canvasPixelWidth
        val bH      = if (isGroup) group.firstOrNull { !it.isEmpty }?.manualCanvasHeight ?: boundingPixelHeight(group) else pg.canvasPixelHeight

        // Resolution cell. A wall split across processor zones lists its combined canvas followed
        // by one entry per zone; otherwise "W × H px".
        val isFixed   = primary.displayProcessorZones > 1
        val splitsC   = primary.displayProcessorSplits()
        // The zone breakdown appears only when there is one split per zone boundary; 3 zones need
        // 2 splits.
        val singleRes = if (isFixed && splitsC.size == primary.displayProcessorZones - 1) {
            val cw = primary.manualCanvasWidth ?: primary.pixelWidth
            val ch = primary.manualCanvasHeight ?: primary.pixelHeight
            // With a manual width the zones are equal shares, so 3000 px over 3 zones reads "P1
            // 1000×h". Otherwise each zone spans its split columns: bounds [0, 4, 8, 12] at 128 px
            // give 512 px each.
            val segs = if (primary.manualCanvasWidth != null) {
                (1..primary.displayProcessorZones).joinToString("  ") {
                    gridRowFirstLabel(cw, primary.displayProcessorZones, ch, it)
                }
            } else {
                val bounds = listOf(0) + splitsC + listOf(primary.widthPanels)
                (0 until bounds.size - 1).joinToString("  ") {
                    gridRowLabel(bounds, primary, ch, it)
                }
            }
            "${cw} × ${ch} px combined  ·  $segs"
        } else {
            // A positive manual offset trims the reported size: 3840 px wide with a 200 px offset
            // reports 3640.
            val cw = primary.manualCanvasWidth
                ?: if (primary.manualCanvasOffsetX > 0) primary.pixelWidth - primary.manualCanvasOffsetX else primary.pixelWidth
            val ch = primary.manualCanvasHeight
                ?: if (primary.manualCanvasOffsetY > 0) primary.pixelHeight - primary.manualCanvasOffsetY else primary.pixelHeight
            "${cw} × ${ch} px"
        }
        val res = if (isMulti) "$bW × $bH px combined" else singleRes
        // Trailing size (m/ft), omitted for group cells and for a single wall split across
        // processor zones.
        val resSized = if (isGroup) res
            else if (!isMulti && primary.displayProcessorZones > 1) res
            else "$res  ·  ${primary.dimensions(useMetric)}"
        // The aspect ratio uses the combined bounds for multi-wall or grouped cells, and the
        // processor group canvas otherwise.
        val resSizedAr = "$resSized  ·  ${aspectRatioLabel(if (isMulti || isGroup) bW else pg.canvasPixelWidth, if (isMulti || isGroup) bH else pg.canvasPixelHeight)}"

        cv.label(name, imgX, rowY0 + imgH + 4, 9.5f, bold = true)
        cv.label(resSizedAr, imgX, rowY0 + imgH + 17, 8f, color = Color.GRAY, mono = true)

        if (!isGroup) {
            // When an output is below its processor's minimum canvas, the effective canvas is
            // bumped to the minimum, so flag it and show the actual output resolution.
            val minDim = primary.processorType?.minCanvasDimension
            // The effective canvas is raised to the processor's minimum on each axis and shown in
            // the warning.
            val effW = if (minDim != null) maxOf(pg.canvasPixelWidth, minDim) else pg.canvasPixelWidth
            val effH = if (minDim != null) maxOf(pg.canvasPixelHeight, minDim) else pg.canvasPixelHeight
            val underMin = minDim != null && (pg.canvasPixelWidth < minDim || pg.canvasPixelHeight < minDim)
            if (underMin) {
                cv.label("! Brompton min ${minDim}px/axis, output at ${effW}×${effH}px", imgX, rowY0 + imgH + 29, 6.5f, color = Color(184, 94, 0))
            }
            if (primary.curveGeometry != null) {
                // The curve note moves down 12 pt when the minimum-canvas warning is above it.
                cv.label("See curve plan view below", imgX, rowY0 + imgH + if (underMin) 41 else 29, 7f, color = Color(138, 109, 59))
            }
            // Each extra note line adds 12 pt to this cell's share of the row height.
            rowBot = max(rowBot, imgH + labelH + (if (underMin) 12f else 0f) + (if (primary.curveGeometry != null) 12f else 0f))
        } else {
            // Counts distinct non-null processor group ids among the walls.
            val childGroups = group.map { it.processorGroupID }.distinct().count { it != null }
            cv.label("$childGroups child groups · ${group.size} screens", imgX, rowY0 + imgH + 29, 8f, color = Color.GRAY, mono = true)
            rowBot = max(rowBot, imgH + labelH)
        }
    }

    // The pen lands 10 pt below the taller cell of the pair.
    cv.pen = rowY0 + rowBot + 10
}

// Length in metres or feet, from millimetres.
private fun lengthLabel(useMetric: Boolean, mm: Double): String =
    if (useMetric) "${(mm / 1000).rounded1} m" else "${(mm / 304.8).rounded1} ft"

// Centres [s] in a field [w] characters wide, padding with spaces.
private fun center(s: String, w: Int): String {
    val p = (w - s.length).coerceAtLeast(0)
    val left = p / 2
    return " ".repeat(left) + s + " ".repeat(p - left)
}

// Table cells for the monospaced text blocks: one column number spanning an L/R pair.
private fun pairedColumnHeader(cw: Int, column: Int): CharSequence =
    center((column + 1).toString(), 2 * cw)

private fun leftRightHeader(cw: Int, column: Int): CharSequence =
    "L".padStart(cw) + "R".padStart(cw)

// Tokens 2·column and 2·column+1, blank where the list runs out.
private fun pairedTokenCell(tokens: List<String>, cw: Int, column: Int): CharSequence =
    tokens.getOrElse(column * 2) { "" }.padStart(cw) + tokens.getOrElse(column * 2 + 1) { "" }.padStart(cw)

private fun columnHeader(cw: Int, column: Int): CharSequence =
    (column + 1).toString().padStart(cw)

/**
 * Unlike pairedTokenCell, this throws when column is past the end of tokens.
 */
private fun tokenCell(tokens: List<String>, cw: Int, column: Int): CharSequence =
    tokens[column].padStart(cw)

// Weight in kilograms or pounds.
private fun weightLabel(useMetric: Boolean, kg: Double): String =
    if (useMetric) "${kg.roundToInt()} kg" else "${(kg * 2.2046).roundToInt()} lbs"

// Draws one text line at [ty] and advances [ty] past it.
private fun row(
    cv: PDFCanvas, tx: Float, ty: Ref.FloatRef, text: String,
    pt: Float = 8f, bold: Boolean = false, color: Color = Color(46, 46, 46), mono: Boolean = true,
) {
    // Draws at the cursor's current value.
    cv.label(text, tx, ty.element, pt, bold, color, mono)
    // Advances by pt + 4, so a 7.5 pt line moves the cursor 11.5 pt.
    ty.element += pt + 4f
}

/**
 * Thin wrapper that reorders the arguments of effectiveInputSelection.
 */
private fun effectiveSelection(
    allWalls: List<ScreenWall>, procConfigs: List<ProcessorConfig>, u: ProcessorUnit,
): InputSelection = effectiveInputSelection(u, allWalls, procConfigs)

// Raster a unit actually outputs: the selected inputs side by side, raised to the processor's
// minimum canvas on each axis.
private fun effectiveRaster(u: ProcessorUnit, sel: InputSelection): Pair<Int, Int> {
    // Two 1920×1080 inputs give 3840×1080; with a minimum of 2048 the height is raised to 2048.
    var w = sel.width * sel.inputCount
    var h = sel.height
    u.processorType.minCanvasDimension?.let {
        w = maxOf(w, it)
        h = maxOf(h, it)
    }
    return w to h
}

/**
 * Matches the format of cloneOfKey, so links resolve through unitByKey.
 */
private fun unitKey(u: ProcessorUnit): String = "${u.groupKey}#${u.localIndex}"

// Follows clone links back to the unit that feeds the signal; the guard stops on cycles.
private fun feedRootKey(unitByKey: Map<String, ProcessorUnit>, u: ProcessorUnit): String {
    var cur = u
    var guard = 0
    while (true) {
        val key = cur.cloneOfKey ?: break
        // At most eight hops; a cycle or a missing link ends the walk at the last unit reached.
        if (guard++ >= 8) break
        cur = unitByKey[key] ?: break
    }
    return unitKey(cur)
}

// Height of a tile's label block: fixed header lines, one line per processor,
// then one legend row per non-ghost screen.
private fun buildPdfLabelBlockH(legendRowH: Float, tile: List<ProcessorUnit>): Float {
    // Two units with 3 non-ghost screens and 9.5 pt legend rows give 15 + 24 + 22 + 3 + 28.5 + 6 =
    // 98.5 pt.
    val excl = tile.sumOf { u -> u.screens.count { !it.isGhost } }
    return 15f + 24f + 11f * tile.size + 3f + excl * legendRowH + 6f
}

private fun buildPdfRenderProcRow(
    cv: PDFCanvas,
    procCellW: Float,
    legendRowH: Float,
    allWalls: List<ScreenWall>,
    procConfigs: List<ProcessorConfig>,
    store: ProjectStore,
    overlayFlags: PngOverlayFlags,
    procGap: Float,
    procIpDefaults: Map<String, String>,
    row: List<List<ProcessorUnit>>,
    first: Boolean,
) {
    // A tile with several units spans the full content width; single-unit tiles use the half
    // width.
    val cellW = if (row.size == 1 && row.single().size > 1) cv.contentW else procCellW

    // Tallest label block among the row's tiles.
    val maxLabelBlockH = row.maxOf { buildPdfLabelBlockH(legendRowH, it) }

    // Cap every processor image at 46% of the page's usable height (at least 60 pt).
    val maxGridH = maxOf(60f, (cv.pageH - 2 * cv.margin) * 0.46f)
    // A zero or negative natural height falls back to 80 pt, still under the cap.
    fun capScreen(natH: Float): Float = when {
        natH > 0f -> minOf(natH, maxGridH)
        else -> minOf(80f, maxGridH)
    }
    // Start a new page when the row's tallest (capped) image plus its label block,
    // the trailing gap and heading room doesn't fit the remaining page.
    val computedRowH = row.maxOf { u ->
        val sel = effectiveSelection(allWalls, procConfigs, u.first())
        // Row height uses each tile's head unit raster: 3840×1080 in a 262 pt cell gives 73.7 pt.
        val (rw, rh) = effectiveRaster(u.first(), sel)
        val natH = if (rw > 0) rh.toFloat() * (cellW / rw) else cellW
        capScreen(natH)
    }
    val needed = computedRowH + maxLabelBlockH + 10f + (if (first) 22f else 0f)
    // Same break rule as the grid rows: no break while the pen is within 40 pt of the top margin.
    if (needed > cv.remaining && cv.pen > cv.margin + 40f) {
        cv.newPage()
        cv.line(if (first) "PROCESSOR LAYOUT" else "PROCESSOR LAYOUT (cont.)", pt = 6.5f, bold = true, color = Color.GRAY)
        cv.gap(8f)
    } else if (first) {
        cv.line("PROCESSOR LAYOUT", pt = 6.5f, bold = true, color = Color.GRAY)
        cv.gap(8f)
    }

    val rowTopY = cv.pen
    var rowBottom = rowTopY

    for ((i, tile) in row.withIndex()) {
        val head = tile.first()
        val sel = effectiveSelection(allWalls, procConfigs, head)
        val (rw, rh) = effectiveRaster(head, sel)
        val otherN = tile.size - 1
        val hasOthers = otherN > 0

        // Scale to the column width, cap the height at maxGridH and centre horizontally;
        // the image is never stretched.
        val natH = if (rw > 0) rh.toFloat() * (cellW / rw) else cellW
        val pdfScreenH = capScreen(natH)
        val pdfScreenW = if (natH > 0f) minOf(cellW, cellW * pdfScreenH / natH) else cellW
        // Points per raster pixel, at least 0.01.
        val pdfCellScale = (pdfScreenW / rw).coerceAtLeast(0.01f)
        // Coordinate text is sized to come out near 7 pt on paper: 3840 px shown 262 pt wide gives
        // a scale of 0.068 and a 102.6 px font, inside the 10–140 px range.
        val pdfCoordPx = (7f / pdfCellScale).coerceIn(10f, 140f)

        // Clone tiles render the whole family into one raster; single units render only their own.
        val pngBytes = if (hasOthers)
            renderCloneFamilyRasterPngBytes(tile, rw, rh, store, overlayFlags, coordFontPx = pdfCoordPx, showRasterCoords = true)
        else
            renderProcessorRasterPngBytes(head, rw, rh, store, overlayFlags, coordFontPx = pdfCoordPx, showRasterCoords = true)

        val cellX = cv.left + i * (cellW + procGap)
        val screenX = cellX + (cellW - pdfScreenW) / 2f
        if (pngBytes != null) {
            cv.drawPng(pngBytes, screenX, rowTopY, pdfScreenW, pdfScreenH)
        } else {
            cv.fillRect(screenX, rowTopY, pdfScreenW, pdfScreenH, 0.1f)
        }

        var yy = rowTopY + pdfScreenH + 4f
        val title = if (hasOthers) {
            "Processors " + tile.joinToString(" + ") { procNumLabel(it.number) } +
                "  ·  " + head.processorType.shortName
        } else {
            "Processor ${procNumLabel(head.number)}  ·  " + head.processorType.shortName
        }
        cv.label(cv.ellipsize(title, cellW, 9.5f, true), screenX, yy, 9.5f, bold = true)
        yy += 13f

        val connShort = sel.connector?.serialName ?: "-"
        // Clone tiles note that one feed drives all their boxes.
        val familySummary = if (hasOthers) "  ·  one feed, ${tile.size} boxes (clone)" else ""
        cv.label(
            "$connShort  ·  $rw×$rh$familySummary",
            screenX, yy, 8f, color = Color.GRAY, mono = true,
        )
        yy += 12f

        // Refresh rate, bit depth and estimated pixel clock for this tile's raster.
        val allScreens = tile.flatMap { u -> u.screens.filter { !it.isGhost } }
        // Walls are found by the tile's non-ghost screen ids, each counted once.
        val nodeWalls = allScreens.mapNotNull { s -> allWalls.firstOrNull { it.id == s.wallID } }.distinctBy { it.id }
        val freqs = nodeWalls.map { it.frequency }.distinct()
        if (freqs.isNotEmpty()) {
            val bits = nodeWalls.map { it.bitDepth }.distinct()
            val topHz = freqs.maxOf { it.hz }
            // Estimated clock is width × height × top refresh × 1.1, in MHz with integer division:
            // 3840×2160 at 60 Hz gives 547 MHz, tier "4K", capacity 2.
            val clkMhz = (rw.toLong() * rh * topHz * 110L / 100_000_000L).toInt()
            val tier = pdfBarcoTier(clkMhz); val aw = pdfAwCap(clkMhz)
            val clkLine = "${freqs.joinToString("/") { "${it.hz}" }} Hz · " +
                "${bits.joinToString("/") { "${it.bits}" }} bit  ·  ~$clkMhz MHz · E2: $tier · AW: Cap$aw"
            cv.label(cv.ellipsize(clkLine, cellW, 7.5f), screenX, yy, 7.5f, color = Color.GRAY, mono = true)
            yy += 11f
        }

        // One line per processor in this tile.
        for (u in tile) {
            // Ghost screens are not counted as used screens.
            val ports = u.screens.count { !it.isGhost }
            val lineText = "P${procNumLabel(u.number)}  $ports screen" +
                (if (ports == 1) "" else "s") + "  ·  ${u.portsUsed}/${u.portsTotal} ports" +
                "  ·  ${resolvedProcessorIp(u, procConfigs, procIpDefaults)}"
            cv.label(cv.ellipsize(lineText, cellW, 7.5f), screenX, yy, 7.5f, color = Color.GRAY, mono = true)
            yy += 11f
        }
        yy += 3f

        for (u in tile) {
            for (s in u.screens.filter { !it.isGhost }) {
                val wall = allWalls.firstOrNull { it.id == s.wallID }
                // Only the colour from layoutPalette is used here.
                val (argb, _) = layoutPalette(u, s)
                // Only the RGB bytes are used for the swatch.
                val c = java.awt.Color((argb shr 16) and 0xFF, (argb shr 8) and 0xFF, argb and 0xFF)
                cv.fillRect(screenX, yy, 6.5f, 6.5f, rgb = c)
                cv.strokeRect(screenX, yy, 6.5f, 6.5f, 0.65f, 0.4f)

                // Legend lines stop at 210 pt, or the cell width when that is smaller.
                val maxSpan = minOf(cellW, 210f)
                cv.label(
                    cv.ellipsize(s.displayName, maxSpan - 37f, 7.5f),
                    screenX + 11f, yy + 0.5f, 7.5f,
                )
                // In clone tiles each legend line also names its unit, right-aligned at the span's
                // end.
                if (hasOthers) {
                    cv.labelRight(
                        "P${procNumLabel(u.number)}",
                        screenX + maxSpan, yy + 0.5f, 7.5f, bold = true, color = Color.DARK_GRAY,
                    )
                }
                yy += legendRowH
            }
        }
        // The row bottom follows the tile whose image and text run deepest.
        rowBottom = maxOf(rowBottom, yy + 4f)
    }

    cv.pen = rowBottom + 10f
}

// ── Helpers ───────────────────────────────────────────────────────────────────

private fun buildGearListPage(cv: PDFCanvas, store: ProjectStore, title: String, items: List<GearItem>) {
    // Every gear list starts on a fresh portrait page, so per-screen mode gives one page or more
    // per section.
    cv.newPage()
    cv.label(store.projectName.value, cv.left, cv.pen, 14f, bold = true); cv.gap(18f)
    cv.line(title, pt = 7f, bold = true, color = Color.GRAY); cv.gap(10f)
    cv.hLine(); cv.gap(10f)
    cv.renderGearList(items)
}

// ── Canvas drawing helpers ─────────────────────────────────────────────────────

/** Draw a straight line segment between two canvas-px points. */
private fun lineTo(canvas: Canvas, linePaint: Paint, a: Pair<Float, Float>, b: Pair<Float, Float>): Canvas =
    canvas.drawLine(a.first, a.second, b.first, b.second, linePaint)

// ── Y-cable geometry ──────────────────────────────────────────────────────────

/** Scale a curve-local x to absolute canvas px. */
private fun scaleCurveX(ox: Float, scale: Double, p: Pair<Double, Double>) =
    ox + (p.first * scale).toFloat()

/**
 * Curve-local y, scaled and offset the same way as scaleCurveX.
 */
private fun scaleCurveY(oy: Float, scale: Double, p: Pair<Double, Double>) =
    oy + (p.second * scale).toFloat()

/** Return rowY for a given row in the grid layout (canvas px). */
private fun rowYForLayout(gridTop: Float, g: BrickDrawGeom, ph: Float, r: Int): Float =
    gridTop + (r - g.minRow) * ph

/**
 * Front view shifts by lead columns, while rear view mirrors. With totalCols 6, lead 1, column 0
 * and span 2, the rear view gives column 3 and the front view column 1.
 */
private fun colXForLayout(lead: Int, x: Float, viewFromRear: Boolean, g: BrickDrawGeom, pw: Float, col: Int, span: Int): Float =
    x + (if (viewFromRear) g.totalCols - (col + lead) - span else col + lead) * pw

/**
 * Compute absolute processor number for a specific coordinate position within a chain config.
 *
 * @param backupOwnNumber  When false, indices at or beyond [numberingBaseOffset] are counted
 *   relative to that base.
 */
private fun processorNumberAt(
    backupOwnNumber: Boolean,
    numberingBaseOffset: Int,
    chainInputKey: String?,
    processorNumberOffset: Int,
    allProcessorConfigs: List<ProcessorConfig>,
    coordIdx: Int,
): Double {
    // With backupOwnNumber false and base 2, index 3 becomes local 1. With offset 4 and no chain
    // key, indices 1 and 3 both give 6.0.
    val localIdx = if (!backupOwnNumber && coordIdx >= numberingBaseOffset)
        coordIdx - numberingBaseOffset else coordIdx
    // A chain key lets effectiveProcessorNumber override the default number from the configs.
    return if (chainInputKey != null)
        effectiveProcessorNumber(
            localIdx + processorNumberOffset + 1,
            chainInputKey, localIdx, allProcessorConfigs
        ).toDouble()
    else (localIdx + processorNumberOffset + 1).toDouble()
}

/**
 * Compute the start point and approach direction for one branch of a Y cable.
 * All coordinates are in canvas px.
 * Returns Pair(startPx, dirUnit) or null if the branch resolves no valid panels.
 */
private fun yCableStartAndDir(
    wallByUUID: Map<UUID, ScreenWall>,
    tiles: List<PdfTile>,
    scale: Float,
    minPosX: Int,
    minPosY: Int,
    contentH: Int,
    branch: List<PanelCoord>,
): Pair<Pair<Float, Float>, Pair<Float, Float>>? {
    // Panels on unknown walls, or off the content height, are skipped.
    val centers = branch.mapNotNull { coord ->
        val wall = wallByUUID[coord.wallID] ?: return@mapNotNull null
        panelCenter(tiles, scale, minPosX, minPosY, contentH, wall, coord.col, coord.row)
    }
    if (centers.isEmpty()) return null
    val start = centers.first()
    // The direction points from the second panel back to the first, away from the chain: a start
    // at (100, 50) with the next panel at (100, 90) gives (0, −1).
    val dir = if (centers.size >= 2) {
        val ddx = start.first - centers[1].first
        val ddy = start.second - centers[1].second
        val len = sqrt(ddx * ddx + ddy * ddy)
        if (len > 0.001f) Pair(ddx / len, ddy / len) else Pair(0f, -1f)
    } else Pair(0f, -1f) // single-panel branch: default upward
    return Pair(start, dir)
}

/**
 * Compute Y-cable geometry for PDF export (all pixel coords).
 * Returns Pair(branchPoints, junctionPx), or null when fewer than two branches resolve.
 *
 * @param panelPxW  Panel pixel width in canvas px (used to scale the junction offset).
 */
private fun yCableLayoutPdf(
    panelPxW: Float,
    wallByUUID: Map<UUID, ScreenWall>,
    tiles: List<PdfTile>,
    scale: Float,
    minPosX: Int,
    minPosY: Int,
    contentH: Int,
    branches: List<List<PanelCoord>>,
): Pair<List<Pair<Float, Float>>, Pair<Float, Float>>? {
    // Branches that resolve no panels are dropped before counting.
    val branchInfos = branches.mapNotNull { branch ->
        yCableStartAndDir(wallByUUID, tiles, scale, minPosX, minPosY, contentH, branch)
    }
    // A Y junction needs at least two branches that resolved.
    if (branchInfos.size < 2) return null
    val junctionOffset = panelPxW * 0.6f
    val n = branchInfos.size.toFloat()
    val meanX = branchInfos.sumOf { it.first.first.toDouble() }.toFloat() / n
    val meanY = branchInfos.sumOf { it.first.second.toDouble() }.toFloat() / n
    val avgDx = branchInfos.sumOf { it.second.first.toDouble() }.toFloat() / n
    val avgDy = branchInfos.sumOf { it.second.second.toDouble() }.toFloat() / n
    // Starts at (100, 50) and (200, 50), both pointing (0, −1), with 40 px panels give a 24 px
    // offset and a junction at (150, 26).
    val junction = Pair(meanX + avgDx * junctionOffset, meanY + avgDy * junctionOffset)
    return Pair(branchInfos.map { it.first }, junction)
}

/**
 * Return the panel-centre pixel position of ([col], [row]) on wall [w], or null if no tile shows
 * the wall or the centre falls outside the content height.
 */
private fun panelCenter(
    tiles: List<PdfTile>,
    scale: Float,
    minPosX: Int,
    minPosY: Int,
    contentH: Int,
    w: ScreenWall,
    col: Int,
    row: Int,
): Pair<Float, Float>? {
    // Prefers the tile showing this column; otherwise any tile of the wall is used.
    val tile = tiles.firstOrNull {
        it.wall.id == w.id && col >= it.startCol && col < it.startCol + it.numCols
    } ?: tiles.firstOrNull { it.wall.id == w.id } ?: return null
    val pw = w.pixelsWide * scale
    val ph = pw * w.panelAspect.toFloat()
    val halfH = ph * 0.5f
    val tileOx = (tile.canvasXPx - tile.wall.manualCanvasOffsetX - minPosX) * scale
    val tileOy = (tile.canvasYPx - tile.wall.manualCanvasOffsetY - minPosY) * scale
    val cx = tileOx + (col - tile.startCol) * pw + pw / 2f
    var y = tileOy
    // Real row heights are summed above the target row, so half rows shift the centre correctly.
    for (r in 0 until row) {
        y += when {
            w.isCompanionRow(r, col) -> halfH
            else -> { val lr = w.logicalRow(r, col) ?: r; if (w.isHalfHeightPanel(lr, col)) halfH else ph }
        }
    }
    val rowH = when {
        w.isCompanionRow(row, col) -> halfH
        else -> { val lr = w.logicalRow(row, col) ?: row; if (w.isHalfHeightPanel(lr, col)) halfH else ph }
    }
    val cy = y + rowH / 2f
    // Only y is checked against the content height; x is not bounded.
    return if (cy >= 0f && cy < contentH) Pair(cx, cy) else null
}

/**
 * Return the panel-centre pixel position for a [PanelCoord], or null if the wall is absent or
 * off-screen.  Thin wrapper around [panelCenter].
 */
private fun panelCenterFor(
    wallById: Map<String, ScreenWall>,
    tiles: List<PdfTile>,
    scale: Float,
    minPosX: Int,
    minPosY: Int,
    contentH: Int,
    c: PanelCoord,
): Pair<Float, Float>? {
    // Walls are looked up by the string form of their id.
    val wall = wallById[c.wallID.toString()] ?: return null
    return panelCenter(tiles, scale, minPosX, minPosY, contentH, wall, c.col, c.row)
}

/**
 * Return (panelW, panelH) in canvas px for the wall at [coord], accounting for companion rows and
 * half-height panels.
 */
private fun panelSizeFor(
    wallById: Map<String, ScreenWall>,
    scale: Float,
    coord: PanelCoord,
): Pair<Float, Float>? {
    // Null when the wall is not in this drawing.
    val wall = wallById[coord.wallID.toString()] ?: return null
    val pw = wall.pixelsWide * scale
    val ph = pw * wall.panelAspect.toFloat()
    val rowH = when {
        wall.isCompanionRow(coord.row, coord.col) -> ph * 0.5f
        else -> {
            val logRow = wall.logicalRow(coord.row, coord.col) ?: coord.row
            if (wall.isHalfHeightPanel(logRow, coord.col)) ph * 0.5f else ph
        }
    }
    return pw to rowH
}

/**
 * Stamp a semi-transparent [argb] overlay over the panel at [coord] and return the panel-centre
 * pixel position, or null if the panel is off-screen.
 * Only the 0xRRGGBB part of [argb] is used; the alpha is always set to 0xA0 (≈ 62 %).
 */
private fun drawPanelOverlay(
    wallByUUID: Map<UUID, ScreenWall>,
    tiles: List<PdfTile>,
    scale: Float,
    minPosX: Int,
    minPosY: Int,
    ov: Paint,
    canvas: Canvas,
    contentH: Int,
    coord: PanelCoord,
    argb: Int,
): Pair<Float, Float>? {
    // Null when the wall is not in this drawing; nothing is painted then.
    val w = wallByUUID[coord.wallID] ?: return null
    val tile = tiles.firstOrNull {
        it.wall.id == w.id && coord.col >= it.startCol && coord.col < it.startCol + it.numCols
    } ?: tiles.firstOrNull { it.wall.id == w.id } ?: return null
    val pw = w.pixelsWide * scale
    val ph = pw * w.panelAspect.toFloat()
    val halfH = ph * 0.5f
    val tileOx = (tile.canvasXPx - tile.wall.manualCanvasOffsetX - minPosX) * scale
    val tileOy = (tile.canvasYPx - tile.wall.manualCanvasOffsetY - minPosY) * scale
    val x = tileOx + (coord.col - tile.startCol) * pw
    var y = tileOy
    for (r in 0 until coord.row) {
        y += when {
            w.isCompanionRow(r, coord.col) -> halfH
            else -> { val lr = w.logicalRow(r, coord.col) ?: r; if (w.isHalfHeightPanel(lr, coord.col)) halfH else ph }
        }
    }
    val rowH = when {
        w.isCompanionRow(coord.row, coord.col) -> halfH
        else -> { val lr = w.logicalRow(coord.row, coord.col) ?: coord.row; if (w.isHalfHeightPanel(lr, coord.col)) halfH else ph }
    }
    // Slight inset so the colour tint doesn't bleed into adjacent panels.
    ov.color = (argb and 0xFFFFFF) or (0xA0 shl 24)
    canvas.drawRect(Rect.makeXYWH(x + 1f, y + 1f, pw - 2f, rowH - 2f), ov)
    // The centre comes from panelCenter, so the overlay may be painted while null is returned for
    // a panel below the content height.
    return panelCenter(tiles, scale, minPosX, minPosY, contentH, w, coord.col, coord.row)
}

/**
 * One drawn slice of a wall: its origin in canvas pixels and the run of panel columns it shows. A
 * split wall yields several tiles that share the same wall.
 */
private data class PdfTile(
    val wall: ScreenWall,
    val canvasXPx: Int,
    val canvasYPx: Int,
    val startCol: Int,
    val numCols: Int,
)

/**
 * Geometry shared by the brick-frame height and drawing functions; barThick is band − 3, so 5 pt
 * with the 8 pt band.
 */
private class BrickDrawGeom(
  val layout: List<BrickFrameSystem.Placement>,
  val minRow: Int,
  val maxRow: Int,
  val scale: Float,
  val band: Float,
  val totalCols: Int,
) { val barThick: Float get() = band - 3f }

/**
 * Page event handler that draws the footer on every page as the page ends.
 */
private class FooterEvents(private val projectName: String, private val version: Int) : PdfPageEventHelper() {
    /**
     * Footer text uses 7 pt grey standard-font text.
     */
    private val fSmall = FontFactory.getFont(FontFactory.HELVETICA, 7f, java.awt.Color(0x99, 0x99, 0x99))

    /**
     * The footer icon is read from the classpath once; a missing resource or a read failure leaves
     * it null and the footer is drawn without it.
     */
    private val appIcon: ByteArray? by lazy {
        runCatching { ClassLoader.getSystemClassLoader().getResourceAsStream("app_icon.png")?.use { it.readBytes() } }.getOrNull()
    }

    override fun onEndPage(writer: PdfWriter, document: Document) {
        val cb     = writer.directContent
        val rect   = document.pageSize
        val margin = 40f
        // The rule sits 28 pt above the page bottom and the text 10 pt below the rule.
        val lineY  = rect.bottom + 28f
        val textY  = lineY - 10f
        val logoH  = 14f  // display size in pts

        // Horizontal rule
        cb.saveState()
        cb.setColorStroke(java.awt.Color(0xDD, 0xDD, 0xDD))
        cb.setLineWidth(0.5f)
        cb.moveTo(rect.left + margin, lineY)
        cb.lineTo(rect.right - margin, lineY)
        cb.stroke()

        // Right logo
        val icon = appIcon
        // Failures placing the icon are ignored so the footer text is still drawn.
        if (icon != null) {
            runCatching {
                val img = com.lowagie.text.Image.getInstance(icon)
                img.setAbsolutePosition(rect.right - margin - logoH, textY - (logoH - 7) / 2)
                img.scaleAbsolute(logoH, logoH)
                cb.addImage(img)
            }
        }
        cb.restoreState()

        // Same rule as the header: a version below 1 shows no tag.
        val vStr = if (version >= 1) " · v$version" else ""
        ColumnText.showTextAligned(cb, Element.ALIGN_LEFT,  Phrase("$projectName$vStr", fSmall),
            rect.left + margin, textY, 0f)
        // The page number is right-aligned to the left of the 14 pt icon plus a 4 pt gap.
        ColumnText.showTextAligned(cb, Element.ALIGN_RIGHT, Phrase("Page ${writer.pageNumber}", fSmall),
            rect.right - margin - logoH - 4f, textY, 0f)
    }
}

/** Grid row label for an evenly split zone: "P{n} {width}×{height}". */
private fun gridRowFirstLabel(combinedW: Int, zones: Int, combinedH: Int, zoneNumber: Int): String =
    "P$zoneNumber ${combinedW / zones}×$combinedH"

/** Grid row label for a zone spanning bounds[i]..bounds[i + 1] panel columns. */
private fun gridRowLabel(bounds: List<Int>, primary: ScreenWall, combinedH: Int, i: Int): String {
    // Bounds [0, 4, 10] at 128 px give "P2 768×h" for zone index 1.
    val cols = bounds[i + 1] - bounds[i]
    return "P${i + 1} ${cols * primary.pixelsWide}×$combinedH"
}

/** Rounded weight number, converted from lbs to kg when metric; no thousands separator. */
private fun formatWeightNumber(useMetric: Boolean, lbs: Double): String =
    if (useMetric) (lbs * 0.453592).roundToInt().toString()
    else lbs.roundToInt().toString()

/**
 * The unit is appended without a space: 1000 lbs in metric shows as "454kg".
 */
private fun formatWeight(wtUnit: String, useMetric: Boolean, lbs: Double): String =
    formatWeightNumber(useMetric, lbs) + wtUnit

/** Column header row of the weight breakdown table: the screen name, then five weight columns. */
private fun drawBreakdownHeader(
    cv: PDFCanvas,
    bTblL: Float, bTblW: Float, bHdrH: Float,
    bNameColW: Float, bDataColW: Float, hdrGray: Color,
) {
    cv.fillRect(bTblL, cv.pen, bTblW, bHdrH, 0.90f)
    listOf("SCREEN", "PANELS", "RIGGING", "CABLES", "BALLAST", "TOTAL").forEachIndexed { ci, hdr ->
        val hx = if (ci == 0) bTblL + 4 else bTblL + bNameColW + (ci - 1) * bDataColW + 4
        cv.label(hdr, hx, cv.pen + 4, 6.5f, bold = true, color = hdrGray)
    }
    // The pen moves past the header so rows start right below it.
    cv.pen += bHdrH
}

/** Phase prefix plus its rounded-up amps right-aligned at phaseNumRight, or a dash when there is no load. */
private fun drawPhaseLine(
    cv: PDFCanvas,
    phaseStartX: Float, phaseAmpsForCard: Map<PowerPhase, Double>, phaseFont: BaseFont,
    phaseNumRight: Float, prefix: String, p: PowerPhase, y: Float, color: Color,
) {
    // Trailing spaces in the prefix match the width measured for the prefix column.
    cv.label("$prefix  ", phaseStartX, y, 11f, bold = true, color = color)
    val amps = phaseAmpsForCard[p] ?: 0.0
    // No load shows a dash right-aligned at the number edge, with no "A".
    if (amps <= 0) {
        val w = phaseFont.getWidthPoint("—", 11f)
        cv.label("—", phaseNumRight - w, y, 11f, bold = true, color = color)
        return
    }
    // Amps round up, so 7.2 becomes 8.
    val s = "${kotlin.math.ceil(amps).toInt()}"
    val sw = phaseFont.getWidthPoint(s, 11f)
    cv.label(s, phaseNumRight - sw, y, 11f, bold = true, color = color)
    // The "A" sits 2 pt past the aligned right edge and 4 pt lower.
    cv.label("A", phaseNumRight + 2f, y + 4f, 8f, bold = true, color = color)
}

/**
 * Key that groups walls into product mix cards.
 */
private fun ScreenWall.mixFamily(): String = when (product) {
    // Custom / projector use the wall's product label instead of the product family.
    ProductType.CUSTOM, ProductType.PROJECTOR -> productDisplayName
    else -> product.family
}
