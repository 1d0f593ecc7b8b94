/*
 * Renders a screen wall's panel grid and chosen overlays into a Skia raster surface and saves it
 * as PNG, either as one image or as vertical strips, one per processor. Both public suspend
 * functions move to the IO dispatcher, ask the user for a destination through an AWT or Swing
 * dialog, then call buildScreenGridSurface, which reads the overlay toggles from the store through
 * pngOverlayFlags. The per-processor export renders the full grid once without zones and crops
 * column ranges from its snapshot; with no splits it falls back to the single-image export. Skia
 * surfaces, images and encoded data are closed explicitly once written, and typefaces and bundled
 * logo bytes are loaded lazily once and reused.
 */
package com.lorlanix.ui.exports

import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface
import org.jetbrains.skia.Typeface

// ── Font / logo helpers ───────────────────────────────────────────────────

private val pngTypeface: Typeface by lazy {
    // Try families in preference order, falling back to the system default
    // and finally to an empty typeface.
    fun try_(family: String?) = FontMgr.default.matchFamilyStyle(family, FontStyle.NORMAL)
    try_("Helvetica Neue")
        ?: try_("Helvetica")
        ?: try_("Arial")
        ?: try_(null)          // system default
        ?: Typeface.makeEmpty()
}
/**
 * Bold twin of pngTypeface with the same family fallback chain.
 */
private val pngTypefaceBold: Typeface by lazy {
    fun try_(family: String?) = FontMgr.default.matchFamilyStyle(family, FontStyle.BOLD)
    try_("Helvetica Neue")
        ?: try_("Helvetica")
        ?: try_("Arial")
        ?: try_(null)
        ?: Typeface.makeEmpty()
}
private fun pngFont(size: Float, bold: Boolean = false) =
    Font(if (bold) pngTypefaceBold else pngTypeface, size)

/**
 * Snapshot of the store's overlay toggles, so the drawing code takes plain booleans instead of
 * reading the store.
 */
internal data class PngOverlayFlags(
    val titles: Boolean,
    val logo: Boolean,
    val zones: Boolean,
    val coords: Boolean,
    val labels: Boolean,
    val guides: Boolean,
    val smpte: Boolean
)

private fun ProjectStore.pngOverlayFlags() = PngOverlayFlags(
    titles = overlayShowTitles,
    logo = overlayShowLogo,
    zones = overlayShowProcessorZones,
    coords = overlayShowCoords,
    labels = overlayShowLabels,
    guides = overlayShowGuides,
    smpte = overlayShowSmpte
)

/**
 * Loaded at most once; a missing resource or any exception while reading leaves it null, so no
 * logo is drawn unless one is selected.
 */
private val bundledLogoPng: ByteArray? by lazy {
    try {
        ClassLoader.getSystemClassLoader()
            .getResourceAsStream(defaultLogoResourceName())
            ?.use { it.readBytes() }
    } catch (e: Throwable) { null }
}

/**
 * Ids are compared as strings; with no selection, no matching logo or a match without image data,
 * the bundled logo is returned, which may itself be null.
 */
fun ProjectStore.exportLogoPng(): ByteArray? {
    val selected = selectedLogoID.value?.toString()
        ?.let { selectedID ->
            logos.value
                .firstOrNull { it.id.toString() == selectedID }
                ?.imageData
        }
    return selected ?: bundledLogoPng
}

// ── Palette ──────────────────────────────────────────────────────────────
private val palLight = intArrayOf(
    0xFF5775A3.toInt(), 0xFF4F8F66.toInt(), 0xFF805CA3.toInt(), 0xFF9E5757.toInt(),
    0xFFA87A47.toInt(), 0xFF478C94.toInt(), 0xFFA39447.toInt(), 0xFFA8668C.toInt()
)
private val palDark = intArrayOf(
    0xFF2B4270.toInt(), 0xFF245738.toInt(), 0xFF472B6B.toInt(), 0xFF662929.toInt(),
    0xFF6B471A.toInt(), 0xFF1F5763.toInt(), 0xFF665C1A.toInt(), 0xFF6B3357.toInt()
)
private const val COMBINED_PILL_SCALE = 1.00f

