package com.lorlanix.persistence

import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.io.File

// --- File helpers ---

/**
 * Open the OS file manager with [target] highlighted. On macOS this runs
 * `open -R <absolute path>` which reveals the file in Finder. On
 * Windows we use `explorer /select,"<path>"`. On other systems fall back
 * to opening the parent directory.
 */
fun revealInFileManager(target: File) {
    // A target without a parent returns before anything runs, even on macOS and Windows where the
    // parent is never used.
    val parent = target.parentFile ?: return
    // A missing os.name becomes an empty string and falls through to the generic branch.
    val os = (System.getProperty("os.name") ?: "").lowercase()
    try {
        when {
            os.startsWith("mac") ->
                ProcessBuilder("open", "-R", target.absolutePath).start()
            os.startsWith("win") ->
                // No space after the comma — explorer parses `/select,"<path>"`.
                ProcessBuilder("cmd", "/c", "explorer /select,\"${target.absolutePath}\"").start()
            else ->
                Desktop.getDesktop().open(parent)
        }
    } catch (_: Exception) {
        // Swallow: this is a best-effort convenience action.
    }
}

/** Human-friendly label for the reveal action, matched to the current OS. */
fun revealMenuLabel(): String {
    val os = (System.getProperty("os.name") ?: "").lowercase()
    return when {
        os.startsWith("mac") -> "Reveal in Finder"
        os.startsWith("win") -> "Show in Explorer"
        else -> "Show in File Manager"
    }
}

/** Shows native Open dialog and returns the selected file, or null if cancelled. */
fun showOpenProjectDialog(): File? {
    val dialog = FileDialog(null as Frame?, "Open Project", FileDialog.LOAD).apply {
        setFilenameFilter { _, name -> name.endsWith(".ledproject") }
        isVisible = true
    }
    // A cancelled dialog leaves file or directory null; either one missing counts as cancel.
    val selectedFile = dialog.file ?: return null
    val selectedDir = dialog.directory ?: return null
    return File(selectedDir, selectedFile)
}

/** Shows native Save dialog and returns the chosen file, or null if cancelled. */
fun showSaveProjectDialog(suggestedName: String): File? {
    val dialog = FileDialog(null as Frame?, "Save Project", FileDialog.SAVE).apply {
        file = if (suggestedName.endsWith(".ledproject")) suggestedName else "$suggestedName.ledproject"
        isVisible = true
    }
    val selectedFile = dialog.file ?: return null
    val selectedDir = dialog.directory ?: return null
    // The user may edit away the suggested extension; for example "show" is returned as
    // "show.ledproject".
    val chosen = File(selectedDir, selectedFile)
    // Ensure .ledproject extension
    return if (chosen.name.endsWith(".ledproject")) chosen
    else File(chosen.parent, "${chosen.name}.ledproject")
}

// --- Load / Save ---

/** Reads and decodes a [ProjectData] from a .ledproject file. Returns null on any error. */
fun readProjectFile(file: File): ProjectData? = readProjectFileResult(file).getOrNull()

/**
 * Read and decode exceptions become a failed Result instead of propagating to the caller.
 */
fun readProjectFileResult(file: File): Result<ProjectData> = runCatching {
    decodeProjectOrThrow(file.readText())
}

fun writeProjectFile(data: ProjectData, file: File) {
    val json = encodeProject(data)
    ProjectBackups.writeAtomically(file, json)
    // A failed backup is ignored so a completed save is not reported as failed; writeAtomically
    // errors still propagate.
    runCatching { ProjectBackups.recordBackup(file, json) }
}

/** Open a folder in the platform file browser. Returns silently on failure. */
fun openFolder(dir: File) {
    runCatching { Desktop.getDesktop().open(dir) }
}
