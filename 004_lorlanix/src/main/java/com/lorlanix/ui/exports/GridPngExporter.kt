/*
 * Renders LED screen-wall grids off-screen with Skia and writes them as PNG files: one wall, one
 * file per processor zone, a whole group, or project-wide composites. Each public export runs on
 * the IO dispatcher, drops empty walls, asks for a destination through an AWT FileDialog or a
 * folder-only JFileChooser, then draws onto a raster Surface. The private helpers share one
 * layering order. Under the wall's translation come panel fills, outlines, row.col labels and
 * optional split lines; above them go guide lines, test bars, logo, title pill and coordinate
 * label. The byte-level render helpers repeat that layering but return encoded PNG bytes, so the
 * bulk exports can write many files after a single folder prompt.
 */
package com.lorlanix.ui.exports

import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.screenDisplayName
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.util.UUID
import javax.swing.JFileChooser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Font
import org.jetbrains.skia.FontMgr
import org.jetbrains.skia.FontStyle
import org.jetbrains.skia.GradientStyle
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.Paint
import org.jetbrains.skia.PaintMode
import org.jetbrains.skia.RRect
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Shader
import org.jetbrains.skia.Surface
import org.jetbrains.skia.Typeface

// ---------------------------------------------------------------------------
// Typefaces
// ---------------------------------------------------------------------------

private val pngTypeface: Typeface by lazy {
    // Resolved once on first use, this tries each family in order and keeps the first match from
    // the default font manager. The null family asks for the manager's default, and an empty
    // typeface is the final fallback, so the value is never null.
    FontMgr.default.matchFamilyStyle("Helvetica Neue", FontStyle.NORMAL)
        ?: FontMgr.default.matchFamilyStyle("Helvetica", FontStyle.NORMAL)
        ?: FontMgr.default.matchFamilyStyle("Arial", FontStyle.NORMAL)
        ?: FontMgr.default.matchFamilyStyle(null, FontStyle.NORMAL)
        ?: Typeface.makeEmpty()
}

/**
 * Same fallback chain as the regular face but in bold; used for panel labels, zone labels, titles
 * and composite captions.
 */
private val pngTypefaceBold: Typeface by lazy {
    FontMgr.default.matchFamilyStyle("Helvetica Neue", FontStyle.BOLD)
        ?: FontMgr.default.matchFamilyStyle("Helvetica", FontStyle.BOLD)
        ?: FontMgr.default.matchFamilyStyle("Arial", FontStyle.BOLD)
        ?: FontMgr.default.matchFamilyStyle(null, FontStyle.BOLD)
        ?: Typeface.makeEmpty()
}

/**
 * Loaded once from the class-path resource named by defaultLogoResourceName(). A missing resource
 * gives null, and any exception while reading is caught and also gives null. Exports with no
 * selected logo then draw no logo.
 */
private val bundledLogoPng: ByteArray? by lazy {
    runCatching {
        ClassLoader.getSystemClassLoader().getResourceAsStream(defaultLogoResourceName())?.readBytes()
    }.getOrNull()
}

// ARGB palettes: light and dark shade per color index
private val palLight = intArrayOf(
    0xFF5775A3L.toInt(), 0xFF4F8F66L.toInt(), 0xFF805CA3L.toInt(),
    0xFF9E5757L.toInt(), 0xFFA87A47L.toInt(), 0xFF478C94L.toInt(),
    0xFFA39447L.toInt(), 0xFFA8668CL.toInt()
)
/**
 * Same length and order as palLight, so one color index picks a matching light and dark pair for
 * the checkerboard in drawPanelsPng.
 */
private val palDark = intArrayOf(
    0xFF2B4270L.toInt(), 0xFF245738L.toInt(), 0xFF472B6BL.toInt(),
    0xFF662929L.toInt(), 0xFF6B471AL.toInt(), 0xFF1F5763L.toInt(),
    0xFF665C1AL.toInt(), 0xFF6B3357L.toInt()
)

/**
 * Builds a new Font at the given size on one of the two cached typefaces; callers make one per
 * draw call.
 */
private fun pngFont(size: Float, bold: Boolean = false): Font =
    Font(if (bold) pngTypefaceBold else pngTypeface, size)

// ---------------------------------------------------------------------------
// Public API: exportScreenGridPng
// ---------------------------------------------------------------------------

/**
 * Renders [wall]'s LED-panel grid to an off-screen Skia Surface and saves it as a PNG,
 * including processor split lines and labels.
 */
suspend fun exportScreenGridPng(wall: ScreenWall, store: ProjectStore) = withContext(Dispatchers.IO) {
    // An empty wall exits before any dialog is shown, so nothing is written.
    if (wall.isEmpty) return@withContext

    // Making the modal save dialog visible blocks until the user closes it; the suggested name
    // falls back to Screen when the wall has no name.
    val dialog = FileDialog(null as Frame?, "Save Grid PNG", FileDialog.SAVE).apply {
        file = "${wall.name.ifEmpty { "Screen" }}_Grid.png"
        isVisible = true
    }
    // A cancelled dialog leaves file null, and the export stops here.
    val pickedFile = dialog.file ?: return@withContext
    val chosen = File(dialog.directory, pickedFile)
    // The extension is appended only when the chosen name lacks .png in any letter case, e.g. grid
    // becomes grid.png while Grid.PNG is kept.
    val outFile = if (chosen.name.endsWith(".png", ignoreCase = true)) chosen
                  else File(chosen.parent, "${chosen.name}.png")

    // Build the surface using the shared drawing logic
    val surface = buildScreenGridSurface(wall, store, drawSplitLines = true)
    // The snapshot freezes the finished drawing; if PNG encoding returns null, no file is written
    // and no error is raised.
    val image   = surface.makeImageSnapshot()
    val pngData = image.encodeToData(EncodedImageFormat.PNG)
    if (pngData != null) {
        outFile.writeBytes(pngData.bytes)
        pngData.close()
    }
    // Image and surface are released once the bytes are on disk; the Data buffer was released just
    // above.
    image.close()
    surface.close()
}

/**
 * Exports one cropped PNG per processor zone, writing to a user-chosen folder.
 */
suspend fun exportScreenPerProcessorPngs(wall: ScreenWall, store: ProjectStore) = withContext(Dispatchers.IO) {
    if (wall.isEmpty) return@withContext
    // Splits are panel-column indexes, as the multiplication by pixelsWide below shows; with none,
    // the plain full-grid export runs instead.
    val effSplits = wall.effectiveProcessorSplits()
    if (effSplits.isEmpty()) {
        // No splits — just export the full grid
        exportScreenGridPng(wall, store)
        return@withContext
    }

    val jc = JFileChooser().apply {
        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        dialogTitle = "Select Output Folder for Per-Processor PNGs"
        // The suggested folder is the wall name with each of / \ : * ? " < > | replaced by an
        // underscore.
        selectedFile = File(wall.name.ifEmpty { "Screen" }.replace(Regex("[/\\\\:*?\"<>|]"), "_"))
    }
    if (jc.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return@withContext
    val outputDir = jc.selectedFile ?: return@withContext
    // mkdirs creates the folder and any missing parents; its result is ignored, so an existing
    // folder is reused.
    outputDir.mkdirs()

    // Crops use the manual canvas size when set, otherwise the wall's pixel size, matching the
    // surface that buildScreenGridSurface allocates.
    val gridW = wall.manualCanvasWidth ?: wall.pixelWidth
    val gridH = wall.manualCanvasHeight ?: wall.pixelHeight
    val offX = wall.manualCanvasOffsetX
    val panelW = wall.pixelsWide

    // Build crop boundaries in full-grid coordinates
    val cropBounds = buildList {
        // Bounds start at 0 and end at gridW. Each split column becomes pixel x = column * panel
        // width - manual X offset, the same shift the surface applies with translate. Example:
        // panelW 128, offX 64, split [4], gridW 1000 give bounds [0, 448, 1000].
        add(0)
        effSplits.forEach { splitCol -> add(splitCol * panelW - offX) }
        add(gridW)
    }.map { it.coerceIn(0, gridW) }.distinct().sorted()

    // Each zone pairs its index with (startX, width). Clamping to the canvas and distinct remove
    // out-of-range and repeated cuts, and coerceAtLeast(1) keeps every crop surface at least one
    // pixel wide. The example above yields zone 0 at x 0 width 448 and zone 1 at x 448 width 552.
    val zones = (0 until cropBounds.size - 1).map { i ->
        i to (cropBounds[i] to (cropBounds[i + 1] - cropBounds[i]).coerceAtLeast(1))
    }

    // Render the full grid surface once (without split lines for clean crops)
    val fullSurface = buildScreenGridSurface(wall, store, drawSplitLines = false)
    // One snapshot of the full grid serves every crop, so the wall is drawn once whatever the zone
    // count.
    val fullImage = fullSurface.makeImageSnapshot()
    val safeName = wall.name.ifEmpty { "Screen" }.replace(Regex("[/\\\\:*?\"<>|]"), "_")
    zones.forEach { (idx, pair) ->
        val (cropX, cropW) = pair.first to pair.second
        // Every crop keeps the full grid height; only the horizontal range changes.
        val cropSurface = Surface.makeRasterN32Premul(cropW, gridH)
        val cc = cropSurface.canvas
        // The full surface stays transparent where nothing was drawn, so filling the crop first
        // gives those areas a solid dark background in each zone file.
        cc.clear(0xFF111111.toInt())
        // Drawing the full image shifted left by cropX puts the zone's left edge at x 0; anything
        // beyond the crop width falls off the surface.
        cc.drawImage(fullImage, -cropX.toFloat(), 0f)
        val pngData = cropSurface.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)
        if (pngData != null) {
            // Files are numbered from 1 in left-to-right zone order, e.g. Main_P1.png,
            // Main_P2.png.
            File(outputDir, "${safeName}_P${idx + 1}.png").writeBytes(pngData.bytes)
            pngData.close()
        }
        cropSurface.close()
    }
    fullImage.close()
    fullSurface.close()
}

