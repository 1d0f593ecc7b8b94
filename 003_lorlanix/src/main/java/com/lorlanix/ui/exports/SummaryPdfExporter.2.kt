/*
 * Writes a letter-size PDF fact sheet for a project to the given file. The sheet has a header with
 * an optional logo, overview stat tiles, power and weight cards, a weight breakdown table,
 * product-mix cards, screen grid layouts, curved-screen plan views, landscape wiring-diagram pages
 * and gear-list pages. All drawing goes through one PDFCanvas whose pen field is the vertical
 * cursor: each section reads pen, draws at offsets from it, then moves it down. Summary stats are
 * computed once and shared by the tiles, cards, table total and gear lists. If anything fails, the
 * document and stream are closed, the partial file is deleted and the error is rethrown.
 */
package com.lorlanix.ui.exports

import com.lowagie.text.Document
import com.lowagie.text.PageSize
import com.lowagie.text.pdf.BaseFont
import com.lowagie.text.pdf.PdfWriter
import com.lorlanix.gear.GearAssembler
import com.lorlanix.gear.GearCalculator
import com.lorlanix.gear.mergeGearByName
import com.lorlanix.models.CurveMode
import com.lorlanix.models.GearItem
import com.lorlanix.models.PowerPhase
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProductType
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.rounded1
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
import kotlin.math.max
import kotlin.math.min
import org.jetbrains.skia.Image

/**
 * The wall lists are used for different things. walls drives LED panel counts, the product mix and
 * the gear lists. allScopedWalls drives the stats, weight rows, grid layouts and wiring groups.
 * The store's full wall list supplies display names and the curved-screen section. isBreakout
 * takes precedence over gearListByScreen when both are set.
 */
