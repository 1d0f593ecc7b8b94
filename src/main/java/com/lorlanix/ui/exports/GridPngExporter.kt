/*
 * Renders LED screen walls to PNG images with Skia and writes them to files or folders chosen
 * through AWT and Swing dialogs. Each export entry point runs on Dispatchers.IO, skips empty
 * walls, gets a destination from a dialog and renders a raster surface by drawing layers in a
 * fixed order. It then snapshots the surface, encodes it as PNG and writes the bytes. Single-wall
 * images draw panels, outlines, labels and QR markers in wall coordinates under a translate by the
 * manual canvas offset, then draw guides, SMPTE, logo and title pill in image space. Group images
 * place each wall as tiles from buildGroupPngTiles on one shared canvas and end by blackening
 * disabled tiles, while processor images copy regions of per-wall renders into a processor raster
 * and annotate them with pills. Fonts and the fallback logo are loaded lazily once and shared by
 * every render, and surfaces, images and encoded data are native objects closed explicitly after
 * use.
 */
package com.lorlanix.ui.exports

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.lorlanix.isMac
import com.lorlanix.models.BigTrianglePosition
import com.lorlanix.models.CornerPosition
import com.lorlanix.models.ProcUnitScreen
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ProcessorUnit
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.TrianglePosition
import com.lorlanix.models.bigTriangleSpots
import com.lorlanix.models.canvasRowSpacingY
import com.lorlanix.models.canvasSplitCol
import com.lorlanix.models.canvasSplitCols
import com.lorlanix.models.canvasSplitOffsetX
import com.lorlanix.models.canvasSplitOffsetY
import com.lorlanix.models.canvasSplitRows
import com.lorlanix.models.cornerSpots
import com.lorlanix.models.deriveProcessorUnits
import com.lorlanix.models.derivedHeightCm
import com.lorlanix.models.displayProcessorSplits
import com.lorlanix.models.groupCanvasY
import com.lorlanix.models.groupKey
import com.lorlanix.models.groupRasterOriginX
import com.lorlanix.models.groupRasterOriginY
import com.lorlanix.models.hasTileGaps
import com.lorlanix.models.hasVisibleOutput
import com.lorlanix.models.isColumnWithinCanvas
import com.lorlanix.models.isSingleRasterGroup
import com.lorlanix.models.isVisualRowWithinCanvas
import com.lorlanix.models.localOutputRaster
import com.lorlanix.models.logoOffsetFX
import com.lorlanix.models.logoOffsetFY
import com.lorlanix.models.logoScale
import com.lorlanix.models.manualCanvasHeight
import com.lorlanix.models.manualCanvasOffsetX
import com.lorlanix.models.manualCanvasOffsetY
import com.lorlanix.models.manualCanvasWidth
import com.lorlanix.models.panelNumberLabel
import com.lorlanix.models.pillOffsetFX
import com.lorlanix.models.pillOffsetFY
import com.lorlanix.models.pillScale
import com.lorlanix.models.procNumLabel
import com.lorlanix.models.processorGroupKey
import com.lorlanix.models.producerPanelCol
import com.lorlanix.models.producerPanelRow
import com.lorlanix.models.producerPositionInitialized
import com.lorlanix.models.smpteOffsetFX
import com.lorlanix.models.smpteOffsetFY
import com.lorlanix.models.smpteScale
import com.lorlanix.models.tileGaps
import com.lorlanix.models.triangleSpots
import com.lorlanix.models.widthCm
import com.lorlanix.routing.WiringAutoRouter
import com.lorlanix.ui.arwiring.arMarkerPayload
import com.lorlanix.ui.arwiring.arMarkerPlacements
import com.lorlanix.ui.groupLabel
import com.lorlanix.ui.screen.OverlayGeometry
import com.lorlanix.ui.screen.TitlePillGeometry
import com.lorlanix.ui.screenDisplayName
import com.lorlanix.ui.wiring.effectiveInputSelection
import com.lorlanix.ui.wiring.layoutPalette
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.util.UUID
import javax.swing.JFileChooser
import javax.swing.SwingUtilities
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.round
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.Color4f
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.FilterTileMode
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.Gradient
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.PathBuilder
import org.jetbrains.skia.PathEffect
import org.jetbrains.skia.RRect
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Shader
import org.jetbrains.skia.Surface
import org.jetbrains.skia.Typeface

/**
 * Each lookup falls through to the next family, then the default family, then a font the machine
 * has (where none of the named ones and no default is found), and finally an empty typeface, so
 * the value is never null.
 */
private val pngTypeface: Typeface by lazy {
    // Resolved through FontMgr.default only on first access; the lazy delegate keeps the result
    // for every later pngFont call, so the lookup chain runs at most once per process.
    FontMgr.default.matchFamilyStyle("Helvetica Neue", FontStyle.NORMAL)
        ?: FontMgr.default.matchFamilyStyle("Helvetica", FontStyle.NORMAL)
        ?: FontMgr.default.matchFamilyStyle("Arial", FontStyle.NORMAL)
        ?: FontMgr.default.matchFamilyStyle(null, FontStyle.NORMAL)
        ?: installedTypeface(FontStyle.NORMAL)
        ?: Typeface.makeEmpty()
}

/**
 * Same fall-through order as pngTypeface, asking for the bold style at each step; the final
 * makeEmpty keeps the type non-null, so pngFont never has to deal with a missing face.
 */
private val pngTypefaceBold: Typeface by lazy {
    FontMgr.default.matchFamilyStyle("Helvetica Neue", FontStyle.BOLD)
        ?: FontMgr.default.matchFamilyStyle("Helvetica", FontStyle.BOLD)
        ?: FontMgr.default.matchFamilyStyle("Arial", FontStyle.BOLD)
        ?: FontMgr.default.matchFamilyStyle(null, FontStyle.BOLD)
        ?: installedTypeface(FontStyle.BOLD)
        ?: Typeface.makeEmpty()
}

/** A sans-serif family the machine has (else its first family) in [style]; null without fonts. */
internal fun installedTypeface(style: FontStyle): Typeface? {
    // Collects every family name the default manager reports, in its own order; with zero families
    // the list is empty and the elvis below returns null.
    val families = (0 until FontMgr.default.familiesCount).map { FontMgr.default.getFamilyName(it) }
    // Picks the first name containing "Sans" but not "Mono", ignoring case, so a family with both
    // words is passed over; otherwise it takes the first listed family.
    val family = families.firstOrNull { it.contains("Sans", ignoreCase = true) && !it.contains("Mono", ignoreCase = true) }
        ?: families.firstOrNull() ?: return null
    // matchFamilyStyle can still return null for the chosen family; the callers' elvis chains then
    // fall through to an empty typeface.
    return FontMgr.default.matchFamilyStyle(family, style)
}

/**
 * Every piece of text in these PNGs gets its Font here, so the typeface choice is made in one
 * place; size is in canvas pixels of the surface being drawn.
 */
private fun pngFont(size: Float, bold: Boolean = false): Font =
    Font(if (bold) pngTypefaceBold else pngTypeface, size)

/**
 * Bundled fallback logo PNG — used when the project has no usable selected logo.
 * Null if the resource is missing or cannot be read.
 */
private val bundledLogoPng: ByteArray? by lazy {
    // getResourceAsStream gives null when the resource is absent, which the safe call passes
    // through; runCatching turns any read exception into null as well, and use closes the stream
    // after readBytes.
    runCatching {
        ClassLoader.getSystemClassLoader().getResourceAsStream(defaultLogoResourceName())?.use { it.readBytes() }
    }.getOrNull()
}

/**
 * IDs are compared as strings; when no logo is selected or no stored logo has that id, the elvis
 * falls through to the bundled PNG, so a null result means that fallback is missing too.
 */
fun ProjectStore.exportLogoPng(): ByteArray? =
    selectedLogoID.value?.toString()?.let { sel ->
        logos.value.firstOrNull { it.id.toString() == sel }?.imageData
    } ?: bundledLogoPng

// ── Output-folder picker ──────────────────────────────────────────────────────
// Shows the dialog on the event dispatch thread and waits for the choice.
private fun chooseOutputDirectory(title: String, defaultName: String): File? {
    // Set inside the task and read after it; invokeAndWait returns only after the task has run, so
    // the value is final by the return.
    var result: File? = null
    val task: Runnable = Runnable {
        // Only the macOS FileDialog can pick a folder; elsewhere a folder chooser offers the
        // suggested name, which becomes a new folder when it does not exist yet.
        if (!isMac) {
            val chooser = JFileChooser().apply {
                fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
                dialogTitle = title
                // Pre-fills the suggested name inside the chooser's current directory; the
                // returned File may name a folder that does not exist yet, which is why the
                // callers run mkdirs on it.
                selectedFile = File(currentDirectory, defaultName)
            }
            // Any outcome other than approve, such as cancel or closing the dialog, leaves result
            // null, which every caller treats as abandoning the export.
            if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) result = chooser.selectedFile
            return@Runnable
        }
        // This property switches the macOS FileDialog into folder mode; the finally sets it back
        // to "false" even when showing the dialog throws, so later FileDialogs in the save exports
        // pick files again.
        System.setProperty("apple.awt.fileDialogForDirectories", "true")
        try {
            val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD).apply {
                file = defaultName
            }
            // A FileDialog is modal, so setting it visible blocks until the user closes it;
            // afterwards file is null on cancel.
            dialog.isVisible = true
            // Joins the reported directory and name back into one path, so the result names the
            // chosen folder itself.
            dialog.file?.let { name ->
                result = File(dialog.directory, name)
            }
        } finally {
            System.setProperty("apple.awt.fileDialogForDirectories", "false")
        }
    }
    // Runs the task directly when already on the event dispatch thread, because invokeAndWait must
    // not be called from that thread; from any other thread it waits for the dialog to finish.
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
    // All work, including the rendering, runs on the IO dispatcher; chooseOutputDirectory moves
    // its dialog to the event dispatch thread by itself.
    withContext(Dispatchers.IO) {
        if (wall.isEmpty) return@withContext
        // Split positions are treated as panel column counts, since each one is multiplied by the
        // panel's pixel width below.
        val splits = wall.displayProcessorSplits()
        if (splits.isEmpty()) {
            exportScreenGridPng(wall, store)
            return@withContext
        }
        // Cancelling the folder dialog ends the export before anything is rendered; the suggested
        // folder name falls back to "Screen" for an unnamed wall.
        val dir = chooseOutputDirectory(
            "Select Output Folder for Per-Processor PNGs",
            wall.name.ifEmpty { "Screen" },
        ) ?: return@withContext
        // mkdirs creates the chosen folder and any missing parents, so a typed new folder name
        // works.
        dir.mkdirs()
        // The manual canvas size overrides the wall's pixel size; gridH becomes the height of
        // every slice, and gridW the right end of the last cut.
        val gridW = wall.manualCanvasWidth ?: wall.pixelWidth
        val gridH = wall.manualCanvasHeight ?: wall.pixelHeight
        val offsetX = wall.manualCanvasOffsetX
        val px = wall.pixelsWide
        // Cut positions in canvas pixels, clamped to the canvas width.
        val cuts = (listOf(0) + splits.map { it * px - offsetX } + listOf(gridW))
            .map { it.coerceIn(0, gridW) }
            .distinct()
            .sorted()
        // drawSplitLines is false here, so no zone lines or labels appear inside the slices; all
        // other overlays follow the user's flags.
        val full = buildScreenGridSurface(wall, store, false, store.pngOverlayFlags())
        val image = full.makeImageSnapshot()
        // Characters that are not allowed in file names on common systems (slash, backslash,
        // colon, star, question mark, quote, angle brackets, pipe) become underscores.
        val safeName = Regex("[/\\\\:*?\"<>|]").replace(wall.name.ifEmpty { "Screen" }, "_")
        for (i in 0 until cuts.size - 1) {
            val x0 = cuts[i]
            // After distinct and sorting, neighbouring cuts differ by at least one, so the width
            // is already positive; coerceAtLeast(1) keeps the raster allocation from ever getting
            // zero.
            val w = (cuts[i + 1] - x0).coerceAtLeast(1)
            val sub = Surface.makeRasterN32Premul(w, gridH)
            // buildScreenGridSurface does not clear its surface, so any uncovered part of the
            // snapshot shows this dark grey in the slice.
            sub.canvas.clear(0xFF111111.toInt())
            // Drawing the whole image shifted left by x0 puts canvas column x0 at slice column 0;
            // everything past the slice width is clipped by the smaller surface.
            sub.canvas.drawImage(image, -x0.toFloat(), 0f)
            val data = sub.makeImageSnapshot().use { it.encodeToData(EncodedImageFormat.PNG) }
            if (data != null) {
                // Slices are numbered from 1 in cut order, left to right, and an encoding failure
                // skips that slice without stopping the loop.
                File(dir, "${safeName}_P${i + 1}.png").writeBytes(data.bytes)
                data.close()
            }
            sub.close()
        }
        image.close()
        full.close()
    }
}

// ── Internal helpers ──────────────────────────────────────────────────────────

/** LED swatch palettes as ARGB Int, indexed by the screen colour index. */
internal val palLight = intArrayOf(
    0xFF5775A3.toInt(), 0xFF4F8F66.toInt(), 0xFF805CA3.toInt(), 0xFF9E5757.toInt(),
    0xFFA87A47.toInt(), 0xFF478C94.toInt(), 0xFFA39447.toInt(), 0xFFA8668C.toInt(),
)
/**
 * Darker partner of each palLight entry at the same index; drawPanelsPng alternates the two by
 * cell parity to make a checkerboard.
 */
internal val palDark = intArrayOf(
    0xFF2B4270.toInt(), 0xFF245738.toInt(), 0xFF472B6B.toInt(), 0xFF662929.toInt(),
    0xFF6B471A.toInt(), 0xFF1F5763.toInt(), 0xFF665C1A.toInt(), 0xFF6B3357.toInt(),
)

/** Light-palette swatch for a colour index; the index wraps around (also for negatives). */
fun screenSwatchRgb(colorIndex: Int): Int = palLight[colorIndex.mod(palLight.size)]

/**
 * Copies the store's overlay toggles into one PngOverlayFlags; batch exports read it once, so
 * every image of a batch uses the same settings. panelPalette keeps its default here.
 */
internal fun ProjectStore.pngOverlayFlags() = PngOverlayFlags(
    titles           = overlayShowTitles,
    logo             = overlayShowLogo,
    zones            = overlayShowProcessorZones,
    coords           = overlayShowCoords,
    labels           = overlayShowLabels,
    guides           = overlayShowGuides,
    smpte            = overlayShowSmpte,
    arMarkers        = overlayShowArMarkers,
)

// ── Full screen grid PNG ──────────────────────────────────────────────────────

suspend fun exportScreenGridPng(wall: ScreenWall, store: ProjectStore) {
    // Saves one wall as a single PNG at a path chosen in a save dialog; zone lines are drawn when
    // the zones flag is on.
    withContext(Dispatchers.IO) {
        // An empty wall shows no dialog and writes no file.
        if (wall.isEmpty) return@withContext
        val dialog = FileDialog(null as Frame?, "Save Grid PNG", FileDialog.SAVE)
        dialog.file = "${wall.name.ifEmpty { "Screen" }}_Grid.png"
        dialog.isVisible = true
        val file = dialog.file ?: return@withContext
        val chosenFile = File(dialog.directory, file)
        // Appends ".png" when the chosen name lacks it, ignoring case: "Wall" becomes "Wall.png",
        // while "wall.PNG" is kept as is.
        val outFile = if (chosenFile.name.endsWith(".png", ignoreCase = true)) chosenFile
        else File(chosenFile.parent, chosenFile.name + ".png")
        // drawSplitLines is true here, unlike in the per-processor slices, so processor zone lines
        // and labels appear when the zones flag is set.
        val surface = buildScreenGridSurface(wall, store, true, store.pngOverlayFlags())
        val image = surface.makeImageSnapshot()
        val data = image.encodeToData(EncodedImageFormat.PNG)
        // encodeToData can return null; then no file is written and the export ends without
        // notice, while the image and surface are still closed.
        if (data != null) {
            outFile.writeBytes(data.bytes)
            data.close()
        }
        image.close()
        surface.close()
    }
}

/**
 * Axis-aligned box on the group canvas, built by groupBoundsPx from each wall's group position and
 * pixel size; right and bottom are exclusive edges.
 */
private data class GroupBoundsPx(val left: Float, val top: Float, val right: Float, val bottom: Float)

/**
 * One placed strip of a wall on the group canvas: the wall's columns startCol until startCol +
 * numCols, drawn with their top-left at (canvasXPx, canvasYPx).
 */