// ---------------------------------------------------------------------------
// Internal: build a complete grid surface
// ---------------------------------------------------------------------------

private fun buildScreenGridSurface(wall: ScreenWall, store: ProjectStore, drawSplitLines: Boolean): Surface {
    // Panel height is panel width times panelAspect; e.g. 128 px wide with aspect 0.5 gives 64 px
    // rows and 32 px half rows.
    val panelW   = wall.pixelsWide.toFloat()
    val panelH   = (panelW * wall.panelAspect).toFloat()
    val halfPanH = panelH * 0.5f
    // The output size is the manual canvas when set, otherwise the wall's full pixel extent.
    val gridW    = wall.manualCanvasWidth  ?: wall.pixelWidth
    val gridH    = wall.manualCanvasHeight ?: wall.pixelHeight
    val offX     = wall.manualCanvasOffsetX.toFloat()
    val offY     = wall.manualCanvasOffsetY.toFloat()

    // The surface is never cleared, so pixels not covered by any drawing stay fully transparent in
    // the PNG.
    val surface = Surface.makeRasterN32Premul(gridW, gridH)
    val canvas  = surface.canvas
    // No solid background — surface is transparent so off-canvas panels show as ghost

    canvas.save()
    // Translating by the negative manual offset makes the output window start at that offset
    // inside the wall, so panels drawn from the wall origin are cut to the configured region.
    // Every per-panel helper below relies on this shift.
    canvas.translate(-offX, -offY)

    // Fills come first so outlines and labels land on top; split lines come last so they stay
    // visible above everything in the wall layer.
    drawPanelsPng(canvas, wall, panelW, panelH, halfPanH)
    drawGridLinesPng(canvas, wall, panelW, panelH, halfPanH)
    drawLabelsPng(canvas, wall, panelW, panelH, halfPanH)
    if (drawSplitLines) drawProcessorZonesPng(canvas, wall, panelW, panelH)

    // Restoring drops the translation, so the overlays below are placed in output-image
    // coordinates, not wall coordinates.
    canvas.restore()

    drawGuideLinesPng(canvas, gridW, gridH)
    // SMPTE and logo offsets are stored as fractions of the output size and turned into pixels
    // here; e.g. smpteOffsetFX 0.1 on a 1920 px grid moves the bars 192 px right.
    drawSmptePng(canvas, gridW.toFloat(), gridH.toFloat(),
        wall.smpteOffsetFX.toFloat() * gridW, wall.smpteOffsetFY.toFloat() * gridH,
        wall.smpteScale.toFloat())
    // The logo whose id equals the selected id wins. When none matches, or it has no image data,
    // the bundled resource is used; when that is also null, no logo is drawn.
    val selectedLogo = store.logos.value.firstOrNull { it.id == store.selectedLogoID.value }
    val logoBytes = selectedLogo?.imageData ?: bundledLogoPng
    if (logoBytes != null) drawLogoPng(canvas, logoBytes, gridW.toFloat(), gridH.toFloat(),
        wall.logoOffsetFX.toFloat() * gridW, wall.logoOffsetFY.toFloat() * gridH,
        wall.logoScale.toFloat())
    // The full wall list goes to screenDisplayName so this wall's name is resolved against the
    // others.
    drawTitlePillPng(canvas, wall, gridW.toFloat(), gridH.toFloat(), store.walls.value)

    // Origin coordinate (0, 0)
    val originFont = pngFont((panelW * 0.15f).coerceIn(12f, 24f))
    // The origin font is 15% of panel width, clamped to 12..24 px; e.g. 128 px panels give 19.2
    // px. The label marks the top-left corner of the exported window.
    val originPaint = Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true }
    val originBgPaint = Paint().apply { color = 0xCC000000.toInt() }
    val ow = originFont.measureTextWidth("(0, 0)")
    // The box spans x 4 to ow + 12 and y 4 to size + 18. That leaves 4 px of horizontal padding
    // around text drawn from x 8 with its baseline at 8 + size.
    canvas.drawRect(Rect.makeLTRB(4f, 4f, 4f + ow + 8f, 4f + originFont.size + 8f + 6f), originBgPaint)
    canvas.drawString("(0, 0)", 8f, 8f + originFont.size, originFont, originPaint)

    return surface
}

// ---------------------------------------------------------------------------
// Private: processor zone boundary lines + labels
// ---------------------------------------------------------------------------

/**
 * Draws processor zone lines and labels on top of an already-rendered grid canvas.
 * - Standard split: vertical lines at the processor splits, "P1 · 36c" pill labels
 * - Remap split: vertical lines per row section, "Row n" pill labels
 * - Column displace: horizontal band lines, "Band n" pill labels
 */
private fun drawProcessorZonesPng(canvas: Canvas, wall: ScreenWall, panelW: Float, panelH: Float) {
    // W counts panel columns. Both mode flags can be true at once; then the remap branch supplies
    // the vertical cuts and the Row labels.
    val W = wall.widthPanels
    val isRemapSplit    = wall.canvasSplitRows > 1
    val isColDisplace   = wall.canvasSplitCols > 1

    val splitCols: List<Int> = if (isRemapSplit) {
        // Remap mode spreads W columns evenly across the rows, rounding up: W 10 with 3 rows gives
        // 4 columns per row and cuts at 4 and 8. Cuts at or beyond W are dropped.
        val colsPerRow = Math.ceil(W.toDouble() / wall.canvasSplitRows).toInt()
        (1 until wall.canvasSplitRows).map { it * colsPerRow }.filter { it < W }
    } else wall.effectiveProcessorSplits()

    // Row boundaries: row 0 always starts at 0, subsequent rows start at r * rowsPerSection
    val hSplitYs: List<Int> = if (isColDisplace) {
        // Rows per band are heightRows divided by canvasSplitCols, rounded down but at least 1: 7
        // rows in 2 bands give a single cut at row 3.
        val rowsPerSection = maxOf(1, wall.heightRows / wall.canvasSplitCols)
        (1 until wall.canvasSplitCols).map { it * rowsPerSection }.filter { it < wall.heightRows }
    } else emptyList()

    // Nothing is drawn when there are neither column cuts nor band cuts.
    if (splitCols.isEmpty() && hSplitYs.isEmpty()) return

    // Lines span the wall's full panel extent in the caller's translated wall coordinates.
    val totalH = wall.heightPanels * panelH
    val totalW = W * panelW

    // Remap and band modes use one line color and plain splits another; label text reuses the same
    // color.
    val lineColor = when {
        isRemapSplit || isColDisplace -> 0xB3FFFF00.toInt()
        else -> 0x8CFFFFFF.toInt()
    }
    val linePaint = Paint().apply {
        color = lineColor
        mode = PaintMode.STROKE
        // Stroke is 4% of panel width but never under 2 px; e.g. 128 px panels give 5.12 px.
        strokeWidth = (panelW * 0.04f).coerceAtLeast(2f)
        isAntiAlias = true
    }

    // Draw split/band boundary lines
    splitCols.forEach { col -> canvas.drawLine(col * panelW, 0f, col * panelW, totalH, linePaint) }
    // Band cuts are placed at row index times the full panel height.
    hSplitYs.forEach  { row -> canvas.drawLine(0f, row * panelH, totalW, row * panelH, linePaint) }

    // Labels: one per column zone
    val allZoneStarts = listOf(0) + splitCols
    // Zone starts always begin at column 0, so each cut adds one labelled zone; with only band
    // cuts, one label spans the whole width.
    if (allZoneStarts.size <= 1 && hSplitYs.isEmpty()) return

    // Label size is 13% of panel width, clamped to 10..40 px.
    val labelSize = (panelW * 0.13f).coerceIn(10f, 40f)
    val labelFont  = pngFont(labelSize, bold = true)
    val shortName  = wall.processorType.shortName
    // With redundant Helios processing, each zone shows two processor numbers, the second offset
    // by the zone count: two zones read P1 & P3 and P2 & P4.
    val isDualHeliosPng = wall.processorType == ProcessorType.MEGAPIXEL_HELIOS &&
        wall.processorRedundancy

    // Text uses the line color; the pill background is translucent black.
    val textPaint = Paint().apply {
        color = lineColor
        isAntiAlias = true
    }
    val bgPaint = Paint().apply {
        color = 0x73000000
    }

    allZoneStarts.forEachIndexed { idx, startCol ->
        val endCol = if (idx + 1 < allZoneStarts.size) allZoneStarts[idx + 1] else W
        // The last zone runs to W, and its width in columns appears in the label; e.g. starts [0,
        // 4, 8] with W 10 give 4c, 4c and 2c.
        val zoneCols = endCol - startCol
        // Each label is centred on its zone's midpoint and hangs from a pill 2 px below the top
        // edge.
        val midX = (startCol + zoneCols / 2f) * panelW
        val label = when {
            isRemapSplit  -> "Row ${idx + 1}"
            isColDisplace -> "Band ${idx + 1}"
            isDualHeliosPng -> "$shortName P${idx + 1} & P${idx + 1 + allZoneStarts.size} · ${zoneCols}c"
            else          -> "$shortName P${idx + 1} · ${zoneCols}c"
        }
        val textW = labelFont.measureTextWidth(label)
        val labelX = midX - textW / 2f
        val pillTop = 2f
        val pillH   = labelSize + 6f
        // The pill extends 4 px beyond the measured text on each side and is labelSize + 6 tall.
        canvas.drawRect(Rect.makeXYWH(labelX - 4f, pillTop, textW + 8f, pillH), bgPaint)
        canvas.drawString(label, labelX, pillTop + labelSize + 2f, labelFont, textPaint)
    }
}

