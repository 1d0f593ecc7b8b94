package com.lorlanix.ui.exports

import com.lorlanix.models.ProjectStore
import com.lorlanix.models.SummaryBreakout
import java.awt.Desktop
import java.io.File
import java.util.UUID
import javax.swing.JFileChooser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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
    val allWalls = store.walls.value
    val groups = buildSummaryGroups(allWalls).filter { it.isNotEmpty() }
    if (groups.isEmpty() || breakouts.isEmpty()) return emptyList()
    val useMetric = store.useMetric.value

    val outRoot = withContext(Dispatchers.IO) {
        val chooser = JFileChooser().apply {
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            dialogTitle = "Choose Folder for Breakout PDFs"
            approveButtonText = "Export Here"
        }
        // Cancelling returns an empty list, the same as a run with no failures.
        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) null
        else chooser.selectedFile
    } ?: return emptyList()

    val failed = mutableListOf<String>()
    // The version is bumped before any file is written, so a cancelled-free run that fails every
    // breakout still consumes a number. Version 1 gets no suffix; 2 gives "_v2".
    store.setSummaryPDFVersion(store.summaryPDFVersion.value + 1)
    val version = store.summaryPDFVersion.value
    val vsuf = if (version >= 2) "_v$version" else ""
    val logoPng = exportLogoPng(store)
    val safeProj = store.projectName.value.replace(Regex("[/:\\\\*?\"<>|]"), "-").trim()
        .ifEmpty { "project" }

    withContext(Dispatchers.IO) {
        val folder = File(outRoot, sanitizeFilename("${safeProj}_Breakouts$vsuf"))
        folder.mkdirs()
        for (bo in breakouts) {
            // A group belongs to a breakout by its first panel's id; unassigned groups go into no
            // PDF.
            val boGroups = groups.filter { assignments[it.first().id] == bo.id }
            val boWalls = boGroups.flatten()
            // A breakout with no walls writes nothing and is not reported as failed.
            if (boWalls.isEmpty()) continue
            val ledWalls = boWalls.filter { !it.isEmpty && !it.isProjector }
            val fname = "${sanitizeFilename("${safeProj}_${bo.name}_summary$vsuf")}.pdf"
            try {
                buildPdf(File(folder, fname), store, ledWalls, useMetric, version,
                         logoPng, boWalls, isBreakout = true,
                         pageTitle = "Breakout: ${bo.name}")
            } catch (_: Exception) { failed += bo.name }
        }
        // Opening the folder is best-effort.
        try { Desktop.getDesktop().open(folder) } catch (_: Exception) {}
    }
    return failed
}