private data class GroupPngTile(
    val wall: ScreenWall, val canvasXPx: Int, val canvasYPx: Int,
    val startCol: Int, val numCols: Int
)

// ── Screen grid ───────────────────────────────────────────────────────────────

internal fun buildScreenGridSurface(
        screenWall: ScreenWall,
        store: ProjectStore,
        drawSplitLines: Boolean,
        flags: PngOverlayFlags
): Surface {
    /**
     * Builds an unencoded surface from the wall's local output raster; the incoming wall is not
     * read again, so every size below comes from that raster. The caller owns the returned surface
     * and must close it.
     */
    val wall = screenWall.localOutputRaster()
    val panelW = wall.pixelsWide.toFloat()
    /**
     * Panel height follows the aspect ratio, e.g. 128 px wide at aspect 0.5 gives 64 px; halfH is
     * the height used for half-height and companion rows.
     */
    val panelH = (panelW * wall.panelAspect).toFloat()
    val halfH = panelH * 0.5f
    val gridW = wall.manualCanvasWidth ?: wall.pixelWidth
    val gridH = wall.manualCanvasHeight ?: wall.pixelHeight
    val gridOffsetX = wall.manualCanvasOffsetX
    val gridOffsetY = wall.manualCanvasOffsetY

    /**
     * The surface has the canvas size, not the wall size, so wall content outside the manual
     * canvas is clipped; the surface is not cleared here.
     */
    val surface = Surface.makeRasterN32Premul(gridW, gridH)
    val canvas = surface.canvas

    canvas.save()
    /**
     * Translating by minus the manual offset maps wall pixel (offsetX, offsetY) to image (0, 0);
     * an offset of 64 hides the first 64 wall pixels on the left.
     */
    canvas.translate(-gridOffsetX.toFloat(), -gridOffsetY.toFloat())

    /**
     * Order matters: fills first, white outlines on top, cutouts over both, then panel numbers and
     * QR markers, and zone lines last so nothing covers them.
     */
    drawPanelsPng(canvas, wall, panelW, panelH, halfH, palette = flags.panelPalette)
    drawGridLinesPng(canvas, wall, panelW, panelH, halfH)
    drawTileCutoutsPng(canvas, wall, panelW)
    if (flags.labels) drawLabelsPng(canvas, wall, panelW, panelH, halfH)
    if (flags.arMarkers) drawArMarkersPng(canvas, wall, panelW)
    if (drawSplitLines && flags.zones) drawProcessorZonesPng(canvas, wall, panelW, panelH)

    /**
     * Back in image space, guides, SMPTE, logo, title and the coordinate pill are sized and
     * positioned by the canvas dimensions rather than the wall's.
     */
    canvas.restore()

    if (flags.guides) drawGuideLinesPng(canvas, gridW, gridH)

    /**
     * Stored offsets are fractions of the canvas, e.g. smpteOffsetFX 0.1 on a 1920 px wide canvas
     * moves the strip 192 px to the right.
     */
    if (flags.smpte) {
        drawSmptePng(
                canvas,
                gridW.toFloat(),
                gridH.toFloat(),
                wall.smpteOffsetFX.toFloat() * gridW,
                wall.smpteOffsetFY.toFloat() * gridH,
                wall.smpteScale.toFloat(),
                wall.overlayModulePx
        )
    }

    /**
     * The logo bytes are fetched even when the logo flag is off; bytes that cannot be decoded make
     * drawLogoPng return without drawing.
     */
    val logoData = store.exportLogoPng()
    if (flags.logo && logoData != null) {
        drawLogoPng(
                canvas,
                logoData,
                gridW.toFloat(),
                gridH.toFloat(),
                wall.logoOffsetFX.toFloat() * gridW,
                wall.logoOffsetFY.toFloat() * gridH,
                wall.logoScale.toFloat(),
                wall.overlayModulePx
        )
    }

    if (flags.titles)
            drawTitlePillPng(canvas, wall, gridW.toFloat(), gridH.toFloat(), store.walls.value)

    /**
     * The single-wall coordinate pill always reads "(0, 0)" at the top-left; its font is 15% of
     * the panel width clamped to 12–24 px, e.g. 128 px panels give 19.2 px.
     */
    if (flags.coords) {
        val label = "(0, 0)"
        val fontSize = (panelW * 0.15f).coerceIn(12f, 24f)
        val font = pngFont(fontSize)
        val textPaint = Paint().apply {
            color = 0xFFFFFFFF.toInt()
            isAntiAlias = true
        }
        val pillPaint = Paint().apply { color = 0xCC000000.toInt() }
        val pillX = 4f
        val pillY = 4f
        val textW = font.measureTextWidth(label)
        // The box runs from (4, 4) to the text width plus 12 and the font size plus 18; the
        // baseline below sits 8 px under the font size, leaving room for descenders.
        canvas.drawRect(
                Rect.makeLTRB(
                        pillX,
                        pillY,
                        pillX + textW + 8f,
                        10f + font.size + 8f
                ),
                pillPaint
        )
        canvas.drawString(label, pillX + 4f, pillY + 4f + font.size, font, textPaint)
    }

    /**
     * Masking runs after every overlay, so disabled tiles end up black even where the title, logo
     * or guides crossed them; it needs the same translate as the wall content.
     */
    if (wall.hasTileGaps) {
        canvas.save()
        canvas.translate(-gridOffsetX.toFloat(), -gridOffsetY.toFloat())
        maskDisabledTilesPng(canvas, wall, panelW, panelH, halfH)
        canvas.restore()
    }
    return surface
}

/**
 * Works in wall coordinates under the caller's translate. Vertical cuts come from canvasSplitRows
 * when it is above 1, else from displayProcessorSplits; horizontal cuts come from canvasSplitCols
 * when it is above 1. Yellow marks the row and band modes, translucent white the plain processor
 * splits.
 */
private fun drawProcessorZonesPng(
        canvas: Canvas,
        wall: ScreenWall,
        panelW: Float,
        panelH: Float
) {
    val W = wall.widthPanels
    val heliosZones = wall.canvasSplitRows
    val autoSplits = wall.canvasSplitCols > 1

    val splitCols: List<Int>
    if (heliosZones > 1) {
        // Columns per row round up, e.g. 10 columns over 3 rows give 4 and cuts at 4 and 8; a cut
        // at or past W is dropped, so 3 columns over 5 rows give cuts 1 and 2.
        val zoneCols = Math.ceil(W.toDouble() / heliosZones).toInt()
        splitCols = (1 until heliosZones).mapNotNull { i -> (i * zoneCols).takeIf { it < W } }
    } else {
        splitCols = wall.displayProcessorSplits()
    }

    // Horizontal processor band splits
    val hSplitYs: List<Int>
    if (autoSplits) {
        // Rows per band use integer division floored at 1, e.g. 9 rows in 2 bands give 4 and one
        // cut at row 4; 3 rows in 5 bands give cuts 1 and 2, since cuts at or past heightRows are
        // dropped.
        val rowsPerZone = maxOf(1, wall.heightRows / wall.canvasSplitCols)
        hSplitYs = (1 until wall.canvasSplitCols).mapNotNull { i -> (i * rowsPerZone).takeIf { it < wall.heightRows } }
    } else {
        hSplitYs = emptyList()
    }

    // Without any vertical or horizontal cut nothing is drawn at all, neither lines nor labels.
    if (splitCols.isEmpty() && hSplitYs.isEmpty()) return

    // Line lengths cover the full wall in panel units: heightRows full panel heights and W panel
    // widths, ignoring half-height rows.
    val gridH = wall.heightRows * panelH
    val gridW = W * panelW
    val isAutoOrHelios = heliosZones > 1 || autoSplits
    val lineColor = if (isAutoOrHelios) 0xB3FFFF00.toInt() else 0x8CFFFFFF.toInt()

    val linePaint = Paint().apply {
        color = lineColor
        mode = PaintMode.STROKE
        // Stroke is 4% of the panel width but at least 2 px, e.g. 128 px panels give 5.12 px and
        // 40 px panels give 2 px.
        strokeWidth = (panelW * 0.04f).coerceAtLeast(2f)
        isAntiAlias = true
    }
    for (col in splitCols) {
        val x = col * panelW
        canvas.drawLine(x, 0f, x, gridH, linePaint)
    }
    for (y in hSplitYs) {
        val py = y * panelH
        canvas.drawLine(0f, py, gridW, py, linePaint)
    }

    // Labelled zones start at column 0 and at each vertical cut; horizontal bands get no labels of
    // their own, so with band cuts alone a single "Band 1" label spans the wall.
    val zones = listOf(0) + splitCols
    if (zones.size <= 1 && hSplitYs.isEmpty()) return

    val labelFontSize = (panelW * 0.13f).coerceIn(10f, 40f)
    val labelFont = pngFont(labelFontSize, bold = true)
    val shortName = wall.processorType?.shortName.orEmpty()
    // A redundant Helios labels each zone with its processor and a partner numbered one zone count
    // higher, e.g. with two zones "P1 & P3" and "P2 & P4".
    val isDualHelios = wall.processorType == ProcessorType.MEGAPIXEL_HELIOS &&
            wall.processorRedundancy

    val textPaint = Paint().apply {
        color = lineColor
        isAntiAlias = true
    }
    val pillPaint = Paint().apply { color = 0x73000000 }

    for ((idx, zoneStart) in zones.withIndex()) {
        val zoneEnd = if (idx + 1 < zones.size) zones[idx + 1] else W
        val zoneCols = zoneEnd - zoneStart
        // midX centres the label on the zone, e.g. a zone starting at column 4 with 4 columns on
        // 128 px panels gives (4 + 2) × 128 = 768.
        val midX = (zoneStart + zoneCols / 2f) * panelW
        // Row mode wins over band mode, which wins over the processor names; the last case reads
        // like "<short name> P2 · 5c" with the zone's column count.
        val label = when {
            heliosZones > 1 -> "Row ${idx + 1}"
            autoSplits -> "Band ${idx + 1}"
            isDualHelios -> "$shortName P${idx + 1} & P${idx + 1 + zones.size} · ${zoneCols}c"
            else -> "$shortName P${idx + 1} · ${zoneCols}c"
        }
        val tw = labelFont.measureTextWidth(label)
        val lx = midX - tw / 2f
        // The dark pill sits 2 px below the top edge, 4 px wider than the text on each side and 6
        // px taller than the font size.
        canvas.drawRect(Rect.makeXYWH(lx - 4f, 2f, tw + 8f, labelFontSize + 6f), pillPaint)
        canvas.drawString(label, lx, 4f + labelFontSize, labelFont, textPaint)
    }
}

/**
 * Fills each visual cell of columns startCol until startCol + numCols with a checkerboard swatch
 * and a diagonal sheen; x is measured from startCol, so a tile strip draws from x 0 and the caller
 * translates it into place.
 */
private fun drawPanelsPng(
        canvas: Canvas,
        wall: ScreenWall,
        panelW: Float,
        panelH: Float,
        halfH: Float,
        startCol: Int = 0,
        numCols: Int = wall.widthPanels,
        palette: Pair<Int, Int>? = null
) {
    // Wraps colorIndex onto the eight palette entries, so walls with indices 0 and 8 share a colour.
    val paletteOffset = wall.colorIndex.mod(palLight.size)
    // Both paints are reused for every cell; only the colour and the shader change from cell to
    // cell.
    val paint = Paint()
    val shimmerPaint = Paint()
    for (col in startCol until startCol + numCols) {
        var y = 0f
        // Rows stack top-down per column, each cell's height added to y, so columns with
        // half-height or companion rows can end at different heights.
        for (vRow in 0 until wall.visualRowCount(col)) {
            // Companion rows are always half height; other rows use the half-height flag of their
            // logical row, falling back to the visual index when the logical row is null.
            val h = if (!wall.isCompanionRow(vRow, col)) {
                if (!wall.isHalfHeightPanel(wall.logicalRow(vRow, col) ?: vRow, col)) panelH else halfH
            } else halfH
            val x = (col - startCol) * panelW
            // Without a logical row, visual row 1 counts as logical row 0 and any other as the
            // last row; the value only feeds the checkerboard parity.
            val effectiveRow = wall.logicalRow(vRow, col) ?: if (vRow == 1) 0 else wall.heightRows - 1
            val isValid = wall.isColumnWithinCanvas(col) && wall.isVisualRowWithinCanvas(vRow, col)
            // Panels outside the canvas are drawn faded
            val opacity = if (isValid) 0xFF else 0x44
            // Parity of row plus column makes the checkerboard, e.g. (0, 0) is light and (0, 1)
            // dark.
            val isLightSquare = (effectiveRow + col) % 2 == 0
            
            // A palette pair, as passed for processor tinting, replaces both swatches, and the
            // wall's colorIndex is then not used for this cell.
            val baseColor = if (palette != null) {
                if (isLightSquare) palette.first else palette.second
            } else {
                if (isLightSquare) palLight[paletteOffset] else palDark[paletteOffset]
            }
            // Keeps the swatch's RGB and replaces its alpha, e.g. 0xFF5775A3 at opacity 0x44
            // becomes 0x445775A3.
            val fill = (baseColor and 0x00FFFFFF) or (opacity shl 24)
            
            paint.color = fill
            canvas.drawRect(Rect.makeXYWH(x, y, panelW, h), paint)
            
            // Shimmer / sheen overlay
            if (isValid) {
                val shimmerColors = intArrayOf(0x40FFFFFF, 0x00FFFFFF)
                // Gradient from translucent white at the cell's top-left to fully clear at its
                // bottom-right, clamped at the ends, so each cell gets its own sheen.
                shimmerPaint.shader = Shader.makeLinearGradient(x, y, x + panelW, y + h, Gradient(Gradient.Colors(shimmerColors.map { Color4f(it) }.toTypedArray(), null, FilterTileMode.CLAMP)))
                canvas.drawRect(Rect.makeXYWH(x, y, panelW, h), shimmerPaint)
                // The shader is rebuilt for every valid cell, so clearing it keeps a faded cell
                // from reusing the previous one.
                shimmerPaint.shader = null
            }
            
            y += h
        }
    }
}

// ── Disabled-tile masking ─────────────────────────────────────────────────────

/** PNG row-stack helpers (screen tile coords = logical [wall] rows). */

private fun rowYAtPng(vRow: Int, col: Int, wall: ScreenWall, panelH: Float, halfH: Float): Float {
    // Sums the heights of the visual rows above vRow by the same rule as drawPanelsPng, e.g. rows
    // full, half, full at a panel height of 64 put row 2 at y 96.
    var y = 0f
    for (r in 0 until vRow) {
        val logRow = wall.logicalRow(r, col) ?: r
        y += if (!wall.isCompanionRow(r, col) && !wall.isHalfHeightPanel(logRow, col)) panelH else halfH
    }
    return y
}

/**
 * Height of one visual row by that same rule; drawTileCutoutsPng pairs it with rowYAtPng to find a
 * cell's top and height.
 */
private fun rowHAtPng(vRow: Int, col: Int, wall: ScreenWall, panelH: Float, halfH: Float): Float {
    val logRow = wall.logicalRow(vRow, col) ?: vRow
    return if (!wall.isCompanionRow(vRow, col) && !wall.isHalfHeightPanel(logRow, col)) panelH else halfH
}

/**
 * Covers every disabled tile of [wall] in columns [startCol] until [startCol] + [numCols] with a
 * black rect. [startCol] is 0 for a single-wall grid or the start col of a group tile strip.
 */
private fun maskDisabledTilesPng(
        canvas: Canvas,
        wall: ScreenWall,
        panelW: Float,
        panelH: Float,
        halfH: Float,
        startCol: Int = 0,
        numCols: Int = wall.widthPanels
) {
    // Returns early when the wall has no gaps, so callers may call it unconditionally.
    if (!wall.hasTileGaps) return
    val black = Paint().apply { color = 0xFF000000.toInt() }
    // Each gap is one column wide; its top and height are in panel-height units, e.g. topUnits 1.5
    // and heightUnits 0.5 at a panel height of 64 give y 96 and height 32.
    wall.tileGaps.forEach { g ->
        val cell = g.cell
        // Gaps in columns outside the strip are skipped, and x is measured from startCol like the
        // panels drawn for that strip.
        if (cell.col >= startCol && cell.col < startCol + numCols) {
            val x = (cell.col - startCol) * panelW
            val y = panelH * g.topUnits
            val h = panelH * g.heightUnits
            canvas.drawRect(Rect.makeXYWH(x, y, panelW, h), black)
        }
    }
}

/**
 * Group stitch: masks the disabled tiles of each wall at its tile's canvas placement, shifted by
 * [baseX]/[baseY].
 */
