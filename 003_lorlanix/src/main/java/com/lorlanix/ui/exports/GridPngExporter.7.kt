/*
 * Renders every non-empty wall into one PNG at their effective grid positions and writes it to a
 * file picked in a save dialog. Walls are drawn in two passes: first panel content, grid lines and
 * optional guides and labels per wall, then grid-wide SMPTE and logo overlays, and finally titles
 * and coordinate badges on top. Overlay toggles come from the project store, while SMPTE and logo
 * placement come from the first active wall.
 */
package com.lorlanix.ui.exports

import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Paint
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

/**
 * Once the producer position is initialized, the producer column and row win over the group ones.
 * This same position drives layout, the bounding box and the coordinate text.
 */
private fun effCol(w: ScreenWall) = if (w.producerPositionInitialized) w.producerPanelCol else w.groupPanelCol
private fun effRow(w: ScreenWall) = if (w.producerPositionInitialized) w.producerPanelRow else w.groupPanelRow

/**
 * 将所有非空墙面合成到一张 PNG 中，并通过保存对话框写入用户选择的文件。
 *
 * 画布大小由各墙面的有效行列位置与像素尺寸的包围盒决定；
 * 叠加层（辅助线、标签、SMPTE、Logo、标题、坐标）按项目的叠加层开关绘制。
 */