// ---------------------------------------------------------------------------
// Private drawing functions
// ---------------------------------------------------------------------------

private fun drawPanelsPng(cv: Canvas, wall: ScreenWall, panelW: Float, panelH: Float, halfPanH: Float) {
    // The color index wraps modulo the palette length, so index 9 uses entry 1.
    val ci = wall.colorIndex % palLight.size
    // Both paints are reused for every panel; only color and shader change per cell.
    val fill = Paint()
    val grad = Paint()

    for (col in 0 until wall.widthPanels) {
        // Each column stacks its own cells: y restarts at 0 per column and grows by each cell's
        // height, because row counts and half rows can differ between columns.
        var y = 0f
        val rows = wall.visualRowCount(col)
        for (vRow in 0 until rows) {
            // Companion rows and half-height panels take half the panel height. The half-height
            // check uses the logical row when one maps, else the visual row. drawGridLinesPng and
            // drawLabelsPng repeat this rule, and all three must match so fills, outlines and
            // labels line up.
            val h = when {
                wall.isCompanionRow(vRow, col) -> halfPanH
                wall.isHalfHeightPanel(wall.logicalRow(vRow, col) ?: vRow, col) -> halfPanH
                else -> panelH
            }
            val x = col * panelW
            // The parity row is the logical row when mapped. A visual row with no logical row
            // counts as row 0 when it is visual row 1, and as the last logical row otherwise.
            val parityRow = when {
                wall.logicalRow(vRow, col) != null -> wall.logicalRow(vRow, col)!!
                vRow == 1                          -> 0
                else                               -> wall.heightRows - 1
            }
            // Cells inside the wall's canvas region are drawn opaque with a highlight; cells
            // outside it get alpha 0x44, so they stay faint.
            val isSelected = wall.isColumnWithinCanvas(col) && wall.isVisualRowWithinCanvas(vRow, col)
            val alpha = if (isSelected) 0xFF else 0x44
            // Light and dark shades alternate on (row + column) parity: row 0 col 0 is light, row
            // 0 col 1 dark.
            val baseColor = if ((parityRow + col) % 2 == 0) palLight[ci] else palDark[ci]
            // The palette's own alpha byte is masked off and replaced with the chosen alpha.
            fill.color = (baseColor and 0x00FFFFFF) or (alpha shl 24)
            cv.drawRect(Rect.makeXYWH(x, y, panelW, h), fill)

            // Diagonal white highlight fading out from the top-left corner
            if (isSelected) {
                // The gradient runs corner to corner of this cell only, so each panel gets its own
                // highlight. The shader is cleared afterwards so the reused paint does not carry
                // it to the next cell.
                grad.shader = Shader.makeLinearGradient(
                    x, y, x + panelW, y + h,
                    intArrayOf(0x40FFFFFF, 0x00FFFFFF), null, GradientStyle.DEFAULT
                )
                cv.drawRect(Rect.makeXYWH(x, y, panelW, h), grad)
                grad.shader = null
            }
            // The next cell in this column starts where this one ends.
            y += h
        }
    }
}

private fun drawGridLinesPng(cv: Canvas, wall: ScreenWall, panelW: Float, panelH: Float, halfPanH: Float) {
    // The 4 px stroke is centred on a rectangle inset 1 px, so it reaches 1 px past the cell edge
    // and 3 px inside it.
    val p = Paint().apply {
        color = 0xFFFFFFFF.toInt()
        mode = PaintMode.STROKE
        strokeWidth = 4f
    }
    for (col in 0 until wall.widthPanels) {
        var y = 0f
        val rows = wall.visualRowCount(col)
        for (vRow in 0 until rows) {
            // Cell heights follow the same rule as drawPanelsPng so outlines sit exactly on the
            // filled cells.
            val h = when {
                wall.isCompanionRow(vRow, col) -> halfPanH
                wall.isHalfHeightPanel(wall.logicalRow(vRow, col) ?: vRow, col) -> halfPanH
                else -> panelH
            }
            val x = col * panelW
            cv.drawRect(Rect.makeXYWH(x + 1f, y + 1f, panelW - 2f, h - 2f), p)
            y += h
        }
    }
}

/**
 * Draws in whatever coordinates are current. After a restore that is the output image; group
 * exports call it under each wall's translation with the wall's pixel size.
 */
private fun drawGuideLinesPng(cv: Canvas, gridW: Int, gridH: Int) {
    val p = Paint().apply {
        color = 0x40FFFFFF
        mode = PaintMode.STROKE
        // The stroke grows 1 px per 1500 px of width, never below 1 px; e.g. 3000 px gives 2 px.
        strokeWidth = maxOf(1f, gridW / 1500f)
    }
    val w = gridW.toFloat(); val h = gridH.toFloat()
    // Corner-to-corner diagonals
    cv.drawLine(0f, 0f, w, h, p)
    // The two diagonals cross at the centre, where the circle with radius half the shorter side is
    // also centred.
    cv.drawLine(0f, h, w, 0f, p)
    // Circle inscribed within the canvas bounds
    cv.drawCircle(w / 2f, h / 2f, minOf(w, h) / 2f, p)
}

private fun drawLabelsPng(cv: Canvas, wall: ScreenWall, panelW: Float, panelH: Float, halfPanH: Float) {
    // Label size is 22% of panel width, clamped to 8..48 px; 128 px panels give about 28 px.
    val fs = (panelW * 0.22f).coerceIn(8f, 48f)
    val font = pngFont(fs, bold = true)
    val paint = Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true }
    // Text sits inset from each cell's bottom-left corner by 6% of panel width and 7% of panel
    // height.
    val padX = panelW * 0.06f
    val padY = panelH * 0.07f

    for (col in 0 until wall.widthPanels) {
        var y = 0f
        val rows = wall.visualRowCount(col)
        for (vRow in 0 until rows) {
            val h = when {
                wall.isCompanionRow(vRow, col) -> halfPanH
                wall.isHalfHeightPanel(wall.logicalRow(vRow, col) ?: vRow, col) -> halfPanH
                else -> panelH
            }
            val x = col * panelW
            // Labels are 1-based visual row then column, so the top-left cell reads 1.1.
            val displayRow = vRow + 1
            val displayCol = col + 1
            cv.drawString("$displayRow.$displayCol", x + padX, y + h - padY, font, paint)
            y += h
        }
    }
}

/**
 * Every size is relative to the canvas passed in, so the same settings give proportional bars on
 * any output size.
 */
private fun drawSmptePng(
    cv: Canvas, gridW: Float, gridH: Float,
    smpteOX: Float = 0f, smpteOY: Float = 0f, smpteScale: Float = 1f
) {
    // Simplified SMPTE color bars: 7 colored bars + 14-step grayscale ramp
    val barArgb = intArrayOf(
        0xFFBFBFBF.toInt(), 0xFFBFBF00.toInt(), 0xFF00BFBF.toInt(), 0xFF00BF00.toInt(),
        0xFFBF00BF.toInt(), 0xFFBF0000.toInt(), 0xFF0000BF.toInt()
    )

    // Apply scale to the strip dimensions, centre on 75% down the canvas, then offset
    val strW = gridW * 0.45f * smpteScale
    // With gridW 1920 and scale 1, the strip is 864 px wide, each of the seven bars about 123 px,
    // the bars about 99 px tall and the ramp about 30 px.
    val barW = strW / 7f
    val barH = barW * 0.8f
    val plugeH = barH * 0.3f
    val stripCenterX = gridW / 2f + smpteOX
    // The strip is centred horizontally and at 75% of the height before the pixel offsets are
    // added; top is chosen so bars plus ramp are centred on that point.
    val stripCenterY = gridH * 0.75f + smpteOY
    val left = stripCenterX - strW / 2f
    val top  = stripCenterY - (barH + plugeH) / 2f
    val barTopY = top + barH

    val fill = Paint()
    for (i in barArgb.indices) {
        fill.color = barArgb[i]
        cv.drawRect(Rect.makeXYWH(left + i * barW, top, barW, barH), fill)
    }
    // Grayscale ramp in the pluge section
    val grayW = strW / 14f
    // The ramp splits the same width into 14 cells whose gray level rises linearly from 0 to 255;
    // step 1 is 19 and step 13 is 255.
    for (i in 0 until 14) {
        val v = (i / 13f * 255).toInt()
        // The gray level goes into red, green and blue with full alpha.
        fill.color = (0xFF shl 24) or (v shl 16) or (v shl 8) or v
        cv.drawRect(Rect.makeXYWH(left + i * grayW, barTopY, grayW, plugeH), fill)
    }
    // White subtle outline
    val outline = Paint().apply {
        mode = PaintMode.STROKE
        strokeWidth = 0.5f
        color = 0x40FFFFFF
    }
    // Separate outlines frame the bar block and the ramp.
    cv.drawRect(Rect.makeXYWH(left, top, strW, barH), outline)
    cv.drawRect(Rect.makeXYWH(left, barTopY, strW, plugeH), outline)
}

