package com.lorlanix.ui.exports

import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import java.awt.Color
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── Custom SVG palette (muted pastels for export only) ───────────────────────

private val mgSvgPalette = listOf(
    "#5775A3", "#4F8F66", "#805CA3", "#9E5656",
    "#A87A47", "#478C94", "#A39447", "#A8668C"
)

// ── Media guide palette ──────────────────────────────────────────────────────

private val mgTextDark = Color(51, 51, 68)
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
    // If only empty or projector walls exist, nothing is exported and the version stays unchanged.
    val walls = store.walls.value.filter { !it.isEmpty && !it.isProjector }
    if (walls.isEmpty()) return

    // Path separators and other characters that are invalid in file names become "-". A blank name
    // falls back to "project".
    val safe = store.projectName.value
        .replace(Regex("[/:\\\\*?\"<>|]"), "-").trim().ifEmpty { "project" }

    // Determine versioned folder name
    val nextVer = store.mediaGuideVersion.value.toInt() + 1
    // Version 1 has no suffix. A stored version of 0 gives "Name", and a stored version of 2 gives
    // "Name_v3".
    val vSuffix = if (nextVer >= 2) "_v$nextVer" else ""
    val folderName = "$safe$vSuffix"

    // Let user choose the bundle folder location
    val parent = withContext(Dispatchers.IO) {
        val d = java.awt.FileDialog(null as java.awt.Frame?,
            "Choose Export Destination, folder \"$folderName\" will be created",
            java.awt.FileDialog.SAVE)
        d.file = folderName
        d.isVisible = true
        // A cancelled dialog leaves file or directory null, and either one ends the export before
        // the version counter changes.
        val f = d.file ?: return@withContext null
        val dir = d.directory ?: return@withContext null
        java.io.File(dir, f)   // path of the new bundle folder
    } ?: return   // user cancelled, bail before touching the counter

    // User chose a location → commit the version
    store.setMediaGuideVersion(nextVer)

    // Pre-render logo PNG
    val logoPng = exportLogoPng(store)

    withContext(Dispatchers.IO) {
        parent.mkdirs()
        val errors = mutableListOf<String>()

        // SVG subfolder
        val svgFolder = java.io.File(parent, "SVG").also { it.mkdirs() }
        val svgFiles = buildSVGExportFiles(walls, store.projectName.value, layoutMode)
        for ((name, content) in svgFiles) {
            // Each failed file is recorded and the remaining files are still written.
            try {
                val f = java.io.File(svgFolder, name)
                // An SVG name may contain subfolders, so its own parent directory is created.
                f.parentFile?.mkdirs()
                f.writeText(content)
            } catch (e: Exception) { errors.add("SVG/$name: ${e.message}") }
        }

        // JSX into bundle folder, no version suffix
        val jsxFile = java.io.File(parent, "${safe}_AE.jsx")
        try { jsxFile.writeText(buildJSXContent(walls, store.projectName.value)) }
        catch (e: Exception) { errors.add("JSX: ${e.message}") }

        // PDF into bundle folder, no version suffix
        val pdfFile = java.io.File(parent, "${safe}_media_guide.pdf")
        try { buildMediaGuidePdf(pdfFile, store, walls, logoPng, nextVer, showGapNote, layoutMode) }
        catch (e: Exception) { errors.add("Media Guide PDF: ${e.message}") }

        // The folder opens only when every file was written.
        if (errors.isEmpty()) {
            javax.swing.SwingUtilities.invokeLater {
                // A failure to open the folder is ignored because the files are already written.
                try { java.awt.Desktop.getDesktop().open(parent) } catch (_: Exception) {}
            }
        }
    }
}