private fun maskDisabledGroupPng(canvas: Canvas, active: List<ScreenWall>, baseX: Int = 0, baseY: Int = 0) {
    // Returns before building tiles when no wall has gaps; tiles are rebuilt with the same
    // buildGroupPngTiles rules as drawGroupWallsRemapped, so masks land on the drawn strips.
    if (active.none { it.hasTileGaps }) return
    val tiles = buildGroupPngTiles(active)
    tiles.forEach { t ->
        val w = t.wall
        if (!w.hasTileGaps) return@forEach
        // Panel size is recomputed per wall, because walls in a group can have different panel
        // widths and aspects.
        val panelW = w.pixelsWide.toFloat()
        val panelH = panelW * w.panelAspect.toFloat()
        canvas.save()
        // Move the wall's group raster origin to the tile's canvas position, minus the base offset.
        canvas.translate((t.canvasXPx - w.groupRasterOriginX - baseX).toFloat(), (t.canvasYPx - w.groupRasterOriginY - baseY).toFloat())
        // Only the panel width and height place the masks; half height is passed for the shared
        // parameter list.
        maskDisabledTilesPng(canvas, w, panelW, panelH, panelH * 0.5f, t.startCol, t.numCols)
        canvas.restore()
    }
}

/**
 * drawSmptePng fills one bar per entry, left to right, so the strip is split into seven equal
 * widths.
 */
private val PNG_SMPTE_COLORS = intArrayOf(
    0xFFBFBFBF.toInt(), 0xFFBFBF00.toInt(), 0xFF00BFBF.toInt(), 0xFF00BF00.toInt(),
    0xFFBF00BF.toInt(), 0xFFBF0000.toInt(), 0xFF0000BF.toInt(),
)

/** Cutout areas drawn as solid black on the PNG, outlined in white. */
private fun drawTileCutoutsPng(canvas: Canvas, wall: ScreenWall, panelW: Float) {
    // Drawn in wall coordinates at absolute column x, with no strip start, and only by
    // buildScreenGridSurface; the radius r equals panelW, so every corner and half-triangle shape
    // lives in a square one panel wide.
    val panelH = panelW * wall.panelAspect.toFloat()
    val halfH = panelH * 0.5f
    val lastCol = wall.widthPanels - 1

    val cut    = Paint().apply { color = 0xFF000000.toInt(); isAntiAlias = true }
    val border = Paint().apply { color = 0xFFFFFFFF.toInt(); mode = PaintMode.STROKE; strokeWidth = 2.0f; isAntiAlias = true }

    // ── Corner / 1/4 / 3/4 ellipses ──────────────────────────────────────────
    val cornerTiles = wall.cornerSpots
    // Each corner tile fills the region between the cell's corner and a quarter circle of radius
    // panelW centred one panel width in from that corner, which gives the panel a rounded black
    // corner.
    if (cornerTiles.isNotEmpty()) {
        val r = panelW
        for (spot in cornerTiles) {
            // This cast expects cornerSpots to yield only corner positions; any other type
            // throws.
            val tile = spot.pos as CornerPosition
            val c = spot.col
            val vRow = spot.vRow
            val cellX = c * panelW
            // Cell top and height come from the same row-stacking rule that drew the panels, so
            // the cutout lines up with the panel it shapes.
            val cellY = rowYAtPng(vRow, c, wall, panelH, halfH)
            val cellH = rowHAtPng(vRow, c, wall, panelH, halfH)
            // For bottom tiles the corner square sits at the cell bottom, e.g. cellY 0, cellH 256
            // and r 128 give cornerTopY 128; a top tile uses the cell top.
            val cornerTopY = if (tile.isTop) cellY else cellY + cellH - r
            val oval: Rect
            val startSweep: Pair<Float, Float>

            val fillPath = PathBuilder()
            // Each branch sets the oval whose quarter forms the curve, the arc's start angle and
            // sweep in degrees, and a straight path from the corner to the arc's start.
            when (tile) {
                CornerPosition.TL -> { oval = Rect.makeLTRB(cellX,       cellY,  cellX + 2*r, cellY + 2*r);   startSweep = 270f to -90f; fillPath.moveTo(cellX,       cellY);  fillPath.lineTo(cellX + r, cellY) }
                CornerPosition.TR -> { oval = Rect.makeLTRB(cellX - r,   cellY,  cellX + r,   cellY + 2*r);   startSweep = 270f to  90f; fillPath.moveTo(cellX + r,   cellY);  fillPath.lineTo(cellX,     cellY) }
                CornerPosition.BL -> { oval = Rect.makeLTRB(cellX,       cornerTopY - r, cellX + 2*r, cornerTopY + r); startSweep = 180f to -90f; fillPath.moveTo(cellX, cellY + cellH); fillPath.lineTo(cellX, cornerTopY) }
                CornerPosition.BR -> { oval = Rect.makeLTRB(cellX - r,   cornerTopY - r, cellX + r, cornerTopY + r); startSweep = 0f   to  90f; fillPath.moveTo(cellX + r, cellY + cellH); fillPath.lineTo(cellX + r, cornerTopY) }
            }
            // With forceMoveTo false the arc joins the last line point, so the filled outline runs
            // corner, edge point, arc, back to corner.
            fillPath.arcTo(oval, startSweep.first, startSweep.second, false); fillPath.closePath()
            canvas.drawPath(fillPath.detach(), cut)

            val borderPath = PathBuilder()
            // The border starts a new contour at the arc (forceMoveTo true) and strokes only the
            // curve, not the straight cell edges.
            borderPath.arcTo(oval, startSweep.first, startSweep.second, true)
            canvas.drawPath(borderPath.detach(), border)

            // 1/4 / 3/4 divider line
            if (tile.isTop && cellH > r + 1f) {
                // Drawn only when the cell is more than 1 px taller than the corner square,
                // marking where the shaped part ends, e.g. a 256 px cell with r 128 gets a line at
                // cellY + 128.
                canvas.drawLine(cellX,     cellY + r, cellX + r, cellY + r, border)
            } else if (!tile.isTop && cornerTopY > cellY + 1f) {
                canvas.drawLine(cellX,     cornerTopY, cellX + r, cornerTopY, border)
            }
        }
    }

    // ── Half triangles ────────────────────────────────────────────────────────
    val triTiles = wall.triangleSpots
    if (triTiles.isNotEmpty()) {
        val r = panelW
        for (spot in triTiles) {
            // Half triangles sit in a square section of height r at the cell top for top tiles or
            // at its bottom otherwise; each spot's position must be a TrianglePosition or the cast
            // throws.
            val tile = spot.pos as TrianglePosition
            val c = spot.col
            val vRow = spot.vRow
            val cellX = c * panelW
            val cellY = rowYAtPng(vRow, c, wall, panelH, halfH)
            val cellH = rowHAtPng(vRow, c, wall, panelH, halfH)
            val cornerTopY = if (tile.isTop) cellY else cellY + cellH - r
            // sectionY is the top of that square: the cell top for top tiles and cornerTopY for
            // bottom tiles.
            val sectionY   = if (tile.isTop) cellY else cornerTopY

            val fillPath = PathBuilder()
            // Each branch fills the triangle in the named corner of the section: TL the top-left
            // half, TR the top-right, BL the bottom-left, BR the bottom-right.
            when (tile) {
                TrianglePosition.TL -> {
                    fillPath.moveTo(cellX,          sectionY)
                    fillPath.lineTo(cellX + panelW, sectionY)
                    fillPath.lineTo(cellX,          sectionY + r)
                }
                TrianglePosition.TR -> {
                    fillPath.moveTo(cellX,          sectionY)
                    fillPath.lineTo(cellX + panelW, sectionY)
                    fillPath.lineTo(cellX + panelW, sectionY + r)
                }
                TrianglePosition.BL -> {
                    fillPath.moveTo(cellX,          sectionY)
                    fillPath.lineTo(cellX,          sectionY + r)
                    fillPath.lineTo(cellX + panelW, sectionY + r)
                }
                TrianglePosition.BR -> {
                    fillPath.moveTo(cellX + panelW, sectionY)
                    fillPath.lineTo(cellX,          sectionY + r)
                    fillPath.lineTo(cellX + panelW, sectionY + r)
                }
            }
            fillPath.closePath()
            canvas.drawPath(fillPath.detach(), cut)

            // The white edge is the diagonal bounding the black half: TL and BR run from top-right
            // to bottom-left, TR and BL from top-left to bottom-right.
            when (tile) {
                TrianglePosition.TL, TrianglePosition.BR ->
                    canvas.drawLine(cellX + panelW, sectionY, cellX, sectionY + r, border)
                TrianglePosition.TR, TrianglePosition.BL ->
                    canvas.drawLine(cellX, sectionY, cellX + panelW, sectionY + r, border)
            }

            // 1/4 / 3/4 divider line
            if (tile.isTop && cellH > r + 1f) {
                canvas.drawLine(cellX, cellY + r, cellX + panelW, cellY + r, border)
            } else if (!tile.isTop && cornerTopY > cellY + 1f) {
                canvas.drawLine(cellX, cornerTopY, cellX + panelW, cornerTopY, border)
            }
        }
    }

    // ── Big triangles ────────────────────────────────────────────────────────
    val bigTriTiles = wall.bigTriangleSpots
    if (bigTriTiles.isNotEmpty()) {
        for (spot in bigTriTiles) {
            // Big triangles span the whole cell, one panel wide and the row's own height, instead
            // of a square of r, and get no divider line.
            val tile = spot.pos as BigTrianglePosition
            val c = spot.col
            val vRow = spot.vRow
            val cellX = c * panelW
            val cellY = rowYAtPng(vRow, c, wall, panelH, halfH)
            val cellW = panelW
            val cellH = rowHAtPng(vRow, c, wall, panelH, halfH)

            val fillPath = PathBuilder()
            // Same corner naming as the half triangles: the filled triangle sits in the named
            // corner of the cell.
            when (tile) {
                BigTrianglePosition.TL -> {
                    fillPath.moveTo(cellX,          cellY)
                    fillPath.lineTo(cellX + cellW,  cellY)
                    fillPath.lineTo(cellX,          cellY + cellH)
                }
                BigTrianglePosition.TR -> {
                    fillPath.moveTo(cellX,          cellY)
                    fillPath.lineTo(cellX + cellW,  cellY)
                    fillPath.lineTo(cellX + cellW,  cellY + cellH)
                }
                BigTrianglePosition.BL -> {
                    fillPath.moveTo(cellX,          cellY)
                    fillPath.lineTo(cellX,          cellY + cellH)
                    fillPath.lineTo(cellX + cellW,  cellY + cellH)
                }
                BigTrianglePosition.BR -> {
                    fillPath.moveTo(cellX + cellW,  cellY)
                    fillPath.lineTo(cellX,          cellY + cellH)
                    fillPath.lineTo(cellX + cellW,  cellY + cellH)
                }
            }
            fillPath.closePath()
            canvas.drawPath(fillPath.detach(), cut)

            when (tile) {
                BigTrianglePosition.TL, BigTrianglePosition.BR ->
                    canvas.drawLine(cellX + cellW, cellY, cellX,         cellY + cellH, border)
                BigTrianglePosition.TR, BigTrianglePosition.BL ->
                    canvas.drawLine(cellX,         cellY, cellX + cellW,  cellY + cellH, border)
            }
        }
    }
}

/**
 * Strokes a 4 px white outline inside every visual cell, inset 1 px, e.g. a 128 by 64 cell gets a
 * 126 by 62 rectangle at (x + 1, y + 1).
 */
private fun drawGridLinesPng(
    canvas: Canvas, wall: ScreenWall,
    panelW: Float, panelH: Float, halfH: Float,
    startCol: Int = 0, numCols: Int = wall.widthPanels
) {
    val p = Paint().apply {
        color       = 0xFFFFFFFF.toInt()
        mode        = PaintMode.STROKE
        strokeWidth = 4f
    }
    // numCols of 0 makes the range below empty, so nothing is drawn.
    val lastCol = startCol + numCols - 1
    for (c in startCol..lastCol) {
        var y = 0f
        for (vRow in 0 until wall.visualRowCount(c)) {
            // Row height follows the same companion and half-height rule as drawPanelsPng, so
            // outlines and fills line up.
            val isHalf = if (wall.isCompanionRow(vRow, c)) true else {
                val aRow = wall.logicalRow(vRow, c) ?: vRow
                wall.isHalfHeightPanel(aRow, c)
            }
            val h = if (isHalf) halfH else panelH
            canvas.drawRect(Rect.makeXYWH((c - startCol) * panelW + 1f, y + 1f, panelW - 2f, h - 2f), p)
            y += h
        }
    }
}

/** Translucent white guide X and circle across the full wall.
 *  [gridW]x[gridH] is the image size. */
private fun drawGuideLinesPng(canvas: Canvas, gridW: Int, gridH: Int) {
    // Draws in image space, so the X runs corner to corner of the whole image whatever translate
    // the wall content used.
    val p = Paint().apply {
        color       = 0x40FFFFFF
        mode        = PaintMode.STROKE
        // Stroke width grows with image width, 1 px up to 1500 px wide, e.g. a 3000 px image gets
        // 2 px.
        strokeWidth = maxOf(1f, gridW / 1500f)
    }
    val w = gridW.toFloat(); val h = gridH.toFloat()
    canvas.drawLine(0f, 0f, w, h, p)
    canvas.drawLine(0f, h, w, 0f, p)
    // The circle is centred in the image with a diameter equal to the shorter side.
    canvas.drawCircle(w / 2f, h / 2f, minOf(w, h) / 2f, p)
}

/** QR markers encoding arMarkerPayload() for every AR marker placement whose
 *  centre column lies in the exported column range. */
private fun drawArMarkersPng(
    canvas: Canvas, wall: ScreenWall, panelW: Float,
    startCol: Int = 0, numCols: Int = wall.widthPanels,
) {
    // Antialiasing off keeps module edges sharp on whole pixels.
    val white = Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = false }
    val black = Paint().apply { color = 0xFF000000.toInt(); isAntiAlias = false }
    // Error correction level M; margin 0 makes the matrix hold only modules, and the quiet zone is
    // sized and painted below.
    val hints = mapOf(
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        EncodeHintType.MARGIN to 0,   // we draw the quiet zone ourselves
    )
    for (placement in arMarkerPlacements(wall)) {
        // A placement is kept when the floor of its centre column is inside the strip, so a marker
        // straddling a strip edge is drawn once, by the strip holding its centre. Placement
        // coordinates are in panel widths on both axes.
        if (floor(placement.center.x).toInt() !in startCol until startCol + numCols) continue
        // Width and height 0 let QRCodeWriter return the matrix at its natural module count; an
        // encoding failure skips just this marker.
        val matrix = runCatching {
            QRCodeWriter().encode(arMarkerPayload(wall, placement.corner), BarcodeFormat.QR_CODE, 0, 0, hints)
        }.getOrNull() ?: continue
        val n = matrix.width
        val quiet = 2   // quiet zone in modules, per side
        // Whole-pixel module size (at least 1 px) so the pattern stays crisp.
        val module = floor(placement.side * panelW / (n + 2 * quiet)).coerceAtLeast(1f)
        // Example: a placement side of 1 panel at 128 px with a 25-module matrix gives floor(128 /
        // 29) = 4 px modules and a 116 px white square.
        val size = module * (n + 2 * quiet)
        // Rounding the origin keeps modules on whole pixels; the square is centred on the
        // placement centre.
        val x0 = round(placement.center.x * panelW - size / 2f)
        val y0 = round(placement.center.y * panelW - size / 2f)
        // The white square covers the matrix plus two modules on every side, giving the quiet zone
        // the scanner needs.
        canvas.drawRect(Rect.makeXYWH(x0, y0, size, size), white)
        // Dark modules of the encoded matrix.
        for (y in 0 until n) for (x in 0 until n) {
            // BitMatrix is indexed by x then y; set bits are the dark modules, shifted by the
            // quiet zone inside the white square.
            if (matrix[x, y]) {
                canvas.drawRect(
                    Rect.makeXYWH(x0 + (x + quiet) * module, y0 + (y + quiet) * module, module, module),
                    black,
                )
            }
        }
    }
}

/**
 * Writes panelNumberLabel at the bottom-left of every visual cell; groupWalls is forwarded to
 * panelNumberLabel.
 */