private fun drawLogoPng(
    cv: Canvas, logoData: ByteArray, gridW: Float, gridH: Float,
    logoOX: Float = 0f, logoOY: Float = 0f, logoScale: Float = 1f
) {
    // Bytes that do not decode end the function without drawing.
    val original = runCatching { Image.makeFromEncoded(logoData) }.getOrNull() ?: return
    // The logo fits a box of 37.5% of width by 27% of height, times the scale, keeping its aspect:
    // width is tried first and height clamps it. On 1920x1080 at scale 1 the box is 720x291.6, so
    // a 400x200 logo tries 720x360 and ends at 583.2x291.6.
    val maxW = gridW * 0.375f * logoScale
    val maxH = gridH * 0.270f * logoScale
    // Height is floored at 1 before dividing, so a zero-height image cannot cause a division by
    // zero.
    val aspect = original.width.toFloat() / original.height.toFloat().coerceAtLeast(1f)
    var drawW = maxW; var drawH = drawW / aspect
    if (drawH > maxH) { drawH = maxH; drawW = drawH * aspect }

    // Build shadow-baked image (shadowPx = fraction of grid width)
    val shadowPx = (gridW * 0.005f).coerceIn(4f, 18f).toInt()
    // shadowPx is 0.5% of width, clamped to 4..18 and truncated, so 1920 gives 9. Padding is three
    // times that and must equal the padding pngLogoWithShadow adds, because the placement below
    // subtracts it.
    val padding = shadowPx * 3
    val shadowBytes = pngLogoWithShadow(logoData, shadowPx)
    val shadowImg = shadowBytes?.let { runCatching { Image.makeFromEncoded(it) }.getOrNull() }

    // The shadowed copy is scaled by the ratio that brings the bare logo to drawW, so its padding
    // scales too. Its top is raised by the scaled padding so the logo itself starts 8% down the
    // canvas.
    if (shadowImg != null) {
        // Scale shadow image so that the inner logo fills (drawW, drawH)
        val innerWRatio = drawW / original.width.toFloat()
        // Centring the whole padded image horizontally also centres the logo inside it.
        val left = gridW / 2f - (shadowImg.width * innerWRatio) / 2f + logoOX
        val top  = gridH * 0.08f - padding * innerWRatio + logoOY
        val dstW = shadowImg.width * innerWRatio
        val dstH = shadowImg.height * innerWRatio
        cv.drawImageRect(shadowImg, Rect.makeXYWH(left, top, dstW, dstH))
    } else {
        // Without a shadowed copy, the bare logo is centred, placed 8% from the top, then moved by
        // its offsets.
        val left = gridW / 2f - drawW / 2f + logoOX
        val top  = gridH * 0.08f + logoOY
        cv.drawImageRect(original, Rect.makeXYWH(left, top, drawW, drawH))
    }
}

/** Renders [logoBytes] with a baked-in drop shadow and returns the result as PNG bytes. */
private fun pngLogoWithShadow(logoBytes: ByteArray, shadowPx: Int): ByteArray? {
    // Returns null when the bytes do not decode or the PNG encoding yields nothing.
    val original = runCatching { Image.makeFromEncoded(logoBytes) }.getOrNull() ?: return null
    val padding = shadowPx * 3  // room for shadow to render without clipping
    // The canvas grows by the padding on all four sides: a 400x200 logo with shadowPx 9 gives a
    // 454x254 image with the logo at (27, 27).
    val surface = Surface.makeRasterN32Premul(original.width + padding * 2, original.height + padding * 2)
    val canvas = surface.canvas
    val paint = Paint().apply {
        // The filter offsets the shadow down and right by shadowPx with blur sigma 0.45 *
        // shadowPx, and also draws the logo itself over its shadow.
        imageFilter = ImageFilter.makeDropShadow(
            shadowPx.toFloat(), shadowPx.toFloat(),
            shadowPx * 0.45f, shadowPx * 0.45f,
            0x3A000000
        )
    }
    canvas.drawImage(original, padding.toFloat(), padding.toFloat(), paint)
    val snap = surface.makeImageSnapshot()
    // use closes the Data buffer once its bytes are copied out.
    val bytes = snap.encodeToData(EncodedImageFormat.PNG)?.use { it.bytes }
    snap.close()
    surface.close()
    return bytes
}

private fun drawTitlePillPngCore(
    cv: Canvas, name: String, resolution: String,
    pillOffsetFX: Double, pillOffsetFY: Double, gridW: Float, gridH: Float
) {
    // Title size is 2.2% of width, clamped to 12..36 px, and the subtitle is 65% of it; at 1920 px
    // the title caps at 36 and the subtitle is 23.4.
    val titleSize = (gridW * 0.022f).coerceIn(12f, 36f)
    val subSize   = titleSize * 0.65f

    val titleFont  = pngFont(titleSize, bold = true)
    val subFont    = pngFont(subSize)

    val titleW = titleFont.measureTextWidth(name)
    val subW   = subFont.measureTextWidth(resolution)
    // Pill width is the wider text plus one title size of margin each side. The height stacks
    // margins around both lines, about 89 px for a 36/23.4 pair.
    val pillW  = maxOf(titleW, subW) + titleSize * 2f
    val pillH  = titleSize * 0.8f + subSize * 1.2f + titleSize * 0.9f

    // Position: canvas centre plus fractional offset
    val pillOffX = pillOffsetFX.toFloat() * gridW
    val pillOffY = pillOffsetFY.toFloat() * gridH
    // The pill is centred on the given width and height, then moved by the fractional offsets
    // converted to pixels.
    val pillX = gridW / 2f - pillW / 2f + pillOffX
    val pillY = gridH / 2f - pillH / 2f + pillOffY
    // A radius of 40% of the pill height gives nearly round ends.
    val radius = pillH / 2.5f

    val bg = Paint().apply { color = 0xDD111111.toInt() }
    cv.drawRRect(RRect.makeLTRB(pillX, pillY, pillX + pillW, pillY + pillH, radius), bg)

    val titlePaint = Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true }
    val subPaint   = Paint().apply { color = 0xFFBBBBCC.toInt(); isAntiAlias = true }

    // Each line is centred on its own measured width with the same offset as the pill, so both
    // stay centred inside it.
    val titleX = gridW / 2f - titleW / 2f + pillOffX
    val titleY = pillY + titleSize * 0.9f + titleSize * 0.1f
    val subX   = gridW / 2f - subW / 2f + pillOffX
    val subY   = titleY + titleSize * 0.3f + subSize * 1.1f

    // Each baseline sits a further 0.6 of its font size below the computed line position.
    cv.drawString(name, titleX, titleY + titleSize * 0.6f, titleFont, titlePaint)
    cv.drawString(resolution, subX, subY + subSize * 0.6f, subFont, subPaint)
}

private fun drawTitlePillPng(cv: Canvas, wall: ScreenWall, gridW: Float, gridH: Float,
                             allWalls: List<ScreenWall> = emptyList()) {
    // The name comes from screenDisplayName with the full wall list. The subtitle shows the
    // exported size, manual canvas when set, written like 1920×1080.
    val name = screenDisplayName(wall, allWalls)
    val canvasW = wall.manualCanvasWidth ?: wall.pixelWidth
    val canvasH = wall.manualCanvasHeight ?: wall.pixelHeight
    val resolution = "${canvasW}×$canvasH"
    drawTitlePillPngCore(cv, name, resolution, wall.pillOffsetFX, wall.pillOffsetFY, gridW, gridH)
}

// ---------------------------------------------------------------------------
// Combined group rendering
// ---------------------------------------------------------------------------

/**
 * Draws one title pill for a whole mirror cluster, naming all of its walls.
 */
private fun drawCombinedTitlePillPng(
    cv: Canvas,
    walls: List<ScreenWall>,
    gridW: Float,
    gridH: Float,
    allWalls: List<ScreenWall> = emptyList()
) {
    // The list must not be empty: its first wall supplies the size and pill offsets, and the title
    // joins every wall's display name with " + ".
    val primary = walls.first()
    val combinedName = walls.joinToString(" + ") { screenDisplayName(it, allWalls) }
    val canvasW = primary.manualCanvasWidth ?: primary.pixelWidth
    val canvasH = primary.manualCanvasHeight ?: primary.pixelHeight
    val resolution = "${canvasW}×$canvasH"
    drawTitlePillPngCore(cv, combinedName, resolution, primary.pillOffsetFX, primary.pillOffsetFY, gridW, gridH)
}

/**
 * Renders all walls in [group] into a single surface using groupPanelCol/Row and manualCanvasOffset
 * for placement. Saves the result as a PNG.
 */