// ── File-chooser helper ───────────────────────────────────────────────────

private fun chooseOutputDirectory(title: String, defaultName: String): File? {
    // Set inside the Runnable; invokeAndWait blocks until the dialog closes, so the value is final
    // before it is returned.
    var chosen: File? = null
    val run = Runnable {
        val chooser = JFileChooser()
        chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        chooser.dialogTitle = title
        chooser.currentDirectory = File(defaultName)
        if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
            chosen = chooser.selectedFile
        }
    }
    // Swing components must be used on the event dispatch thread, and invokeAndWait throws if
    // called from that thread, so the dialog is run directly there.
    if (SwingUtilities.isEventDispatchThread()) run.run()
    else SwingUtilities.invokeAndWait(run)
    return chosen
}

// ── Public API ────────────────────────────────────────────────────────────

suspend fun exportScreenGridPng(wall: ScreenWall, store: ProjectStore) = withContext(Dispatchers.IO) {
    // An empty wall returns before any dialog is shown.
    if (wall.isEmpty) return@withContext

    // — Step 1: file-save dialog via AWT —
    val awtDlg = FileDialog(null as Frame?, "Save Grid PNG", FileDialog.SAVE)
    awtDlg.file = "${wall.name.ifEmpty { "Screen" }}_Grid.png"
    awtDlg.isVisible = true
    // The dialog leaves file null when cancelled, which ends the export with nothing written.
    val chosenName = awtDlg.file ?: return@withContext
    // Appends ".png" when missing, so "Wall_Grid" becomes "Wall_Grid.png", while "a.PNG" is kept
    // as is.
    val chosenFile = File(awtDlg.directory, chosenName).let {
        if (it.name.endsWith(".png", ignoreCase = true)) it
        else File(it.parent, it.name + ".png")
    }

    // — Step 2: rasterize —
    val surface = buildScreenGridSurface(wall, store, drawZones = true, overlays = store.pngOverlayFlags())
    var image = surface.makeImageSnapshot()
    val encoded = image.encodeToData(EncodedImageFormat.PNG)
    // If encoding fails, nothing is written and no error is reported.
    if (encoded != null) {
        chosenFile.writeBytes(encoded.bytes)
        encoded.close()
    }
    image.close()
    surface.close()
}

suspend fun exportScreenPerProcessorPngs(wall: ScreenWall, store: ProjectStore) = withContext(Dispatchers.IO) {
    if (wall.isEmpty) return@withContext
    val splits = wall.effectiveProcessorSplits()
    // Without processor splits there is nothing to cut, so the user gets the single-file save
    // dialog instead of the folder picker.
    if (splits.isEmpty()) { exportScreenGridPng(wall, store); return@withContext }

    // — Step 1: folder picker —
    val outputDir = chooseOutputDirectory("Select Output Folder for Per-Processor PNGs",
        wall.name.ifEmpty { "Screen" }) ?: return@withContext
    outputDir.mkdirs()

    // — Step 2: build full grid surface once, then crop per processor —
    val gridW = wall.manualCanvasWidth ?: wall.pixelWidth
    val gridH = wall.manualCanvasHeight ?: wall.pixelHeight
    val offsetX = wall.manualCanvasOffsetX

    val px = wall.pixelsWide
    val processorCutsPx = splits
        .map { processorCut -> processorCut * px - offsetX }
    // Adding both edges, clamping, removing duplicates and sorting makes each consecutive pair
    // bound one strip; with gridW 640 and cuts [0, 320, 640] two files are written, and a cut at
    // -64 clamps to 0 and merges away.
    val cuts = (listOf(0) + processorCutsPx + listOf(gridW))
        .map { it.coerceIn(0, gridW) }
        .distinct()
        .sorted()

    val fullSurface = buildScreenGridSurface(wall, store, drawZones = false, overlays = store.pngOverlayFlags())
    val fullImage = fullSurface.makeImageSnapshot()
    // Replaces characters that common file systems reject in names.
    val safeName = wall.name.ifEmpty { "Screen" }.replace(Regex("[/\\\\:*?\"<>|]"), "_")

    for (i in 0 until cuts.size - 1) {
        val x0 = cuts[i]
        val w  = (cuts[i + 1] - x0).coerceAtLeast(1)
        val crop = Surface.makeRasterN32Premul(w, gridH)
        // The dark fill only shows where the source image does not cover the strip.
        crop.canvas.clear(0xFF111111.toInt())
        // Draw the full image at offset so only the columns x0..x0+w are visible
        crop.canvas.drawImage(fullImage, -x0.toFloat(), 0f)
        val img = crop.makeImageSnapshot()
        val enc = img.encodeToData(EncodedImageFormat.PNG)
        if (enc != null) {
            // Files are numbered from 1 in left-to-right strip order.
            File(outputDir, "${safeName}_P${i + 1}.png").writeBytes(enc.bytes)
            enc.close()
        }
        img.close()
        crop.close()
    }
    fullImage.close()
    fullSurface.close()
}