private fun drawLabelsPng(
    canvas: Canvas, wall: ScreenWall,
    panelW: Float, panelH: Float, halfH: Float,
    startCol: Int = 0, numCols: Int = wall.widthPanels,
    groupWalls: List<ScreenWall> = emptyList(),
) {
    // Font is 22% of the panel width clamped to 8–48 px, e.g. 128 px panels give 28.16 px.
    val fontSize = (panelW * 0.22f).coerceIn(8f, 48f)
    val font = pngFont(fontSize, bold = true)
    val textPaint = Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true }
    // Insets are 6% of the panel width from the left edge and 7% of the panel height above the
    // cell bottom, so the text keeps inside half-height cells too.
    val pad = panelW * 0.06f
    val padY = panelH * 0.07f
    val lastCol = startCol + numCols - 1
    for (c in startCol..lastCol) {
        var y = 0f
        for (vRow in 0 until wall.visualRowCount(c)) {
            val isHalf = if (wall.isCompanionRow(vRow, c)) true else {
                val aRow = wall.logicalRow(vRow, c) ?: vRow
                wall.isHalfHeightPanel(aRow, c)
            }
            val h = if (isHalf) halfH else panelH
            val cellX = (c - startCol) * panelW
            val lbl = panelNumberLabel(wall, vRow, c, groupWalls)
            canvas.drawString(lbl, cellX + pad, y + h - padY, font, textPaint)
            y += h
        }
    }
}

// ── Overlay geometry ─────────────────────────────────────────────────────────

private val ScreenWall.overlayModulePx: Float
    get() = OverlayGeometry.modulePx(pixelsWide, pixelsWide * panelAspect.toFloat())

/**
 * Strip geometry comes from OverlayGeometry.smpteMetrics; the strip is centred horizontally and
 * around metrics.centerY, then moved by the pixel offsets. Seven colour bars sit above a 14-step
 * grey ramp of the same width.
 */
private fun drawSmptePng(
    canvas: Canvas, gridW: Float, gridH: Float,
    smpteOX: Float, smpteOY: Float, smpteScale: Float, modulePx: Float,
) {
    val metrics = OverlayGeometry.smpteMetrics(gridW, gridH, smpteScale, modulePx)
    val stripW = metrics.stripW
    val barW   = stripW / 7f
    val stripH = metrics.stripH
    val plugeH = metrics.plugeH
    // Offsets are already in pixels here; callers multiply the stored fractions by the canvas
    // size.
    val left   = gridW / 2f - stripW / 2f + smpteOX
    val top    = metrics.centerY - (stripH + plugeH) / 2f + smpteOY
    val plugeY = top + stripH
    val paint  = Paint()
    // Each bar is a seventh of the strip width, placed left to right in table order.
    PNG_SMPTE_COLORS.forEachIndexed { i, c ->
        paint.color = c
        canvas.drawRect(Rect.makeXYWH(left + i * barW, top, barW, stripH), paint)
    }
    val grayW = stripW / 14f
    repeat(14) { i ->
        val v = (i / 13f * 255).toInt()
        // Step i is i/13 of full level in each channel, so step 0 is black, step 13 is 255 and
        // step 1 is 19; equal red, green and blue with full alpha give a neutral grey.
        paint.color = 0xFF000000.toInt() or (v shl 16) or (v shl 8) or v
        canvas.drawRect(Rect.makeXYWH(left + i * grayW, plugeY, grayW, plugeH), paint)
    }
    // The fill paint is reused as the outline paint only after all fills are done, because it is
    // shared.
    paint.mode        = PaintMode.STROKE
    paint.strokeWidth = 0.5f
    paint.color       = 0x40FFFFFF
    canvas.drawRect(Rect.makeXYWH(left, top,    stripW, stripH), paint)
    canvas.drawRect(Rect.makeXYWH(left, plugeY, stripW, plugeH), paint)
}

/** Logo draw size comes from [OverlayGeometry.logoBox]. */
private fun drawLogoPng(
    canvas: Canvas, logoData: ByteArray,
    gridW: Float, gridH: Float,
    logoOX: Float = 0f, logoOY: Float = 0f,
    logoScale: Float = 1f,
    modulePx: Float = 0f,
) {
    // A logo that cannot be decoded ends the call without drawing anything.
    val origImg = runCatching { Image.makeFromEncoded(logoData) }.getOrNull() ?: return
    // logoBox gives the largest allowed size, and the logo is fitted inside it keeping its aspect
    // ratio.
    val (maxWInt, maxHInt) = OverlayGeometry.logoBox(gridW, gridH, modulePx, logoScale)
    val maxLogoW = maxWInt.toFloat()
    val maxLogoH = maxHInt.toFloat()
    // Aspect is width over height, with the height floored at 1 against a division by zero.
    val imgAspect = origImg.width.toFloat() / origImg.height.toFloat().coerceAtLeast(1f)
    var logoW = maxLogoW
    var logoH = logoW / imgAspect
    // Width-first fit: a 400 by 100 box with a 2:1 logo first gives 400 by 200, which is too tall,
    // so the height becomes 100 and the width 200.
    if (logoH > maxLogoH) { logoH = maxLogoH; logoW = logoH * imgAspect }

    // Shadow offset is 0.5% of the grid width within 4–18 px, e.g. 1920 gives 9.6, truncated to 9;
    // the shadow image adds three times that as padding on every side.
    val shadowPx = (gridW * 0.005f).coerceIn(4f, 18f).toInt()
    val pad = shadowPx * 3
    // A failure in making or decoding the shadow image leaves drawImg null and falls back to the
    // plain logo below.
    val drawImg = pngLogoWithShadow(logoData, shadowPx)
        ?.let { runCatching { Image.makeFromEncoded(it) }.getOrNull() }

    if (drawImg != null) {
        // sc scales the original to logoW; the padded image is scaled by the same factor, so its
        // logo part keeps width logoW and the whole image is centred.
        val sc = logoW / origImg.width
        val sx = gridW / 2f - drawImg.width * sc / 2f + logoOX
        // Subtracting the scaled top padding puts the logo itself at 8% of the grid height, the
        // same top as the plain fallback.
        val sy = gridH * 0.08f - pad * sc + logoOY
        canvas.drawImageRect(drawImg, Rect.makeXYWH(sx, sy, drawImg.width * sc, drawImg.height * sc))
    } else {
        canvas.drawImageRect(
            origImg,
            Rect.makeXYWH(gridW / 2f - logoW / 2f + logoOX, gridH * 0.08f + logoOY, logoW, logoH),
        )
    }
    // Both images are native Skia objects and are closed here; drawImg may be null.
    drawImg?.close(); origImg.close()
}

/** Render `logoBytes` into a new padded image with a soft black drop shadow baked in. */
private fun pngLogoWithShadow(logoBytes: ByteArray, shadowPx: Int): ByteArray? {
    // Decodes the bytes once more, because the padded result is handed back as encoded PNG that
    // drawLogoPng decodes again.
    val orig = runCatching { Image.makeFromEncoded(logoBytes) }.getOrNull() ?: return null
    val pad = shadowPx * 3
    // Padding of three shadow offsets on each side leaves room for the offset and blur, e.g.
    // shadowPx 9 adds 27 px per side.
    val surface = Surface.makeRasterN32Premul(orig.width + pad * 2, orig.height + pad * 2)
    val paint = Paint().apply {
        // Drop shadow offset down and right by shadowPx and blurred with a sigma of 0.45 ×
        // shadowPx in translucent black; the filter draws the image over its shadow.
        imageFilter = ImageFilter.makeDropShadow(
            shadowPx.toFloat(), shadowPx.toFloat(),
            shadowPx * 0.45f, shadowPx * 0.45f,
            0x3A000000,
        )
    }
    surface.canvas.drawImage(orig, pad.toFloat(), pad.toFloat(), paint)
    val img = surface.makeImageSnapshot()
    // Null when PNG encoding fails; use closes the Data after its bytes are copied out.
    val data = img.encodeToData(EncodedImageFormat.PNG)?.use { it.bytes }
    img.close(); surface.close(); orig.close()
    return data
}

/** Core pill renderer. */
private fun drawTitlePillPngCore(
    canvas: Canvas,
    name: String,
    resolution: String,
    pillOffsetFX: Double,
    pillOffsetFY: Double,
    pillScale: Double,
    gridW: Float,
    gridH: Float,
    panelPx: Float,
    pillScaleMul: Float = 1f,
) {
    // User scale times the caller's multiplier, kept within 0.3–3.
    val scale = (pillScale.toFloat() * pillScaleMul).coerceIn(0.3f, 3f)
    // fitScale = min(1, gridW×0.7 / w, gridH×0.3 / h)
    val baseTitleUnscaled = TitlePillGeometry.titleSize(panelPx, 1f)
    val tf0 = pngFont(baseTitleUnscaled, bold = true)
    val sf0 = pngFont(baseTitleUnscaled * 0.65f)
    // Width is the wider line plus a pad of one title size per side; height is two lines at 1.17
    // times their size plus 0.26 title sizes above and below, the same formula as the real layout
    // below.
    val w0 = maxOf(tf0.measureTextWidth(name), sf0.measureTextWidth(resolution)) + baseTitleUnscaled * 1.0f * 2f
    val h0 = baseTitleUnscaled * 1.17f * 1.65f + baseTitleUnscaled * 0.26f * 2f
    val fitScale = minOf(1f,
        if (w0 > 0f) gridW * 0.7f / w0 else 1f,
        if (h0 > 0f) gridH * 0.3f / h0 else 1f)

    // The user scale is applied after fitting, so a scale above 1 can push the pill past the fit
    // limits.
    val titleSize = baseTitleUnscaled * fitScale * scale
    val subSize = titleSize * 0.65f
    val hPad = titleSize * 1.0f
    val vPad = titleSize * 0.26f

    val tf = pngFont(titleSize, bold = true)
    val sf = pngFont(subSize)

    val titleW = tf.measureTextWidth(name)
    val subW = sf.measureTextWidth(resolution)
    val titleH = titleSize * 1.17f
    val subH = subSize * 1.17f

    val pillW = maxOf(titleW, subW) + hPad * 2f
    val pillH = titleH + subH + vPad * 2f
    // Offsets are fractions of the grid size; the pill is first centred in the grid and then
    // moved.
    val offX = pillOffsetFX.toFloat() * gridW
    val offY = pillOffsetFY.toFloat() * gridH
    val pillX = gridW / 2f - pillW / 2f + offX
    val pillY = gridH / 2f - pillH / 2f + offY

    // A corner radius of half the height gives fully round ends.
    val cornerR = pillH / 2f
    val bgPaint = Paint().apply { color = 0xDD111111.toInt() }
    canvas.drawRRect(RRect.makeLTRB(pillX, pillY, pillX + pillW, pillY + pillH, cornerR), bgPaint)

    val titlePaint = Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true }
    val subPaint = Paint().apply { color = 0xFFBBBBCC.toInt(); isAntiAlias = true }

    // Each line is centred on its own width, independently of the pill width, and moves with the
    // same horizontal offset.
    val tx = gridW / 2f - titleW / 2f + offX
    val sx = gridW / 2f - subW / 2f + offX
    // Font ascent is negative, so subtracting it puts the title baseline one ascent below the top
    // padding.
    val ty = pillY + vPad - tf.metrics.ascent
    // The subtitle starts where the title line ends, titleH below the top padding.
    val sy = pillY + vPad + titleH - sf.metrics.ascent

    canvas.drawString(name, tx, ty, tf, titlePaint)
    canvas.drawString(resolution, sx, sy, sf, subPaint)
}

private fun drawTitlePillPng(
    canvas: Canvas,
    wall: ScreenWall,
    gridW: Float, gridH: Float,
    allWalls: List<ScreenWall> = emptyList(),
    pillScaleMul: Float = 1f,
) {
    // allWalls is forwarded to screenDisplayName.
    val name = screenDisplayName(wall, allWalls)
    val canvasW = wall.manualCanvasWidth ?: wall.pixelWidth
    val canvasH = wall.manualCanvasHeight ?: wall.pixelHeight
    // The resolution line shows the canvas size with manual overrides first, e.g. "1920×1080".
    val resolution = "$canvasW×$canvasH"
    // panelPx is the panel height in grid pixels: pixelsTall scaled by drawn width over canvas
    // width, e.g. 64 px tall panels on a 1920 canvas drawn 960 wide give 32; the canvas width is
    // floored at 1.
    val panelPx = wall.pixelsTall * gridW / canvasW.toFloat().coerceAtLeast(1f)
    drawTitlePillPngCore(
        canvas, name, resolution,
        wall.pillOffsetFX, wall.pillOffsetFY, wall.pillScale,
        gridW, gridH, panelPx, pillScaleMul,
    )
}

private fun drawCombinedTitlePillPng(
    canvas: Canvas,
    walls: List<ScreenWall>,
    gridW: Float, gridH: Float,
    allWalls: List<ScreenWall> = emptyList(),
    pillScaleMul: Float = 1f,
) {
    // The first wall supplies offsets, scale and panel size; the list must not be empty, or
    // first() throws.
    val primary = walls.first()
    // Mirror mode joins every member's display name with " + "; otherwise groupLabel names the
    // set.
    val name = if (primary.groupMirrorMode)
        walls.joinToString(" + ") { screenDisplayName(it, allWalls) }
    else
        groupLabel(walls, allWalls)
    // The resolution comes from a ProcessorGroup built over exactly these walls, not from any
    // single member.
    val pg = ProcessorGroup(primary.processorGroupID, walls)
    val canvasW = pg.canvasPixelWidth; val canvasH = pg.canvasPixelHeight
    val resolution = "$canvasW×$canvasH"
    val panelPx = primary.pixelsTall * gridW / canvasW.toFloat().coerceAtLeast(1f)
    drawTitlePillPngCore(
        canvas, name, resolution,
        primary.pillOffsetFX, primary.pillOffsetFY, primary.pillScale,
        gridW, gridH, panelPx, pillScaleMul,
    )
}

/* ───────────── shared helpers ───────────── */

private fun groupBoundsPx(walls: List<ScreenWall>): GroupBoundsPx {
    // Bounds treat groupPanelCol and groupPanelRow as pixel offsets next to the pixel sizes, e.g.
    // walls at 0 and 1920, each 1920 wide, give left 0 and right 3840; an empty list throws.
    val minC = walls.minOf { it.groupPanelCol }
    val minR = walls.minOf { it.groupPanelRow }
    val maxC = walls.maxOf { it.groupPanelCol + it.pixelWidth }
    val maxR = walls.maxOf { it.groupPanelRow + it.pixelHeight }
    return GroupBoundsPx(minC.toFloat(), minR.toFloat(), maxC.toFloat(), maxR.toFloat())
}

private fun singleRasterClusters(active: List<ScreenWall>): List<List<ScreenWall>> {
    // Only single-raster walls seed a cluster, but each cluster then gathers every active wall
    // with that group ID.
    val singles = active.filter { it.isSingleRasterGroup }
    // Clusters follow the order of their first single-raster member; groups of one wall are
    // dropped, so such a wall is treated as a single.
    return singles
        .mapNotNull { it.processorGroupID }
        .distinct()
        .map { gid -> active.filter { it.processorGroupID == gid } }
        .filter { it.size > 1 }
}

/**
 * Draws the SMPTE/logo overlays, title pills and coordinate labels of a group canvas,
 * honouring the user's overlay flags.
 */