fun buildPdf(
    file: File,
    store: ProjectStore,
    walls: List<ScreenWall>,
    useMetric: Boolean,
    version: Int,
    logoPngBytes: ByteArray?,
    allScopedWalls: List<ScreenWall> = store.walls.value,
    gearListByScreen: Boolean = false,
    isBreakout: Boolean = false,
    pdfSubtitle: String? = null
) {
    // Letter page with 40pt margins on all four sides.
    val doc = Document(PageSize.LETTER, 40f, 40f, 40f, 40f)
    // Opened before the try block, so the catch block can always close it. If opening fails, the
    // exception escapes before there is anything to clean up.
    val out = FileOutputStream(file)
    try {
    val writer = PdfWriter.getInstance(doc, out)
    // Set before open(), so the footer handler is already attached when the first page starts.
    writer.pageEvent = FooterEvents(store.projectName.value, version)
    doc.open()
    // Every later drawing call goes through cv, and cv.pen is the shared top-down cursor that each
    // section advances.
    val cv = PDFCanvas(writer, doc)

    // ── Styled header (logo + name + date + right stack) ──
    val statsWalls = allScopedWalls.filter { !it.isEmpty }
    // Stats come from the non-empty walls of allScopedWalls, not from walls. Tile and card totals
    // can therefore cover more screens than the panel count and gear list do.
    val stats = computeSummaryStats(statsWalls, store.powerStandard.value)
    val headerH = 44f
    var nameX = cv.left
    // Any failure inside the logo block is swallowed by runCatching. nameX then stays at cv.left,
    // and the header text starts at the margin with no logo.
    if (logoPngBytes != null) {
        runCatching {
            // Decode the original logo only to read its natural size.
            val origSkia = runCatching { Image.makeFromEncoded(logoPngBytes) }.getOrNull()
            val shadowPx = 4
            val pad = shadowPx * 3
            // With shadowPx 4, pad is 12 bitmap pixels. If the shadow render returns null, the
            // unshadowed bytes are drawn instead.
            val drawBytes = pdfLogoWithShadow(logoPngBytes, shadowPx) ?: logoPngBytes
            val sImg = com.lowagie.text.Image.getInstance(drawBytes)
            // Draw at the original logo's aspect so the logo isn't squished.
            val lh = 30f
            // The fallback aspect uses the drawn image, which may include shadow padding, so it is
            // slightly off when the original cannot be decoded.
            val aspect = if (origSkia != null) origSkia.width.toFloat() / origSkia.height.coerceAtLeast(1)
            else sImg.width.toFloat() / sImg.height
            // lw only positions the project name; the drawn size comes from scale below. Example:
            // a 400×100 logo gives aspect 4 and lw 120. An 800×100 logo gives 240, which is capped
            // to 150.
            val lw = (lh * aspect).coerceAtMost(150f)
            // Centres the 30pt logo in the 44pt header band: (44 − 30) / 2 = 7pt below the pen.
            val ly = cv.pen + (headerH - lh) / 2
            // Shift the bitmap origin by the scaled shadow padding so the logo
            // lands where the un-shadowed logo would have.
            val scale = if (origSkia != null) (lh / origSkia.height) else (lh / sImg.height)
            cv.drawPng(drawBytes, cv.left - pad * scale, ly - pad * scale,
                sImg.width * scale, sImg.height * scale)
            // The project name starts 12pt to the right of the logo's computed width.
            nameX = cv.left + lw + 12
            origSkia?.close()
        }
    }
    cv.label(store.projectName.value, nameX, cv.pen + 5, 17f, bold = true)
    cv.label("Generated ${SimpleDateFormat("MMM d, yyyy").format(Date())}",
        nameX, cv.pen + 28, 7.5f, color = Color.GRAY)
    // A version of 0 or below omits the suffix. Version 3 gives "LED FACT SHEET  ·  v3".
    val vLabel = if (version >= 1) "  ·  v$version" else ""
    cv.labelRight("LED FACT SHEET$vLabel", cv.left + cv.contentW, cv.pen + 14, 8.5f, bold = true, color = Color.GRAY)
    if (pdfSubtitle != null) {
        cv.labelRight(pdfSubtitle, cv.left + cv.contentW, cv.pen + 28, 8f, color = Color.GRAY)
    }
    // The header labels were placed at fixed offsets from the pen, so the pen moves down by the
    // whole band in one step.
    cv.pen += headerH
    cv.gap(8f)
    cv.hLine(); cv.gap(10f)

    // ── PROJECT OVERVIEW (stat tiles + two half-width cards) ──
    cv.line("PROJECT OVERVIEW", size = 6.5f, bold = true, color = Color.GRAY); cv.gap(6f)

    // ledWalls comes from walls and still includes empty walls. projWalls comes from the non-empty
    // scoped walls.
    val ledWalls = walls.filter { !it.isProjector }
    val projWalls = statsWalls.filter { it.isProjector }
    val ledPanels = ledWalls.sumOf { it.totalPanelCount }
    val sGap = 6f
    // Four tiles share three gaps. For example, a content width of 532 gives (532 − 18) / 4 =
    // 128.5pt per tile.
    val sCellW = (cv.contentW - sGap * 3) / 4
    val sCellH = 52f
    val sStartY = cv.pen
    data class Stat(val label: String, val value: String, val unit: String)
    // Shows a dash instead of a port count when no LED walls are in scope.
    val portStr = if (ledWalls.isNotEmpty()) "${stats.totalSignalPorts}" else "—"
    val row1 = buildList {
        add(Stat("Screens", "${stats.logicalScreenCount}", "screens"))
        // Projector walls each add one unit to the processor count.
        add(Stat("Processors", "${stats.totalProcessors + projWalls.size}", "units"))
        // The Panels tile is skipped when there are no LED panels, which leaves a three-tile row
        // with an empty fourth slot.
        if (ledPanels > 0) add(Stat("Panels", "$ledPanels", "panels"))
        add(Stat("Signal Ports", portStr, "total ports"))
    }
    row1.take(4).forEachIndexed { i, s ->
        val x = cv.left + i * (sCellW + sGap)
        cv.fillRect(x, sStartY, sCellW, sCellH)
        cv.strokeRect(x, sStartY, sCellW, sCellH)
        cv.label(s.label.uppercase(), x + 6f, sStartY + 5, 6f, bold = true, color = Color.GRAY)
        cv.label(s.value, x + 6f, sStartY + 14, 14f, bold = true, mono = true)
        cv.label(s.unit, x + 6f, sStartY + 32, 6.5f, color = Color.DARK_GRAY)
    }
    // Moves the pen 5pt below the bottom of the tiles.
    cv.pen = sStartY + sCellH + 5

    // Two half-width cards side-by-side: Power (left) | Weight (right)
    val halfW = (cv.contentW - sGap) / 2
    val row2Y = cv.pen
    val wtUnit = if (useMetric) "kg" else "lbs"

    // ── Weight card data ──
    val allWalls = store.walls.value
    // The groups built here are reused for the weight rows, the grid layouts and the wiring pages.
    val wallGroups = buildSummaryGroups(allScopedWalls)
    data class WtRow(val name: String, val tiles: Double, val cables: Double, val proc: Double, val total: Double)
    // One weight row per group, in pounds; conversion to the display unit happens when the text is
    // formatted. The total sums only walls whose weightLbs is non-null.
    val wtRows = wallGroups.map { group ->
        WtRow(groupDisplayName(group, allWalls),
            group.sumOf { it.panelWeightLbs }, group.sumOf { it.cableWeightLbs },
            group.sumOf { it.processingWeightLbs }, group.mapNotNull { it.weightLbs }.sum())
    }

    // Card heights — Weight shares the row; power card grows when mixed-voltage splits the amps block.
    val cardPadV = 7f
    // 7 + 10 + 20 + 7 = 44pt.
    val weightCardH = cardPadV + 10f + 20f + cardPadV   // pad + eyebrow + number + pad
    val hasMixedV = stats.hasMixedVoltage
    val totalAmpsThreePh = stats.totalPowerAmpsAdjusted
    val singlePhaseAmps = stats.totalSinglePhaseAmpsAdjusted
    // Mixed-voltage projects read per-leg amps from the mixed-adjusted map instead of the standard
    // one.
    val phaseAmpsForCard = if (hasMixedV) stats.phaseAmpsMixedAdjusted else stats.phaseAmpsAdjusted
    // Mixed voltage adds a 120V single-phase block below the main amps block.
    val powerCardH120VExtra = if (hasMixedV && singlePhaseAmps > 0) 5f else 0f
    // 7 + 10 + 39 + 7 = 63pt, or 68pt with the 120V block. row2H takes the larger of this and the
    // weight card's 44pt, so both cards share one height.
    val powerCardH = cardPadV + 10f + 39f + cardPadV + powerCardH120VExtra
    val row2H = maxOf(powerCardH, weightCardH)

    // POWER card (left)
    val pwX = cv.left
    cv.fillRect(pwX, row2Y, halfW, row2H)
    cv.strokeRect(pwX, row2Y, halfW, row2H)
    var py = row2Y + cardPadV
    cv.label("POWER", pwX + 6, py, 6f, bold = true, color = Color.GRAY); py += 10f
    // Courier-Bold metrics measure the mono numbers so the unit letter can follow them directly.
    val monoFont = BaseFont.createFont("Courier-Bold", BaseFont.CP1252, false)
    val ps = store.powerStandard.value
    val wStr = "${stats.totalPowerWattsAdjusted.toInt()}"
    cv.label(wStr, pwX + 6, py, 16f, bold = true, mono = true)
    // Courier glyphs are 0.6em wide. At 16pt, "1234" measures 38.4pt, so "W" starts 40.4pt after
    // the number's left edge.
    val wLabelX = pwX + 6 + monoFont.getWidthPoint(wStr, 16f) + 2f
    cv.label("W", wLabelX, py + 5, 9f, bold = true)
    // Shows "adj." when any LED wall runs below 100% brightness, otherwise "100%".
    val anyAdj = statsWalls.any { !it.isProjector && it.brightnessPercent < 100.0 }
    cv.label("@ ${if (anyAdj) "adj." else "100%"}", pwX + 6, py + 18, 6f, color = Color.GRAY)
    // Center = card center; right = card right edge
    val cardCenterX = pwX + halfW / 2f
    // Amps are rounded up, so 47.2 shows as 48.
    val aStr = "${ceil(totalAmpsThreePh).toInt()}"
    val aW = monoFont.getWidthPoint(aStr, 14f)
    // The amps number is centred on the card's centre line, and the unit follows it 2pt to the
    // right.
    val aX = cardCenterX - aW / 2f
    cv.label(aStr, aX, py, 14f, bold = true, mono = true)
    val aLabelX = aX + aW + 2f
    cv.label("A", aLabelX, py + 4, 8f, bold = true, color = Color.DARK_GRAY)
    // For example, 208V three-phase gives "208V · 3φ".
    val voltLabel = "${ps.lineVoltage.toInt()}V · ${if (ps.isThreePhase) "3φ" else "1φ"}"
    val voltW = BaseFont.createFont("Helvetica", BaseFont.CP1252, false).getWidthPoint(voltLabel, 7f)
    cv.label(voltLabel, cardCenterX - voltW / 2f, py + 14, 7f, color = Color.DARK_GRAY)
    var centerPy = py + 14f
    // The 120V block is drawn only when voltage is mixed and the single-phase amps are positive.
    // This matches the extra height reserved for the card.
    if (hasMixedV && singlePhaseAmps > 0) {
        // 120V single-phase leg summary sits below the 3-phase block, same centered format.
        centerPy += 12f
        val a120Str = "${singlePhaseAmps.toInt()}"
        val a120W = monoFont.getWidthPoint(a120Str, 14f)
        val a120X = cardCenterX - a120W / 2f
        cv.label(a120Str, a120X, centerPy, 14f, bold = true, mono = true)
        cv.label("A", a120X + a120W + 2f, centerPy + 4, 8f, bold = true, color = Color(120, 144, 160))
        val v120W = BaseFont.createFont("Helvetica", BaseFont.CP1252, false).getWidthPoint("120V · 1φ", 7f)
        cv.label("120V · 1φ", cardCenterX - v120W / 2f, centerPy + 14, 7f, color = Color(120, 144, 160))
    }
    // L1/L2/L3 stack — sized to match the left (watts+amps) block height.
    val phaseFont = BaseFont.createFont("Helvetica-Bold", BaseFont.CP1252, false)
    val phaseRightEdge = pwX + halfW - 6f
    val phasePrefixW = phaseFont.getWidthPoint("L1  ", 11f)
    val phaseUnitW = phaseFont.getWidthPoint("A", 8f)
    // Reserve the widest phase number so every row right-aligns to the same edge.
    val phaseMaxNumW = (if (ps.isThreePhase) listOf(PowerPhase.X, PowerPhase.Y, PowerPhase.Z) else listOf(PowerPhase.X))
        .maxOf { k ->
            val a = phaseAmpsForCard[k] ?: 0.0
            phaseFont.getWidthPoint(if (a <= 0) "—" else "${ceil(a).toInt()}", 11f)
        }
    // Places the stack so that prefix, widest number, a 2pt gap and the unit end 6pt inside the
    // card's right edge.
    val phaseStartX = phaseRightEdge - (phasePrefixW + phaseMaxNumW + phaseUnitW + 2f)
    // Right edge of the phase numbers.
    val phaseNumRight = phaseStartX + phasePrefixW + phaseMaxNumW
    val phaseRowH = 13f
    val phaseSpan = 39f  // matches the left block height (watts y .. amps baseline)
    val phaseCount = if (ps.isThreePhase) 3 else 1
    // Centres the rows in the 39pt span. Three-phase fills it exactly, since 3 × 13 = 39 and the
    // offset is 0. Single-phase gets a (39 − 13) / 2 = 13pt offset.
    val phaseTopY = py + (phaseSpan - phaseCount * phaseRowH) / 2f
    // Phase colors for L1/L2/L3.
    val l1Color = Color(0xE5, 0x39, 0x35)
    val l2Color = Color(0xC8, 0x9E, 0x00)
    val l3Color = Color(0x1E, 0x88, 0xE5)
    // Single-phase power shows only the L1 row, read from PowerPhase.X.
    if (ps.isThreePhase) {
        drawPhaseLine(cv, phaseStartX, phaseAmpsForCard, phaseFont, phaseNumRight, "L1", PowerPhase.X, phaseTopY, l1Color)
        drawPhaseLine(cv, phaseStartX, phaseAmpsForCard, phaseFont, phaseNumRight, "L2", PowerPhase.Y, phaseTopY + phaseRowH, l2Color)
        drawPhaseLine(cv, phaseStartX, phaseAmpsForCard, phaseFont, phaseNumRight, "L3", PowerPhase.Z, phaseTopY + 2 * phaseRowH, l3Color)
    } else {
        drawPhaseLine(cv, phaseStartX, phaseAmpsForCard, phaseFont, phaseNumRight, "L1", PowerPhase.X, phaseTopY, l1Color)
    }
    py += maxOf(
        18f + if (hasMixedV && singlePhaseAmps > 0) 26f else 0f,
        phaseSpan)

    // Row 2 right: Weight card
    val wtX = cv.left + halfW + sGap
    cv.fillRect(wtX, row2Y, halfW, row2H)
    cv.strokeRect(wtX, row2Y, halfW, row2H)
    val wy = row2Y + cardPadV
    cv.label("WEIGHT", wtX + 6, wy, 6f, bold = true, color = Color.GRAY)
    // Same total as the PROJECT row of the weight breakdown table below.
    val wtNumStr = weightNumber(useMetric, stats.totalWeightLbs)
    cv.label(wtNumStr, wtX + 6, wy + 10f, 16f, bold = true, mono = true)
    val wtUnitX = wtX + 6 + monoFont.getWidthPoint(wtNumStr, 16f) + 2f
    cv.label(wtUnit, wtUnitX, wy + 15f, 9f, bold = true)

    // Moves the pen 5pt below the shared row-2 height, whichever card set it.
    cv.pen = row2Y + row2H + 5
    cv.gap(4f)
    cv.warningBanner("Estimate only — weight values are approximate. Verify all structural loads with a licensed engineer before rigging.")
    cv.gap(6f)
    cv.hLine(); cv.gap(10f)

    // ── WEIGHT BREAKDOWN table ──
    val hdrGray = Color(0x77, 0x77, 0x77)
    val bRowH = 13f; val bHdrH = 15f
    val bTblL = cv.left; val bTblW = cv.contentW
    // The name column takes 40% of the width. Tiles, cables, processing and total split the
    // remaining 60% equally, 15% each.
    val bNameColW = bTblW * 0.40f
    val bDataColW = (bTblW - bNameColW) / 4f
    // Breaks the page first if the heading, header row and two data rows would not fit together.
    cv.checkBreak(bHdrH + bRowH * 2)
    cv.line("WEIGHT BREAKDOWN", size = 6.5f, bold = true, color = Color.GRAY); cv.gap(6f)
    drawBreakdownHeader(cv, bTblL, bTblW, bHdrH, bNameColW, bDataColW, hdrGray)
    wtRows.forEachIndexed { idx, row ->
        if (cv.remaining < bRowH + 30f) {
            cv.newPage(); cv.line("WEIGHT BREAKDOWN (cont.)", size = 6.5f, bold = true, color = Color.GRAY)
            cv.gap(6f); drawBreakdownHeader(cv, bTblL, bTblW, bHdrH, bNameColW, bDataColW, hdrGray)
        }
        // Alternate rows get a slightly darker fill, so the odd-index rows are shaded.
        cv.fillRect(bTblL, cv.pen, bTblW, bRowH, if (idx % 2 == 0) 1.00f else 0.955f)
        cv.label(row.name, bTblL + 4, cv.pen + 3, 7f)
        cv.label(weightText(wtUnit, useMetric, row.tiles), bTblL + bNameColW + 0 * bDataColW + 4, cv.pen + 3, 7f, mono = true)
        cv.label(weightText(wtUnit, useMetric, row.cables), bTblL + bNameColW + 1 * bDataColW + 4, cv.pen + 3, 7f, mono = true)
        cv.label(weightText(wtUnit, useMetric, row.proc), bTblL + bNameColW + 2 * bDataColW + 4, cv.pen + 3, 7f, mono = true)
        cv.label(weightText(wtUnit, useMetric, row.total), bTblL + bNameColW + 3 * bDataColW + 4, cv.pen + 3, 7f, bold = true, mono = true)
        cv.pen += bRowH
    }
    // The project row fills only the total column, with a darker background.
    cv.fillRect(bTblL, cv.pen, bTblW, bRowH, 0.88f)
    cv.label("PROJECT", bTblL + 4, cv.pen + 3, 7f, bold = true)
    cv.label(weightText(wtUnit, useMetric, stats.totalWeightLbs), bTblL + bNameColW + 3 * bDataColW + 4, cv.pen + 3, 7f, bold = true, mono = true)
    cv.pen += bRowH
    cv.gap(10f)
    cv.hLine(); cv.gap(10f)

    // Product mix — one compact card per fixture family; cards wrap when the row is full.
    cv.checkBreak(55f)
    cv.line("PRODUCT MIX", size = 6.5f, bold = true, color = Color.GRAY); cv.gap(6f)
    data class MixType(val label: String, val count: Int)
    data class MixEntry(val name: String, val screens: Int, val panels: Int, val types: List<MixType>)
    // Families come from non-empty LED walls in walls, grouped by mixFamily.
    val mixGroups = ledWalls.filter { !it.isEmpty }.groupBy { mixFamily(it) }
    val mix = mixGroups.map { (name, fw) ->
        var full = 0; var half = 0; var corner = 0; var triangle = 0
        // GRAPHITE_HALF walls count every panel as half, and GP_CORNER walls count every panel as
        // corner. Other products split by tile type, with both triangle sizes merged.
        for (w in fw) when (w.product) {
            ProductType.GRAPHITE_HALF -> half += w.totalPanelCount
            ProductType.GP_CORNER -> corner += w.totalPanelCount
            else -> {
                full += w.fullTileCount; half += w.halfTileCount
                corner += w.activeCornerTiles.size
                triangle += w.activeTriangleTiles.size + w.activeBigTriangleTiles.size
            }
        }
        // Screens are counted as distinct wall ids. Families are then ordered by panel count,
        // largest first.
        MixEntry(name, fw.map { it.id.toString() }.toSet().size, fw.sumOf { it.totalPanelCount },
            buildList {
                if (full > 0) add(MixType("Full", full))
                if (half > 0) add(MixType("Half", half))
                if (corner > 0) add(MixType("Corner", corner))
                if (triangle > 0) add(MixType("Triangle", triangle))
            })
    }.sortedByDescending { it.panels }
    if (mix.isNotEmpty()) {
        val pGap = 6f
        val typeBf = BaseFont.createFont("Helvetica", BaseFont.CP1252, false)
        val boldBf = BaseFont.createFont("Helvetica-Bold", BaseFont.CP1252, false)
        // If any family has more than one tile type, every card uses the taller 46pt height, so
        // rows stay even.
        val hasTypes = mix.any { it.types.size > 1 }
        val pCellH = if (hasTypes) 46f else 34f
        data class MixCard(val name: String, val nameW: Float, val panels: String, val typeStr: String, val screens: String, val w: Float)
        // Per-card geometry: width hugs its content (name, panel count, and the
        // per-type breakdown when the family has more than one tile size), so
        // cards wrap to fit instead of being statically sized.
        val cards = mix.map { m ->
            val panels = "${m.panels} panels"
            val screens = "${m.screens} screen${if (m.screens != 1) "s" else ""}"
            /**
             * Only multi-type families get a breakdown line, for example "Full 40   Half 8".
             */
            val typeStr = if (m.types.size > 1)
                m.types.joinToString("   ") { "${it.label} ${it.count}" } else ""
            val nameW = boldBf.getWidthPoint(m.name, 8f)
            val panelsW = typeBf.getWidthPoint(panels, 7f)
            val typeW = if (typeStr.isNotEmpty()) typeBf.getWidthPoint(typeStr, 6.5f) else 0f
            val screensW = typeBf.getWidthPoint(screens, 7f)
            val titleW = nameW + 8f + panelsW
            /**
             * Width is the widest of the title (name + 8pt + panel text), the type line and the
             * screens line, plus 12pt padding, capped at the content width. A 90pt title with a
             * 70pt type line gives 102pt.
             */
            val w = min(cv.contentW, max(titleW, max(typeW, screensW)) + 12f)
            MixCard(m.name, nameW, panels, typeStr, screens, w)
        }
        var cx = cv.left; var cy = cv.pen
        for (c in cards) {
            // Wraps only when the card is not first in its row and would overrun the right edge by
            // more than 0.5pt.
            if (cx > cv.left && cx + c.w > cv.left + cv.contentW + 0.5f) { cx = cv.left; cy += pCellH + 5f }
            cv.fillRect(cx, cy, c.w, pCellH); cv.strokeRect(cx, cy, c.w, pCellH)
            // Ellipsize so an over-long name never renders past its card edge.
            cv.label(cv.ellipsize(c.name, c.w - 12f, 8f, bold = true),
                cx + 6, cy + 5, 8f, bold = true)
            // Positioned after the unellipsized name width, so it lines up with the title
            // measurement used for the card width.
            cv.label(c.panels, cx + 6 + c.nameW + 8f, cy + 6f, 7f, color = Color.DARK_GRAY)
            if (c.typeStr.isNotEmpty()) {
                cv.label(c.typeStr, cx + 6, cy + 18, 6.5f, color = Color.GRAY)
                cv.label(c.screens, cx + 6, cy + 30, 7f, color = Color.GRAY)
            } else cv.label(c.screens, cx + 6, cy + 20, 7f, color = Color.GRAY)
            cx += c.w + pGap
        }
        // Moves the pen to the bottom of the last card row. Without this, the following section
        // would overlap the cards.
        cv.pen = cy + pCellH
    }
    cv.gap(10f); cv.hLine(); cv.gap(10f)

    // Screen grid layouts — 2 cards per row.
    val activeGroups = wallGroups.filter { it.isNotEmpty() }
    if (activeGroups.isNotEmpty()) {
        val gridGap = 8f
        val labelH = 56f
        val cellW = (cv.contentW - gridGap) / 2
        val rows = activeGroups.chunked(2)
        rows.forEachIndexed { rowIdx, pair ->
            if (rowIdx == 0) {
                // Keep the banner with at least the start of the first grid row.
                cv.checkBreak(82f + labelH + 10f)
                cv.line("SCREEN GRID LAYOUTS", size = 6.5f, bold = true, color = Color.GRAY)
                cv.gap(8f)
            } else if (cv.remaining < labelH + 80f) {
                cv.newPage()
                cv.line("SCREEN GRID LAYOUTS (cont.)", size = 6.5f, bold = true, color = Color.GRAY)
                cv.gap(8f)
            }
            renderGridRow(cv, labelH, cellW, gridGap, allWalls, useMetric, pair)
        }
    }

    // Curved screens — plan view + build data.
    val curvedWalls = allWalls.filter { !it.isEmpty && !it.isProjector && it.isCurved }
    if (curvedWalls.isNotEmpty()) {
        cv.checkBreak(106f)
        cv.line("CURVED SCREENS — PLAN VIEW (top-down)", size = 6.5f, bold = true, color = Color.GRAY)
        cv.gap(8f)
        data class ARow(val text: String, val header: Boolean)
        val planW = 150f
        val planH = 78f
        val textGap = 12f
        val angleBf = BaseFont.createFont(BaseFont.COURIER, BaseFont.CP1252, false)   // monospace for angle alignment
        for (wall in curvedWalls) {
            // Every wall reaching this point is assumed to have curve geometry; a null here
            // throws.
            val g = wall.curveGeometry!!
            val px = cv.left
            val tx = px + planW + textGap
            val kind = if (wall.curveModeResolved == CurveMode.INTRA_PANEL) "Edges" else "Seams"
            // Angle table in monospace. Uniform angles collapse to one line;
            // otherwise header rows plus token cells per block.
            val angles = wall.curveAngles
            val intra = wall.curveModeResolved == CurveMode.INTRA_PANEL
            // Uniform angles collapse to one line, for example "Seams (L→R): 5 × 2.5°".
            val angleRows: List<ARow> = if (angles.distinct().size == 1) {
                listOf(ARow("$kind (L→R): ${angles.size} × ${angles.first().toDouble().rounded1}°", false))
            } else {
                val tokens = angles.map { "${it.toDouble().rounded1}°" }
                // Column width is the longest token (minimum 3) plus one space. "-12.5°" is 6
                // characters, giving 7.
                val cw = maxOf(tokens.maxOf { it.length }, 3) + 1
                // A Courier digit at 7.5pt is 4.5pt wide. The floor keeps the per-block division
                // away from zero.
                val charW = angleBf.getWidthPoint("0", 7.5f).coerceAtLeast(0.1f)
                val maxW = cv.left + cv.contentW - tx
                val rows = mutableListOf<ARow>()
                if (intra) {
                    val prefix = "%-6s".format("Panel")
                    // Each panel has two edge angles, so the count rounds up: 5 tokens give 3
                    // panels.
                    val nPanels = (tokens.size + 1) / 2
                    // Each panel takes two columns. Example: maxW 300, a 27pt prefix and cw 7 give
                    // 273 / 63 = 4.33, so 4 panels per block. At least one is always placed.
                    val perBlock = maxOf(1, ((maxW - prefix.length * charW) / (2 * cw * charW)).toInt())
                    var p = 0
                    while (p < nPanels) {
                        val range = p until min(p + perBlock, nPanels)
                        // Each panel block emits two header rows and one row of angle tokens, all
                        // aligned under a padded "Panel" prefix.
                        rows.add(ARow(prefix + range.joinToString("") { panelHeadText(cw, it) }, true))
                        rows.add(ARow(" ".repeat(prefix.length) + range.joinToString("") { panelBodyText(cw, it) }, true))
                        rows.add(ARow(" ".repeat(prefix.length) + range.joinToString("") { panelTokenText(tokens, cw, it) }, false))
                        p = range.last + 1
                    }
                } else {
                    val prefix = "%-6s".format("Seam")
                    // Seams take one column each. With the same numbers, 273 / 31.5 = 8.66, so 8
                    // seams per block.
                    val perBlock = maxOf(1, ((maxW - prefix.length * charW) / (cw * charW)).toInt())
                    var i = 0
                    while (i < tokens.size) {
                        val range = i until min(i + perBlock, tokens.size)
                        rows.add(ARow(prefix + range.joinToString("") { seamHeadText(cw, it) }, true))
                        rows.add(ARow(" ".repeat(prefix.length) + range.joinToString("") { seamTokenText(tokens, cw, it) }, false))
                        i = range.last + 1
                    }
                }
                rows
            }
            // Card height: fixed header rows + one line per angle row + footnote.
            val angleY0 = 44f
            val angleLineH = 9.5f
            val footRelY = angleY0 + angleRows.size * angleLineH + 3f
            // Example: 6 angle rows give 44 + 57 + 3 = 104, plus 8 for the footnote, which is
            // 112pt and taller than the 78pt plan. The whole block is then kept on one page.
            val blockH = maxOf(planH, footRelY + 8f)
            cv.checkBreak(blockH + 8f)
            val yTop = cv.pen
            drawCurvePlan(cv, wall, px, yTop, planW, planH)
            cv.label(groupDisplayName(listOf(wall), allWalls), tx, yTop + 3, 9.5f, bold = true)
            // Shows a dash when the geometry has no radius.
            cv.label("Sweep ${g.sweepDeg.rounded1}°    Radius ${g.radiusMM?.let { lengthText(useMetric, it) } ?: "—"}",
                tx, yTop + 18, 8f, color = Color.GRAY, mono = true)
            cv.label("Developed ${lengthText(useMetric, g.developedWidthMM)}    Chord ${lengthText(useMetric, g.chordMM)}    Depth ${lengthText(useMetric, g.depthMM)}",
                tx, yTop + 31, 8f, color = Color.GRAY, mono = true)
            angleRows.forEachIndexed { i, r ->
                cv.label(r.text, tx, yTop + angleY0 + i * angleLineH, 7.5f,
                    color = if (r.header) Color(0x9C, 0x9C, 0x9C) else Color(0x2E, 0x2E, 0x2E), mono = true)
            }
            cv.label("Developed = flat panel run you order · Chord = straight-line width · Depth = how far it bows out",
                tx, yTop + footRelY, 6.5f, color = Color(0x8A, 0x6D, 0x3B))
            cv.pen = yTop + blockH + 8f
        }
        cv.gap(4f)
    }

    // ── WIRING DIAGRAMS (landscape pages) ──
    // Group walls by scope, one landscape page per group
    val wiringRearView = store.wiringRearView.value
    val wiringViewLabel = if (wiringRearView) "Wiring Diagrams — Rear View" else "Wiring Diagrams — Front View"
    data class WiringEntry(val displayName: String, val group: List<ScreenWall>)
    val wiringEntries = mutableListOf<WiringEntry>()
    for (g in wallGroups) {
        if (g.isEmpty()) continue
        if (g[0].isProjector) continue
        /**
         * A group containing subgroup walls is split by processorGroupID, or by wall id when that
         * is null. Each part with signal wiring on any wall becomes its own entry under the
         * parent's name.
         */
        if (g.any { it.subgroupID != null }) {
            // Parent groups contribute one entry per processor subgroup.
            val venueName = groupDisplayName(g, allWalls)
            val subGroups = g.groupBy { it.processorGroupID?.toString() ?: it.id.toString() }.values
            for (sg in subGroups) {
                if (sg.any { it.signalWiring != null } && !sg[0].isProjector)
                    wiringEntries.add(WiringEntry(venueName, sg))
            }
            continue
        }
        /**
         * An ungrouped set is included only when its first wall has signal wiring.
         */
        if (g[0].signalWiring != null)
            wiringEntries.add(WiringEntry(groupDisplayName(g, allWalls), g))
    }
    // These two counters carry across groups, so circuit and processor numbers continue from one
    // wiring page to the next.
    var groupSocaNum = 1  // run-wide SOCA numbering
    var globalProcOffset = 0  // processor numbering offset across groups
    for ((displayName, group) in wiringEntries) {
        val hasSignal = group[0].signalWiring != null
        // Fall back to auto-routed power wiring when the group has none saved.
        val effectivePowerWiring =
            group[0].powerWiring
                ?: WiringAutoRouter.autoRoutePower(group)
        // Only the auto-routed fallback needs stamping onto the group's first wall.
        val groupForPower = if (group[0].powerWiring != null) group
            else listOf(group[0].copy(powerWiring = effectivePowerWiring)) + group.drop(1)
        // A power diagram is drawn whenever the group has any non-empty, non-projector wall, even
        // without saved power wiring.
        val hasPower = group.any { !it.isEmpty && !it.isProjector }

        // Processors info line.
        val pg = ProcessorGroup(group[0].processorGroupID, group)
        val procN = WiringAutoRouter.baseProcessorCount(group)
        val procParts = mutableListOf("${group[0].processorType.displayName} ×$procN")
        if (group[0].processorRedundancy) procParts.add("Backup Processor")
        if (group[0].redundancy) procParts.add("Redundant Signal")
        (pg.xdBoxesFromWiringCombined ?: pg.xdBoxesNeeded).takeIf { it > 0 }?.let { xd ->
            group[0].processorType.distributionBoxName?.let { box ->
                procParts.add("$xd $box${if (xd == 1) "" else "s"}")
            }
        }
        val procDetail = procParts.joinToString("   ·   ")

        // Mirror mode with more than one wall pairs walls side by side, two per landscape page.
        val isMirror = group[0].groupMirrorMode && group.size > 1
        val mirrorGap = 12f
        val pageChunks = if (isMirror) group.chunked(2) else listOf(group)
        pageChunks.forEachIndexed { chunkIdx, chunk ->
            cv.newLandscapePage()
            // Header
            cv.label(if (chunkIdx == 0) displayName else "$displayName  (cont.)",
                cv.left, cv.pen, 14f, bold = true)
            cv.labelCenter(wiringViewLabel, cv.pen + 2, 9f, true, Color.GRAY)
            cv.gap(18f)
            cv.hLine()
            cv.gap(12f)

            // Available height for diagrams (leave room for labels)
            val diagCount = listOf(hasSignal, hasPower).count { it }
            val diagGap = 16f
            val procInfoH = if (hasSignal) 22f else 0f
            val availH = cv.remaining - (diagCount - 1) * diagGap - 36 - procInfoH
            val diagH = max(80f, availH / max(1, diagCount))
            val mirrorHalfW = (cv.contentW - mirrorGap) / 2f

            // Signal diagram
            if (hasSignal) {
                // Port labels for hand-assigned fixtures, shown on the signal diagrams.
                val pdfMovedPorts = handAssignedPortLabels(
                    allWalls, store.processorConfigs.value)
                cv.label("Signal Wiring", cv.left, cv.pen, 9f, bold = true); cv.gap(12f)
                cv.label(procDetail, cv.left, cv.pen, 7f, color = Color.GRAY); cv.gap(10f)
                if (isMirror) {
                    val rowY = cv.pen; val imgY = rowY + 10f; var maxDH = 0f
                    chunk.forEachIndexed { cIdx, wall ->
                        val colX = cv.left + cIdx * (mirrorHalfW + mirrorGap)
                        cv.label(screenDisplayName(wall, allWalls), colX, rowY, 7.5f, bold = true, color = Color.DARK_GRAY)
                        // Rendered at twice the slot size in pixels to keep the diagram sharp when
                        // scaled into the PDF.
                        val sBytes = renderWiringPng(
                            group, showSignal = true,
                            widthPx = mirrorHalfW.toInt() * 2, heightPx = diagH.toInt() * 2,
                            rearView = wiringRearView,
                            procNumberOffset = globalProcOffset, forWallId = wall.id,
                            sourceNumber = pdfProcNumberFor(group, globalProcOffset, store.processorConfigs.value),
                            movedPorts = pdfMovedPorts)
                        val rowH = diagH - 10f
                        if (sBytes != null) {
                            val img = com.lowagie.text.Image.getInstance(sBytes)
                            // Scales the image to the column width, then shrinks both sides if it
                            // is too tall. Example: 1000×800 into 250pt gives natH 200. With a
                            // 150pt row, that becomes 150×187.5, centred 31.25pt in.
                            val natH = img.height * (mirrorHalfW / img.width)
                            val dH = min(natH, rowH)
                            val dW = if (natH > 0) min(mirrorHalfW, mirrorHalfW * dH / natH) else mirrorHalfW
                            val dX = colX + (mirrorHalfW - dW) / 2
                            cv.drawPng(sBytes, dX, imgY, dW, dH)
                            maxDH = max(maxDH, dH)
                        } else { cv.fillRect(colX, imgY, mirrorHalfW, rowH, 0.1f); maxDH = max(maxDH, rowH) }
                    }
                    // Advances past the taller of the two mirrored diagrams.
                    cv.pen = imgY + maxDH + diagGap
                } else {
                    val sBytes = renderWiringPng(
                        group, showSignal = true,
                        widthPx = cv.contentW.toInt() * 2, heightPx = diagH.toInt() * 2,
                        rearView = wiringRearView,
                        procNumberOffset = globalProcOffset,
                        sourceNumber = pdfProcNumberFor(group, globalProcOffset, store.processorConfigs.value),
                        movedPorts = pdfMovedPorts)
                    if (sBytes != null) {
                        val img = com.lowagie.text.Image.getInstance(sBytes)
                        val natH = img.height * (cv.contentW / img.width)
                        val dH = min(natH, diagH)
                        val dW = if (natH > 0) min(cv.contentW, cv.contentW * dH / natH) else cv.contentW
                        val dX = cv.left + (cv.contentW - dW) / 2
                        cv.drawPng(sBytes, dX, cv.pen, dW, dH); cv.pen += dH + diagGap
                    } else { cv.fillRect(cv.left, cv.pen, cv.contentW, diagH, 0.1f); cv.pen += diagH + diagGap }
                }
            }

            // Power diagram
            if (hasPower) {
                cv.label("Power Wiring", cv.left, cv.pen, 9f, bold = true); cv.gap(14f)
                if (isMirror) {
                    val rowY = cv.pen; val imgY = rowY + 10f
                    chunk.forEachIndexed { cIdx, wall ->
                        val colX = cv.left + cIdx * (mirrorHalfW + mirrorGap)
                        cv.label(screenDisplayName(wall, allWalls), colX, rowY, 7.5f, bold = true, color = Color.DARK_GRAY)
                        // Power diagrams use groupForPower and start circuit numbering at the
                        // running SOCA counter.
                        val pBytes = renderWiringPng(
                            groupForPower, showSignal = false,
                            widthPx = mirrorHalfW.toInt() * 2, heightPx = diagH.toInt() * 2,
                            startCircuitNumber = groupSocaNum,
                            rearView = wiringRearView,
                            procNumberOffset = globalProcOffset, forWallId = wall.id)
                        val rowH = diagH - 10f
                        if (pBytes != null) {
                            val img = com.lowagie.text.Image.getInstance(pBytes)
                            val natH = img.height * (mirrorHalfW / img.width)
                            val dH = min(natH, rowH); val dW = if (natH > 0) min(mirrorHalfW, mirrorHalfW * dH / natH) else mirrorHalfW
                            val dX = colX + (mirrorHalfW - dW) / 2
                            cv.drawPng(pBytes, dX, imgY, dW, dH)
                        } else cv.fillRect(colX, imgY, mirrorHalfW, rowH, 0.1f)
                    }
                } else {
                    val pBytes = renderWiringPng(
                        groupForPower, showSignal = false,
                        widthPx = cv.contentW.toInt() * 2, heightPx = diagH.toInt() * 2,
                        startCircuitNumber = groupSocaNum,
                        rearView = wiringRearView,
                        procNumberOffset = globalProcOffset)
                    if (pBytes != null) {
                        val img = com.lowagie.text.Image.getInstance(pBytes)
                        val natH = img.height * (cv.contentW / img.width)
                        val dH = min(natH, diagH); val dW = if (natH > 0) min(cv.contentW, cv.contentW * dH / natH) else cv.contentW
                        val dX = cv.left + (cv.contentW - dW) / 2
                        cv.drawPng(pBytes, dX, cv.pen, dW, dH)
                    } else cv.fillRect(cv.left, cv.pen, cv.contentW, diagH, 0.1f)
                }
            }
        }
        // Resume numbering for the next group: count only SOCA outputs that feed panels.
        groupSocaNum += effectivePowerWiring.distros.sumOf { d -> d.socapexOutputs.count { o -> o.circuits.any { c -> c.panelChain.isNotEmpty() } } }
        globalProcOffset += WiringAutoRouter.baseProcessorCount(group)
    }

    // ── GEAR LIST ──
    // Manual additions fold into the gear list in top-level and per-screen modes;
    // breakout mode leaves them out.
    val activeInv = DesktopInventoryStore.shared.activeInventory
    val stockLookup = activeInv?.let { inv -> { name: String -> stockCount(inv, name) } }
    val baseItems = GearCalculator(walls, stats.processorGroups)
        .calculate(stockLookup)
    // Breakout mode lists only the calculated gear, without overrides, accessories pages or manual
    // additions.
    if (isBreakout) {
        val items = baseItems.filter { it.total > 0 && it.category != GearItem.GearCategory.INVENTORY_ONLY }
        if (items.isNotEmpty()) gearListPage(cv, store, "GEAR LIST", items)
    } else if (gearListByScreen) {
        // Per-screen page for each group, then supplement pages for project-level
        // items (accessories + manual additions) appended once at the end.
        for (group in buildSummaryGroups(walls)) {
            // Accessories are filtered out per screen because they appear once on the project
            // accessories page.
            val items = GearCalculator(group, summaryProcessorGroups(group), walls)
                .calculate(stockLookup)
                .filter { it.total > 0 && it.category != GearItem.GearCategory.INVENTORY_ONLY
                    && it.category != GearItem.GearCategory.ACCESSORIES }
            if (items.isNotEmpty()) gearListPage(cv, store, "GEAR LIST — ${groupDisplayName(group, allWalls)}", items)
        }
        val supplement = GearAssembler.projectAccessories(
            walls, stats.processorGroups, stockLookup, store.gearOverrides.value,
            store.handAssignmentGearDeltas)
            .filter { it.total > 0 && it.category != GearItem.GearCategory.INVENTORY_ONLY }
        if (supplement.isNotEmpty()) gearListPage(cv, store, "GEAR LIST — Project Accessories", supplement)
        // Manual additions as their own page (they have no screen to attach to).
        val manualSupplement = store.manualAdditions.value.mapIndexed { idx, a ->
            GearItem(null, a.itemName, a.category, a.qty, a.spare, 0,
                "From ${a.clientID} inventory", clientID = a.id).also { it.insertionOrder = 20_000 + idx }
        }.filter { it.total > 0 && it.category != GearItem.GearCategory.INVENTORY_ONLY }
        if (manualSupplement.isNotEmpty()) gearListPage(cv, store, "GEAR LIST — Manual Additions", manualSupplement)
    } else {
        // Top-level mode: a single project-level page with overrides and manual
        // additions folded in and merged by name.
        val nonCable = GearAssembler.projectCalculatedGear(
            walls, stats.processorGroups, stockLookup,
            store.gearOverrides.value, store.perScreenOverrides.value, store.manualAdditions.value,
            store.handAssignmentGearDeltas)
        val manualGear = store.manualAdditions.value.mapIndexed { idx, a ->
            GearItem(null, a.itemName, a.category, a.qty, a.spare, 0,
                "From ${a.clientID} inventory", clientID = a.id).also { it.insertionOrder = 20_000 + idx }
        }
        // Calculated gear and manual additions are merged by name before filtering out zero totals
        // and inventory-only items.
        val items = mergeGearByName(nonCable + manualGear)
            .filter { it.total > 0 && it.category != GearItem.GearCategory.INVENTORY_ONLY }
        if (items.isNotEmpty()) gearListPage(cv, store, "GEAR LIST", items)
    }

    // Normal completion closes the document before the stream.
    doc.close(); out.close()
    } catch (e: Throwable) {
        // On failure, release the stream and remove the partial file before rethrowing.
        runCatching { if (doc.isOpen) doc.close() }
        runCatching { out.close() }
        file.delete()
        throw e
    }
}
