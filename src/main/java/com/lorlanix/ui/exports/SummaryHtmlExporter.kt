/*
 * Builds a browser-viewable HTML summary of a project and saves it where the user chooses.
 * exportSummaryHTML reads walls and settings from the ProjectStore and skips empty walls. It
 * computes a merged gear list from the non-projector walls, passes everything to buildSummaryHTML,
 * then shows a save dialog. It writes the file and asks the desktop to open it. buildSummaryHTML
 * only turns the store totals and the given walls and gear into one HTML string; it does no
 * saving.
 */
package com.lorlanix.ui.exports

import com.lorlanix.gear.GearAssembler
import com.lorlanix.gear.mergeGearByName
import com.lorlanix.models.GearItem
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.gearRulesInput
import com.lorlanix.models.handAssignmentGearDeltas
import com.lorlanix.models.manualProcessorGear
import com.lorlanix.models.totalPanels
import com.lorlanix.models.totalPowerWattsAdjusted
import com.lorlanix.models.totalProcessors
import com.lorlanix.models.totalSignalPorts
import com.lorlanix.models.totalWeightLbs
import com.lorlanix.persistence.DesktopInventoryStore
import com.lorlanix.ui.screenDisplayName

import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.time.LocalDate

import javax.swing.SwingUtilities

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Export an HTML summary that renders in any browser.
 */
suspend fun exportSummaryHTML(store: ProjectStore) {
    // The gear calculation, the modal save dialog and the file write all run on the IO dispatcher,
    // so the caller stays suspended until the user finishes with the dialog.
    withContext(Dispatchers.IO) {
        val projectName = store.projectName.value
        val walls = store.walls.value.filter { !it.isEmpty }
        // If every wall is empty, the function returns before any dialog appears and no file is
        // written.
        if (walls.isEmpty()) return@withContext

        // Only the gear calculation drops projector walls. The Screens table still lists every
        // non-empty wall, projectors included.
        val ledWalls = walls.filter { !it.isProjector }

        val activeInv = DesktopInventoryStore.shared.activeInventory
        // Same-named gear rows are merged, then rows with a zero total are dropped. With no LED
        // walls the list stays empty, and the HTML leaves out the Gear List section.
        val gearItems = if (ledWalls.isNotEmpty()) {
            mergeGearByName(GearAssembler.projectCalculatedGear(
                walls = ledWalls,
                processorGroups = store.processorGroups,
                stockQty = activeInv?.let { { name: String -> it.qty(name) } },
                gearOverrides = store.gearOverrides.value,
                perScreenOverrides = store.perScreenOverrides.value,
                manualAdditions = store.manualAdditions.value,
                handAssignmentGearDeltas = store.handAssignmentGearDeltas,
                manualProcessorGear = store.manualProcessorGear,
                gearRulesInput = store.gearRulesInput,
            )).filter { it.total > 0 }
        } else emptyList()

        val html = buildSummaryHTML(store, walls, gearItems)

        // With a null parent frame the dialog is unowned. Setting isVisible blocks until the user
        // saves or cancels, and the suggested name comes from the sanitized project name.
        val dialog = FileDialog(null as Frame?, "Save Summary HTML", FileDialog.SAVE)
        dialog.file = "${sanitizeFilename(projectName)}_Summary.html"
        dialog.isVisible = true
        // Cancelling leaves dialog.file null, so nothing is written.
        val fileName = dialog.file ?: return@withContext
        // A name without the ".html" suffix gets it appended, so "Show" becomes "Show.html" and
        // "Show.htm" becomes "Show.htm.html".
        val file = File(dialog.directory, fileName).let { f ->
            if (f.name.endsWith(".html")) f else File(f.parent, "${f.name}.html")
        }
        // Kotlin's writeText defaults to UTF-8, which matches the charset declared in the page
        // head.
        file.writeText(html)
        // Failures to open the browser, such as an unsupported Desktop action, are swallowed by
        // runCatching. The saved file stays in place either way.
        SwingUtilities.invokeLater {
            runCatching { Desktop.getDesktop().browse(file.toURI()) }
        }
    }
}