private fun drawGroupOverlays(
    canvas: org.jetbrains.skia.Canvas,
    active: List<ScreenWall>,
    flags: PngOverlayFlags,
    allWalls: List<ScreenWall>,
    logoPng: ByteArray?,
    canvasW: Int,
    canvasH: Int,
    memberOriginOffset: (ScreenWall) -> Pair<Float, Float> = { 0f to 0f },
    memberBoxSize: (ScreenWall) -> Pair<Float, Float> =
        { w -> w.widthCm.coerceAtLeast(0.01f) to w.derivedHeightCm.coerceAtLeast(0.01f) },
) {
    // Logo + SMPTE: per stitched cluster, or across the whole canvas when there is none.
    val clusters = singleRasterClusters(active)
    // Members of any cluster are skipped by the per-member pass at the end.
    val clusteredIds = clusters.flatten().map { it.id }.toSet()
    // With no cluster, a single SMPTE strip and logo cover the whole group canvas.
    if (clusters.isEmpty()) {
        // No stitched clusters: the whole canvas carries the overlays of the first wall.
        val ovP = active.first()
        // Offsets here are fractions of the full group canvas.
        if (flags.smpte) {
            drawSmptePng(
                canvas, canvasW.toFloat(), canvasH.toFloat(),
                ovP.smpteOffsetFX.toFloat() * canvasW, ovP.smpteOffsetFY.toFloat() * canvasH,
                ovP.smpteScale.toFloat(), ovP.overlayModulePx
            )
        }
        if (flags.logo && logoPng != null) {
            drawLogoPng(
                canvas, logoPng, canvasW.toFloat(), canvasH.toFloat(),
                ovP.logoOffsetFX.toFloat() * canvasW, ovP.logoOffsetFY.toFloat() * canvasH,
                ovP.logoScale.toFloat(), ovP.overlayModulePx
            )
        }
    } else {
        clusters.forEach { cluster ->
            val b = groupBoundsPx(cluster)
            // Each cluster gets its own SMPTE strip and logo, placed by translating to the box's
            // top-left and passing the box size as the grid.
            val bw = b.right - b.left
            val bh = b.bottom - b.top
            val primary = cluster.first()
            canvas.save()
            canvas.translate(b.left, b.top)
            if (flags.smpte) {
                drawSmptePng(
                    canvas, bw, bh,
                    primary.smpteOffsetFX.toFloat() * bw, primary.smpteOffsetFY.toFloat() * bh,
                    primary.smpteScale.toFloat(), primary.overlayModulePx
                )
            }
            if (flags.logo && logoPng != null) {
                drawLogoPng(
                    canvas, logoPng, bw, bh,
                    primary.logoOffsetFX.toFloat() * bw, primary.logoOffsetFY.toFloat() * bh,
                    primary.logoScale.toFloat(), primary.overlayModulePx
                )
            }
            canvas.restore()
        }
    }

    // Title pills + coordinate labels.
    if (!flags.titles && !flags.coords) return
    // These two paints are shared by every coordinate pill drawn below; they are made only when
    // titles or coordinates are on.
    val coordPaint = org.jetbrains.skia.Paint().apply {
        color = 0xFFFFFFFF.toInt()
        isAntiAlias = true
    }
    val coordBgPaint = org.jetbrains.skia.Paint().apply {
        color = 0xCC000000.toInt()
    }
    // One combined title pill and coordinate label per cluster, at the cluster's origin.
    clusters.forEach { cluster ->
        val b = groupBoundsPx(cluster)
        canvas.save()
        canvas.translate(b.left, b.top)
        if (flags.titles) drawCombinedTitlePillPng(canvas, cluster, b.right - b.left, b.bottom - b.top, allWalls, 1.0f)
        // A cluster's coordinates are its box's top-left in canvas pixels, truncated to Int, with
        // the first member's panel width sizing the font.
        if (flags.coords) drawGroupOverlaysDrawCoord(canvas, coordBgPaint, coordPaint, 0f, 0f, cluster.first().pixelsWide, b.left.toInt(), b.top.toInt())
        canvas.restore()
    }

    // Singles: every visible member outside a cluster gets its own pill and label.
    active.forEach { member ->
        if (member.id in clusteredIds || !member.hasVisibleOutput) return@forEach
        // memberOriginOffset lets a caller move each member's pill; both callers in this file use
        // the default, which moves nothing.
        val (offX, offY) = memberOriginOffset(member)
        // Position and size for the pill come from the member's local output raster rather than
        // the member itself.
        val wall = member.localOutputRaster()
        canvas.save()
        // Pills for singles are placed at the member's group position on the canvas.
        canvas.translate(wall.groupPanelCol - offX, wall.groupPanelRow - offY)
        if (flags.titles) {
            // memberBoxSize gives the box the title pill is fitted and centred in; the default
            // takes widthCm and derivedHeightCm, each floored at 0.01.
            val (bw, bh) = memberBoxSize(wall)
            drawTitlePillPng(canvas, wall, bw, bh, allWalls, 1.0f)
        }
        if (flags.coords) drawGroupOverlaysDrawCoord(
            canvas,
            coordBgPaint,
            coordPaint,
            0f,
            0f,
            wall.pixelsWide,
            wall.groupPanelCol,
            wall.groupPanelRow
        )
        canvas.restore()
    }
}

/**
 * The coordinate pill of a group member: "(col, row)" of its canvas position, at ([x], [y]), sized
 * like the single-screen label (15% of the panel width, 12–24 px).
 */
private fun drawGroupOverlaysDrawCoord(
    canvas: Canvas, bg: Paint, fg: Paint, x: Float, y: Float, pixelsWide: Int, col: Int, row: Int,
) {
    // Font is 15% of the panel width within 12–24 px, like the single-screen label, so pills match
    // across export kinds.
    val font = pngFont((pixelsWide * 0.15f).coerceIn(12f, 24f))
    val text = "($col, $row)"
    val textW = font.measureTextWidth(text)
    // Box from (x + 4, y + 4) to the text width plus 12 and the font size plus 10; the baseline
    // sits at the font size plus 4.
    canvas.drawRect(Rect.makeLTRB(x + 4f, y + 4f, x + textW + 12f, y + font.size + 10f), bg)
    canvas.drawString(text, x + 8f, y + font.size + 4f, font, fg)
}

/**
 * Splits each wall into the tiles it occupies on the group canvas: two tiles for a
 * column split, one tile per row for a row split, otherwise the whole wall.
 */
private fun buildGroupPngTiles(active: List<ScreenWall>): List<GroupPngTile> {
    val tiles = mutableListOf<GroupPngTile>()
    for (w in active) {
        // A column split counts only strictly inside the wall; 0, widthPanels or beyond fall
        // through to the other cases.
        val splitCol = w.canvasSplitCol
        if (splitCol != null && splitCol > 0 && splitCol < w.widthPanels) {
            // First tile: columns 0 until splitCol at the wall's group position; second tile: the
            // rest, right after the first part's pixels plus the split offsets, e.g. splitCol 3,
            // 128 px panels at x 0 and offset X 50 give x 434.
            tiles.add(GroupPngTile(w, w.groupPanelCol, w.groupCanvasY, 0, splitCol))
            tiles.add(
                GroupPngTile(
                    w,
                    w.groupPanelCol + splitCol * w.pixelsWide + w.canvasSplitOffsetX,
                    w.groupCanvasY + w.canvasSplitOffsetY,
                    splitCol,
                    w.widthPanels - splitCol
                )
            )
            continue
        }
        if (w.canvasSplitRows > 1) {
            // Columns per row, rounded up so every panel lands in some row.
            val cpr = ceil(w.widthPanels.toDouble() / w.canvasSplitRows).toInt()
            // A groupCanvasY of 0 counts as unset and falls back to groupPanelRow, here and for
            // unsplit walls.
            val baseY = if (w.groupCanvasY != 0) w.groupCanvasY else w.groupPanelRow
            for (i in 0 until w.canvasSplitRows) {
                // Row i starts at column i × cpr and sits the wall's pixel height plus the row
                // spacing below the previous row, e.g. 10 columns in 3 rows give strips of 4, 4
                // and 2.
                val sc = i * cpr
                val nc = min(cpr, w.widthPanels - sc)
                // Stops when rounding up leaves no columns, e.g. 5 columns in 4 rows give strips
                // of 2, 2 and 1 and no fourth row.
                if (nc <= 0) break
                tiles.add(
                    GroupPngTile(w, w.groupPanelCol, baseY + i * (w.pixelHeight + w.canvasRowSpacingY), sc, nc)
                )
            }
            continue
        }
        val effY = if (w.groupCanvasY != 0) w.groupCanvasY else w.groupPanelRow
        // An unsplit wall becomes one tile covering all its columns.
        tiles.add(GroupPngTile(w, w.groupPanelCol, effY, 0, w.widthPanels))
    }
    return tiles
}

/**
 * Draws every tile of the group at its canvas position, shifted by [baseX]/[baseY].
 */
private fun drawGroupWallsRemapped(
    canvas: Canvas,
    active: List<ScreenWall>,
    flags: PngOverlayFlags,
    baseX: Int = 0,
    baseY: Int = 0,
) {
    // Tile cutouts and single-wall processor zone lines are not drawn for group canvases; only
    // fills, outlines, labels and QR markers.
    for (tile in buildGroupPngTiles(active)) {
        val w = tile.wall
        val panelW = w.pixelsWide.toFloat()
        val panelH = panelW * w.panelAspect.toFloat()
        val halfH = panelH * 0.5f
        canvas.save()
        // Moves the wall's group raster origin onto the tile position, less the base offset, so
        // the strip drawn from x 0 lands in place.
        canvas.translate(
            (tile.canvasXPx - w.groupRasterOriginX - baseX).toFloat(),
            (tile.canvasYPx - w.groupRasterOriginY - baseY).toFloat()
        )
        drawPanelsPng(canvas, w, panelW, panelH, halfH, tile.startCol, tile.numCols)
        drawGridLinesPng(canvas, w, panelW, panelH, halfH, tile.startCol, tile.numCols)
        // The whole active list is passed as groupWalls, so each panel label is built with all
        // walls of the group in view.
        if (flags.labels) drawLabelsPng(canvas, w, panelW, panelH, halfH, tile.startCol, tile.numCols, active)
        if (flags.arMarkers) drawArMarkersPng(canvas, w, panelW, tile.startCol, tile.numCols)
        canvas.restore()
    }
}

/**
 * Maps a zone's processor index to the processor number shown on its badge.
 * Without configured processors the number is simply index + 1.
 */
private fun pngProcNumberFor(group: List<ScreenWall>, configs: List<ProcessorConfig>): (Int) -> Double {
    // Without configs every zone shows index + 1.
    if (configs.isEmpty()) return { it + 1.0 }
    val primary = group.firstOrNull { !it.isEmpty }
    // The group key comes from the first non-empty wall; with no such wall it stays null.
    val gk = primary?.let { processorGroupKey(it.subgroupID, it.processorGroupID, it.id) }
    // Returned function filters the configs of that key on every call and takes the one at the
    // zone index in list order, e.g. index 1 is the second match; past the end it falls back to
    // index + 1.
    return { idx ->
        configs.filter { it.groupKey == gk }.getOrNull(idx)?.number ?: (idx + 1).toDouble()
    }
}

/**
 * Draws dashed dividers between adjacent processor zones and a "P<number>" badge per
 * zone. Nothing is drawn when the group has at most one zone. [procNumberFor] maps a
 * zone's processor index to its processor number; when null, index + 1 is used.
 */
private fun drawGroupProcessorZonesPng(
    canvas: Canvas,
    active: List<ScreenWall>,
    canvasW: Int,
    canvasH: Int,
    baseX: Int = 0,
    procNumberFor: ((Int) -> Double)? = null,
) {
    // Zones are used in the order processorZonesPhysical returns them; one divider is drawn
    // between each consecutive pair.
    val zones = WiringAutoRouter.processorZonesPhysical(active)
    // A single zone or none gets no dividers and no badges.
    if (zones.size <= 1) return
    val zoneArgb = 0xE6FFEB3B.toInt()
    // Dashes scale with canvas width, e.g. 3840 px gives 23.04 px on and 15.36 px off; narrow
    // canvases use the 6 and 4 px minimums.
    val dashOn = (canvasW * 0.006f).coerceAtLeast(6f)
    val dashOff = (canvasW * 0.004f).coerceAtLeast(4f)
    val linePaint = Paint().apply {
        color = zoneArgb
        mode = PaintMode.STROKE
        isAntiAlias = true
        // Stroke is 0.16% of canvas width within 2–8 px, e.g. 3840 gives 6.14 px.
        strokeWidth = (canvasW * 0.0016f).coerceIn(2f, 8f)
        pathEffect = PathEffect.makeDash(floatArrayOf(dashOn, dashOff), 0f)
    }
    // Divider halfway between one zone's right edge and the next zone's left edge.
    for (i in 0 until zones.size - 1) {
        // Example: a zone ending at 1920 and the next starting at 1980 put the divider at 1950,
        // less baseX.
        val x = (zones[i].maxX + zones[i + 1].minX) / 2f - baseX
        canvas.drawLine(x, 0f, x, canvasH.toFloat(), linePaint)
    }
    // Badge font is 5% of canvas height within 12–60 px, e.g. 1080 gives 54.
    val fs = (canvasH * 0.05f).coerceIn(12f, 60f)
    val font = pngFont(fs, true)
    val textPaint = Paint().apply {
        color = zoneArgb
        isAntiAlias = true
    }
    val pillPaint = Paint().apply {
        color = 0x99000000.toInt()
    }
    for (zone in zones) {
        // Processor numbers are doubles; procNumLabel turns them into the badge text after "P".
        val procNum = if (procNumberFor != null) procNumberFor(zone.processorIndex) else (zone.processorIndex + 1).toDouble()
        val label = "P" + procNumLabel(procNum)
        // Each badge sits 6 px right of its zone's left edge and 3 px below the top.
        val x = zone.minX - baseX + 6f
        val tw = font.measureTextWidth(label)
        canvas.drawRect(Rect.makeXYWH(x - 3f, 3f, tw + 6f, fs + 6f), pillPaint)
        canvas.drawString(label, x, 3f + fs, font, textPaint)
    }
}

suspend fun exportCombinedGroupPng(
    group: List<ScreenWall>,
    store: ProjectStore
) = withContext(Dispatchers.IO) {
    // Empty walls are dropped before sizing, so they neither widen the canvas nor get drawn.
    val active = group.filter { !it.isEmpty }
    if (active.isEmpty()) return@withContext

    // Canvas size is that of a ProcessorGroup keyed by the first active wall's group ID, floored
    // at 1 per side so the raster allocation never gets zero.
    val pg = ProcessorGroup(active.first().processorGroupID, active)
    val canvasW = pg.canvasPixelWidth.coerceAtLeast(1)
    val canvasH = pg.canvasPixelHeight.coerceAtLeast(1)
    // The first non-empty group name wins; otherwise the screen names are joined with underscores,
    // e.g. "Left_Right".
    val groupName = active.firstNotNullOfOrNull { it.groupName.takeIf { n -> n.isNotEmpty() } }
        ?: active.joinToString("_") { it.name.ifEmpty { "Screen" } }

    val dialog = FileDialog(null as Frame?, "Save Combined Grid PNG", FileDialog.SAVE)
    dialog.file = "${groupName}_Combined.png"
    dialog.isVisible = true
    val file = dialog.file ?: return@withContext

    // Adds ".png" when the chosen name lacks it, ignoring case.
    val outFile = File(dialog.directory, file).let {
        if (it.name.endsWith(".png", ignoreCase = true)) it else File(it.parent, it.name + ".png")
    }

    val logoPng = store.exportLogoPng()
    val flags = store.pngOverlayFlags()

    val surface = Surface.makeRasterN32Premul(canvasW, canvasH)
    val canvas = surface.canvas
    // The group canvas is cleared to dark grey, so space between walls shows grey in the file.
    canvas.clear(0xFF111111.toInt())

    // Same draw order as renderGroupCombinedPngBytes: walls, guides, overlays, processor zones,
    // then masks.
    drawGroupWallsRemapped(canvas, active, flags)

    if (flags.guides) drawGuideLinesPng(canvas, canvasW, canvasH)
    drawGroupOverlays(
        canvas,
        active,
        flags,
        store.walls.value,
        logoPng,
        canvasW,
        canvasH
    )
    // Zone badges take their numbers from the project's processor configs through
    // pngProcNumberFor.
    if (flags.zones) drawGroupProcessorZonesPng(canvas, active, canvasW, canvasH, procNumberFor = pngProcNumberFor(active, store.processorConfigs.value))
    // Masking last blackens disabled tiles over every overlay and zone line.
    maskDisabledGroupPng(canvas, active)

    val image = surface.makeImageSnapshot()
    val pngData = image.encodeToData(EncodedImageFormat.PNG)
    if (pngData != null) {
        outFile.writeBytes(pngData.bytes)
        pngData.close()
    }

    image.close()
    surface.close()
}

/**
 * Writes one PNG per processor that drives a non-ghost screen of the group, named
 * `{groupName}_Processor{N}.png`.
 */