suspend fun exportCombinedGroupPng(group: List<ScreenWall>, store: ProjectStore) = withContext(Dispatchers.IO) {
    // Empty walls are dropped first; if none remain, nothing is exported and no dialog appears.
    val active = group.filter { !it.isEmpty }
    if (active.isEmpty()) return@withContext

    // ProcessorGroup, built from the first wall's group id and the active walls, gives the
    // combined canvas size, floored at 1 px per side so the surface can be allocated.
    val pg = ProcessorGroup(active.first().processorGroupID, active)
    val canvasW = pg.canvasPixelWidth.coerceAtLeast(1)
    val canvasH = pg.canvasPixelHeight.coerceAtLeast(1)

    // Prefer a named wall; fall back to joined names
    val groupName = active.firstOrNull { !it.groupName.isNullOrEmpty() }?.groupName
        ?: active.joinToString("_") { it.name.ifEmpty { "Screen" } }

    // The suggested name uses the first non-empty groupName, otherwise the wall names joined by
    // underscores.
    val dialog = FileDialog(null as Frame?, "Save Combined Grid PNG", FileDialog.SAVE).apply {
        file = "${groupName}_Combined.png"
        isVisible = true
    }
    val pickedFile = dialog.file ?: return@withContext
    val chosen = File(dialog.directory, pickedFile)
    val outFile = if (chosen.name.endsWith(".png", ignoreCase = true)) chosen
                  else File(chosen.parent, "${chosen.name}.png")

    val selectedLogo = store.logos.value.firstOrNull { it.id == store.selectedLogoID.value }
    val logoBytes = selectedLogo?.imageData ?: bundledLogoPng

    val surface = Surface.makeRasterN32Premul(canvasW, canvasH)
    val canvas = surface.canvas
    // Unlike the single-wall grid, the combined canvas is filled dark first, so gaps between walls
    // are opaque.
    canvas.clear(0xFF111111.toInt())

    for (wall in active) {
        val panelW   = wall.pixelsWide.toFloat()
        val panelH   = panelW * wall.panelAspect.toFloat()
        val halfPanH = panelH * 0.5f
        canvas.save()
        // Each wall moves to its group position minus its manual offset, so its canvas window
        // starts at the group position; panels, outlines, guides and labels share that shift.
        val tx = (wall.groupPanelCol - wall.manualCanvasOffsetX).toFloat()
        val ty = (wall.groupPanelRow - wall.manualCanvasOffsetY).toFloat()
        canvas.translate(tx, ty)
        drawPanelsPng(canvas, wall, panelW, panelH, halfPanH)
        drawGridLinesPng(canvas, wall, panelW, panelH, halfPanH)
        // Guide lines here span the wall's own full pixel size rather than the combined canvas.
        drawGuideLinesPng(canvas, wall.pixelWidth, wall.pixelHeight)
        drawLabelsPng(canvas, wall, panelW, panelH, halfPanH)
        canvas.restore()
    }

    // Overlay: SMPTE, logo, title pills
    val ovPrimary = active.first()
    // Bars and logo are drawn once across the whole combined canvas, using the first wall's
    // settings.
    drawSmptePng(canvas, canvasW.toFloat(), canvasH.toFloat(),
        ovPrimary.smpteOffsetFX.toFloat() * canvasW, ovPrimary.smpteOffsetFY.toFloat() * canvasH,
        ovPrimary.smpteScale.toFloat())
    if (logoBytes != null) drawLogoPng(canvas, logoBytes, canvasW.toFloat(), canvasH.toFloat(),
        ovPrimary.logoOffsetFX.toFloat() * canvasW, ovPrimary.logoOffsetFY.toFloat() * canvasH,
        ovPrimary.logoScale.toFloat())

    // Title pills and coordinate labels, placed at each wall's groupPanelCol/Row
    val mirrorCluster = if (active.first().groupMirrorMode && active.size > 1) active else null
    val coordPaint = Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true }
    val coordBgPaint = Paint().apply { color = 0xCC000000.toInt() }
    active.forEach { wall ->
        canvas.save()
        // Pills and coordinate labels go at the raw group position, without the manual offset, and
        // pills are sized to the wall's full pixel extent.
        canvas.translate(wall.groupPanelCol.toFloat(), wall.groupPanelRow.toFloat())
        // With mirror mode on the first wall and more than one wall, only the first wall, matched
        // by identity, draws a pill naming the whole group; the others draw none.
        if (mirrorCluster != null) {
            // Draw the combined name pill only once on the first wall in the cluster
            if (wall === mirrorCluster.first()) drawCombinedTitlePillPng(canvas, mirrorCluster,
                wall.pixelWidth.toFloat(), wall.pixelHeight.toFloat(), store.walls.value)
        } else {
            drawTitlePillPng(canvas, wall, wall.pixelWidth.toFloat(), wall.pixelHeight.toFloat(), store.walls.value)
        }
        // Coordinate label showing this screen's group position
        val cf = pngFont((wall.pixelsWide.toFloat() * 0.15f).coerceIn(12f, 24f))
        val ctxt = "(${wall.groupPanelCol}, ${wall.groupPanelRow})"
        val cw = cf.measureTextWidth(ctxt)
        // This box runs from y 4 to size + 10 around a baseline at size + 4, tighter than the
        // origin box in buildScreenGridSurface.
        canvas.drawRect(Rect.makeLTRB(4f, 4f, 4f + cw + 8f, cf.size + 10f), coordBgPaint)
        canvas.drawString(ctxt, 8f, cf.size + 4f, cf, coordPaint)
        canvas.restore()
    }

    val img = surface.makeImageSnapshot()
    val data = img.encodeToData(EncodedImageFormat.PNG)
    // No file is written when encoding returns null.
    if (data != null) { outFile.writeBytes(data.bytes); data.close() }
    img.close()
    surface.close()
}

/**
 * Exports one cropped PNG per processor zone from a combined multi-wall group.
 * A single-wall group is cut at that wall's own processor splits; otherwise at [splitPx].
 */
suspend fun exportGroupPerProcessorPngs(group: List<ScreenWall>, splitPx: Int, store: ProjectStore) = withContext(Dispatchers.IO) {
    val active = group.filter { !it.isEmpty }
    if (active.isEmpty()) return@withContext

    // Canvas size and default folder name follow the same rules as exportCombinedGroupPng.
    val pg = ProcessorGroup(active.first().processorGroupID, active)
    val canvasW = pg.canvasPixelWidth.coerceAtLeast(1)
    val canvasH = pg.canvasPixelHeight.coerceAtLeast(1)
    val groupName = active.firstOrNull { !it.groupName.isNullOrEmpty() }?.groupName
        ?: active.joinToString("_") { it.name.ifEmpty { "Screen" } }

    val jc = JFileChooser().apply {
        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        dialogTitle = "Select Output Folder for Per-Processor PNGs"
        selectedFile = File(groupName.replace(Regex("[/\\\\:*?\"<>|]"), "_"))
    }
    if (jc.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return@withContext
    val outputDir = jc.selectedFile ?: return@withContext
    outputDir.mkdirs()

    val selectedLogo = store.logos.value.firstOrNull { it.id == store.selectedLogoID.value }
    val logoBytes = selectedLogo?.imageData ?: bundledLogoPng

    // Render the full combined surface (no processor split lines)
    val surface = Surface.makeRasterN32Premul(canvasW, canvasH)
    val canvas = surface.canvas
    // The full canvas is drawn exactly as in the combined export, with no split lines, and then
    // cut into zones.
    canvas.clear(0xFF111111.toInt())

    active.forEach { wall ->
        val panelW   = wall.pixelsWide.toFloat()
        val panelH   = panelW * wall.panelAspect.toFloat()
        val halfPanH = panelH * 0.5f
        canvas.save()
        canvas.translate((wall.groupPanelCol - wall.manualCanvasOffsetX).toFloat(),
                         (wall.groupPanelRow - wall.manualCanvasOffsetY).toFloat())
        drawPanelsPng(canvas, wall, panelW, panelH, halfPanH)
        drawGridLinesPng(canvas, wall, panelW, panelH, halfPanH)
        drawGuideLinesPng(canvas, wall.pixelWidth, wall.pixelHeight)
        drawLabelsPng(canvas, wall, panelW, panelH, halfPanH)
        canvas.restore()
    }

    val ovP = active.first()
    drawSmptePng(canvas, canvasW.toFloat(), canvasH.toFloat(),
        ovP.smpteOffsetFX.toFloat() * canvasW, ovP.smpteOffsetFY.toFloat() * canvasH,
        ovP.smpteScale.toFloat())
    if (logoBytes != null) drawLogoPng(canvas, logoBytes, canvasW.toFloat(), canvasH.toFloat(),
        ovP.logoOffsetFX.toFloat() * canvasW, ovP.logoOffsetFY.toFloat() * canvasH,
        ovP.logoScale.toFloat())
    // Mirror cluster title pills + individual coordinates
    val mirrorCluster = if (active.first().groupMirrorMode && active.size > 1) active else null
    val coordPaint = Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true }
    val coordBgPaint = Paint().apply { color = 0xCC000000.toInt() }
    active.forEach { wall ->
        canvas.save()
        canvas.translate(wall.groupPanelCol.toFloat(), wall.groupPanelRow.toFloat())
        if (mirrorCluster != null) {
            if (wall === mirrorCluster.first()) drawCombinedTitlePillPng(canvas, mirrorCluster,
                wall.pixelWidth.toFloat(), wall.pixelHeight.toFloat(), store.walls.value)
        } else {
            drawTitlePillPng(canvas, wall, wall.pixelWidth.toFloat(), wall.pixelHeight.toFloat(), store.walls.value)
        }
        val cf = pngFont((wall.pixelsWide.toFloat() * 0.15f).coerceIn(12f, 24f))
        val ctxt = "(${wall.groupPanelCol}, ${wall.groupPanelRow})"
        val cw = cf.measureTextWidth(ctxt)
        canvas.drawRect(Rect.makeLTRB(4f, 4f, 4f + cw + 8f, cf.size + 10f), coordBgPaint)
        canvas.drawString(ctxt, 8f, cf.size + 4f, cf, coordPaint)
        canvas.restore()
    }

    // The snapshot is taken after every overlay, so each crop keeps whatever part of the bars,
    // logo and pills falls inside it.
    val fullImage = surface.makeImageSnapshot()

    val safeName = groupName.replace(Regex("[/\\\\:*?\"<>|]"), "_")

    // Use the wall's own processor assignments when there's exactly one wall in the group;
    // multi-wall groups use the caller-supplied split.
    val splitPxs: List<Int> = if (active.size == 1) {
        // Example: pixelsWide 128, split [5], groupPanelCol 0 and no offset give a cut at x 640. A
        // wall without splits gives no cuts, so one zone covers the whole canvas.
        val w = active.first()
        // A single wall is cut at its own splits, converted from columns to pixels and placed where
        // the wall is drawn: at its group position, shifted by the manual offset.
        w.effectiveProcessorSplits().map { splitCol -> splitCol * w.pixelsWide + w.groupPanelCol - w.manualCanvasOffsetX }
    } else {
        // Multi-wall groups get exactly one cut, at the caller's pixel x.
        listOf(splitPx)
    }

    // Build boundary list from all split positions clamped to canvas
    val allBounds = (listOf(0) + splitPxs.map { it.coerceIn(1, canvasW - 1) }.sorted() + listOf(canvasW)).distinct()
    // Zones are named Processor1, Processor2 and so on, left to right.
    val zoneRanges = (0 until allBounds.size - 1).map { i ->
        "Processor${i + 1}" to (allBounds[i] to allBounds[i + 1])
    }

    zoneRanges.forEach { (name, range) ->
        val (x0, x1) = range
        val cropW = x1 - x0
        val cropSurface = Surface.makeRasterN32Premul(cropW, canvasH)
        val cc = cropSurface.canvas
        // Source and destination rectangles are the same size, so the column range is copied
        // unscaled.
        cc.drawImageRect(fullImage,
            Rect.makeLTRB(x0.toFloat(), 0f, x1.toFloat(), canvasH.toFloat()),
            Rect.makeLTRB(0f, 0f, cropW.toFloat(), canvasH.toFloat()))
        val snap = cropSurface.makeImageSnapshot()
        val data = snap.encodeToData(EncodedImageFormat.PNG)
        if (data != null) {
            // Files are named like Group_Processor1.png.
            File(outputDir, "${safeName}_$name.png").writeBytes(data.bytes)
            data.close()
        }
        snap.close()
        cropSurface.close()
    }

    fullImage.close()
    surface.close()
}

