/*
 * Writes one summary PDF per breakout into a new folder under a user-chosen directory, then opens
 * that folder. Walls are grouped by buildSummaryGroups, and each non-empty group goes to the
 * breakout that its first wall is assigned to. The store's summary PDF version is raised only
 * after a folder is chosen, and a failed breakout is recorded by name without stopping the others.
 */
package com.lorlanix.ui.exports

import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SummaryBreakout
import java.awt.Desktop
import java.io.File
import java.util.UUID
import javax.swing.JFileChooser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Exports one summary PDF per breakout into a single versioned folder.
 * The user picks the root folder; files are packed into a new subfolder opened automatically.
 * Returns a list of breakout names that failed; empty means full success/cancel.
 */
suspend fun exportSummaryPdfBreakouts(
    store: ProjectStore,
    breakouts: List<SummaryBreakout>,
    assignments: Map<UUID, UUID>
): List<String> {
    val allWalls = store.walls.value
    val screenGroups = buildSummaryGroups(allWalls).filter { it.isNotEmpty() }
    // Having nothing to export returns the same empty list as success, so a caller cannot tell the
    // two apart.
    if (screenGroups.isEmpty() || breakouts.isEmpty()) return emptyList()
    val useMetric = store.useMetric.value

    val outDir = withContext(Dispatchers.IO) {
        val fc = JFileChooser()
        fc.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        fc.dialogTitle = "Choose Folder for Breakout PDFs"
        fc.approveButtonText = "Export Here"
        // A cancelled chooser yields null, which the elvis below turns into an empty result before
        // the version is touched.
        if (fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return@withContext null
        fc.selectedFile
    } ?: return emptyList()

    store.setSummaryPDFVersion(store.summaryPDFVersion.value + 1)
    val version = store.summaryPDFVersion.value
    // Version 1 adds no suffix; version 3 adds "_v3" to both the folder and the file names.
    val vsuf = if (version >= 2) "_v$version" else ""

    val logoPng = store.exportLogoPng()
    // Path-reserved characters become hyphens, so "A/B" turns into "A-B", and a blank name falls
    // back to "project".
    val safe = Regex("[/:\\\\*?\"<>|]").replace(store.projectName.value, "-").trim().ifEmpty { "project" }

    return withContext(Dispatchers.IO) {
        val failed = mutableListOf<String>()
        val dir = File(outDir, "${safe}_Breakouts$vsuf".sanitizeFilename())
        dir.mkdirs()
        for (breakout in breakouts) {
            // Only the first wall's assignment decides a group's breakout, so unassigned groups
            // match no breakout.
            val groupWalls = screenGroups
                .filter { assignments[it.first().id] == breakout.id }
                .flatten()
            if (groupWalls.isEmpty()) continue

            // The PDF body leaves out empty and projector walls, while breakoutWalls still
            // receives the whole group.
            val filteredWalls = groupWalls.filter { !it.isEmpty && !it.isProjector }
            val fileName = "${"${safe}_${breakout.name}_summary$vsuf".sanitizeFilename()}.pdf"
            val file = File(dir, fileName)
            try {
                file.buildPdf(
                    store = store,
                    walls = filteredWalls,
                    useMetric = useMetric,
                    version = version,
                    logoPng = logoPng,
                    breakoutWalls = groupWalls,
                    isBreakout = true,
                    title = "Breakout: ${breakout.name}"
                )
            } catch (e: Exception) { failed += breakout.name }
        }
        // Errors from opening the folder are ignored and never add to the failed list.
        try { Desktop.getDesktop().open(dir) } catch (_: Exception) {}
        failed
    }
}