suspend fun exportGroupPerProcessorPngs(group: List<ScreenWall>, store: ProjectStore) =
    withContext(Dispatchers.IO) {
        val populated = group.filter { !it.isEmpty }
        if (populated.isEmpty()) return@withContext

        // IDs of the group's non-empty walls, for the membership test on each unit's screens.
        val groupWallIds = populated.mapTo(HashSet()) { it.id }
        val allWalls = store.walls.value
        val configs = store.processorConfigs.value
        // Units are derived for the whole project and kept only when one of their live, non-ghost
        // screens belongs to this group; backups come back carrying their primary's layout under
        // their own number.
        val exportUnits = processorExportUnits(
            units = allWalls.deriveProcessorUnits(configs),
            walls = allWalls,
            configs = configs,
        ).filter { (unit, _, _) ->
            unit.screens.any { !it.isGhost && it.wallID in groupWallIds }
        }
        // No matching processor means no dialog and no files.
        if (exportUnits.isEmpty()) return@withContext

        // Suggested folder and file prefix: the first non-empty group name, else the screen names
        // joined with underscores.
        val groupOrFirstWallName = populated.firstNotNullOfOrNull { it.groupName.takeIf { it.isNotEmpty() } }
            ?: populated.joinToString("_") { it.name.ifEmpty { "Screen" } }

        val outDir = chooseOutputDirectory(
            "Select Output Folder for Per-Processor PNGs",
            groupOrFirstWallName,
        ) ?: return@withContext
        val root = outDir
        root.mkdirs()

        // The prefix is sanitised for file names; the folder suggestion above is not.
        val safePrefix = groupOrFirstWallName.replace(Regex("""[/\\:*?"<>|]"""), "_")
        exportUnits.forEach { (unit, canvasW, canvasH) ->
            val bytes = renderProcessorRasterPngBytes(unit, canvasW, canvasH, store)
            // A null render, for a zero-sized raster or a failed encoding, writes no file for that
            // processor; the loop goes on.
            if (bytes != null) {
                // Files are named by processor number, e.g. "Stage_Processor2.png".
                val file = File(root, "${safePrefix}_Processor${procNumLabel(unit.number)}.png")
                file.writeBytes(bytes)
            }
        }
    }

/**
 * Exports each non-empty wall in the group as an individual PNG with its overlays.
 * Prompted for a single output folder covering all walls in the group.
 */
suspend fun exportGroupIndividualPngs(group: List<ScreenWall>, store: ProjectStore) =
    withContext(Dispatchers.IO) {
        val populated = group.filter { !it.isEmpty }
        if (populated.isEmpty()) return@withContext

        // The folder suggestion falls back to "Group", not to joined screen names.
        val groupName = populated.firstNotNullOfOrNull { it.groupName.takeIf { it.isNotEmpty() } } ?: "Group"

        val outDir = chooseOutputDirectory(
            "Select Output Folder for Individual PNGs",
            groupName,
        ) ?: return@withContext
        val root = outDir
        root.mkdirs()

        val logoPng = store.exportLogoPng()
        val flags = store.pngOverlayFlags()

        // Each wall is drawn like renderSingleWallPng, plus a coordinate pill; cutouts and
        // disabled-tile masks are not drawn here.
        populated.forEach { wall ->
            val panelW = wall.pixelsWide.toFloat()
            val panelH = panelW * wall.panelAspect.toFloat()
            val halfH = panelH * 0.5f
            val gridW = wall.manualCanvasWidth ?: wall.pixelWidth
            val gridH = wall.manualCanvasHeight ?: wall.pixelHeight
            val manualOffsetX = wall.manualCanvasOffsetX
            val manualOffsetY = wall.manualCanvasOffsetY

            // The surface has the canvas size and is not cleared, like the single-wall grid.
            val surface = Surface.makeRasterN32Premul(gridW, gridH)
            val canvas = surface.canvas
            // Panels are drawn in wall coordinates, shifted by the manual canvas offset.
            canvas.save()
            // Translating by minus the manual offset maps that wall pixel to image (0, 0).
            canvas.translate(-manualOffsetX.toFloat(), -manualOffsetY.toFloat())
            drawPanelsPng(canvas, wall, panelW, panelH, halfH)
            drawGridLinesPng(canvas, wall, panelW, panelH, halfH)
            if (flags.labels) drawLabelsPng(canvas, wall, panelW, panelH, halfH)
            if (flags.arMarkers) drawArMarkersPng(canvas, wall, panelW)
            canvas.restore()

            // Overlays are drawn onto the grid-sized canvas.
            if (flags.guides) drawGuideLinesPng(canvas, gridW, gridH)
            if (flags.smpte) {
                drawSmptePng(
                    canvas, gridW.toFloat(), gridH.toFloat(),
                    wall.smpteOffsetFX.toFloat() * gridW, wall.smpteOffsetFY.toFloat() * gridH,
                    wall.smpteScale.toFloat(), wall.overlayModulePx,
                )
            }
            if (flags.logo && logoPng != null) {
                drawLogoPng(
                    canvas, logoPng, gridW.toFloat(), gridH.toFloat(),
                    wall.logoOffsetFX.toFloat() * gridW, wall.logoOffsetFY.toFloat() * gridH,
                    wall.logoScale.toFloat(), wall.overlayModulePx,
                )
            }
            // allWalls from the store let the pill's display name take the other walls into
            // account through screenDisplayName.
            if (flags.titles) drawTitlePillPng(canvas, wall, gridW.toFloat(), gridH.toFloat(), store.walls.value)
            if (flags.coords) {
                val coordFont = pngFont((panelW * 0.15f).coerceIn(12f, 24f))
                val coordPaint = Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true }
                val coordBgPaint = Paint().apply { color = 0xCC000000.toInt() }
                // The pill reads the wall's group position, not "(0, 0)" as in the single-wall
                // grid.
                val coordText = "(${wall.groupPanelCol}, ${wall.groupPanelRow})"
                val textW = coordFont.measureTextWidth(coordText)
                canvas.drawRect(Rect.makeLTRB(4f, 4f, textW + 12f, coordFont.size + 10f), coordBgPaint)
                canvas.drawString(coordText, 8f, coordFont.size + 4f, coordFont, coordPaint)
            }

            // Unnamed walls are saved as "Screen.png"; file-name characters are replaced as
            // elsewhere.
            val safeName = (wall.name.ifEmpty { "Screen" }).replace(Regex("""[/\\:*?"<>|]"""), "_")
            val file = File(root, "$safeName.png")
            val image = surface.makeImageSnapshot()
            val data = image.encodeToData(EncodedImageFormat.PNG)
            if (data != null) {
                file.writeBytes(data.bytes)
                data.close()
            }
            image.close()
            surface.close()
        }
    }

suspend fun exportParentChildGroupPngs(
    parentGroup: List<ScreenWall>,
    store: ProjectStore
) {
    withContext(Dispatchers.IO) {
        val active = parentGroup.filter { !it.isEmpty }
        if (active.isEmpty()) return@withContext

        // Collect unique child groups in first-seen processorGroupID order
        val childGroups = mutableListOf<List<ScreenWall>>()
        // Each child group is collected once, in the order its first wall appears; walls without a
        // group ID belong to no child and are left out.
        val seenGids = mutableSetOf<UUID>()
        for (w in active) {
            val gid = w.processorGroupID ?: continue
            if (seenGids.add(gid)) {
                // Gathers every active wall with this ID, wherever it sits in the parent list.
                childGroups += active.filter { it.processorGroupID == gid }
            }
        }
        if (childGroups.isEmpty()) return@withContext

        // Folder suggestion: the first non-empty subgroup name, else the first wall's group name
        // even when that is empty.
        val parentName = active.firstOrNull { it.subgroupName.isNotEmpty() }?.subgroupName
            ?: active.firstOrNull()?.groupName ?: "Group"

        val dir = chooseOutputDirectory(
            title       = "Select Output Folder for Child Group PNGs",
            defaultName = parentName
        ) ?: return@withContext
        dir.mkdirs()

        val logoPng = store.exportLogoPng()
        val flags   = store.pngOverlayFlags()

        for (childGroup in childGroups) {
            // The parent's layout puts each child at its own place; the child's PNG starts at its left edge.
            val left = childGroup.minOf { it.groupPanelCol }
            // Copies with shifted columns feed renderGroupCombinedPngBytes, so the store's walls
            // stay untouched; rows are not shifted. Children at columns 3840 and 5760 start at 0
            // and 1920.
            val bytes = renderGroupCombinedPngBytes(
                childGroup.map { it.copy(groupPanelCol = it.groupPanelCol - left) }, logoPng, flags, store.walls.value, store.processorConfigs.value
            ) ?: continue
            // File name: the child's first non-empty group name, else its screen names joined with
            // underscores.
            val name = childGroup.firstOrNull { it.groupName.isNotEmpty() }?.groupName
                ?: childGroup.joinToString("_") { it.name.ifEmpty { "Screen" } }
            val safeName = name.replace(Regex("[/\\\\:*?\"<>|]"), "_")
            File(dir, "$safeName.png").writeBytes(bytes)
        }
    }
}

// ── All-grids export ──────────────────────────────────────────────────────────

/**
 * Exports every individual wall grid, every multi-wall combined grid, and one
 * composite PNG of all groups into a folder chosen by the user.
 *
 * Output file naming:
 *   • Per-wall   – "ScreenName_Grid.png"
 *   • Combined   – "GroupName_Combined.png"
 *   • Composite  – "ProjectName_All_Grids.png"
 */
suspend fun exportAllGrids(
    groups: List<List<ScreenWall>>,
    store: ProjectStore
) {
    withContext(Dispatchers.IO) {
        // Each group keeps only its non-empty walls, and groups left with none are dropped
        // entirely.
        val activeGroups = groups.map { g -> g.filter { !it.isEmpty } }
            .filter { it.isNotEmpty() }
        if (activeGroups.isEmpty()) return@withContext

        // Sanitised and trimmed, so a name of only spaces becomes "Project".
        val rawName  = store.projectName.value.replace(Regex("[/\\\\:*?\"<>|]"), "_").trim()
        val projName = rawName.ifEmpty { "Project" }

        val dir = chooseOutputDirectory(
            title       = "Export All Grids, choose output folder",
            defaultName = "${projName}_Grids"
        ) ?: return@withContext
        dir.mkdirs()

        val logoPng = store.exportLogoPng()
        val flags   = store.pngOverlayFlags()

        // 1. Individual per-screen PNGs
        for (group in activeGroups) {
            for (wall in group) {
                // A wall that renders to null is skipped; the other walls still write their files.
                val bytes = renderSingleWallPng(wall, logoPng, flags, store.walls.value) ?: continue
                val baseName = (wall.name.ifEmpty { "Screen" }).replace(Regex("[/\\\\:*?\"<>|]"), "_")
                File(dir, "${baseName}_Grid.png").writeBytes(bytes)
            }
        }

        // 2. Combined per-group PNGs (groups with 2+ walls)
        for (group in activeGroups) {
            // Only groups of two or more walls get a combined file.
            if (group.size < 2) continue
            val bytes = renderGroupCombinedPngBytes(
                group, logoPng, flags, store.walls.value, store.processorConfigs.value
            ) ?: continue
            val rawGroupName = group.firstOrNull { it.groupName.isNotEmpty() }?.groupName
                ?: group.joinToString("_") { it.name.ifEmpty { "Screen" } }
            val safeGroupName = rawGroupName.replace(Regex("[/\\\\:*?\"<>|]"), "_")
            File(dir, "${safeGroupName}_Combined.png").writeBytes(bytes)
        }

        // 3. Composite of all groups
        val composite = renderCompositeAllGroupsPng(
            activeGroups, logoPng, flags, store.walls.value, store.processorConfigs.value
        )
        if (composite != null) {
            File(dir, "${projName}_All_Grids.png").writeBytes(composite)
        }
    }
}

/**
 * Renders a single wall's grid to PNG bytes.
 * Uses manual canvas dimensions when set; otherwise the wall's pixel width and height.
 */
internal fun renderSingleWallPng(
    wall: ScreenWall,
    logoPng: ByteArray?,
    flags: PngOverlayFlags,
    allWalls: List<ScreenWall> = emptyList()
): ByteArray? {
    // Draws panels, outlines, labels, QR markers and the image-space overlays; it has no local
    // output raster step, cutouts, zone lines, coordinate pill or tile masking, and the surface is
    // not cleared.
    if (wall.isEmpty) return null
    val px   = wall.pixelsWide.toFloat()
    // Panel height follows the aspect ratio, and half height is half of it.
    val ph   = (px * wall.panelAspect).toFloat()
    val phSm = ph / 2f

    // The manual canvas size overrides the wall's pixel size, and the offset below picks the part
    // of the wall shown.
    val gridW      = wall.manualCanvasWidth  ?: wall.pixelWidth
    val gridH      = wall.manualCanvasHeight ?: wall.pixelHeight
    val cOriginX   = wall.manualCanvasOffsetX
    val cOriginY   = wall.manualCanvasOffsetY

    val surface = Surface.makeRasterN32Premul(gridW, gridH)
    val canvas  = surface.canvas

    canvas.save()
    canvas.translate(-cOriginX.toFloat(), -cOriginY.toFloat())
    drawPanelsPng(canvas, wall, px, ph, phSm)
    drawGridLinesPng(canvas, wall, px, ph, phSm)
    if (flags.labels) drawLabelsPng(canvas, wall, px, ph, phSm)
    if (flags.arMarkers) drawArMarkersPng(canvas, wall, px)
    canvas.restore()

    if (flags.guides) drawGuideLinesPng(canvas, gridW, gridH)

    if (flags.smpte) drawSmptePng(canvas, gridW.toFloat(), gridH.toFloat(), wall.smpteOffsetFX.toFloat() * gridW, wall.smpteOffsetFY.toFloat() * gridH, wall.smpteScale.toFloat(), wall.overlayModulePx)
    if (flags.logo && logoPng != null) drawLogoPng(canvas, logoPng, gridW.toFloat(), gridH.toFloat(), wall.logoOffsetFX.toFloat() * gridW, wall.logoOffsetFY.toFloat() * gridH, wall.logoScale.toFloat(), wall.overlayModulePx)
    if (flags.titles) drawTitlePillPng(canvas, wall, gridW.toFloat(), gridH.toFloat(), allWalls)

    val outImg = surface.makeImageSnapshot()
    // use closes the Data after its bytes are copied; the result is null when encoding fails.
    val result = outImg.encodeToData(EncodedImageFormat.PNG)?.use { it.bytes }
    outImg.close()
    surface.close()
    return result
}

/**
 * Renders all non-empty walls in [group] combined into a single PNG at the
 * group's full canvas resolution.  Guide lines, overlays, and processor zone
 * borders are drawn once for the whole group — not per-panel.
 */
internal fun renderGroupCombinedPngBytes(
    group: List<ScreenWall>,
    logoPng: ByteArray?,
    flags: PngOverlayFlags,
    allWalls: List<ScreenWall> = emptyList(),
    configs: List<ProcessorConfig> = emptyList()
): ByteArray? {
    // An empty group returns null before any allocation; configs only change the numbers on zone
    // badges.
    val active = group.filter { !it.isEmpty }
    if (active.isEmpty()) return null
    // Canvas size is the processor group's pixel size, floored at 1 per side.
    val pg = ProcessorGroup(active.first().processorGroupID, active)
    val canvasW = pg.canvasPixelWidth.coerceAtLeast(1)
    val canvasH = pg.canvasPixelHeight.coerceAtLeast(1)
    val surface = Surface.makeRasterN32Premul(canvasW, canvasH)
    val canvas = surface.canvas
    canvas.clear(0xFF111111.toInt())

    // Draw order: walls, guides, overlays, zones, and masks last, so disabled tiles stay black
    // over everything.
    drawGroupWallsRemapped(canvas, active, flags)
    if (flags.guides) drawGuideLinesPng(canvas, canvasW, canvasH)

    drawGroupOverlays(canvas, active, flags, allWalls, logoPng, canvasW, canvasH)

    if (flags.zones) {
        val procNumFor = pngProcNumberFor(active, configs)
        drawGroupProcessorZonesPng(canvas, active, canvasW, canvasH, procNumberFor = procNumFor)
    }

    maskDisabledGroupPng(canvas, active)

    val image = surface.makeImageSnapshot()
    val bytes = image.encodeToData(EncodedImageFormat.PNG)?.use { it.bytes }
    image.close()
    surface.close()
    return bytes
}

/**
 * Composites **all** screen-wall groups onto one grid PNG, each group labelled
 * below its panel.
 *
 * Layout: up to 2 groups per row, each group scaled to 2048 px wide.
 */