/**
 * Exports every non-empty screen in [group] as its own PNG into a user-chosen folder,
 * each rendered at that screen's own canvas size.
 */
suspend fun exportGroupIndividualPngs(group: List<ScreenWall>, store: ProjectStore) = withContext(Dispatchers.IO) {
    val active = group.filter { !it.isEmpty }
    if (active.isEmpty()) return@withContext

    // The suggested folder is the first non-empty groupName, else Group.
    val groupName = active.firstOrNull { !it.groupName.isNullOrEmpty() }?.groupName ?: "Group"
    val jc = JFileChooser().apply {
        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        dialogTitle = "Select Output Folder for Individual PNGs"
        selectedFile = File(groupName)
    }
    if (jc.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return@withContext
    val outputDir = jc.selectedFile ?: return@withContext
    outputDir.mkdirs()

    val selectedLogo = store.logos.value.firstOrNull { it.id == store.selectedLogoID.value }
    val logoBytes = selectedLogo?.imageData ?: bundledLogoPng

    // Each wall is drawn as in renderSingleWallPng, without split lines, plus its group-position
    // label in the corner.
    active.forEach { wall ->
        val panelW   = wall.pixelsWide.toFloat()
        val panelH   = panelW * wall.panelAspect.toFloat()
        val halfPanH = panelH * 0.5f
        val gridW    = wall.manualCanvasWidth  ?: wall.pixelWidth
        val gridH    = wall.manualCanvasHeight ?: wall.pixelHeight
        val offX     = wall.manualCanvasOffsetX.toFloat()
        val offY     = wall.manualCanvasOffsetY.toFloat()

        // One surface per wall, sized to that wall's canvas and closed once its file is written.
        val surface = Surface.makeRasterN32Premul(gridW, gridH)
        val canvas  = surface.canvas

        canvas.save()
        canvas.translate(-offX, -offY)
        drawPanelsPng(canvas, wall, panelW, panelH, halfPanH)
        drawGridLinesPng(canvas, wall, panelW, panelH, halfPanH)
        drawLabelsPng(canvas, wall, panelW, panelH, halfPanH)
        canvas.restore()
        drawGuideLinesPng(canvas, gridW, gridH)
        drawSmptePng(canvas, gridW.toFloat(), gridH.toFloat(),
            wall.smpteOffsetFX.toFloat() * gridW, wall.smpteOffsetFY.toFloat() * gridH,
            wall.smpteScale.toFloat())
        if (logoBytes != null) drawLogoPng(canvas, logoBytes, gridW.toFloat(), gridH.toFloat(),
            wall.logoOffsetFX.toFloat() * gridW, wall.logoOffsetFY.toFloat() * gridH,
            wall.logoScale.toFloat())
        drawTitlePillPng(canvas, wall, gridW.toFloat(), gridH.toFloat(), store.walls.value)

        // Coordinate label showing this screen's group position
        val originFont = pngFont((panelW * 0.15f).coerceIn(12f, 24f))
        val originPaint = Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true }
        val originBgPaint = Paint().apply { color = 0xCC000000.toInt() }
        // The corner shows the wall's group position, where the single-wall export shows (0, 0).
        val originText = "(${wall.groupPanelCol}, ${wall.groupPanelRow})"
        val ow = originFont.measureTextWidth(originText)
        canvas.drawRect(Rect.makeLTRB(4f, 4f, 4f + ow + 8f, originFont.size + 10f), originBgPaint)
        canvas.drawString(originText, 8f, originFont.size + 4f, originFont, originPaint)

        // Walls whose sanitised names match write to the same path, so the last one in order is
        // the file that remains.
        val wallSafe = wall.name.ifEmpty { "Screen" }.replace(Regex("[/\\\\:*?\"<>|]"), "_")
        val outFile = File(outputDir, "$wallSafe.png")
        val img  = surface.makeImageSnapshot()
        val data = img.encodeToData(EncodedImageFormat.PNG)
        if (data != null) { outFile.writeBytes(data.bytes); data.close() }
        img.close()
        surface.close()
    }
}

/**
 * Exports each child group under [parentGroup] (walls sharing a processorGroupID) as its own
 * combined PNG into a user-chosen folder.
 * Child group order is the order their first wall appears in [parentGroup].
 */
