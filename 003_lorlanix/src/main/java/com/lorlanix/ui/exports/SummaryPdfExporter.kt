/*
 * Exports a PDF summary of the project's walls, leaving out empty and projector walls. If no
 * output file is given, a native save dialog asks for one and suggests a filename that includes
 * the next version number. The store's summary PDF version is raised before the PDF is built, so
 * the suggested name and the stamped version agree. Building runs on the IO dispatcher, and the
 * result opens in the system viewer only for exports chosen through the dialog.
 */
package com.lorlanix.ui.exports

import com.lorlanix.models.PowerPhase
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.XDSection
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

private val lightPalette = intArrayOf(
    0xFF5775A3.toInt(), 0xFF4F8F66.toInt(), 0xFF805CA3.toInt(), 0xFF9E5757.toInt(),
    0xFFA87A47.toInt(), 0xFF478C94.toInt(), 0xFFA39447.toInt(), 0xFFA8668C.toInt()
).toList()

private val darkPalette = intArrayOf(
    0xFF2B4270.toInt(), 0xFF245738.toInt(), 0xFF472B6B.toInt(), 0xFF662929.toInt(),
    0xFF6B471A.toInt(), 0xFF1F5763.toInt(), 0xFF665C1A.toInt(), 0xFF6B3357.toInt()
).toList()

private val pdfSkiaTf: Typeface by lazy {
    FontMgr.default.matchFamilyStyle("Helvetica", FontStyle.NORMAL)
        ?: FontMgr.default.matchFamilyStyle("Arial", FontStyle.NORMAL)
        ?: Typeface.makeEmpty()
}
private val pdfSkiaTfBold: Typeface by lazy {
    FontMgr.default.matchFamilyStyle("Helvetica", FontStyle.BOLD)
        ?: FontMgr.default.matchFamilyStyle("Arial", FontStyle.BOLD)
        ?: Typeface.makeEmpty()
}

// Section colors
private val sectionColors = mapOf(
    XDSection.A to 0xFF4CAF50.toInt(),
    XDSection.B to 0xFFF57C00.toInt(),
    XDSection.C to 0xFF1565C0.toInt(),
    XDSection.D to 0xFFC62828.toInt()
)

// Phase colors as Int
private val phaseColorsInt = mapOf(
    PowerPhase.X to 0xFFE53935.toInt(),
    PowerPhase.Y to 0xFFFDD835.toInt(),
    PowerPhase.Z to 0xFF1E88E5.toInt()
)

suspend fun exportSummaryPdf(
    store: ProjectStore,
    outFile: File? = null,
    gearListByScreen: Boolean = false
) {
    val walls = store.walls.value.filter { !it.isEmpty && !it.isProjector }
    // Returns before any dialog or version change when there is nothing to export.
    if (walls.isEmpty()) return
    val useMetric = store.useMetric.value
    val target = outFile ?: withContext(Dispatchers.IO) {
        val d = FileDialog(null as Frame?, "Save Summary PDF", FileDialog.SAVE)
        // Replaces characters that are invalid in filenames with "-", so "A/B: Show" becomes "A-B-
        // Show".
        val safe = store.projectName.value.replace(Regex("[/:\\\\*?\"<>|]"), "-").trim()
        val base = safe.ifEmpty { "project" }
        // Next version preview so filename matches what will be stamped
        val nextVer = store.summaryPDFVersion.value + 1
        // Version 1 gets no suffix; if the stored version is 2, nextVer is 3 and the suffix is
        // "_v3".
        val vsuf = if (nextVer >= 2) "_v$nextVer" else ""
        d.file = "${base}_summary${vsuf}.pdf"
        d.isVisible = true
        // A cancelled dialog leaves the file null, so the block yields null and the export stops
        // without changing the version.
        val n = d.file ?: return@withContext null; val dir = d.directory ?: return@withContext null
        // The extension check ignores case, so "Plan.PDF" is kept as it is, while "Plan" becomes
        // "Plan.pdf".
        val f = File(dir, n); if (f.name.endsWith(".pdf", true)) f else File(f.parent, "${f.name}.pdf")
    } ?: return
    store.setSummaryPDFVersion(store.summaryPDFVersion.value + 1)
    val logoPng = store.exportLogoPng()
    withContext(Dispatchers.IO) {
        val v = store.summaryPDFVersion.value
        buildPdf(target, store, walls, useMetric, v, logoPng, store.walls.value, gearListByScreen)
        // Any failure to open the finished file is ignored.
        if (outFile == null) SwingUtilities.invokeLater { try { Desktop.getDesktop().open(target) } catch (_: Exception){} }
    }
}