/**
 * Walls and gear are used exactly as passed, while power, weight, panel, processor and port totals
 * are read from the store. The caller must pre-filter the walls to match those totals.
 */
internal fun buildSummaryHTML(
    store: ProjectStore,
    walls: List<ScreenWall>,
    gearItems: List<GearItem>,
): String {
    // The name is escaped once and reused in both the title and the h1.
    val name = xmlEsc(store.projectName.value)
    val metric = store.useMetric.value
    val powerW = store.totalPowerWattsAdjusted
    val ps = store.powerStandard.value
    // Three-phase current uses line voltage × √3
    val ampsDen = if (ps.isThreePhase) ps.lineVoltage * 1.732 else ps.lineVoltage
    // Current is watts divided by the voltage term, shown to one decimal place. For example, 2400
    // W at 120 V single-phase gives 20.0 A, and 2400 W at 208 V three-phase gives 2400 / 360.256 ≈
    // 6.7 A. A non-positive power value yields 0.0, which also avoids dividing when there is no
    // load.
    val amps = if (powerW > 0) powerW / ampsDen else 0.0
    // The pound total is converted and truncated, not rounded, so 500 lbs becomes 226.796 and
    // prints as 226 kg.
    val weight = if (metric) "${(store.totalWeightLbs * 0.453592).toInt()} kg" else "${store.totalWeightLbs.toInt()} lbs"
    val panels = store.totalPanels
    val procs = store.totalProcessors
    val ports = store.totalSignalPorts

    return buildString {
        appendLine()
        appendLine("""<!DOCTYPE html>""")
        appendLine("""<html lang="en">""")
        appendLine("""<head>""")
        appendLine("""<meta charset="UTF-8">""")
        appendLine("""<meta name="viewport" content="width=device-width,initial-scale=1">""")
        appendLine("""<title>${name} — LorlaNix Summary</title>""")
        appendLine("<style>")
        // The page rule sets US Letter paper and margins for when the summary is printed from the
        // browser.
        appendLine("""  @page { size: letter; margin: 0.75in; }""")
        appendLine("""  * { box-sizing: border-box; }""")
        appendLine("""  body { font-family: -apple-system, Helvetica Neue, Arial, sans-serif; font-size: 11pt; color: #1a1a1a; background: #fff; margin: 0; padding: 20px 32px; }""")
        appendLine("""  h1  { font-size: 22pt; font-weight: 700; margin: 0 0 2px; }""")
        appendLine("""  h2  { font-size: 14pt; font-weight: 600; margin: 28px 0 8px; border-bottom: 1.5px solid #ddd; padding-bottom: 4px; color: #2c2c2c; }""")
        appendLine("""  h3  { font-size: 11pt; font-weight: 600; margin: 16px 0 6px; color: #444; }""")
        appendLine("""  .subtitle { font-size: 10pt; color: #888; margin-bottom: 20px; }""")
        appendLine("""  table { width: 100%; border-collapse: collapse; margin-bottom: 16px; font-size: 10pt; }""")
        appendLine("""  th   { text-align: left; padding: 6px 8px; background: #f0f0f0; font-weight: 600; border: 1px solid #ddd; }""")
        appendLine("""  td   { padding: 5px 8px; border: 1px solid #e8e8e8; vertical-align: top; }""")
        appendLine("""  tr:nth-child(even) td { background: #fafafa; }""")
        appendLine("""  .stat-grid { display: grid; grid-template-columns: repeat(3, 1fr); gap: 12px; margin-bottom: 20px; }""")
        appendLine("""  .stat-card { border: 1px solid #ddd; border-radius: 6px; padding: 10px 14px; }""")
        appendLine("""  .stat-value { font-size: 18pt; font-weight: 700; color: #1a1a1a; margin: 2px 0; font-variant-numeric: tabular-nums; }""")
        appendLine("""  .stat-label { font-size: 8pt; text-transform: uppercase; letter-spacing: 0.8px; color: #999; }""")
        appendLine("""  .footer { margin-top: 32px; font-size: 8pt; color: #bbb; border-top: 1px solid #eee; padding-top: 8px; }""")
        appendLine("""  @media print { body { padding: 0; } }""")
        appendLine("</style>")
        appendLine("</head>")
        appendLine("<body>")
        appendLine("<h1>$name</h1>")
        // The date comes from the local system clock at the moment the HTML is built.
        appendLine("""<div class="subtitle">LorlaNix Export — ${LocalDate.now()}</div>""")
        appendLine()

        // Overview stats
        appendLine("<h2>Overview</h2>")
        appendLine("""<div class="stat-grid">""")
        appendLine("""  <div class="stat-card"><div class="stat-label">Power (adjusted)</div><div class="stat-value">${powerW.toInt()}W</div></div>""")
        appendLine("""  <div class="stat-card"><div class="stat-label">Amperage</div><div class="stat-value">${"%.1f".format(amps)}A</div></div>""")
        appendLine("""  <div class="stat-card"><div class="stat-label">Weight</div><div class="stat-value">$weight</div></div>""")
        appendLine("""  <div class="stat-card"><div class="stat-label">Panels</div><div class="stat-value">$panels</div></div>""")
        appendLine("""  <div class="stat-card"><div class="stat-label">Processors</div><div class="stat-value">$procs</div></div>""")
        appendLine("""  <div class="stat-card"><div class="stat-label">Signal Ports</div><div class="stat-value">$ports</div></div>""")
        appendLine("</div>")
        appendLine()

        // Screen schedule
        appendLine("<h2>Screens</h2>")
        appendLine("<table>")
        appendLine("  <tr><th>Name</th><th>Product</th><th>Dimensions</th><th>Pixels</th><th>Panels</th><th>Power</th><th>Weight</th></tr>")
        // Rows follow the order of the walls list.
        walls.forEach { w ->
            val dims = w.dimensions(metric)
            val px = "${w.pixelWidth}×${w.pixelHeight}px"
            // A wall with no power or weight value shows "-" instead of a number.
            val pw = w.adjustedPowerWatts?.let { "${it.toInt()}W" } ?: "-"
            // In metric mode the per-wall weight uses the same pound-to-kilogram factor with
            // truncation, matching the overview card.
            val wt = if (metric) w.weightLbs?.let { "${(it * 0.453592).toInt()}kg" } ?: "-"
                     else w.weightLbs?.let { "${it.toInt()}lbs" } ?: "-"
            // The display name is resolved against all of the store's walls, not just the filtered
            // list. The name and product are escaped, while the dimensions and pixel strings are
            // inserted as they are.
            append("  <tr><td>${xmlEsc(screenDisplayName(w, store.walls.value))}</td><td>${xmlEsc(w.productShortName)}</td>")
            appendLine("<td>$dims</td><td>$px</td><td>${w.totalPanelCount}</td><td>$pw</td><td>$wt</td></tr>")
        }
        appendLine("</table>")

        // Gear list
        if (gearItems.isNotEmpty()) {
            appendLine("<h2>Gear List</h2>")
            val byCategory = gearItems.groupBy { it.category }
            // Categories appear in enum declaration order, whatever order the gear items arrived
            // in, and categories with no items produce no heading.
            GearItem.GearCategory.entries.forEach { cat ->
                val items = byCategory[cat]?.filter { it.total > 0 } ?: return@forEach
                if (items.isEmpty()) return@forEach
                appendLine("<h3>${xmlEsc(cat.rawValue)}</h3>")
                appendLine("<table><tr><th>Item</th><th>Notes</th><th>Calculated</th><th>Spare</th><th>Total</th><th>Cases</th></tr>")
                // Names and notes are escaped. The numeric counts are inserted directly, with the
                // total in bold.
                items.forEach { item ->
                    appendLine("  <tr><td>${xmlEsc(item.name)}</td><td>${xmlEsc(item.userNote)}</td>"
                        + "<td>${item.calculated}</td><td>${item.spare}</td>"
                        + "<td><strong>${item.total}</strong></td><td>${item.casesNeeded}</td></tr>")
                }
                appendLine("</table>")
            }
        }

        appendLine()
        // The footer is fixed text and is the same for every project.
        appendLine("""<div class="footer">Generated by LorlaNix · © Example Studio Ltd. 2026 · All rights reserved.</div>""")
        appendLine("</body>")
        appendLine("</html>")
    }
}