internal fun renderCompositeAllGroupsPng(
    groups: List<List<ScreenWall>>,
    logoPng: ByteArray?,
    flags: PngOverlayFlags,
    allWalls: List<ScreenWall> = emptyList(),
    configs: List<ProcessorConfig> = emptyList()
): ByteArray? {
    // Every cell is 2048 px wide; PAD separates cells and image edges, and LABEL_H is the band
    // under each image for its name.
    val CELL_W = 2048
    val PAD    = 28
    val LABEL_H = 48
    // Two columns at 2048 px each (28 + 2×(2048 + 28) = 4180 px wide).
    val cols = when {
        // A single group uses one column, making the image 28 + 2048 + 28 = 2104 px wide.
        groups.size == 1 -> 1
        else             -> 2
    }

    // A cell holds encoded bytes, so each group image is decoded twice: once to measure and once
    // to draw.
    data class Cell(val bytes: ByteArray, val scaledH: Int, val label: String)

    val cells = groups.mapNotNull { group ->
        val active = group.filter { !it.isEmpty }
        if (active.isEmpty()) return@mapNotNull null
        /**
         * A group of several walls renders combined; a one-wall group renders as that wall's grid.
         */
        val bytes = if (active.size > 1)
            renderGroupCombinedPngBytes(active, logoPng, flags, allWalls, configs)
        else
            renderSingleWallPng(active.first(), logoPng, flags, allWalls)
        if (bytes == null) return@mapNotNull null
        val img = runCatching { Image.makeFromEncoded(bytes) }.getOrNull()
            ?: return@mapNotNull null
        /**
         * Height keeps the aspect at 2048 px width, computed in Long against overflow, e.g. 3840
         * by 1080 gives 576; a zero width falls back to a square cell.
         */
        val scaledH = if (img.width > 0)
            (img.height.toLong() * CELL_W / img.width).toInt().coerceAtLeast(1)
        else CELL_W
        img.close()
        /**
         * Label: the first non-empty group name, else the first non-empty screen name, else the
         * display name of the first wall.
         */
        val label = active.firstNotNullOfOrNull { it.groupName.takeIf { g -> g.isNotEmpty() } }
            ?: active.firstNotNullOfOrNull { it.name.takeIf { n -> n.isNotEmpty() } }
            ?: screenDisplayName(active.first(), allWalls)
        Cell(bytes, scaledH, label)
    }
    if (cells.isEmpty()) return null

    // Ceiling division, e.g. 5 cells in 2 columns give 3 rows; each row is as tall as its tallest
    // cell.
    val rows        = (cells.size + cols - 1) / cols
    val rowHeights  = (0 until rows).map { r ->
        (0 until cols).mapNotNull { c -> cells.getOrNull(r * cols + c)?.scaledH }.maxOrNull() ?: 0
    }
    val totalW = PAD + cols * (CELL_W + PAD)
    // Example: two rows of 576 and 1152 give 28 + 2 × (28 + 48) + 1728 = 1908 px.
    val totalH = PAD + rows * (PAD + LABEL_H) + rowHeights.sum()

    val surface = Surface.makeRasterN32Premul(totalW, totalH)
    val canvas  = surface.canvas
    canvas.clear(0xFF0D0D0D.toInt())

    val labelFont  = pngFont(22f, bold = true)
    val labelPaint = Paint().apply { color = 0xFFCCCCCC.toInt(); isAntiAlias = true }

    cells.forEachIndexed { idx, cell ->
        val col    = idx % cols
        val row    = idx / cols
        val x      = PAD + col * (CELL_W + PAD)
        // y adds up the heights of the earlier rows together with their padding and label band.
        val y      = PAD + (0 until row).sumOf { rowHeights[it] + PAD + LABEL_H }
        val scaledH = cell.scaledH
        // A cell whose bytes fail to decode here leaves its slot empty but still gets its label.
        runCatching { Image.makeFromEncoded(cell.bytes) }.getOrNull()?.use { img ->
            canvas.drawImageRect(img, Rect.makeXYWH(x.toFloat(), y.toFloat(), CELL_W.toFloat(), scaledH.toFloat()))
        }
        val lw = labelFont.measureTextWidth(cell.label)
        // The label is centred in the cell width, with its baseline at 68% of the 48 px band under
        // the image.
        canvas.drawString(cell.label, x + (CELL_W - lw) / 2f, y.toFloat() + scaledH + LABEL_H * 0.68f, labelFont, labelPaint)
    }

    val image = surface.makeImageSnapshot()
    val bytes = image.encodeToData(EncodedImageFormat.PNG)?.use { it.bytes }
    image.close()
    surface.close()
    return bytes
}

// ──────────────────────────────────────────────────────────────────────────────
// Composite export
// ──────────────────────────────────────────────────────────────────────────────

/**
 * Export all non-empty grid screens (cluster screens included) to a single composite PNG
 * chosen through a save dialog.
 */
// Composite export uses the absolute CornerPin position. Screens without an initialized
// producer position (`producerPositionInitialized=false`) fall back to their group seat.
internal fun effCol(w: ScreenWall): Int =
    if (w.producerPositionInitialized) w.producerPanelCol else w.groupPanelCol
internal fun effRow(w: ScreenWall): Int =
    if (w.producerPositionInitialized) w.producerPanelRow else w.groupPanelRow

/**
 * Places every non-empty wall at its effective position on one canvas and writes the image to a
 * file chosen in a save dialog.
 */
suspend fun exportCompositePng(walls: List<ScreenWall>, store: ProjectStore) {
    withContext(Dispatchers.IO) {
        // Includes single-raster cluster members; guides, coord labels and title pills
        // (combined per-cluster) draw once per cluster.
        val active = walls.filter { !it.isEmpty }
        if (active.isEmpty()) return@withContext

        // Bounds span all active walls at their effective positions, e.g. walls at 0 and 2000,
        // each 1920 wide, give a 3920 px canvas.
        val minX = active.minOf { effCol(it) }
        val minY = active.minOf { effRow(it) }
        val maxX = active.maxOf { effCol(it) + it.pixelWidth }
        val maxY = active.maxOf { effRow(it) + it.pixelHeight }
        val compW = (maxX - minX).coerceAtLeast(1)
        val compH = (maxY - minY).coerceAtLeast(1)

        // The project name is sanitised and trimmed, with "Project" for an empty result.
        val projectName = store.projectName.value.replace(Regex("""[/\\:*?"<>|]"""), "_").trim().ifEmpty { "Project" }

        val dlg = java.awt.FileDialog(null as java.awt.Frame?, "Save Composite PNG", java.awt.FileDialog.SAVE)
        dlg.file = "${projectName}_Composite.png"
        dlg.isVisible = true
        // Cancel leaves file null and ends the export before any rendering.
        val chosen = dlg.file ?: return@withContext
        val outFile = File(dlg.directory, chosen).let { f ->
            if (f.name.endsWith(".png", ignoreCase = true)) f else File(f.parent, "${f.name}.png")
        }

        val logoPng   = store.exportLogoPng()
        val compFlags = store.pngOverlayFlags()

        val surface = Surface.makeRasterN32Premul(compW, compH)
        val canvas  = surface.canvas
        canvas.clear(0xFF111111.toInt())

        // Single-raster cluster: any screen sharing a processorGroupID with another
        // single-raster screen. Guides, titles and coord labels draw only on the cluster master.
        val byGroup = active
            .filter { it.isSingleRasterGroup && it.processorGroupID != null }
            .groupBy { it.processorGroupID!! }
            .filterValues { it.size > 1 }

        // ── Phase A: per-screen wall content (cells, lines, labels, AR markers) ──
        for (wall in active) {
            val panelW = wall.pixelsWide.toFloat()
            val panelH = panelW * wall.panelAspect.toFloat()
            val halfH  = panelH * 0.5f

            canvas.save()
            // Each wall draws in its own frame: its effective position less the composite's
            // top-left, so the leftmost wall starts at x 0.
            canvas.translate((effCol(wall) - minX).toFloat(), (effRow(wall) - minY).toFloat())

            drawPanelsPng(canvas, wall, panelW, panelH, halfH)
            drawGridLinesPng(canvas, wall, panelW, panelH, halfH)
            // Guides: cluster master gets one set spanning the whole cluster.
            // Non-cluster screens still get their own per-wall guides.
            val groupId = wall.processorGroupID
            val groupCluster = groupId?.let { byGroup[it] }
            // The master is the first wall of its cluster list, found by identity; a wall outside
            // any cluster is its own master.
            val isMaster = groupCluster == null || wall === groupCluster.first()
            if (compFlags.guides && isMaster) {
                val gw: Int; val gh: Int
                if (groupCluster != null) {
                    // A cluster's guides take their size from its groupBoundsPx box and start at
                    // the master's origin.
                    val b = groupBoundsPx(groupCluster)
                    gw = (b.right - b.left).toInt(); gh = (b.bottom - b.top).toInt()
                } else {
                    gw = wall.pixelWidth; gh = wall.pixelHeight
                }
                // Guides are drawn per wall inside this pass, so later walls in the list paint
                // over earlier walls' guides where they overlap.
                drawGuideLinesPng(canvas, gw, gh)
            }
            // Per-wall labels only — coord labels are drawn separately in Phase C
            if (compFlags.labels) drawLabelsPng(canvas, wall, panelW, panelH, halfH)
            if (compFlags.arMarkers) drawArMarkersPng(canvas, wall, panelW)

            canvas.restore()
        }

        // ── Phase B: composite-level SMPTE & logo at (0,0) → compW×compH ──
        val ovP = active.first()
        // The first active wall supplies the offsets and scales for the one SMPTE strip and logo
        // of the whole composite.
        if (compFlags.smpte) {
            drawSmptePng(canvas, compW.toFloat(), compH.toFloat(),
                ovP.smpteOffsetFX.toFloat() * compW, ovP.smpteOffsetFY.toFloat() * compH,
                ovP.smpteScale.toFloat(), ovP.overlayModulePx)
        }
        if (compFlags.logo && logoPng != null) {
            drawLogoPng(canvas, logoPng, compW.toFloat(), compH.toFloat(),
                ovP.logoOffsetFX.toFloat() * compW, ovP.logoOffsetFY.toFloat() * compH,
                ovP.logoScale.toFloat(), ovP.overlayModulePx)
        }

        // ── Phase C: per-screen labels on a clean layer (over all other content) ──
        // Coord label: dark box at top-left, font scales with screen size. Cluster: master only.
        // Title pill: for cluster masters a combined pill spans the full group bbox.
        val coordFill = Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true }
        val coordBg   = Paint().apply { color = 0xCC000000.toInt() }
        val shouldCombineTitle = compFlags.titles
        val shouldLabelCoords  = compFlags.coords

        // This pass runs after all wall content and the SMPTE strip and logo, so pills stay on
        // top.
        if (shouldCombineTitle || shouldLabelCoords) {
            for (wall in active) {
                canvas.save()
                canvas.translate((effCol(wall) - minX).toFloat(), (effRow(wall) - minY).toFloat())

                val groupId = wall.processorGroupID
                val groupCluster = groupId?.let { byGroup[it] }
                // Same master rule as in the first pass.
                val isMaster = groupCluster == null || wall === groupCluster.first()

                if (shouldCombineTitle) {
                    if (groupCluster != null) {
                        if (wall === groupCluster.first()) {
                            val b = groupBoundsPx(groupCluster)
                            canvas.save()
                            // Moves from the master's origin to the cluster box's top-left, so the
                            // combined pill is centred on the box.
                            canvas.translate(b.left - effCol(wall), b.top - effRow(wall))
                            drawCombinedTitlePillPng(
                                canvas, groupCluster,
                                (b.right - b.left), (b.bottom - b.top),
                                store.walls.value
                            )
                            canvas.restore()
                        }
                    } else {
                        // A stand-alone wall centres its pill on its own pixel size.
                        drawTitlePillPng(canvas, wall, wall.pixelWidth.toFloat(), wall.pixelHeight.toFloat(), store.walls.value)
                    }
                }

                if (shouldLabelCoords && isMaster) {
                    // Font is 15% of the panel width within 12–24 px, like the other coordinate
                    // pills.
                    val capSize = (wall.pixelsWide * 0.15f).coerceIn(12f, 24f)
                    val lf = pngFont(capSize)
                    // Shows the effective position, the producer position when initialised, not
                    // the shifted canvas position.
                    val label = "(${effCol(wall)}, ${effRow(wall)})"
                    val textW = lf.measureTextWidth(label)
                    // Background box at (4,4); text is baseline-positioned inside it
                    canvas.drawRect(Rect.makeLTRB(4f, 4f, textW + 12f, lf.size + 10f), coordBg)
                    canvas.drawString(label, 8f, lf.size + 4f, lf, coordFill)
                }
                canvas.restore()
            }
        }

        val image = surface.makeImageSnapshot()
        val data  = image.encodeToData(org.jetbrains.skia.EncodedImageFormat.PNG)
        // An encoding failure writes no file; the image and surface are still closed.
        data?.let { it.bytes.let(outFile::writeBytes); it.close() }
        image.close()
        surface.close()
    }
}

// Renders the wall's local output raster (tinted with the screen's colour) without overlays
// and pastes the screen's source region into its raster slot, optionally with reduced opacity.
private fun drawProcScreenPng(
    canvas: Canvas,
    s: ProcUnitScreen,
    wall: ScreenWall,
    store: ProjectStore,
    flags: PngOverlayFlags,
    alpha: Float = 1f,
) {
    // A copy carrying the screen's colour index, so the whole wall is tinted per screen while the
    // stored wall stays unchanged.
    val own = wall.localOutputRaster().copy(colorIndex = s.colorIndex)
    val surf = runCatching {
        // SMPTE is forced off for each screen; the other overlays follow the flags, and a failure
        // while building the surface skips the screen.
        buildScreenGridSurface(own, store, false, flags.copy(smpte = false))
    }.getOrNull() ?: return

    val img = surf.makeImageSnapshot()
    // The source origin is the screen's wall-pixel origin less the manual canvas offset, because
    // the built surface starts at that offset.
    val src = Rect.makeXYWH(
        (s.srcXpx - own.manualCanvasOffsetX).toFloat(),
        (s.srcYpx - own.manualCanvasOffsetY).toFloat(),
        s.pixelWidth.toFloat(),
        s.pixelHeight.toFloat()
    )
    // The screen's region lands at its raster slot at 1:1, since source and destination have the
    // same size.
    val dst = Rect.makeXYWH(s.rasterX.toFloat(), s.rasterY.toFloat(), s.pixelWidth.toFloat(), s.pixelHeight.toFloat())
    if (alpha >= 1f) {
        canvas.drawImageRect(img, src, dst)
    } else {
        // Partial alpha is applied through a paint, as for ghost screens at 0.28.
        canvas.drawImageRect(img, src, dst, Paint().setAlphaf(alpha))
    }
    img.close()
    surf.close()
}

/** Export raster size of a processor: input width × input count by input height, raised to the type's minimum canvas dimension. */
fun processorExportRaster(u: ProcessorUnit, walls: List<ScreenWall>, configs: List<ProcessorConfig>): Pair<Int, Int> {
    val sel = effectiveInputSelection(u, walls, configs)
    // Inputs lie side by side, e.g. 4 inputs of 1920 by 1080 give 7680 by 1080.
    var w = sel.width * sel.inputCount
    var h = sel.height
    // A type minimum raises each side separately, e.g. a minimum of 4096 turns 7680 by 1080 into
    // 7680 by 4096.
    u.processorType.minCanvasDimension?.let {
        w = maxOf(w, it)
        h = maxOf(h, it)
    }
    return w to h
}

// ── Processor-panel exports: each processor is drawn on its own canvas. ──

/**
 * The export rasters for a processor layout, one per processor. A backup unit
 * is exported with its primary's layout, renumbered to the backup's numbers.
 */
fun processorExportUnits(
    units: List<ProcessorUnit>,
    walls: List<ScreenWall>,
    configs: List<ProcessorConfig>,
): List<Triple<ProcessorUnit, Int, Int>> = units.map { u ->
    val primary = if (u.isBackup) {
        // The primary is the first non-backup unit whose number equals mirrorsNumber; with none,
        // the backup is exported from its own data.
        units.firstOrNull { !it.isBackup && it.number == u.mirrorsNumber }
    } else {
        null
    }
    if (primary != null) {
        val (pw, ph) = processorExportRaster(primary, walls, configs)
        // Takes the primary's screens and raster, with only number and autoNumber copied from the
        // backup.
        Triple(primary.copy(number = u.number, autoNumber = u.autoNumber), pw, ph)
    } else {
        val (w, h) = processorExportRaster(u, walls, configs)
        Triple(u, w, h)
    }
}

/** The y a pill of [w] × [pillH] at ([x], [y]) takes: moved below [avoid] when it would overlap it. */
private fun drawProcAnnotationsPngClearOfTitle(avoid: Rect?, pillH: Float, pad: Float, x: Float, y: Float, w: Float): Float =
    if (avoid != null && x < avoid.right && x + w > avoid.left && y < avoid.bottom && y + pillH > avoid.top) avoid.bottom + pad
    else y

/** A rounded pill at ([x], [y]) holding [text], padded by half the font size on each side. */
private fun drawProcAnnotationsPngPill(
    font: Font, fs: Float, canvas: Canvas, pillH: Float, fill: Paint, ink: Paint, x: Float, y: Float, text: String,
) {
    // Pill width is the text plus 0.9 font sizes, the same measure used for coordW and tagW in
    // drawProcAnnotationsPng.
    val w = font.measureTextWidth(text) + fs * 0.9f
    canvas.drawRRect(RRect.makeXYWH(x, y, w, pillH, pillH / 2f), fill)
    // Centres the glyphs vertically: ascent is negative, descent positive.
    val baseline = y + pillH / 2f - (font.metrics.ascent + font.metrics.descent) / 2f
    // Text starts 0.45 font sizes in, half of the added width, so it sits centred in the pill.
    canvas.drawString(text, x + fs * 0.45f, baseline, font, ink)
}

