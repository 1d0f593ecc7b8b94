package com.lorlanix.ui.exports

import com.lowagie.text.Document
import com.lowagie.text.PageSize
import com.lowagie.text.pdf.BaseFont
import com.lowagie.text.pdf.PdfWriter
import com.lorlanix.gear.GearExportLists
import com.lorlanix.models.CurveMode
import com.lorlanix.models.FixtureKind
import com.lorlanix.models.PowerPhase
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProcessorUnit
import com.lorlanix.models.ProductType
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.activeFixtures
import com.lorlanix.models.rounded1
import com.lorlanix.models.deriveProcessorUnits
import com.lorlanix.models.defaultProcessorIps
import com.lorlanix.models.handAssignedPortLabels
import com.lorlanix.persistence.DesktopInventoryStore
import com.lorlanix.routing.WiringAutoRouter
import com.lorlanix.ui.screenDisplayName
import java.awt.Color
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.ceil
import kotlin.jvm.internal.Ref
import org.jetbrains.skia.Image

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
    val doc = Document(PageSize.LETTER, 40f, 40f, 40f, 40f)
    val out = FileOutputStream(file)
    val writer = PdfWriter.getInstance(doc, out)
    // Footer on every page, with the version.
    writer.pageEvent = FooterEvents(store.projectName.value, version)
    doc.open()
    val cv = PDFCanvas(writer, doc)

    // Stats read allScopedWalls. Empty placeholders carry no power, so filter them out.
    val statsWalls = allScopedWalls.filter { !it.isEmpty }
    // Breakout exports compute stats with no processor configs.
    val breakoutProcessorConfigs = if (isBreakout) emptyList() else store.processorConfigs.value
    val stats = computeSummaryStats(
        statsWalls,
        store.powerStandard.value,
        breakoutProcessorConfigs
    )

    // Header: project logo on the left (when set), project name + date to its right.
    val headerH = 44f
    var nameX = cv.left
    if (logoPngBytes != null) {
        // Any failure while decoding or drawing the logo is swallowed, and nameX stays at the left
        // margin.
        runCatching {
            // Logo size comes from the original PNG (before shadow) so the drawn
            // footprint does not depend on the shadow padding.
            val orig = runCatching { Image.makeFromEncoded(logoPngBytes) }.getOrNull()
            val S = 4
            val padPx = S * 3  // extra pixel padding around shadow
            val fitted = pdfLogoWithShadow(logoPngBytes, S) ?: logoPngBytes
            val img = com.lowagie.text.Image.getInstance(fitted)
            val logoH = 30f
            // Aspect comes from the original PNG when it decodes. Otherwise it falls back to the
            // shadow-padded image, whose padding skews it slightly.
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
            nameX = cv.left + logoW + 12
            orig?.close()
        }
    }
    cv.label(store.projectName.value, nameX, cv.pen + 5, 17f, bold = true)
    cv.label(
        "Generated " + SimpleDateFormat("MMM d, yyyy").format(Date()),
        nameX, cv.pen + 28, 7.5f, color = Color.GRAY
    )
    // A version below 1 shows no tag.
    val vTag = if (version >= 1) "  \u00b7  v$version" else ""
    // Right-aligned title tag and optional subtitle
    cv.labelRight("LED FACT SHEET$vTag", cv.left + cv.contentW, cv.pen + 14, 8.5f, bold = true, color = Color.GRAY)
    if (pdfSubtitle != null) {
        cv.labelRight(pdfSubtitle, cv.left + cv.contentW, cv.pen + 28, 8f, color = Color.GRAY)
    }
    cv.pen += headerH
    cv.gap(8f)
    cv.hLine()
    cv.gap(10f)

    // ── Project Overview stat cards ───────────────────────────────
    // Up to 4 cards in a row: Screens, Processors, Panels (when any), Signal Ports.
    cv.line("PROJECT OVERVIEW", size = 6.5f, bold = true, color = Color.GRAY)
    cv.gap(6f)
    val ledWallsPdf = walls.filter { !it.isProjector }
    // Projectors are counted across every non-empty wall in scope, while panel totals use only the
    // active walls.
    val projectorWallsPdf = statsWalls.filter { it.isProjector }
    val totalPanels = ledWallsPdf.sumOf { it.totalPanelCount }   // LED panels only
    val statGap = 6f
    // There are always four column slots. When the Panels card is omitted, three cards leave the
    // fourth slot empty. At a 532pt content width each cell is (532 − 18) / 4 = 128.5pt.
    val statCellW = (cv.contentW - 3 * statGap) / 4   // always 4 columns
    val statCellH = 52f
    val statY = cv.pen
    data class Stat(val label: String, val value: String, val unit: String)
    val statsRow1 = buildList {
        add(Stat("Screens", stats.logicalScreenCount.toString(), "screens"))
        /**
         * Each projector wall in scope counts as one processor on top of the LED processors.
         */
        val pGroupCount = stats.totalProcessors + projectorWallsPdf.size
        add(Stat("Processors", pGroupCount.toString(), "units"))
        if (totalPanels > 0) add(Stat("Panels", totalPanels.toString(), "panels"))
        /**
         * With no active LED walls, ports show "-" rather than 0.
         */
        add(Stat("Signal Ports", if (ledWallsPdf.isNotEmpty()) stats.totalSignalPorts.toString() else "-", "total ports"))
    }
    // At most four cards are drawn.
    statsRow1.take(4).forEachIndexed { i, s ->
        val sx = cv.left + i * (statCellW + statGap)
        cv.fillRect(sx, statY, statCellW, statCellH)
        cv.strokeRect(sx, statY, statCellW, statCellH)
        cv.label(s.label.uppercase(), sx + 6, statY + 5, 6f, bold = true, color = Color.GRAY)
        cv.label(s.value, sx + 6, statY + 14, 14f, bold = true, clip = true)
        cv.label(s.unit, sx + 6, statY + 32, 6.5f, color = Color.DARK_GRAY)
    }
    cv.pen = statY + statCellH + 5
    // Row 2: Power card + Weight card side-by-side
    val halfW = (cv.contentW - statGap) / 2
    val cardY2 = cv.pen

    // Weight
    val wtUnit = if (useMetric) "kg" else "lbs"
    val allWalls = store.walls.value
    val activePmSnap = DesktopInventoryStore.shared.activeInventory
    // This is null without an active inventory. Otherwise the first custom item whose screen name
    // matches, ignoring case, wins.
    val wtGearLookup = activePmSnap?.let { pm ->
        { name: String ->
            pm.active.firstOrNull {
                it.isCustom && it.screenName.equals(name, ignoreCase = true)
            }
        }
    }
    // These rows feed both the weight card total and the breakdown table, so the two cannot
    // disagree.
    val wtRows = GearExportLists.unitWeights(store, allScopedWalls, allWalls, wtGearLookup)
    // Screen groups for the summary grid and the wiring pages.
    val wallGroups = buildSummaryGroups(allScopedWalls)
    // Weight card height = 7 + 10 + 20 + 7 = 44pt. Power card height = 7 + 10 + 39 + 7 = 63pt, or
    // 68pt with the mixed-voltage 120V row. Both cards use the larger height.
    val _weightLetterCardPadV = 7f; val _weightLetterCardH = _weightLetterCardPadV + 10 + 20 + _weightLetterCardPadV
    // Power card height: pad + label row + number rows + pad, plus extra room when mixed voltage
    val _isMixedVolt = stats.hasMixedVoltage
    val _has120 = stats.totalSinglePhaseAmpsAdjusted > 0
    // Under mixed voltage the per-phase figures come from the mixed-adjusted map.
    val _amps240LTR = if (_isMixedVolt) stats.phaseAmpsMixedAdjusted else stats.phaseAmpsAdjusted
    // The extra 5pt is added only when voltages are mixed and some single-phase load exists.
    val _fatPwrLTR = if (_isMixedVolt && _has120) 5f else 0f
    val _pwrCardH = _weightLetterCardPadV + 10 + 39 + _weightLetterCardPadV + _fatPwrLTR
    val localCardH = maxOf(_pwrCardH, _weightLetterCardH)

    // Power
    val cardX = cv.left
    cv.fillRect(cardX, cardY2, halfW, localCardH)
    cv.strokeRect(cardX, cardY2, halfW, localCardH)
    var cy2 = cardY2 + _weightLetterCardPadV
    cv.label("POWER", cardX + 6, cy2, 6f, bold = true, color = Color.GRAY)
    cy2 += 10f
    // Three columns: watts | amps + voltage | per-phase amps
    val _hf6 = BaseFont.createFont(BaseFont.HELVETICA, "Cp1252", false)
    val _hfBold6 = BaseFont.createFont(BaseFont.HELVETICA_BOLD, "Cp1252", false)
    val _monoL = BaseFont.createFont(BaseFont.COURIER_BOLD, "Cp1252", false)
    val _psLTR = store.powerStandard.value
    cv.label(stats.totalPowerWattsAdjusted.toInt().toString(), cardX + 6, cy2, 16f, bold = true, clip = true)
    // "W" sits 2pt after the watt number.
    val _wNumW6 = _monoL.getWidthPoint(stats.totalPowerWattsAdjusted.toInt().toString(), 16f)
    cv.label("W", cardX + 6 + _wNumW6 + 2, cy2 + 5f, 9f, bold = true)
    val _anyAdj6 = statsWalls.any { !it.isProjector && it.brightnessPercent < 100 }
    cv.label("@ ${if (_anyAdj6) "adj." else "100%"}", cardX + 6, cy2 + 18f, 6f, color = Color.GRAY)
    // Amps: number centered in the card, "A" 2pt after it.
    val _aCtr6 = cardX + halfW / 2f
    // Amps are rounded up, so 12.1A shows as 13, while watts are truncated.
    val _aTxt6 = "${ceil(stats.totalPowerAmpsAdjusted).toInt()}"
    val _aNumW6 = _monoL.getWidthPoint(_aTxt6, 14f)
    val _aX6 = _aCtr6 - _aNumW6 / 2f
    cv.label(_aTxt6, _aX6, cy2, 14f, bold = true, clip = true)
    cv.label("A", _aX6 + _aNumW6 + 2, cy2 + 4f, 8f, bold = true, color = Color.DARK_GRAY)
    val _vSpec6 = "${_psLTR.lineVoltage.toInt()}V \u00b7 ${if (_psLTR.isThreePhase) "3\u03c6" else "1\u03c6"}"
    val _vSpecW6 = _hf6.getWidthPoint(_vSpec6, 7f)
    cv.label(_vSpec6, _aCtr6 - _vSpecW6 / 2f, cy2 + 14f, 7f, color = Color.DARK_GRAY)
    if (_fatPwrLTR > 0f) {
        // Single-phase 120V amps on their own row below
        val _a120CyLTR = cy2 + 14f + 12f
        val _a120TxtLTR = "${stats.totalSinglePhaseAmpsAdjusted.toInt()}"
        val _a120NumWLTR = _monoL.getWidthPoint(_a120TxtLTR, 14f)
        val _a120XLTR = _aCtr6 - _a120NumWLTR / 2f
        cv.label(_a120TxtLTR, _a120XLTR, _a120CyLTR, 14f, bold = true, clip = true)
        cv.label("A", _a120XLTR + _a120NumWLTR + 2, _a120CyLTR + 4f, 8f, bold = true, color = Color(120, 144, 160))
        val _v120TxtLTR = "120V \u00b7 1\u03c6"
        val _v120WLTR = _hf6.getWidthPoint(_v120TxtLTR, 7f)
        cv.label(_v120TxtLTR, _aCtr6 - _v120WLTR / 2f, _a120CyLTR + 14f, 7f, color = Color(120, 144, 160))
    }
    // Per-phase amps at the right edge of the card: indicator, right-aligned number, "A".
    val _pfRight = cardX + halfW - 6f
    val _prefW6r = _hfBold6.getWidthPoint("L1  ", 11f)   // letter column before the number
    val _suffW6r = _hfBold6.getWidthPoint("A", 8f)         // trailing "A"
    val _phAmpKeysLTR = if (_psLTR.isThreePhase) listOf(PowerPhase.X, PowerPhase.Y, PowerPhase.Z) else listOf(PowerPhase.X)
    // The widest per-phase number sets the column, so the L1 to L3 amps right-align. A missing,
    // zero or negative phase shows "-".
    val _maxNumW6r = _phAmpKeysLTR.maxOf { p ->
        val a = _amps240LTR[p] ?: 0.0
        _hfBold6.getWidthPoint(if (a <= 0.0) "-" else "${ceil(a).toInt()}", 11f)
    }
    // The indicator's left edge is the right edge minus the prefix, the widest number, the "A" and
    // a 2pt gap.
    val _pfX6 = _pfRight - (_prefW6r + _maxNumW6r + _suffW6r + 2)   // indicator left edge
    val _pfNumR6 = _pfX6 + _prefW6r + _maxNumW6r                    // amps right edge (aligned)
    val _pfLH6 = 13f
    val _pfBlockH2 = 39f   // band for up to 3 rows (L1 L2 L3)
    // The rows are centred in the 39pt band. Three phases start at offset 0, and a single phase at
    // (39 − 13) / 2 = 13.
    val _pfY6 = cy2 + (_pfBlockH2 - _phAmpKeysLTR.size * _pfLH6) / 2f
    val _l1c6 = Color(229, 57, 53); val _l2c6 = Color(200, 158, 0); val _l3c6 = Color(30, 136, 229)
    if (_psLTR.isThreePhase) {
        buildPdfDrawPhaseLine(cv, _pfX6, _amps240LTR, _hfBold6, _pfNumR6, "L1", PowerPhase.X, _pfY6,        _l1c6)
        buildPdfDrawPhaseLine(cv, _pfX6, _amps240LTR, _hfBold6, _pfNumR6, "L2", PowerPhase.Y, _pfY6 + _pfLH6, _l2c6)
        buildPdfDrawPhaseLine(cv, _pfX6, _amps240LTR, _hfBold6, _pfNumR6, "L3", PowerPhase.Z, _pfY6 + _pfLH6 * 2, _l3c6)
    } else {
        buildPdfDrawPhaseLine(cv, _pfX6, _amps240LTR, _hfBold6, _pfNumR6, "L1", PowerPhase.X, _pfY6, _l1c6)
    }
    cy2 += maxOf(18f + if (_fatPwrLTR > 0f) 8f + 18f else 0f, _pfBlockH2)

    // Weight card on the right, same top and height as the power card
    val wtCardX = cv.left + halfW + statGap
    cv.fillRect(wtCardX, cardY2, halfW, localCardH)
    cv.strokeRect(wtCardX, cardY2, halfW, localCardH)
    var wy2 = cardY2 + _weightLetterCardPadV
    cv.label("WEIGHT", wtCardX + 6, wy2, 6f, bold = true, color = Color.GRAY)
    val _wTotal2 = wtRows.sumOf { it.total }
    val _wNumStr2 = buildPdfWtNumFmt(useMetric, _wTotal2)
    cv.label(_wNumStr2, wtCardX + 6, wy2 + 10f, 16f, bold = true, clip = true)
    // Unit sits 2pt after the number.
    val _wNumW2 = _monoL.getWidthPoint(_wNumStr2, 16f)
    cv.label(wtUnit, wtCardX + 6 + _wNumW2 + 2, wy2 + 15f, 9f, bold = true)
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
    val _bRowH  = 13f
    val _bHdrH  = 15f
    val _bTblL  = cv.left
    val _bTblW  = cv.contentW
    // The name column takes 34% of the width, and panels, rigging, cables, ballast and total share
    // the rest. At 532pt that is 180.9pt for the name and 70.2pt per data column.
    val _bNameW = _bTblW * 0.34f
    val _bDataW = (_bTblW - _bNameW) / 5f
    val red = Color(0xC6, 0x28, 0x28)
    // Room for the header plus two rows is reserved so the header is never left alone at a page
    // foot.
    cv.checkBreak(_bHdrH + _bRowH * 2)
    cv.line("WEIGHT BREAKDOWN", size = 6.5f, bold = true, color = Color.GRAY)
    cv.gap(6f)
    buildPdfDrawBreakdownHeader(cv, _bTblL, _bTblW, _bHdrH, _bNameW, _bDataW, hdrGray)
    wtRows.forEachIndexed { ri, sc ->
        if (cv.remaining < _bRowH + 30f) {
            cv.newPage()
            cv.line("WEIGHT BREAKDOWN (cont.)", size = 6.5f, bold = true, color = Color.GRAY)
            cv.gap(6f)
            buildPdfDrawBreakdownHeader(cv, _bTblL, _bTblW, _bHdrH, _bNameW, _bDataW, hdrGray)
        }
        cv.fillRect(_bTblL, cv.pen, _bTblW, _bRowH, shade = if (ri % 2 == 0) 1f else 0.955f)
        cv.label(sc.title, _bTblL + 4, cv.pen + 3, 7f)
        // Red under-ballasted suggestion, inline after the screen name (same row);
        // the name width is estimated from its character count.
        if (sc.underBallasted) {
            cv.label(
                "suggested " + buildPdfWtFmt(wtUnit, useMetric, sc.requiredBallast),
                _bTblL + 4 + sc.title.length * 7f * 0.56f + 6f, cv.pen + 3.6f, 6f, color = red
            )
        }
        cv.label(buildPdfWtFmt(wtUnit, useMetric, sc.panels),   _bTblL +  _bNameW + 0 * _bDataW + 4, cv.pen + 3, 7f, clip = true)
        cv.label(buildPdfWtFmt(wtUnit, useMetric, sc.rigging),  _bTblL +  _bNameW + 1 * _bDataW + 4, cv.pen + 3, 7f, clip = true)
        cv.label(buildPdfWtFmt(wtUnit, useMetric, sc.cables),   _bTblL +  _bNameW + 2 * _bDataW + 4, cv.pen + 3, 7f, clip = true)
        // The ballast cell shows "-" when there is neither ballast nor a requirement. " *" marks
        // an under-ballasted screen.
        val bStr = if (sc.ballast > 0 || sc.requiredBallast > 0) buildPdfWtFmt(wtUnit, useMetric, sc.ballast) + (if (sc.underBallasted) " *" else "") else "-"
        cv.label(bStr, _bTblL +  _bNameW + 3 * _bDataW + 4, cv.pen + 3, 7f, color = if (sc.underBallasted) red else Color.BLACK, clip = true)
        cv.label(buildPdfWtFmt(wtUnit, useMetric, sc.total),    _bTblL +  _bNameW + 4 * _bDataW + 4, cv.pen + 3, 7f, bold = true, clip = true)
        cv.pen += _bRowH
    }
    // Project totals row
    cv.fillRect(_bTblL, cv.pen, _bTblW, _bRowH, shade = 0.88f)
    cv.label("PROJECT", _bTblL + 4, cv.pen + 3, 7f, bold = true)
    listOf(
        wtRows.sumOf { it.panels },
        wtRows.sumOf { it.rigging },
        wtRows.sumOf { it.cables },
        wtRows.sumOf { it.ballast },
        wtRows.sumOf { it.total }
    ).forEachIndexed { ci, v ->
        cv.label(buildPdfWtFmt(wtUnit, useMetric, v), _bTblL + _bNameW + ci * _bDataW + 4, cv.pen + 3, 7f, bold = true, clip = true)
    }
    cv.pen += _bRowH
    val anyBallast = wtRows.any { it.ballast > 0 || it.requiredBallast > 0 }
    if (anyBallast) {
        cv.gap(4f)
        cv.line("Ballast: the bags on the gear list. Suggested per ground stack", size = 6f, color = Color.GRAY)
        cv.line(
            "(2.56 psf sideways up to 4 m, 1.28 psf above, front + back). Indoor only; outdoor needs a structural engineer.",
            size = 6f, color = Color.GRAY
        )
        val supportWarns = wtRows.flatMap { it.supportWarnings }
        supportWarns.forEach { cv.line("! $it", size = 6f, color = red) }
    }
    cv.gap(10f)
    cv.hLine()
    cv.gap(10f)

    // Product mix
    cv.checkBreak(55f)
    cv.line("PRODUCT MIX", size = 6.5f, bold = true, color = Color.GRAY)
    cv.gap(6f)
    val mixWalls = ledWallsPdf.filter { !it.isEmpty }   // empty walls carry no product
    data class MixType(val label: String, val count: Int)
    data class MixEntry(val name: String, val screens: Int, val panels: Int, val types: List<MixType>)
    val mix = mixWalls
        .groupBy { buildPdfMixFamily(it) }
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
            // Screens are counted as distinct wall ids within the family.
            MixEntry(family, fw.map { w -> w.id.toString() }.toSet().size, fw.sumOf { w -> w.totalPanelCount }, types)
        }.sortedByDescending { it.panels }
    if (mix.isNotEmpty()) {
        data class MixCard(val name: String, val nameW: Float, val panels: String, val typeStr: String, val screens: String, val w: Float)
        val pGap = 6f
        val tHelv = BaseFont.createFont(BaseFont.HELVETICA, "Cp1252", false)
        val tBold = BaseFont.createFont(BaseFont.HELVETICA_BOLD, "Cp1252", false)
        // One card height is used for all cards so rows line up. The type line appears only for
        // entries with more than one type.
        val hasTypes = mix.any { it.types.size > 1 }
        val pCellH = if (hasTypes) 46f else 34f
        val mixCards = mix.map { entry ->
            val pStr = "${entry.panels} panels"
            val sStr = "${entry.screens} screen${if (entry.screens != 1) "s" else ""}"
            val tStr = if (entry.types.size > 1) entry.types.joinToString("   ") { t -> "${t.label} ${t.count}" } else ""
            val nW = tBold.getWidthPoint(entry.name, 8f)
            val pW = tHelv.getWidthPoint(pStr, 7f)
            val tW = if (tStr.isNotEmpty()) tHelv.getWidthPoint(tStr, 6.5f) else 0f
            val sW = tHelv.getWidthPoint(sStr, 7f)
            // The card width is the widest of name + 8 + panel text, the type line and the screen
            // line, plus 12pt padding, capped at the content width.
            MixCard(entry.name, nW, pStr, tStr, sStr, minOf(cv.contentW, maxOf(nW + 8f + pW, tW, sW) + 12f))
        }
        var pcX = cv.left
        var pcY = cv.pen
        for (pc in mixCards) {
            // A card wraps when it overshoots the right edge by more than 0.5pt, but never while
            // it is first in its row, so an over-wide card still gets placed.
            if (pcX > cv.left && pcX + pc.w > cv.left + cv.contentW + 0.5f) {
                pcX = cv.left
                pcY += pCellH + 5f
            }
            cv.fillRect(pcX, pcY, pc.w, pCellH)
            cv.strokeRect(pcX, pcY, pc.w, pCellH)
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
        val cellW   = (cv.contentW - gridGap) / 2
        activeGroups.chunked(2).forEachIndexed { idx, pair ->
            buildPdfRenderGridRow(cv, labelH, cellW, gridGap, allWalls, useMetric, pair, idx == 0)
        }
    }

    // ── Curved Screens: plan view (top-down silhouette) + data summary ───────
    // A top-down view shows concave vs convex and each angle, followed by the
    // sweep / radius / developed / chord / depth data.
    val curvedWalls = allWalls.filter { !it.isEmpty && !it.isProjector && it.isCurved }
    if (curvedWalls.isNotEmpty()) {
        cv.checkBreak(106f)
        cv.line("CURVED SCREENS: PLAN VIEW (top-down)", size = 6.5f, bold = true, color = Color.GRAY)
        cv.gap(8f)
        val planW = 150f; val planH = 78f; val tgap = 12f
        val angler = BaseFont.createFont(BaseFont.COURIER, "Cp1252", false)
        for (w in curvedWalls) {
            // A wall that reports isCurved is expected to carry curveGeometry; a null here throws.
            val g = w.curveGeometry!!
            val px = cv.left
            val tx = px + planW + tgap
            val kind = if (w.curveModeResolved == CurveMode.INTRA_PANEL) "Edges" else "Seams"
            val angles = w.curveAngles
            val intra = w.curveModeResolved == CurveMode.INTRA_PANEL

            // One entry per display line; header=true = grey (structural).
            data class ARow(val text: String, val header: Boolean)

            // Long arrays wrap at the text column width and each wrapped block
            // repeats the index header. Each column is cw characters wide.
            val angleRows = if (angles.distinct().size == 1) {
                listOf(ARow("$kind (L→R): ${angles.size} × ${angles.first().rounded1}°", false))
            } else {
                val strs    = angles.map { "${it.rounded1}°" }
                // The column width is the longest angle string, at least 3, plus one space. For
                // example, "12.5°" gives cw 6.
                val cw      = maxOf(strs.maxOf { it.length }, 3) + 1  // one space between columns
                val Fsa     = 7.5f
                // Courier is monospaced, so the width of "0" measures every character. At 7.5pt
                // that is 4.5pt. The 0.1 floor keeps the divisions below from dividing by zero.
                val charW   = angler.getWidthPoint("0", Fsa).coerceAtLeast(0.1f)
                val xRight  = cv.left + cv.contentW
                val wrapW   = xRight - tx  // max text-block width in PDF points
                val rows    = mutableListOf<ARow>()
                if (intra) {
                    // Intra-panel: one column per panel, two edge angles each
                    val pStart  = "Panel ".padEnd(6)
                    // Panels = ⌈edges/2⌉. For example, 7 edges give 4 panels, and the last panel
                    // shows a single angle.
                    val neCount = (strs.size + 1) / 2  // panels = ⌈edges/2⌉
                    // Panels per wrapped block count each panel as two cw-wide cells and never
                    // drop below 1, so the loop always advances. For example, wrapW 300, cw 6 and
                    // charW 4.5 give (300 − 27) / 54 = 5 panels.
                    val mWe     = maxOf(1, ((wrapW - pStart.length * charW) / (2 * cw * charW)).toInt())
                    for (ws in 0 until neCount step mWe) {
                        val es = ws until minOf(ws + mWe, neCount)
                        rows += ARow(pStart + es.joinToString("") { "#${it + 1}".padEnd(cw) }, true)
                        rows += ARow(" ".repeat(pStart.length) + es.joinToString("") { "↑".padEnd(cw) }, true)
                        rows += ARow(" ".repeat(pStart.length) + es.joinToString("") { ei ->
                            listOf(strs.getOrNull(2 * ei), strs.getOrNull(2 * ei + 1))
                                .filterNotNull().joinToString("+") { s -> s.padEnd(cw) }
                        }, false)
                    }
                } else {
                    // Seams: one column per seam
                    val pStart = "Seam ".padEnd(6)
                    // Seams per wrapped block are never fewer than 1. With wrapW 300, cw 6 and
                    // charW 4.5 this gives (300 − 27) / 27 = 10 seams.
                    val mWe    = maxOf(1, ((wrapW - pStart.length * charW) / (cw * charW)).toInt())
                    for (ws in strs.indices step mWe) {
                        val es = ws until minOf(ws + mWe, strs.size)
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
            val footRelY   = ty0 + angleRows.size * rowH + footGap
            // The card is at least as tall as the plan view. With 3 angle rows the footnote sits
            // at 44 + 28.5 + 3 = 75.5, so cardH = 83.5.
            val cardH      = maxOf(planH, footRelY + 8f)
            // The break check runs before pBlockY is captured, so a curve card is never split
            // across pages.
            cv.checkBreak(cardH + 8f)
            val pBlockY = cv.pen
            drawCurvePlan(cv, w, px, pBlockY, planW, planH)
            cv.label(groupDisplayName(listOf(w), allWalls), tx, pBlockY + 3f, 9.5f, bold = true)
            cv.label(
                "Sweep ${g.sweepDeg.rounded1}°" +
                    "    Radius ${g.radiusMM?.let { buildPdfL(useMetric, it) } ?: "-"}",
                tx, pBlockY + 18f, 8f, color = Color.GRAY, clip = true)
            cv.label(
                "Developed ${buildPdfL(useMetric, g.developedWidthMM)}" +
                    "    Chord ${buildPdfL(useMetric, g.chordMM)}" +
                    "    Depth ${buildPdfL(useMetric, g.depthMM)}",
                tx, pBlockY + 31f, 8f, color = Color.GRAY, clip = true)
            angleRows.forEachIndexed { i, row ->
                val rowGray = Color(0x9C, 0x9C, 0x9C)
                val cellGray = Color(0x2E, 0x2E, 0x2E)
                cv.label(row.text, tx, pBlockY + ty0 + i * rowH, 7.5f,
                    color = if (row.header) rowGray else cellGray,
                    clip = true)
            }
            cv.label(
                "Developed = flat panel run you order · Chord = straight-line width · Depth = how far it bows out",
                tx, pBlockY + footRelY, 6.5f, color = Color(138, 109, 59))
            cv.pen = pBlockY + cardH + 8f
        }
        cv.gap(4f)
    }

    // ── Brick Frame Layout ────────────────────────────────────────
    val brickWallsPdf = allScopedWalls.filter {
        !it.isEmpty && it.product == ProductType.CUSTOM &&
            it.customSpec?.brickFrames != null
    }
    if (brickWallsPdf.isNotEmpty()) {
        cv.checkBreak(112f)
        val rearPdf = store.wiringRearView.value
        cv.line(
            "BRICK FRAME LAYOUT (" + (if (rearPdf) "rear" else "front") + " view)",
            size = 6.5f, bold = true, color = Color.GRAY
        )
        cv.gap(8f)
        val bfDrawW = cv.contentW * 0.58f
        val bfDrawH = 210f   // height cap for tall screens
        val bfTx = 14f
        brickWallsPdf.forEach { w ->
            val brick = w.customSpec!!.brickFrames!!
            val flownPdf = w.rigging == RiggingMethod.HANGING
            val counts = brick.countsFor(w.widthPanels, w.heightRows)
            val boxH = brickFrameDrawingHeight(w, brick, bfDrawW, bfDrawH)
            // The block is at least 104pt tall so the text column fits beside a short drawing.
            val blockH = maxOf(boxH, 104f)
            cv.checkBreak(blockH + 10f)
            val blockY = cv.pen
            drawBrickFrameLayout(cv, w, brick, cv.left, blockY, bfDrawW, boxH, rearPdf)
            val txP = cv.left + bfDrawW + bfTx
            // The shared y position is advanced by the rows below, and its final value decides the
            // block height at the end.
            val tyP = Ref.FloatRef()
            tyP.element = blockY + 2f
            buildPdfRow(cv, txP, tyP, groupDisplayName(listOf(w), allWalls), 9.5f, bold = true, clip = false)
            buildPdfRow(cv, txP, tyP,
                "${w.widthPanels} × ${w.heightRows} panels  ·  " +
                    (if (flownPdf) "Flown: top row full" else "Stacked: bottom row full"),
                7.5f, color = Color.GRAY)
            tyP.element += 2f
            buildPdfRow(cv, txP, tyP, "${counts.fullFrames} × ${brick.fullFrameName}", 7.5f)
            if (counts.halfFrames > 0) {
                buildPdfRow(cv, txP, tyP, "${counts.halfFrames} × ${brick.halfFrameName}", 7.5f)
            }
            if (counts.bars > 0) {
                buildPdfRow(cv, txP, tyP, "${counts.bars} × ${brick.barName}", 7.5f)
            }
            if (counts.halfBars > 0) {
                buildPdfRow(cv, txP, tyP, "${counts.halfBars} × ${brick.halfBarName}", 7.5f)
            }
            buildPdfRow(cv, txP, tyP,
                "Frames ${buildPdfWt(useMetric, brick.frameWeightKg(w.widthPanels, w.heightRows))}" +
                    "  ·  Bars ${buildPdfWt(useMetric, brick.barWeightKg(w.widthPanels, w.heightRows))}",
                color = Color.GRAY)
            tyP.element += 3f
            buildPdfRow(cv, txP, tyP, "Blue = 2x2 frame · Amber = 1x2 frame", 6.5f,
                color = Color(138, 109, 59), clip = false)
            buildPdfRow(cv, txP, tyP,
                "Black bar = 2W " + (if (flownPdf) "hanging" else "stacking") + " bar" +
                    (if (counts.halfBars > 0) " · Gray bar = 1W" else ""),
                6.5f, color = Color(138, 109, 59), clip = false)
            // With an odd row count, the half-empty frame row is at the end opposite the full row.
            if (w.heightRows % 2 != 0) {
                buildPdfRow(cv, txP, tyP,
                    "Odd row count: the " + (if (flownPdf) "bottom" else "top") +
                        " frame row is half empty (hatched)",
                    6.5f, color = Color(0xB8, 0x5E, 0x00), clip = false)
            }
            if (w.widthPanels % 2 != 0 && !brick.hasHalfBar) {
                buildPdfRow(cv, txP, tyP,
                    "Odd width: the last bar overhangs one panel",
                    6.5f, color = Color(0xB8, 0x5E, 0x00), clip = false)
            }
            // The pen moves past whichever is taller, the drawing or the text column.
            cv.pen = blockY + maxOf(blockH, tyP.element - blockY) + 10f
        }
        cv.gap(4f)
    }

    // ── Processor cards ───────
    val pwCfgs = store.processorConfigs.value
    val allProcUnits = deriveProcessorUnits(allWalls, pwCfgs)
    val ipDefaults = defaultProcessorIps(allProcUnits)  // address fallback for unconfigured units
    // Backup units get no card of their own.
    val procUnits = allProcUnits.filter { !it.isBackup }.sortedBy { it.number }
    if (procUnits.isNotEmpty()) {
        val showPowerFlags = PngOverlayFlags(false, false, false, false, true, false, false)
        val cGap = 8f
        val cH   = 9.5f   // legend row height
        val cW   = (cv.contentW - cGap) / 2
        // Units sharing a feed root form one tile, sorted by number.
        val unitByKey = procUnits.associateBy { buildPdfUnitKey(it) }
        // Units are grouped by their feed-root key. Tiles are ordered by their lowest unit number,
        // and units within a tile by number.
        val clouds = procUnits
            .groupBy { unit -> buildPdfFeedRootKey(unitByKey, unit) }
            .values.map { it.sortedBy(ProcessorUnit::number) }.sortedBy { it.first().number }

        // Multi-unit tiles take a row of their own; single-unit tiles pack two per row.
        val procRows = mutableListOf<List<List<ProcessorUnit>>>()
        var procScanRow = mutableListOf<List<ProcessorUnit>>()
        for (cloud in clouds) {
            if (cloud.size > 1) {
                if (procScanRow.isNotEmpty()) {
                    procRows += procScanRow.toList()
                    procScanRow = mutableListOf()
                }
                procRows += listOf(cloud)
                continue
            }
            procScanRow += cloud
            if (procScanRow.size == 2) {
                procRows += procScanRow.toList()
                procScanRow = mutableListOf()
            }
        }
        if (procScanRow.isNotEmpty()) procRows += procScanRow.toList()

        procRows.forEachIndexed { idx, row ->
            buildPdfRenderProcRow(
                cv, cW, cH, allWalls, pwCfgs, store, showPowerFlags, cGap,
                ipDefaults, row, idx == 0,
            )
        }
    }

    // ── Wiring pages: one page per wiring group: label + diagrams ──
    // Mirror-mode groups (2+ screens, group.first().groupMirrorMode) render as a
    // side-by-side pair per page (2 members per page). Everything else keeps the
    // one-group-per-page layout.
    val wrPdf = store.wiringRearView.value
    // Pre-compute wiring groups with their display label.
    data class WiringEntry(val displayName: String, val group: List<ScreenWall>)
    val wiringEntries = buildList {
        for (g in wallGroups) {
            // Empty groups and groups led by a projector get no wiring page.
            if (g.isEmpty() || g[0].isProjector) continue
            // Expand parent groups into one entry per sub-group (each processor group)
            val hasSubs = g.any { it.subgroupID != null }
            if (hasSubs) {
                val parentName = groupDisplayName(g, allWalls)
                // Sub-groups are keyed by processorGroupID, falling back to the wall's own id, so
                // walls without a processor group each become their own entry. All of them share
                // the parent's display name.
                val subGroups = g.groupBy { it.processorGroupID?.toString() ?: it.id.toString() }.values
                for (sg in subGroups) {
                    // A sub-group gets a page only if at least one member has signal wiring and
                    // its first wall is not a projector.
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
        // When the first wall has no stored power wiring, the power diagram uses an auto-routed
        // one. patchedGroup carries it on its first wall for the power renders, while the signal
        // renders keep the unpatched group.
        val pwWiring = group[0].powerWiring ?: WiringAutoRouter.autoRoutePower(group)
        // Put auto-routed wiring on the first wall for the power diagram.
        val patchedGroup = if (group[0].powerWiring != null) group else
            listOf(group[0].copy(powerWiring = pwWiring)) + group.drop(1)
        val hasPower = group.any { !it.isEmpty && !it.isProjector }
        val pg = ProcessorGroup(group[0].processorGroupID, group)
        val procN = WiringAutoRouter.baseProcessorCount(group)
        // Processor summary line: type and count, then the optional extras.
        val procParts = mutableListOf(group[0].processorType.displayName + " ×" + procN)
        if (group[0].processorRedundancy) procParts += "Backup Processor"
        if (group[0].signalRedundant) procParts += "Redundant Signal"
        group[0].ullSummaryLabel?.let(procParts::add)
        // A distribution-box count from the wiring takes precedence over the computed need. The
        // name is pluralised unless the count is exactly 1.
        val procDistroN = pg.xdBoxesFromWiringCombined ?: pg.xdBoxesNeeded
        if (procDistroN > 0) {
            val distroName = group[0].processorType.distributionBoxName
            if (distroName != null) procParts += "$procDistroN $distroName${if (procDistroN == 1) "" else "s"}"
        }
        val procDetail = procParts.joinToString("   ·   ")
        // Mirror mode: pair up to 2 members per page, side-by-side, each with its own
        // screen label above its diagram. Non-mirror groups fall through as one "chunk".
        val mirror = group[0].groupMirrorMode && group.size > 1
        val mirrorGap = 12f
        val chunks = if (mirror) group.chunked(2) else listOf(group)
        chunks.forEachIndexed { ci, chunkMembers ->
            cv.newLandscapePage()
            cv.label(if (ci == 0) name else "$name  (cont.)", cv.left, cv.pen, 14f, bold = true)
            cv.labelCenter(
                if (wrPdf) "Wiring Diagrams: Rear View" else "Wiring Diagrams: Front View",
                cv.pen + 2, 9f, bold = true, color = Color.GRAY
            )
            cv.gap(18f)
            cv.hLine()
            cv.gap(12f)
            // Available height for the diagrams stacked, divided evenly between them.
            val diagCount = (if (hasSignal) 1 else 0) + if (hasPower) 1 else 0
            val gapBetween = 16f
            val specBlockH = if (hasSignal) 22f else 0f   // notes + processor summary under the signal title
            val mainH = cv.remaining - (diagCount - 1) * gapBetween - 36 - specBlockH
            val singleDiagH = maxOf(80f, mainH / maxOf(1, diagCount))
            val pairImgW = (cv.contentW - mirrorGap) / 2f
            if (hasSignal) {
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
                        // Rendering at twice the point size gives the PNG about 144 dpi on the
                        // page. Each half renders the whole group but focuses on one wall.
                        val mirSigBytes = renderWiringPng(
                            members = group, showSignal = true, pixelW = pairImgW.toInt() * 2, pixelH = singleDiagH.toInt() * 2,
                            rearView = wrPdf, procOffset = globalProcOffset,
                            focusWallID = wall.id,
                            procNumber = pdfProcNumberFor(group, globalProcOffset, store.processorConfigs.value), movedPorts = pdfMovedPorts,
                        )
                        // 10pt of the diagram height is left for the screen label above each
                        // mirrored cell.
                        val cellUnit = singleDiagH - 10f
                        if (mirSigBytes != null) {
                            val mirrorImg = com.lowagie.text.Image.getInstance(mirSigBytes)
                            // The image is scaled to the cell width, then shrunk to fit the height
                            // with its aspect kept, and centred. For example, 1000×800px into
                            // 250pt gives natH 200. A cellUnit of 150 then gives dW 187.5 at an x
                            // offset of 31.25.
                            val natH = mirrorImg.height * (pairImgW / mirrorImg.width)
                            val dH = minOf(natH, cellUnit)
                            // The natH > 0 test avoids dividing by zero for a zero-height image.
                            val dW = if (natH > 0f) minOf(pairImgW, pairImgW * dH / natH) else pairImgW
                            val imgOffsetX = cx + (pairImgW - dW) / 2f
                            cv.drawPng(mirSigBytes, imgOffsetX, imgY, dW, dH)
                            maxCellH = maxOf(maxCellH, dH)
                        } else {
                            cv.fillRect(cx, imgY, pairImgW, cellUnit, shade = 0.1f)
                            maxCellH = maxOf(maxCellH, cellUnit)
                        }
                    }
                    // The pen moves past the tallest of the paired cells, not a fixed height.
                    cv.pen = imgY + maxCellH + gapBetween
                } else {
                    val sigBytes = renderWiringPng(
                        members = group, showSignal = true, pixelW = cv.contentW.toInt() * 2, pixelH = singleDiagH.toInt() * 2,
                        rearView = wrPdf, procOffset = globalProcOffset,
                        procNumber = pdfProcNumberFor(group, globalProcOffset, store.processorConfigs.value), movedPorts = pdfMovedPorts,
                    )
                    if (sigBytes != null) {
                        val sigImg = com.lowagie.text.Image.getInstance(sigBytes)
                        val natH = sigImg.height * (cv.contentW / sigImg.width)
                        val dH = minOf(natH, singleDiagH)
                        val dW = if (natH > 0f) minOf(cv.contentW, cv.contentW * dH / natH) else cv.contentW
                        val offsetX = cv.left + (cv.contentW - dW) / 2f
                        cv.drawPng(sigBytes, offsetX, cv.pen, dW, dH)
                        cv.pen += dH + gapBetween
                    } else {
                        cv.fillRect(cv.left, cv.pen, cv.contentW, singleDiagH, shade = 0.1f)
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
                        val mirPwBytes = renderWiringPng(
                            members = patchedGroup, showSignal = false, pixelW = pairImgW.toInt() * 2, pixelH = singleDiagH.toInt() * 2,
                            socaStart = globalSocaNum, rearView = wrPdf, procOffset = globalProcOffset,
                            focusWallID = wall.id,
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
                            cv.fillRect(cx, imgY, pairImgW, cellUnit2, shade = 0.1f)
                        }
                    }
                } else {
                    val pwBytes = renderWiringPng(
                        members = patchedGroup, showSignal = false, pixelW = cv.contentW.toInt() * 2, pixelH = singleDiagH.toInt() * 2,
                        socaStart = globalSocaNum, rearView = wrPdf, procOffset = globalProcOffset,
                    )
                    if (pwBytes != null) {
                        val pwImg = com.lowagie.text.Image.getInstance(pwBytes)
                        val natH  = pwImg.height * (cv.contentW / pwImg.width)
                        val dH   = minOf(natH, singleDiagH)
                        val dW   = if (natH > 0f) minOf(cv.contentW, cv.contentW * dH / natH) else cv.contentW
                        val offsetX = cv.left + (cv.contentW - dW) / 2f
                        cv.drawPng(pwBytes, offsetX, cv.pen, dW, dH)
                    } else {
                        cv.fillRect(cv.left, cv.pen, cv.contentW, singleDiagH, shade = 0.1f)
                    }
                }
            }
        }
        // Advance the cross-PDF SOCA counter by this diagram's used SOCA outputs.
        val memberDistros = pwWiring.distros
        // Only SOCA outputs with at least one circuit that feeds panels advance the counter. It
        // moves once per entry, after all of that entry's pages, so every mirror page of one group
        // uses the same socaStart.
        val memberSocaCount = memberDistros.sumOf { d -> d.socapexOutputs.count { out -> out.circuits.any { c -> c.panelChain.isNotEmpty() } } }
        globalSocaNum += memberSocaCount
        // The processor offset advances by the same base count used for the summary line, so the
        // next group's processor numbers continue from here.
        globalProcOffset += WiringAutoRouter.baseProcessorCount(group)
    }

    // ── Gear List page(s) ────────────────────────────────────────────
    val gearPdfInv = DesktopInventoryStore.shared.activeInventory
    val gearPdfLookup = gearPdfInv?.let { pm ->
        { name: String ->
            pm.active.firstOrNull {
                it.isCustom && it.screenName.equals(name, ignoreCase = true)
            }
        }
    }
    // Breakout gear lists use only the active walls and the processor groups from the stats.
    if (isBreakout) {
        val bo = GearExportLists.breakout(store, walls, stats.processorGroups, gearPdfLookup)
        if (bo.isNotEmpty()) buildPdfGearListPage(cv, store, "GEAR LIST", bo)
    } else if (gearListByScreen) {
        // One gear list page per section returned by perScreen.
        GearExportLists.perScreen(store, walls, gearPdfLookup, allWalls).forEach { s ->
            val title = if (s.title == "Project-wide") "GEAR LIST: Project-wide" else "GEAR LIST, ${s.title}"
            buildPdfGearListPage(cv, store, title, s.items)
        }
    } else {
        val gearItems = GearExportLists.project(store, walls, gearPdfLookup)
        if (gearItems.isNotEmpty()) buildPdfGearListPage(cv, store, "GEAR LIST", gearItems)
    }

    // The document is closed before the stream because closing it writes the remaining PDF data
    // through the writer into `out`. Closing `out` first would leave a truncated file.
    doc.close()
    out.close()
}