suspend fun exportParentChildGroupPngs(parentGroup: List<ScreenWall>, store: ProjectStore) = withContext(Dispatchers.IO) {
    val active = parentGroup.filter { !it.isEmpty }
    if (active.isEmpty()) return@withContext

    // Children are formed in first-seen order of processorGroupID. The seen set gives each id one
    // child, and walls with no id are skipped entirely.
    val childGroups = buildList<List<ScreenWall>> {
        val seen = mutableSetOf<UUID>()
        active.forEach { wall ->
            val gid = wall.processorGroupID ?: return@forEach
            // Each child gathers every active wall with that id, not only adjacent ones.
            if (seen.add(gid)) add(active.filter { it.processorGroupID == gid })
        }
    }
    // If no wall has a group id, nothing is exported and no folder prompt appears.
    if (childGroups.isEmpty()) return@withContext

    // The folder name prefers the first subgroupName, then the first wall's groupName, then Group
    // when that is null.
    val parentName = active.firstOrNull { !it.subgroupName.isNullOrEmpty() }?.subgroupName
        ?: active.firstOrNull()?.groupName ?: "Group"

    val jc = JFileChooser().apply {
        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        dialogTitle = "Select Output Folder for Child Group PNGs"
        selectedFile = File(parentName.replace(Regex("[/\\\\:*?\"<>|]"), "_"))
    }
    if (jc.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return@withContext
    val outputDir = jc.selectedFile ?: return@withContext
    outputDir.mkdirs()

    val selectedLogo = store.logos.value.firstOrNull { it.id == store.selectedLogoID.value }
    val logoBytes = selectedLogo?.imageData ?: bundledLogoPng

    // A child whose render fails is skipped and the rest continue; its file name uses the first
    // non-empty groupName, else the joined wall names.
    childGroups.forEach { childGroup ->
        val pngBytes = renderGroupCombinedPngBytes(childGroup, logoBytes, store.walls.value) ?: return@forEach
        val childName = childGroup.firstOrNull { !it.groupName.isNullOrEmpty() }?.groupName
            ?: childGroup.joinToString("_") { it.name.ifEmpty { "Screen" } }
        val safeName = childName.replace(Regex("[/\\\\:*?\"<>|]"), "_")
        File(outputDir, "$safeName.png").writeBytes(pngBytes)
    }
}

/**
 * Exports every grid in the project into a user-chosen folder in one shot.
 * For each group, individual screen grids are written as [WallName]_Grid.png.
 * For groups with more than one screen, a combined image is written as [GroupName]_Combined.png.
 * A composite image of all grids and groups is written as [ProjectName]_All_Grids.png.
 */
suspend fun exportAllGrids(groups: List<List<ScreenWall>>, store: ProjectStore) = withContext(Dispatchers.IO) {
    // Each group keeps only its non-empty walls, and groups left empty are dropped.
    val activeGroups = groups.map { g -> g.filter { !it.isEmpty } }.filter { it.isNotEmpty() }
    if (activeGroups.isEmpty()) return@withContext

    // The sanitised, trimmed project name, defaulting to Project, names both the folder and the
    // composite file.
    val projectName = store.projectName.value
        .replace(Regex("[/\\\\:*?\"<>|]"), "_").trim().ifEmpty { "Project" }

    val jc = JFileChooser().apply {
        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
        dialogTitle = "Export All Grids — choose output folder"
        selectedFile = File("${projectName}_Grids")
    }
    if (jc.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return@withContext
    val outputDir = jc.selectedFile ?: return@withContext
    outputDir.mkdirs()

    val selectedLogo = store.logos.value.firstOrNull { it.id == store.selectedLogoID.value }
    val logoBytes = selectedLogo?.imageData ?: bundledLogoPng

    // Individual screen grids for every screen in every group
    activeGroups.forEach { group ->
        group.forEach { wall ->
            val bytes = renderSingleWallPng(wall, logoBytes, store.walls.value) ?: return@forEach
            // Every wall writes Name_Grid.png, so same-named walls in different groups write to
            // the same path.
            val safeName = wall.name.ifEmpty { "Screen" }.replace(Regex("[/\\\\:*?\"<>|]"), "_")
            File(outputDir, "${safeName}_Grid.png").writeBytes(bytes)
        }
    }

    // Combined grid for every group that has more than one screen
    activeGroups.forEach { group ->
        if (group.size > 1) {
            // Combined files are made only for groups of two or more walls; single-wall groups are
            // covered by their _Grid file.
            val bytes = renderGroupCombinedPngBytes(group, logoBytes, store.walls.value) ?: return@forEach
            val groupName = group.firstOrNull { !it.groupName.isNullOrEmpty() }?.groupName
                ?: group.joinToString("_") { it.name.ifEmpty { "Screen" } }
            val safeName = groupName.replace(Regex("[/\\\\:*?\"<>|]"), "_")
            File(outputDir, "${safeName}_Combined.png").writeBytes(bytes)
        }
    }

    // Composite of all grids laid out in a grid of cells
    val compositeBytes = renderCompositeAllGroupsPng(activeGroups, logoBytes, store.walls.value)
    // The composite is written last and skipped when it could not be rendered.
    if (compositeBytes != null) File(outputDir, "${projectName}_All_Grids.png").writeBytes(compositeBytes)
}

// ── byte-level rendering helpers (back the bulk export functions above) ───────────────────────

private fun renderSingleWallPng(wall: ScreenWall, logoBytes: ByteArray?, allWalls: List<ScreenWall> = emptyList()): ByteArray? {
    // Same layering as buildScreenGridSurface without split lines or the origin label; returns PNG
    // bytes, or null for an empty wall or a failed encode.
    if (wall.isEmpty) return null
    val panelW   = wall.pixelsWide.toFloat()
    val panelH   = (panelW * wall.panelAspect).toFloat()
    val halfPanH = panelH * 0.5f
    val gridW    = wall.manualCanvasWidth  ?: wall.pixelWidth
    val gridH    = wall.manualCanvasHeight ?: wall.pixelHeight
    val offX     = wall.manualCanvasOffsetX.toFloat()
    val offY     = wall.manualCanvasOffsetY.toFloat()
    val surface  = Surface.makeRasterN32Premul(gridW, gridH)
    val canvas   = surface.canvas
    canvas.save()
    canvas.translate(-offX, -offY)
    drawPanelsPng(canvas, wall, panelW, panelH, halfPanH)
    drawGridLinesPng(canvas, wall, panelW, panelH, halfPanH)
    drawLabelsPng(canvas, wall, panelW, panelH, halfPanH)
    canvas.restore()
    drawGuideLinesPng(canvas, gridW, gridH)
    drawSmptePng(canvas, gridW.toFloat(), gridH.toFloat(),
        wall.smpteOffsetFX.toFloat() * gridW, wall.smpteOffsetFY.toFloat() * gridH,
        wall.smpteScale.toFloat())
    if (logoBytes != null) drawLogoPng(canvas, logoBytes, gridW.toFloat(), gridH.toFloat(),
        wall.logoOffsetFX.toFloat() * gridW, wall.logoOffsetFY.toFloat() * gridH,
        wall.logoScale.toFloat())
    drawTitlePillPng(canvas, wall, gridW.toFloat(), gridH.toFloat(), allWalls)
    val img  = surface.makeImageSnapshot()
    // use closes the encoded Data once its bytes are copied.
    val data = img.encodeToData(EncodedImageFormat.PNG)?.use { it.bytes }
    img.close(); surface.close()
    return data
}

private fun renderGroupCombinedPngBytes(group: List<ScreenWall>, logoBytes: ByteArray?, allWalls: List<ScreenWall> = emptyList()): ByteArray? {
    // Empty walls are filtered again, so callers may pass raw groups; null comes back when none
    // remain.
    val active = group.filter { !it.isEmpty }
    if (active.isEmpty()) return null
    val pg      = ProcessorGroup(active.first().processorGroupID, active)
    val canvasW = pg.canvasPixelWidth.coerceAtLeast(1)
    val canvasH = pg.canvasPixelHeight.coerceAtLeast(1)
    val surface = Surface.makeRasterN32Premul(canvasW, canvasH)
    val canvas  = surface.canvas
    canvas.clear(0xFF111111.toInt())
    active.forEach { wall ->
        val panelW   = wall.pixelsWide.toFloat()
        val panelH   = panelW * wall.panelAspect.toFloat()
        val halfPanH = panelH * 0.5f
        canvas.save()
        canvas.translate((wall.groupPanelCol - wall.manualCanvasOffsetX).toFloat(),
                         (wall.groupPanelRow - wall.manualCanvasOffsetY).toFloat())
        drawPanelsPng(canvas, wall, panelW, panelH, halfPanH)
        drawGridLinesPng(canvas, wall, panelW, panelH, halfPanH)
        drawGuideLinesPng(canvas, wall.pixelWidth, wall.pixelHeight)
        drawLabelsPng(canvas, wall, panelW, panelH, halfPanH)
        canvas.restore()
    }
    val ovP = active.first()
    drawSmptePng(canvas, canvasW.toFloat(), canvasH.toFloat(),
        ovP.smpteOffsetFX.toFloat() * canvasW, ovP.smpteOffsetFY.toFloat() * canvasH,
        ovP.smpteScale.toFloat())
    if (logoBytes != null) drawLogoPng(canvas, logoBytes, canvasW.toFloat(), canvasH.toFloat(),
        ovP.logoOffsetFX.toFloat() * canvasW, ovP.logoOffsetFY.toFloat() * canvasH,
        ovP.logoScale.toFloat())
    val coordBgPaint    = Paint().apply { color = 0xCC000000.toInt() }
    val coordPaint      = Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true }
    val mirrorCluster   = if (active.first().groupMirrorMode && active.size > 1) active else null
    active.forEach { wall ->
        canvas.save()
        // Here pills and labels subtract the manual offset and use the wall's canvas size, so each
        // pill centres on the wall's visible window.
        canvas.translate((wall.groupPanelCol - wall.manualCanvasOffsetX).toFloat(),
                         (wall.groupPanelRow - wall.manualCanvasOffsetY).toFloat())
        val cw = (wall.manualCanvasWidth  ?: wall.pixelWidth).toFloat()
        val ch = (wall.manualCanvasHeight ?: wall.pixelHeight).toFloat()
        if (mirrorCluster != null) {
            if (wall === mirrorCluster.first()) drawCombinedTitlePillPng(canvas, mirrorCluster, cw, ch, allWalls)
        } else {
            drawTitlePillPng(canvas, wall, cw, ch, allWalls)
        }
        val cf   = pngFont((wall.pixelsWide.toFloat() * 0.15f).coerceIn(12f, 24f))
        val ctxt = "(${wall.groupPanelCol}, ${wall.groupPanelRow})"
        val tw   = cf.measureTextWidth(ctxt)
        canvas.drawRect(Rect.makeLTRB(4f, 4f, 4f + tw + 8f, cf.size + 10f), coordBgPaint)
        canvas.drawString(ctxt, 8f, cf.size + 4f, cf, coordPaint)
        canvas.restore()
    }
    val img  = surface.makeImageSnapshot()
    val data = img.encodeToData(EncodedImageFormat.PNG)?.use { it.bytes }
    img.close(); surface.close()
    return data
}

private fun renderCompositeAllGroupsPng(groups: List<List<ScreenWall>>, logoBytes: ByteArray?, allWalls: List<ScreenWall> = emptyList()): ByteArray? {
    // Every cell is scaled to 2048 px wide; pad is the gap around cells and labelH the caption
    // strip under each.
    val targetW = 2048
    val pad     = 28
    val labelH  = 48
    // A single group gets one column; two or more are laid out two per row.
    val cols    = if (groups.size == 1) 1 else 2

    // A cell keeps its encoded bytes, its height at the 2048 px width and its caption.
    data class Cell(val bytes: ByteArray, val scaledH: Int, val label: String)

    val cells = groups.mapNotNull { group ->
        val active = group.filter { !it.isEmpty }
        if (active.isEmpty()) return@mapNotNull null
        /**
         * Multi-wall groups use the combined render; single walls use their own grid render.
         */
        val bytes = if (active.size > 1) renderGroupCombinedPngBytes(active, logoBytes, allWalls)
                    else renderSingleWallPng(active.first(), logoBytes, allWalls)
        if (bytes == null) return@mapNotNull null
        val img = runCatching { Image.makeFromEncoded(bytes) }.getOrNull() ?: return@mapNotNull null
        /**
         * Height is scaled in Long arithmetic so large sizes cannot overflow: 1920x1080 gives
         * 1152. A zero-width image falls back to 2048.
         */
        val h   = if (img.width > 0) ((img.height.toLong() * targetW / img.width).toInt()).coerceAtLeast(1) else targetW
        /**
         * The caption prefers a group name, then the first wall name, then the display name.
         */
        val label = active.firstOrNull { !it.groupName.isNullOrEmpty() }?.groupName
            ?: active.firstOrNull { it.name.isNotEmpty() }?.name
            ?: screenDisplayName(active.first(), allWalls)
        Cell(bytes, h, label)
    }
    if (cells.isEmpty()) return null

    // Row count is the cell count divided by cols, rounded up; each row is as tall as its tallest
    // cell, and empty slots in the last row are ignored.
    val numRows    = (cells.size + cols - 1) / cols
    val rowHeights = (0 until numRows).map { row ->
        (0 until cols).mapNotNull { col -> cells.getOrNull(row * cols + col)?.scaledH }.maxOrNull() ?: 0
    }
    // Example: two columns and three cells of height 1152 give width 28 + 2 * 2076 = 4180 and
    // height 28 + 2 * 76 + 2304 = 2484.
    val outputW = pad + cols * (targetW + pad)
    val outputH = pad + numRows * (pad + labelH) + rowHeights.sum()

    val surface = Surface.makeRasterN32Premul(outputW, outputH)
    val canvas  = surface.canvas
    canvas.clear(0xFF0D0D0D.toInt())
    val labelFont  = pngFont(22f, bold = true)
    val labelPaint = Paint().apply { color = 0xFFCCCCCC.toInt(); isAntiAlias = true }

    cells.forEachIndexed { idx, cell ->
        val col = idx % cols; val row = idx / cols
        val x   = pad + col * (targetW + pad)
        // y adds up the heights, pads and caption strips of every row above.
        val y   = pad + (0 until row).sumOf { rowHeights[it] + pad + labelH }
        val ch  = cell.scaledH
        // The bytes are decoded again at draw time; a cell that fails to decode still gets its
        // caption.
        val img = runCatching { Image.makeFromEncoded(cell.bytes) }.getOrNull()
        if (img != null) canvas.drawImageRect(img, Rect.makeXYWH(x.toFloat(), y.toFloat(), targetW.toFloat(), ch.toFloat()))
        val lw = labelFont.measureTextWidth(cell.label)
        // The caption is centred under its cell with its baseline 68% of the way down the strip.
        canvas.drawString(cell.label, x + (targetW - lw) / 2f, y.toFloat() + ch + labelH * 0.68f, labelFont, labelPaint)
    }

    val img  = surface.makeImageSnapshot()
    val data = img.encodeToData(EncodedImageFormat.PNG)?.use { it.bytes }
    img.close(); surface.close()
    return data
}

/**
 * Renders a composite of all [walls] tiled at their group positions to a single PNG.
 */
suspend fun exportCompositePng(walls: List<ScreenWall>, store: ProjectStore) = withContext(Dispatchers.IO) {
    val active = walls.filter { !it.isEmpty }
    if (active.isEmpty()) return@withContext

    // The composite covers the bounding box of every wall's group position plus its full pixel
    // size: walls at x 0 and 1920, each 1920 wide, give compW 3840.
    val minX  = active.minOf { it.groupPanelCol }
    val minY  = active.minOf { it.groupPanelRow }
    val compW = ((active.maxOf { it.groupPanelCol + it.pixelWidth })  - minX).coerceAtLeast(1)
    val compH = ((active.maxOf { it.groupPanelRow + it.pixelHeight }) - minY).coerceAtLeast(1)

    val projectName = store.projectName.value.replace(Regex("[/\\\\:*?\"<>|]"), "_").trim()
        .ifEmpty { "Project" }

    val dialog = FileDialog(null as Frame?, "Save Composite PNG", FileDialog.SAVE).apply {
        file = "${projectName}_Composite.png"
        isVisible = true
    }
    val pickedFile = dialog.file ?: return@withContext
    val chosen = File(dialog.directory, pickedFile)
    val outFile = if (chosen.name.endsWith(".png", ignoreCase = true)) chosen
                  else File(chosen.parent, "${chosen.name}.png")

    val selectedLogo = store.logos.value.firstOrNull { it.id == store.selectedLogoID.value }
    val logoBytes = selectedLogo?.imageData ?: bundledLogoPng

    val surface = Surface.makeRasterN32Premul(compW, compH)
    val canvas  = surface.canvas
    canvas.clear(0xFF111111.toInt())

    for (wall in active) {
        val panelW   = wall.pixelsWide.toFloat()
        val panelH   = panelW * wall.panelAspect.toFloat()
        val halfPanH = panelH * 0.5f
        canvas.save()
        // Subtracting minX and minY puts the top-left wall at 0; the manual offset is also
        // subtracted so each canvas window starts at its group position.
        canvas.translate(
            (wall.groupPanelCol - minX - wall.manualCanvasOffsetX).toFloat(),
            (wall.groupPanelRow - minY - wall.manualCanvasOffsetY).toFloat()
        )
        drawPanelsPng(canvas, wall, panelW, panelH, halfPanH)
        drawGridLinesPng(canvas, wall, panelW, panelH, halfPanH)
        drawGuideLinesPng(canvas, wall.pixelWidth, wall.pixelHeight)
        drawLabelsPng(canvas, wall, panelW, panelH, halfPanH)
        canvas.restore()
    }

    // Overlay: use first wall's SMPTE/logo offsets (scaled to composite dims)
    val ovP = active.first()
    // Bars and logo span the whole composite, using the first wall's settings.
    drawSmptePng(canvas, compW.toFloat(), compH.toFloat(),
        ovP.smpteOffsetFX.toFloat() * compW, ovP.smpteOffsetFY.toFloat() * compH,
        ovP.smpteScale.toFloat())
    if (logoBytes != null) drawLogoPng(canvas, logoBytes, compW.toFloat(), compH.toFloat(),
        ovP.logoOffsetFX.toFloat() * compW, ovP.logoOffsetFY.toFloat() * compH,
        ovP.logoScale.toFloat())
    // Title pills & coordinate labels — one pill per mirror cluster, otherwise one per wall
    val coordPaint      = Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true }
    val coordBgPaint    = Paint().apply { color = 0xCC000000.toInt() }
    // Clusters are mirror-mode walls that have a group id, grouped by id. Only ids with two or
    // more such walls form a cluster, so a lone mirrored wall gets its own pill.
    val mirrorClusters  = active
        .filter { it.groupMirrorMode && it.processorGroupID != null }
        .groupBy { it.processorGroupID!! }
        .filter { it.value.size > 1 }
    active.forEach { wall ->
        canvas.save()
        // Pills and labels are shifted by the bounding-box origin only, not by the manual offset.
        canvas.translate(
            (wall.groupPanelCol - minX).toFloat(),
            (wall.groupPanelRow - minY).toFloat()
        )
        val pgid    = wall.processorGroupID
        val cluster = if (pgid != null) mirrorClusters[pgid] else null
        if (cluster != null) {
            // Only the first wall of each cluster, matched by identity, draws the combined pill.
            if (wall === cluster.first()) drawCombinedTitlePillPng(
                canvas, cluster,
                wall.pixelWidth.toFloat(), wall.pixelHeight.toFloat(),
                store.walls.value
            )
        } else {
            drawTitlePillPng(
                canvas, wall,
                wall.pixelWidth.toFloat(), wall.pixelHeight.toFloat(),
                store.walls.value
            )
        }
        val cf   = pngFont((wall.pixelsWide.toFloat() * 0.15f).coerceIn(12f, 24f))
        val ctxt = "(${wall.groupPanelCol}, ${wall.groupPanelRow})"
        val cw   = cf.measureTextWidth(ctxt)
        canvas.drawRect(Rect.makeLTRB(4f, 4f, 4f + cw + 8f, cf.size + 10f), coordBgPaint)
        canvas.drawString(ctxt, 8f, cf.size + 4f, cf, coordPaint)
        canvas.restore()
    }

    val img  = surface.makeImageSnapshot()
    val data = img.encodeToData(EncodedImageFormat.PNG)
    if (data != null) { outFile.writeBytes(data.bytes); data.close() }
    img.close(); surface.close()
}
