package com.lorlanix.ui.exports

import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.groupLabel
import com.lorlanix.ui.screenDisplayName
import com.lorlanix.ui.screen.OverlayGeometry
import com.lorlanix.ui.screen.TitlePillGeometry
import org.jetbrains.skia.Canvas
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Font
import org.jetbrains.skia.Image
import org.jetbrains.skia.ImageFilter
import org.jetbrains.skia.Paint
import org.jetbrains.skia.RRect
import org.jetbrains.skia.Rect
import org.jetbrains.skia.Surface

/** Logo draw size comes from [OverlayGeometry.logoBox]. */
private fun drawLogoPng(
    canvas: Canvas, logoData: ByteArray,
    gridW: Float, gridH: Float,
    logoOX: Float = 0f, logoOY: Float = 0f,
    logoScale: Float = 1f,
    modulePx: Float = 0f,
) {
    val origImg = runCatching { Image.makeFromEncoded(logoData) }.getOrNull() ?: return
    val (maxWInt, maxHInt) = OverlayGeometry.logoBox(gridW, gridH, modulePx, logoScale)
    val maxLogoW = maxWInt.toFloat()
    val maxLogoH = maxHInt.toFloat()
    val imgAspect = origImg.width.toFloat() / origImg.height.toFloat().coerceAtLeast(1f)
    var logoW = maxLogoW
    var logoH = logoW / imgAspect
    // Fits the logo inside the box and keeps its aspect. For a 400×200 box, aspect 4 gives
    // 400×100, while aspect 1 gives 400×400 and is cut down to 200×200.
    if (logoH > maxLogoH) { logoH = maxLogoH; logoW = logoH * imgAspect }

    // For example, gridW 1920 gives 9.6, which is clamped to 9.6 and truncated to 9, so pad is 27.
    val shadowPx = (gridW * 0.005f).coerceIn(4f, 18f).toInt()
    // This must equal the pad in pngLogoWithShadow, or the shadowed logo is placed out of line.
    val pad = shadowPx * 3
    val drawImg = pngLogoWithShadow(logoData, shadowPx)
        ?.let { runCatching { Image.makeFromEncoded(it) }.getOrNull() }

    if (drawImg != null) {
        // The scale comes from the original width, not the padded one, so the logo stays the size
        // of the fitted box and the padding draws beyond it.
        val sc = logoW / origImg.width
        val sx = gridW / 2f - drawImg.width * sc / 2f + logoOX
        // The shadow image has pad pixels on every side, so pad × sc is subtracted to keep the
        // logo's own top edge at 8% of the grid height.
        val sy = gridH * 0.08f - pad * sc + logoOY
        canvas.drawImageRect(drawImg, Rect.makeXYWH(sx, sy, drawImg.width * sc, drawImg.height * sc))
    } else {
        canvas.drawImageRect(
            origImg,
            Rect.makeXYWH(gridW / 2f - logoW / 2f + logoOX, gridH * 0.08f + logoOY, logoW, logoH),
        )
    }
}

/** Render `logoBytes` into a new padded image with a soft black drop shadow baked in. */
private fun pngLogoWithShadow(logoBytes: ByteArray, shadowPx: Int): ByteArray? {
    val orig = runCatching { Image.makeFromEncoded(logoBytes) }.getOrNull() ?: return null
    val pad = shadowPx * 3
    // The padding leaves room for the offset and blur, which would otherwise be clipped at the
    // image edge.
    val surface = Surface.makeRasterN32Premul(orig.width + pad * 2, orig.height + pad * 2)
    val paint = Paint().apply {
        imageFilter = ImageFilter.makeDropShadow(
            shadowPx.toFloat(), shadowPx.toFloat(),
            shadowPx * 0.45f, shadowPx * 0.45f,
            0x3A000000,
        )
    }
    surface.canvas.drawImage(orig, pad.toFloat(), pad.toFloat(), paint)
    val img = surface.makeImageSnapshot()
    val data = img.encodeToData(EncodedImageFormat.PNG)?.use { it.bytes }
    img.close(); surface.close()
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
    val scale = (pillScale.toFloat() * pillScaleMul).coerceIn(0.3f, 3f)
    // fitScale = min(1, gridW×0.7 / w, gridH×0.3 / h)
    val baseTitleUnscaled = TitlePillGeometry.titleSize(panelPx, 1f)
    val tf0 = pngFont(baseTitleUnscaled, bold = true)
    val sf0 = pngFont(baseTitleUnscaled * 0.65f)
    // w0 and h0 repeat the pill layout below at scale 1, so the constants must stay in step.
    val w0 = maxOf(tf0.measureTextWidth(name), sf0.measureTextWidth(resolution)) + baseTitleUnscaled * 1.0f * 2f
    val h0 = baseTitleUnscaled * 1.17f * 1.65f + baseTitleUnscaled * 0.26f * 2f
    val fitScale = minOf(1f,
        if (w0 > 0f) gridW * 0.7f / w0 else 1f,
        if (h0 > 0f) gridH * 0.3f / h0 else 1f)

    // The user scale is applied after the fit, so it can push the pill past 70% of the width or
    // 30% of the height.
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
    val offX = pillOffsetFX.toFloat() * gridW
    val offY = pillOffsetFY.toFloat() * gridH
    val pillX = gridW / 2f - pillW / 2f + offX
    val pillY = gridH / 2f - pillH / 2f + offY

    // A radius of half the height gives fully round ends.
    val cornerR = pillH / 2f
    val bgPaint = Paint().apply { color = 0xDD111111.toInt() }
    canvas.drawRRect(RRect.makeLTRB(pillX, pillY, pillX + pillW, pillY + pillH, cornerR), bgPaint)

    val titlePaint = Paint().apply { color = 0xFFFFFFFF.toInt(); isAntiAlias = true }
    val subPaint = Paint().apply { color = 0xFFBBBBCC.toInt(); isAntiAlias = true }

    val tx = gridW / 2f - titleW / 2f + offX
    val sx = gridW / 2f - subW / 2f + offX
    // Skia's ascent is negative, so subtracting it puts the glyph tops at pillY + vPad.
    val ty = pillY + vPad - tf.metrics.ascent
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
    val name = screenDisplayName(wall, allWalls)
    val canvasW = wall.manualCanvasWidth ?: wall.pixelWidth
    val canvasH = wall.manualCanvasHeight ?: wall.pixelHeight
    val resolution = "$canvasW×$canvasH"
    // For example, pixelsTall 128, gridW 1920 and canvas 3840 give a panelPx of 64.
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
    // walls must not be empty.
    val primary = walls.first()
    val name = if (primary.groupMirrorMode)
        walls.joinToString(" + ") { screenDisplayName(it, allWalls) }
    else
        groupLabel(walls, allWalls)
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
    // minOf throws on an empty list.
    val minC = walls.minOf { it.groupPanelCol }
    val minR = walls.minOf { it.groupPanelRow }
    val maxC = walls.maxOf { it.groupPanelCol + it.pixelWidth }
    val maxR = walls.maxOf { it.groupPanelRow + it.pixelHeight }
    return GroupBoundsPx(minC.toFloat(), minR.toFloat(), maxC.toFloat(), maxR.toFloat())
}

private fun singleRasterClusters(active: List<ScreenWall>): List<List<ScreenWall>> {
    val singles = active.filter { it.isSingleRasterGroup }
    return singles
        .mapNotNull { it.processorGroupID }
        .distinct()
        .map { gid -> active.filter { it.processorGroupID == gid } }
        .filter { it.size > 1 }
}
