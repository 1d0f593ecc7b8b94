package com.lorlanix.ui.exports

import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.Surface
import org.jetbrains.skia.Typeface

/**
 * Each lookup falls through to the next family, then the default family, and finally an empty
 * typeface, so the value is never null.
 */
private val pngTypeface: Typeface by lazy {
    FontMgr.default.matchFamilyStyle("Helvetica Neue", FontStyle.NORMAL)
        ?: FontMgr.default.matchFamilyStyle("Helvetica", FontStyle.NORMAL)
        ?: FontMgr.default.matchFamilyStyle("Arial", FontStyle.NORMAL)
        ?: FontMgr.default.matchFamilyStyle(null, FontStyle.NORMAL)
        ?: Typeface.makeEmpty()
}

private val pngTypefaceBold: Typeface by lazy {
    FontMgr.default.matchFamilyStyle("Helvetica Neue", FontStyle.BOLD)
        ?: FontMgr.default.matchFamilyStyle("Helvetica", FontStyle.BOLD)
        ?: FontMgr.default.matchFamilyStyle("Arial", FontStyle.BOLD)
        ?: FontMgr.default.matchFamilyStyle(null, FontStyle.BOLD)
        ?: Typeface.makeEmpty()
}

private fun pngFont(size: Float, bold: Boolean = false): Font =
    Font(if (bold) pngTypefaceBold else pngTypeface, size)

/**
 * Bundled fallback logo PNG — used when the project has no usable selected logo.
 * Null if the resource is missing or cannot be read.
 */
private val bundledLogoPng: ByteArray? by lazy {
    runCatching {
        ClassLoader.getSystemClassLoader().getResourceAsStream(defaultLogoResourceName())?.readBytes()
    }.getOrNull()
}

/**
 * Falls back to the bundled logo when nothing is selected, no logo matches the selected id, or the
 * match has no image data.
 */
fun ProjectStore.exportLogoPng(): ByteArray? =
    selectedLogoID.value?.toString()?.let { sel ->
        logos.value.firstOrNull { it.id.toString() == sel }?.imageData
    } ?: bundledLogoPng

// ── Output-folder picker ──────────────────────────────────────────────────────
// Shows the dialog on the event dispatch thread and waits for the choice.
private fun chooseOutputDirectory(title: String, suggestedName: String): File? {
    var result: File? = null
    val task: Runnable = Runnable {
        // Switches the macOS dialog to folder selection. The finally block restores it so later
        // FileDialogs, such as the grid save dialog, pick files again.
        System.setProperty("apple.awt.fileDialogForDirectories", "true")
        try {
            val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD).apply {
                file = "$suggestedName.png"
            }
            dialog.isVisible = true
            // file is null when the dialog is cancelled, which leaves result null.
            dialog.file?.let { name ->
                result = File(dialog.directory, name)
            }
        } finally {
            System.setProperty("apple.awt.fileDialogForDirectories", "false")
        }
    }
    // invokeAndWait throws if called on the event dispatch thread, so the task runs directly
    // there.
    if (SwingUtilities.isEventDispatchThread()) task.run()
    else SwingUtilities.invokeAndWait(task)
    return result
}

// ── Per-processor splits PNGs ─────────────────────────────────────────────────

/**
 * Render the full canvas once, then slice it at the display processor splits.
 * Each slice is written as its own PNG, named `<screen>_P<n>.png` (1-indexed),
 * into a user-selected folder.
 *
 * Without splits this delegates to `exportScreenGridPng`.
 */