private fun buildScreenGridSurface(
    wall: ScreenWall,
    store: ProjectStore,
    drawZones: Boolean,
    overlays: PngOverlayFlags
): Surface {

    val panelW = wall.pixelsWide.toFloat()
    // Panel height follows from the pixel width and the wall's aspect ratio.
    val panelH = (panelW * wall.panelAspect).toFloat()
    val halfH = panelH / 2f
    val gridW = wall.manualCanvasWidth ?: wall.pixelWidth
    val gridH = wall.manualCanvasHeight ?: wall.pixelHeight
    val offsetX = wall.manualCanvasOffsetX
    val offsetY = wall.manualCanvasOffsetY

    // The surface takes the manual canvas size when set, so panels outside it are clipped.
    val surface = Surface.makeRasterN32Premul(gridW, gridH)
    val canvas = surface.canvas

    // Transform: subtract manual offset so panels land correctly
    canvas.save()
    canvas.translate(-offsetX.toFloat(), -offsetY.toFloat())

    // Panels go down first so grid lines, labels and zones are drawn over them.
    drawPanelsPng(canvas, wall, panelW, panelH, halfH)
    drawGridLinesPng(canvas, wall, panelW, panelH, halfH)
    if (overlays.labels) drawLabelsPng(canvas, wall, panelW, panelH, halfH)
    if (drawZones && overlays.zones) drawProcessorZonesPng(canvas, wall, panelW, panelH)

    // Restoring here keeps guides, SMPTE, logo, title and coordinates in surface coordinates,
    // unaffected by the manual offset.
    canvas.restore()

    if (overlays.guides) drawGuideLinesPng(canvas, gridW, gridH)
    // Offsets are stored as fractions of the grid size, e.g. 0.25 of a 1920 px width gives 480 px.
    if (overlays.smpte) drawSmptePng(canvas, gridW.toFloat(), gridH.toFloat(),
        (wall.smpteOffsetFX.toFloat() * gridW.toFloat()),
        (wall.smpteOffsetFY.toFloat() * gridH.toFloat()),
        wall.smpteScale.toFloat())
    val logoPng = store.exportLogoPng()
    if (overlays.logo && logoPng != null) drawLogoPng(canvas, logoPng, gridW.toFloat(), gridH.toFloat(),
        wall.logoOffsetFX.toFloat() * gridW.toFloat(),
        wall.logoOffsetFY.toFloat() * gridH.toFloat(),
        wall.logoScale.toFloat())
    if (overlays.titles) drawTitlePillPng(canvas, wall, gridW.toFloat(), gridH.toFloat(), store.walls.value)
    if (overlays.coords) {
        val text = "(0, 0)"
        // Font size is 15% of the panel width clamped to 12..24, so a 128 px panel gives 19.2 and
        // a 256 px panel gives 24.
        val fSize = (panelW * 0.15f).coerceIn(12f, 24f)
        val f = pngFont(fSize)
        val p = Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true }
        val bgP = Paint().apply { color = 0xCC000000.toInt() }
        val tw = f.measureTextWidth(text)
        // The dark box pads the fixed "(0, 0)" label by 4 px on each side at the top-left corner.
        canvas.drawRect(Rect.makeLTRB(4f, 4f, 4f + tw + 8f, 10f + f.size + 8f), bgP)
        canvas.drawString(text, 8f, 8f + f.size, f, p)
    }
    return surface
}
