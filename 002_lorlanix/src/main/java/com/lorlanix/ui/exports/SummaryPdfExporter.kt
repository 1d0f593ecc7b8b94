package com.lorlanix.ui.exports

import com.lorlanix.models.PowerPhase
import com.lorlanix.models.ProjectStore
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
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

suspend fun exportSummaryPdf(store: ProjectStore, outFile: File? = null, gearListByScreen: Boolean = false) {
    // Empty and projector walls are left out; with none left nothing is written.
    val walls = store.walls.value.filter { !it.isEmpty && !it.isProjector }
    if (walls.isEmpty()) return
    val useMetric = store.useMetric.value

    val target = outFile ?: withContext(Dispatchers.IO) {
        val chooser = FileDialog(null as Frame?, "Save Summary PDF", FileDialog.SAVE)
        // Characters illegal in file names become "-", so "A/B" becomes "A-B"; a blank name falls
        // back to "project".
        val safeName = store.projectName.value.replace(Regex("""[/:\\*?"<>|]"""), "-").trim().ifEmpty { "project" }
        val _sumNext = store.summaryPDFVersion.value + 1
        // The first export gets no suffix: version 0 gives next 1 and "name_summary.pdf"; version
        // 2 gives "_v3".
        val _sumVSuf = if (_sumNext >= 2) "_v$_sumNext" else ""
        chooser.file = "${safeName}_summary${_sumVSuf}.pdf"
        chooser.isVisible = true
        // A null file or directory means the dialog was cancelled, which ends the export.
        val fileName = chooser.file ?: return@withContext null
        val dir = chooser.directory ?: return@withContext null
        val f = java.io.File(dir, fileName)
        // Appends ".pdf" when the chosen name lacks it in any letter case.
        if (f.name.endsWith(".pdf", ignoreCase = true)) f else java.io.File(f.parent, f.name + ".pdf")
    } ?: return

    // Bumped only after a target exists, so cancelling the dialog leaves the version unchanged.
    store.setSummaryPDFVersion(store.summaryPDFVersion.value + 1)
    val logoPng = exportLogoPng(store)
    withContext(Dispatchers.IO) {
        val nextVer = store.summaryPDFVersion.value
        buildPdf(target, store, walls, useMetric, nextVer, logoPng, store.walls.value, gearListByScreen)
        // The viewer is opened only for files chosen in the dialog.
        if (outFile == null) {
            SwingUtilities.invokeLater {
                try { Desktop.getDesktop().open(target) } catch (_: Exception) {}
            }
        }
    }
}

// ── Typefaces ────────────────────────────────────────────────────────────────

/**
 * Lazy system fonts for the PDF: Helvetica, then Arial, then an empty typeface,
 * resolved via Skia's `FontMgr.default`.
 */
private val pdfSkiaTf: Typeface by lazy {
    val fm = FontMgr.default
    fm.matchFamilyStyle("Helvetica", FontStyle.NORMAL) ?: fm.matchFamilyStyle("Arial", FontStyle.NORMAL) ?: Typeface.makeEmpty()
}
private val pdfSkiaTfBold: Typeface by lazy {
    val fm = FontMgr.default
    fm.matchFamilyStyle("Helvetica", FontStyle.BOLD) ?: fm.matchFamilyStyle("Arial", FontStyle.BOLD) ?: Typeface.makeEmpty()
}
