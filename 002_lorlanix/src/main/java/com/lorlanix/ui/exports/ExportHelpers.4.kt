package com.lorlanix.ui.exports

import com.lorlanix.models.ProjectStore
import java.awt.Desktop
import java.io.File
import javax.swing.JFileChooser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// SVG export entry point: gathers the non-empty active walls, asks the user
// for a destination folder and writes the generated SVG files into it.
suspend fun exportProjectSVG(store: ProjectStore, mode: ContentLayoutExportMode = ContentLayoutExportMode.PER_SCREEN) {
    withContext(Dispatchers.IO) {
        val walls = store.activeWalls.filter { !it.isEmpty }
        // With no non-empty walls, no dialog is shown.
        if (walls.isEmpty()) return@withContext
        val projectName = store.projectName.value
        val safeProject = sanitizeFilename(projectName)
        // Contents are generated before the dialog opens, so cancelling discards finished work.
        val fileContents = buildSVGFiles(walls, projectName, mode, store.walls.value)
        val chooser = JFileChooser().apply {
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            dialogTitle = "Choose SVG Export Destination"
            approveButtonText = "Export Here"
        }
        if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return@withContext
        val selectedDir = chooser.selectedFile ?: return@withContext
        // Files go into a "<project>_SVG" subfolder, created if absent; writeText replaces any
        // same-named files already there.
        val outputDir = File(selectedDir, "${safeProject}_SVG").also { it.mkdirs() }
        fileContents.forEach { (filename, content) ->
            File(outputDir, filename).writeText(content)
        }
        // Revealing the folder is skipped where the desktop is unsupported.
        if (Desktop.isDesktopSupported()) Desktop.getDesktop().open(outputDir)
    }
}