suspend fun exportScreenPerProcessorPngs(wall: ScreenWall, store: ProjectStore) {
    withContext(Dispatchers.IO) {
        // An empty wall exports nothing and shows no dialog.
        if (wall.isEmpty()) return@withContext
        val splits = wall.displayProcessorSplits()
        if (splits.isEmpty()) {
            exportScreenGridPng(wall, store)
            return@withContext
        }
        val dir = chooseOutputDirectory(
            "Select Output Folder for Per-Processor PNGs",
            wall.name.ifEmpty { "Screen" },
        ) ?: return@withContext
        // Creates the folder if needed so the slice writes below it can succeed.
        dir.mkdirs()
        val gridW = wall.manualCanvasWidth ?: wall.pixelWidth
        val gridH = wall.manualCanvasHeight ?: wall.pixelHeight
        val offsetX = wall.manualCanvasOffsetX
        // Cut example: splits [4], pixelsWide 128, offset 0, width 1000 gives cuts [0, 512, 1000].
        // Clamping and distinct() merge cuts that fall off the canvas, so no zero-width slices are
        // produced.
        val px = wall.pixelsWide
        // Cut positions in canvas pixels, clamped to the canvas width.
        val cuts = (listOf(0) + splits.map { it * px - offsetX } + listOf(gridW))
            .map { it.coerceIn(0, gridW) }
            .distinct()
            .sorted()
        val full = buildScreenGridSurface(wall, store, false, store.pngOverlayFlags())
        val image = full.makeImageSnapshot()
        // Replaces characters not allowed in file names with underscores.
        val safeName = Regex("[/\\\\:*?\"<>|]").replace(wall.name.ifEmpty { "Screen" }, "_")
        for (i in 0 until cuts.size - 1) {
            val x0 = cuts[i]
            // The surface needs a positive width, hence the minimum of 1.
            val w = (cuts[i + 1] - x0).coerceAtLeast(1)
            val sub = Surface.makeRasterN32Premul(w, gridH)
            // Pixels the render leaves transparent come out opaque dark grey in each slice.
            sub.canvas.clear(0xFF111111.toInt())
            // The negative x shift moves column x0 of the full render to the slice's left edge,
            // and the slice surface crops the rest.
            sub.canvas.drawImage(image, -x0.toFloat(), 0f)
            val data = sub.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)
            if (data != null) {
                File(dir, "${safeName}_P${i + 1}.png").writeBytes(data.bytes)
                data.close()
            }
            sub.close()
        }
        // The snapshot is shared by every slice, so it is closed only after the loop.
        image.close()
        full.close()
    }
}

// ── Internal helpers ──────────────────────────────────────────────────────────

/** LED swatch palettes as ARGB Int, indexed by the screen colour index. */
private val palLight = intArrayOf(
    0xFF5775A3.toInt(), 0xFF4F8F66.toInt(), 0xFF805CA3.toInt(), 0xFF9E5757.toInt(),
    0xFFA87A47.toInt(), 0xFF478C94.toInt(), 0xFFA39447.toInt(), 0xFFA8668C.toInt(),
)
private val palDark = intArrayOf(
    0xFF2B4270.toInt(), 0xFF245738.toInt(), 0xFF472B6B.toInt(), 0xFF662929.toInt(),
    0xFF6B471A.toInt(), 0xFF1F5763.toInt(), 0xFF665C1A.toInt(), 0xFF6B3357.toInt(),
)

private const val COMBINED_PILL_SCALE = 1.0f

/** Light-palette swatch for a colour index; the index wraps around (also for negatives). */
fun screenSwatchRgb(colorIndex: Int): Int = palLight[colorIndex.mod(palLight.size)]

private fun ProjectStore.pngOverlayFlags() = PngOverlayFlags(
    showTitles           = overlayShowTitles,
    showLogo             = overlayShowLogo,
    showProcessorZones   = overlayShowProcessorZones,
    showCoords           = overlayShowCoords,
    showLabels           = overlayShowLabels,
    showGuides           = overlayShowGuides,
    showSmpte            = overlayShowSmpte,
    showArMarkers        = overlayShowArMarkers,
)

// ── Full screen grid PNG ──────────────────────────────────────────────────────

suspend fun exportScreenGridPng(wall: ScreenWall, store: ProjectStore) {
    withContext(Dispatchers.IO) {
        if (wall.isEmpty()) return@withContext
        val dialog = FileDialog(null as Frame?, "Save Grid PNG", FileDialog.SAVE)
        dialog.file = "${wall.name.ifEmpty { "Screen" }}_Grid.png"
        dialog.isVisible = true
        val file = dialog.file ?: return@withContext
        val chosenFile = File(dialog.directory, file)
        // Appends ".png" when the chosen name lacks it, in any letter case.
        val outFile = if (chosenFile.name.endsWith(".png", ignoreCase = true)) chosenFile
        else File(chosenFile.parent, chosenFile.name + ".png")
        val surface = buildScreenGridSurface(wall, store, true, store.pngOverlayFlags())
        val image = surface.makeImageSnapshot()
        val data = image.encodeToData(EncodedImageFormat.PNG)
        if (data != null) {
            outFile.writeBytes(data.bytes)
            data.close()
        }
        image.close()
        surface.close()
    }
}