/**
 * Draws a coordinate pill at the top-left of every block and, when a tag is
 * given, a tag pill centred on the block (moved beside or below the
 * coordinates when they would overlap), keeping both clear of [avoid].
 */
private fun drawProcAnnotationsPng(
    canvas: Canvas,
    blocks: List<Pair<List<ProcUnitScreen>, String?>>,
    rasterH: Int,
    dim: Boolean = false,
    fontPx: Float? = null,
    avoid: Rect? = null,
) {
    // No blocks means no font is made and nothing is drawn.
    if (blocks.isEmpty()) return
    // Font is 2.2% of the raster height within 10–26 px unless fontPx is given, e.g. 1080 gives
    // 23.76.
    val fs = fontPx ?: (rasterH * 0.022f).coerceIn(10f, 26f)
    val font = pngFont(fs, bold = true)
    // Pills are 1.45 font sizes tall, and pad is the gap between pills and block edges.
    val pillH = fs * 1.45f
    val pad = fs * 0.35f
    val fill = Paint().apply {
        color = if (dim) 0x77000000 else 0xC8000000.toInt()
        isAntiAlias = true
    }
    val ink = Paint().apply {
        color = if (dim) 0x99FFFFFF.toInt() else 0xFFFFFFFF.toInt()
        isAntiAlias = true
    }
    // Each block's corner is the smallest x and y of its screens, and the printed coordinates are
    // raster pixels.
    blocks.forEach { (block, procTag) ->
        val x = block.minOf { it.rasterX }
        val y = block.minOf { it.rasterY }
        val right = block.maxOf { it.rasterX + it.pixelWidth }.toFloat()
        val coordText = "($x, $y)"
        val coordW = font.measureTextWidth(coordText) + fs * 0.9f
        // The coordinate pill moves below the title rectangle when it would overlap it.
        val coordY = drawProcAnnotationsPngClearOfTitle(avoid, pillH, pad, x + pad, y + pad, coordW)
        drawProcAnnotationsPngPill(font, fs, canvas, pillH, fill, ink, x + pad, coordY, coordText)
        if (procTag != null) {
            val tagW = font.measureTextWidth(procTag) + fs * 0.9f
            // The tag starts centred on the block at the top padding.
            var tagX = (x + right) / 2f - tagW / 2f
            var tagY = y + pad
            // Only when the tag would overlap the coordinate pill on the same line: it moves right
            // of the pill if it fits before right minus pad, else onto the next line under it.
            if (tagX < x + pad + coordW + pad && coordY <= y + pad) {
                if (x + pad + coordW + pad + tagW <= right - pad) {
                    tagX = x + pad + coordW + pad
                } else {
                    tagX = x + pad
                    tagY = coordY + pillH + pad * 0.6f
                }
            }
            drawProcAnnotationsPngPill(
                font, fs, canvas, pillH, fill, ink, tagX,
                drawProcAnnotationsPngClearOfTitle(avoid, pillH, pad, tagX, tagY, tagW), procTag,
            )
        }
    }
}

fun renderProcessorRasterPngBytes(
    unit: ProcessorUnit,
    rasterW: Int,
    rasterH: Int,
    store: ProjectStore,
    overlayFlags: PngOverlayFlags = store.pngOverlayFlags(),
    showGhosts: Boolean = true,
    ghostLabel: String? = null,
    showRasterCoords: Boolean = true,
    coordFontPx: Float? = null,
    tintByProcessor: Boolean = false,
): ByteArray? {
    // A zero or negative raster size returns null before any allocation.
    if (rasterW <= 0 || rasterH <= 0) return null
    val surface = Surface.makeRasterN32Premul(rasterW, rasterH)
    val canvas = surface.canvas
    canvas.clear(0xFF0A0D12.toInt())
    // The larger raster side scales dash lengths and stroke widths, so borders look alike on small
    // and large rasters.
    val bigDim = maxOf(rasterW, rasterH).toFloat()
    val flags = overlayFlags
    // Screens whose wall ID is not found are skipped without notice.
    val wallById = store.walls.value.associateBy { it.id }
    val ownScreens = unit.screens.filter { !it.isGhost }
    // With showGhosts false, ghost screens are left out of both drawing and labels.
    val ghostScreens = if (showGhosts) unit.screens.filter { it.isGhost } else emptyList()
    // Ghost screens first (faded, dashed outline), then own screens on top.
    for (s in ghostScreens) {
        val wall = wallById[s.wallID] ?: continue
        // Ghosts draw first at 28% alpha, so own screens drawn after them cover any overlap.
        drawProcScreenPng(canvas, s, wall, store, flags, alpha = 0.28f)
        // Dashed outline per ghost, e.g. a 7680 px raster gives 46.08 px dashes and 30.72 px gaps
        // with a 6.14 px stroke.
        canvas.drawRect(Rect.makeXYWH(s.rasterX.toFloat(), s.rasterY.toFloat(), s.pixelWidth.toFloat(), s.pixelHeight.toFloat()), Paint().apply {
            color = 0x66FFFFFFL.toInt(); mode = PaintMode.STROKE
            strokeWidth = maxOf(1.5f, bigDim * 0.0008f)
            pathEffect = PathEffect.makeDash(floatArrayOf(bigDim * 0.006f, bigDim * 0.004f), 0f)
            isAntiAlias = true
        })
    }
    for (s in ownScreens) {
        val wall = wallById[s.wallID] ?: continue
        // tintByProcessor replaces the checkerboard colours with layoutPalette's pair for this
        // unit and screen.
        val screenFlags = if (tintByProcessor) {
            flags.copy(panelPalette = layoutPalette(unit, s))
        } else {
            flags
        }
        drawProcScreenPng(canvas, s, wall, store, screenFlags)
    }
    // Dashed border marking the raster extent.
    canvas.drawRect(Rect.makeXYWH(0f, 0f, rasterW.toFloat(), rasterH.toFloat()), Paint().apply {
        // The raster border uses longer dashes than the ghost outlines, e.g. 76.8 on and 46.08 off
        // at 7680 px.
        color = 0x55FFFFFFL.toInt(); mode = PaintMode.STROKE
        strokeWidth = maxOf(2f, bigDim * 0.0012f)
        pathEffect = PathEffect.makeDash(floatArrayOf(bigDim * 0.01f, bigDim * 0.006f), 0f)
        isAntiAlias = true
    })
    // Title pill centred above the processor's own screens.
    var titleRect: Rect? = null
    // The title spans own screens only; with none there is no title and titleRect stays null.
    if (ownScreens.isNotEmpty()) {
        val minX = ownScreens.minOf { it.rasterX }.toFloat()
        val maxX = ownScreens.maxOf { it.rasterX + it.pixelWidth }.toFloat()
        val minY = ownScreens.minOf { it.rasterY }.toFloat()
        val cx = (minX + maxX) / 2f
        // Font is 3% of the raster height within 14–44 px, e.g. 1080 gives 32.4.
        val titleFs = (rasterH * 0.03f).coerceIn(14f, 44f)
        val font = pngFont(titleFs, bold = true)
        val mergedName = "Processor ${procNumLabel(unit.number)}"
        val textW = font.measureTextWidth(mergedName)
        val pillW = textW + titleFs * 1.2f
        val pillH = titleFs * 1.5f
        val pillX = cx - pillW / 2f
        // The pill sits half a font size below the top edge of the highest own screen.
        val pillY = minY + titleFs * 0.5f
        canvas.drawRRect(RRect.makeXYWH(pillX, pillY, pillW, pillH, pillH / 2f), Paint().apply { color = 0xC8000000.toInt(); isAntiAlias = true })
        canvas.drawString(mergedName, cx - textW / 2f, pillY + titleFs * 1.1f, font, Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true })
        // Kept so coordinate and tag pills can be moved below the title.
        titleRect = Rect.makeXYWH(pillX, pillY, pillW, pillH)
    }
    if (showRasterCoords) {
        // Ghost tag: the given ghostLabel, else "P" plus the clone source's number, else "clone".
        val ghostLab = ghostLabel ?: (unit.cloneOfNumber?.let { "P${procNumLabel(it)}" } ?: "clone")
        // Ghost blocks are drawn dim and first, so own-screen pills paint over them where they
        // overlap.
        drawProcAnnotationsPng(canvas, ghostScreens.map { listOf(it) to ghostLab }, rasterH, dim = true, fontPx = coordFontPx, avoid = titleRect)
        drawProcAnnotationsPng(canvas, ownScreens.map { listOf(it) to null }, rasterH, dim = false, fontPx = coordFontPx, avoid = titleRect)
    }
    val img = surface.makeImageSnapshot()
    val pngData = img.encodeToData(EncodedImageFormat.PNG)
    // The bytes are copied out before the Data is closed.
    val bytes = pngData?.bytes
    pngData?.close(); img.close(); surface.close()
    return bytes
}

/**
 * Renders the live screens of every processor in a clone family onto one raster of
 * the given size and returns it as PNG bytes, or null when the raster is empty or
 * there are no units.
 */
fun renderCloneFamilyRasterPngBytes(
    units: List<ProcessorUnit>,
    rasterW: Int,
    rasterH: Int,
    store: ProjectStore,
    overlayFlags: PngOverlayFlags = store.pngOverlayFlags(),
    showRasterCoords: Boolean = true,
    coordFontPx: Float? = null,
    tintByProcessor: Boolean = false,
): ByteArray? {
    // Zero or negative size or no units returns null before any allocation.
    if (rasterW <= 0 || rasterH <= 0 || units.isEmpty()) return null
    val surface = org.jetbrains.skia.Surface.makeRasterN32Premul(rasterW, rasterH)
    val canvas = surface.canvas
    canvas.clear(0xFF0A0D12.toInt())
    val bigDim = maxOf(rasterW, rasterH).toFloat()
    val walls = store.walls.value
    // Walls by ID; screens whose wall is missing are skipped.
    val idToW = walls.associateBy { it.id }
    // Draw every processor's real screens — never the cloned ghost placeholders.
    // With tintByProcessor each family member is tinted its own colour, so you can
    // tell which panels belong to which processor.
    for (p in units) {
        for (scr in p.screens.filter { !it.isGhost }) {
            val wall = idToW[scr.wallID] ?: continue
            drawProcScreenPng(
                canvas, scr, wall, store,
                if (tintByProcessor) overlayFlags.copy(panelPalette = layoutPalette(p, scr)) else overlayFlags,
            )
        }
    }
    // Dashed outer border
    val bPaint = org.jetbrains.skia.Paint().apply {
        color = 0x55FFFFFF
        mode = org.jetbrains.skia.PaintMode.STROKE
        strokeWidth = maxOf(2f, bigDim * 0.0012f)
        pathEffect = org.jetbrains.skia.PathEffect.makeDash(floatArrayOf(bigDim * 0.01f, bigDim * 0.006f), 0f)
        isAntiAlias = true
    }
    canvas.drawRect(org.jetbrains.skia.Rect.makeXYWH(0f, 0f, rasterW.toFloat(), rasterH.toFloat()), bPaint)
    // Title — centred over the union of the family's screens, with a backdrop so it reads over panels.
    var titleRect: org.jetbrains.skia.Rect? = null
    // The title is centred over all live screens of all units, e.g. "Processors P1 + P2  ·  one
    // shared feed".
    val fam = units.flatMap { u -> u.screens.filter { !it.isGhost } }
    if (fam.isNotEmpty()) {
        val minX = fam.minOf { it.rasterX }.toFloat()
        val maxX = fam.maxOf { it.rasterX + it.pixelWidth }.toFloat()
        val cx = (minX + maxX) / 2f
        val minY = fam.minOf { it.rasterY }.toFloat()
        val fs = (rasterH * 0.03f).coerceIn(14f, 44f)
        val bold = pngFont(fs, bold = true)
        val title = "Processors " +
            units.joinToString(" + ") { "P${procNumLabel(it.number)}" } + "  ·  one shared feed"
        val tw = bold.measureTextWidth(title)
        // translucent backdrop behind the title
        val rr = org.jetbrains.skia.RRect.makeXYWH(cx - tw / 2f - fs * 0.6f, minY + fs * 0.5f, tw + fs * 1.2f, fs * 1.5f, fs * 0.75f)
        // The backdrop is 1.2 font sizes wider than the text and 1.5 sizes tall, starting half a
        // size below the top screen edge.
        canvas.drawRRect(rr, org.jetbrains.skia.Paint().apply { color = 0xC8000000.toInt(); isAntiAlias = true })
        canvas.drawString(title, cx - tw / 2f, minY + fs * 1.6f, bold,
            org.jetbrains.skia.Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true })
        // Same rectangle as the backdrop, so pills avoid the whole title area.
        titleRect = org.jetbrains.skia.Rect.makeXYWH(cx - tw / 2f - fs * 0.6f, minY + fs * 0.5f, tw + fs * 1.2f, fs * 1.5f)
    }
    if (showRasterCoords) {
        // One label block per live screen, tagged with its processor; labels avoid the title.
        val labeled = units.flatMap { u ->
            u.screens.filter { !it.isGhost }.map { listOf(it) to "P${procNumLabel(u.number)}" }
        }
        // Every live screen gets its own processor's tag, and all blocks are drawn at full
        // strength; there is no dim pass here.
        drawProcAnnotationsPng(canvas, labeled, rasterH,
            fontPx = coordFontPx, avoid = titleRect)
    }
    val snap = surface.makeImageSnapshot()
    val data = snap.encodeToData(org.jetbrains.skia.EncodedImageFormat.PNG)
    val bytes = data?.bytes
    data?.close()
    snap.close(); surface.close()
    return bytes
}

/**
 * Saves the processor raster PNG to a file chosen via dialog.
 */
suspend fun exportProcessorRasterPng(
    unit: ProcessorUnit,
    rasterW: Int,
    rasterH: Int,
    store: ProjectStore,
    ghostLabel: String? = null,
) = withContext(Dispatchers.IO) {
    // Renders before asking for a file, so nothing is asked when the raster is empty or encoding
    // fails.
    val bytes = renderProcessorRasterPngBytes(unit, rasterW, rasterH, store, ghostLabel = ghostLabel)
    if (bytes == null) {
        return@withContext
    }
    // The file name uses the project name with file-name characters replaced, e.g.
    // "Show_Processor3.png".
    val projName = store.projectName.value.ifEmpty { "Project" }
        .replace(Regex("[/\\\\:*?\"<>|]"), "_")
    val chooser = java.awt.FileDialog(null as java.awt.Frame?, "Save Processor PNG", java.awt.FileDialog.SAVE)
    chooser.file = "${projName}_Processor${procNumLabel(unit.number)}.png"
    chooser.isVisible = true
    // Cancel leaves file null and ends the export without writing.
    val chosen = chooser.file?.let { java.io.File(chooser.directory, it) } ?: return@withContext
    // Adds ".png" when the chosen name lacks it, ignoring case.
    val out = if (chosen.name.endsWith(".png", true)) chosen
              else java.io.File(chosen.parent, "${chosen.name}.png")
    out.writeBytes(bytes)
}

/**
 * Batch-saves the raster PNG for every processor to one chosen folder.
 */
suspend fun exportAllProcessorRasterPngs(
    units: List<Triple<ProcessorUnit, Int, Int>>,
    store: ProjectStore,
) = withContext(Dispatchers.IO) {
    // An empty list shows no folder dialog.
    if (units.isEmpty()) return@withContext
    val projName = store.projectName.value.ifEmpty { "Project" }
        .replace(Regex("[/\\\\:*?\"<>|]"), "_")
    // One folder for every processor, suggested as "<project>_Processors".
    val outDir = chooseOutputDirectory(
        "Select Output Folder for Processor PNGs",
        "${projName}_Processors",
    ) ?: return@withContext
    outDir.mkdirs()
    for ((unit, rasterW, rasterH) in units) {
        // Units that render to null are skipped; the others are written whatever order they come
        // in.
        val bytes = renderProcessorRasterPngBytes(unit, rasterW, rasterH, store) ?: continue
        // writeBytes replaces any existing file of the same name, so units sharing a number write
        // to one file.
        val out = java.io.File(outDir, "${projName}_Processor${procNumLabel(unit.number)}.png")
        out.writeBytes(bytes)
    }
}