suspend fun exportCompositePng(
    walls: List<ScreenWall>,
    store: ProjectStore
) {
    // The dialog, drawing, encoding and file write all run on the IO dispatcher.
    withContext(Dispatchers.IO) {
        val active = walls.filter { !it.isEmpty }
        // Without active walls the function returns before any dialog opens, so nothing is
        // written.
        if (active.isEmpty()) return@withContext

        val gridMinCol = active.minOf { effCol(it) }
        val gridMinRow = active.minOf { effRow(it) }
        // The right and bottom edges are position plus pixel size. For example, walls at columns 0
        // and 1920, each 1920 wide, give gridW = 3840 - 0 = 3840.
        val gridMaxCol = active.maxOf { effCol(it) + it.pixelWidth }
        val gridMaxRow = active.maxOf { effRow(it) + it.pixelHeight }
        // Clamping keeps the raster surface at least 1×1.
        val gridW = (gridMaxCol - gridMinCol).coerceAtLeast(1)
        val gridH = (gridMaxRow - gridMinRow).coerceAtLeast(1)

        val pName = store.projectName.value
        // Path-unsafe characters become underscores. A name that is blank after trimming falls
        // back to "Project".
        val safeProjName = pName.replace(Regex("[/\\\\:*?\"<>|]"), "_").trim().ifEmpty { "Project" }

        val dialog = FileDialog(null as Frame?, "Save Composite PNG", FileDialog.SAVE)
        dialog.file = "${safeProjName}_Composite.png"
        dialog.isVisible = true
        // A cancelled dialog leaves file null and ends the export silently.
        val file = dialog.file ?: return@withContext

        val outFile = File(dialog.directory, file).let {
            // The ".png" check ignores case, so "a.PNG" is kept as is and "a" becomes "a.png".
            if (it.name.endsWith(".png", true)) it else File(it.parent, it.name + ".png")
        }

        // 加载 logo 数据和叠加层开关
        val logoData = store.exportLogoPng()
        val flags = store.pngOverlayFlags()

        val surface = Surface.makeRasterN32Premul(gridW, gridH)
        val canvas = surface.canvas
        canvas.clear(0xFF111111.toInt())

        // 逐面板绘制（面板内容 + 网格线 + 辅助线 + 标签）
        for (wall in active) {
            // Each wall is translated so the bounding box's top-left corner lands at the canvas
            // origin.
            val baseX = (effCol(wall) - gridMinCol).toFloat()
            val baseY = (effRow(wall) - gridMinRow).toFloat()
            val pw = wall.pixelsWide.toFloat()
            // Panel height is derived from width and aspect. A pixelsWide of 128 with aspect 0.5
            // gives ph = 64 and halfH = 32.
            val ph = pw * wall.panelAspect.toFloat()
            val halfH = ph / 2f
            canvas.save()
            canvas.translate(baseX, baseY)
            drawPanelsPng(canvas, wall, pw, ph, halfH)
            drawGridLinesPng(canvas, wall, pw, ph, halfH)
            // 辅助线
            if (flags.guides) drawGuideLinesPng(canvas, wall.pixelWidth, wall.pixelHeight)
            // 标签文字
            if (flags.labels) drawLabelsPng(canvas, wall, pw, ph, halfH)
            // Each save/restore pair keeps one wall's translation from leaking into the next.
            canvas.restore()
        }

        // SMPTE 彩条（按首个墙面保存的偏移比例和缩放绘制）
        val ovP = active.first()
        if (flags.smpte) {
            // Stored offsets are fractions of the whole grid. An offset of 0.25 on a 3840-wide
            // grid places the overlay at x = 960.
            val smpteOX = ovP.smpteOffsetFX.toFloat() * gridW
            val smpteOY = ovP.smpteOffsetFY.toFloat() * gridH
            drawSmptePng(canvas, gridW.toFloat(), gridH.toFloat(), smpteOX, smpteOY, ovP.smpteScale.toFloat())
        }

        // Logo（按首个墙面保存的偏移比例和缩放绘制）
        if (flags.logo && logoData != null) {
            val logoOX = ovP.logoOffsetFX.toFloat() * gridW
            val logoOY = ovP.logoOffsetFY.toFloat() * gridH
            drawLogoPng(canvas, logoData, gridW.toFloat(), gridH.toFloat(), logoOX, logoOY, ovP.logoScale.toFloat())
        }

        // 标题栏 + 坐标角标（逐面板）
        val coordPaint = Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true }
        val coordBgPaint = Paint().apply { color = 0xCC000000.toInt() }

        // 提前构建 mirror group 缓存（合并标题用）
        val mirrorGroupCache = active.filter { it.groupMirrorMode && it.processorGroupID != null }
            .groupBy { it.processorGroupID!! }
            .filter { it.value.size > 1 }

        // 标题栏 + 坐标角标（逐面板）
        if (flags.titles || flags.coords) {
            // This second pass draws titles and badges above the panels, SMPTE bars and logo.
            for (wall in active) {
                val baseX = (effCol(wall) - gridMinCol).toFloat()
                val baseY = (effRow(wall) - gridMinRow).toFloat()
                canvas.save()
                canvas.translate(baseX, baseY)

                if (flags.titles) {
                    val groupID = wall.processorGroupID
                    val cluster = if (groupID != null) mirrorGroupCache[groupID] else null
                    if (cluster != null) {
                        // The combined title is drawn once, on the cluster's first wall in active
                        // order. The other members draw no title.
                        if (wall === cluster.first()) {
                            drawCombinedTitlePillPng(
                                canvas, cluster,
                                wall.pixelWidth.toFloat(), wall.pixelHeight.toFloat(), store.walls.value
                            )
                        }
                    } else {
                        drawTitlePillPng(
                            canvas, wall,
                            wall.pixelWidth.toFloat(), wall.pixelHeight.toFloat(), store.walls.value
                        )
                    }
                }

                // 坐标角标（半透明黑底 + 白色文字）
                if (flags.coords) {
                    // The badge font is 15% of pixelsWide, clamped to 12–24. A pixelsWide of 100
                    // gives 15, and 400 gives 24.
                    val maxFontSize = (wall.pixelsWide * 0.15f).coerceIn(12f, 24f)
                    val coordFont = pngFont(maxFontSize)
                    val coordText = "(${effCol(wall)}, ${effRow(wall)})"
                    val coordW = coordFont.measureTextWidth(coordText)
                    // The box spans from 4,4 to text width + 12 and font size + 10. The text sits
                    // at x = 8 with its baseline at font size + 4.
                    canvas.drawRect(
                        Rect.makeLTRB(
                            4f,
                            4f,
                            coordW + 12f,
                            coordFont.size + 10f
                        ),
                        coordBgPaint
                    )
                    canvas.drawString(
                        coordText,
                        8f,
                        coordFont.size + 4f,
                        coordFont,
                        coordPaint
                    )
                }
                canvas.restore()
            }
        }

        // 保存 PNG
        val image = surface.makeImageSnapshot()
        val data = image.encodeToData(EncodedImageFormat.PNG)
        // When encoding returns null, no file is written and no error is raised.
        if (data != null) {
            outFile.writeBytes(data.bytes)
            data.close()
        }
        // The image and surface hold native Skia memory, so they are closed after encoding.
        image.close()
        surface.close()
    }
}
