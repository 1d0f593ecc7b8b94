package com.lorlanix.ui.exports

import com.lowagie.text.Document
import com.lowagie.text.Image
import com.lowagie.text.PageSize
import com.lowagie.text.pdf.PdfWriter
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.hasCanvasRemap
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import javax.imageio.ImageIO

// ─── JSX ─────────────────────────────────────────────────────────────────

/**
 * After Effects JSX that creates one composition per [ScreenWall].
 *
 * All comps are sized using **raster-space** pixel dimensions (pixelWidth × pixelHeight).
 * The top-left of the full raster canvas is the origin (0,0).  Each screen's canvas
 * position within the whole canvas is shown in the comment as "Canvas origin in full
 * raster: (x, y)".
 */
private fun buildJSXContent(walls: List<ScreenWall>, projectName: String): String {
    // Build a lookup from wall ID → raster-space origin (x, y).
    // Groups are packed left-to-right; each wall is offset by its panel column within the group.
    val wallRasterX = mutableMapOf<String, Int>()
    val wallRasterY = mutableMapOf<String, Int>()
    var cursor = 0
    // Groups are packed left to right, with the cursor advancing by each group's bounding pixel
    // width.
    for (group in buildSummaryGroups(walls)) {
        val minCol = group.minOfOrNull { it.groupPanelCol } ?: 0
        for (wall in group) {
            // X is relative to the group's leftmost column; a group at cursor 1920 with minCol 0
            // puts column 0 at 1920.
            wallRasterX[wall.id.toString()] = cursor + (wall.groupPanelCol - minCol)
            // Y is taken from the row as is, with no per-group offset.
            wallRasterY[wall.id.toString()] = wall.groupPanelRow
        }
        cursor += boundingPixelWidth(group)
    }
    val totalRasterW = cursor
    val maxRasterH   = walls.maxOfOrNull { it.pixelHeight } ?: 0

    val sb = StringBuilder()
    sb.appendLine("// LorlaNix: After Effects Composition Generator")
    sb.appendLine("// Project: ${projectName.replace("\"", "\\\"")}")
    sb.appendLine("// Generated: ${SimpleDateFormat("yyyy-MM-dd").format(Date())}")
    sb.appendLine("// Run via: File > Scripts > Run Script File...")
    sb.appendLine("// Full raster canvas: ${totalRasterW}×${maxRasterH}px")
    sb.appendLine()
    // The undo group lets the whole import be undone in one step.
    sb.appendLine("app.beginUndoGroup('LorlaNix Import');")
    sb.appendLine("var proj = app.project;")
    sb.appendLine()

    for (wall in walls) {
        // Escaped for use inside a single-quoted JS string literal
        val name   = (wall.name.ifEmpty { wall.productShortName })
            .replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'")
        val w      = wall.pixelWidth
        val h      = wall.pixelHeight
        val fps    = wall.frequency.hzValue
        // A wall absent from every group falls back to the origin.
        val rx = wallRasterX[wall.id.toString()] ?: 0
        val ry = wallRasterY[wall.id.toString()] ?: 0
        sb.appendLine("// $name, ${w}×${h}px @ ${wall.frequency.hzLabel}fps: Canvas origin in full raster: ($rx, $ry)")
        // Arguments are name, width, height, pixel aspect 1.0, duration 10 seconds and frame rate.
        // Names that differ only in punctuation share one variable, which JS allows because var
        // may be redeclared.
        sb.appendLine("var comp_${sanitizeJsName(name)} = proj.items.addComp('$name', $w, $h, 1.0, 10.0, $fps);")
    }

    sb.appendLine()
    sb.appendLine("app.endUndoGroup();")
    sb.appendLine("alert('LorlaNix: ${walls.size} composition(s) created successfully.');")
    return sb.toString()
}

/**
 * & is replaced first so the entities produced by the later replacements are not escaped again.
 */
private fun svgEscape(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

private fun sanitizeSvgName(name: String) =
    name.replace(Regex("[/:\\\\*?\"<>|]"), "_").trim()

private fun sanitizeJsName(name: String) =
    name.replace(Regex("[^a-zA-Z0-9_]"), "_")

// ─── Media Guide PDF ─────────────────────────────────────────────────────

// ── Dynamic theme ─────────────────────────────────────────────────────────

private fun buildMgTheme(logoPng: ByteArray?): MgTheme {
    // Converts a 0..1 channel value to a clamped 0..255 component
    fun ch(v: Double) = (v * 255).toInt().coerceIn(0, 255)

    val accent = logoPng?.let { extractDominantColor(it) } ?: Color(107, 33, 168)
    val r = accent.red   / 255.0
    val g = accent.green / 255.0
    val b = accent.blue  / 255.0
    return MgTheme(
        accent,
        Color(ch(r*0.12), ch(g*0.12), ch(b*0.14)),
        Color(ch(r*0.19), ch(g*0.18), ch(b*0.22)),
        Color(ch(r*0.28), ch(g*0.26), ch(b*0.31)),
        Color(14, 14, 18),
        logoPng
    )
}

private fun extractDominantColor(data: ByteArray): Color? {
    return try {
        val bi   = ImageIO.read(java.io.ByteArrayInputStream(data)) ?: return null
        val size = 80
        val buf  = BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB)
        val g    = buf.createGraphics()
        g.drawImage(bi.getScaledInstance(size, size, java.awt.Image.SCALE_FAST), 0, 0, null)
        g.dispose()
        val bktW = DoubleArray(36); val bktR = DoubleArray(36)
        val bktG = DoubleArray(36); val bktB = DoubleArray(36)
        for (y in 0 until size) for (x in 0 until size) {
            val argb  = buf.getRGB(x, y)
            val alpha = (argb shr 24 and 0xFF) / 255.0
            // Pixels under 40% alpha are skipped, which also keeps the division by alpha below
            // away from near-zero values.
            if (alpha < 0.4) continue
            val cr = (argb shr 16 and 0xFF) / 255.0 / alpha
            val cg = (argb shr  8 and 0xFF) / 255.0 / alpha
            val cb = (argb        and 0xFF) / 255.0 / alpha
            val mx = maxOf(cr, cg, cb); val mn = minOf(cr, cg, cb)
            val lum = (mx + mn) / 2.0
            // HSL lightness: near-black, near-white and pure grey pixels are dropped, and mx > mn
            // guarantees the hue and saturation divisions below are nonzero.
            if (lum <= 0.10 || lum >= 0.90 || mx <= mn) continue
            val sat = (mx - mn) / (if (lum < 0.5) mx + mn else 2.0 - mx - mn)
            if (sat < 0.25) continue
            val hue = when (mx) {
                cr   -> (((cg - cb) / (mx - mn)) + (if (cg < cb) 6.0 else 0.0)) / 6.0
                cg   -> ((cb - cr) / (mx - mn) + 2.0) / 6.0
                else -> ((cr - cg) / (mx - mn) + 4.0) / 6.0
            }
            // 36 hue buckets of 10° each; hue 0.5 lands in bucket 18, and coerceIn keeps a hue of
            // exactly 1.0 in bucket 35.
            val bkt = (hue * 36).toInt().coerceIn(0, 35)
            // Weight peaks at mid lightness: sat 0.8 at lum 0.3 gives 0.8 × (1 − 0.4) = 0.48.
            val w   = sat * (1.0 - Math.abs(lum - 0.5) * 2.0)
            bktW[bkt] += w; bktR[bkt] += cr * w; bktG[bkt] += cg * w; bktB[bkt] += cb * w
        }
        // The result is the weight-averaged colour of the heaviest bucket, not a single pixel's
        // colour.
        val best = (0 until 36).maxByOrNull { bktW[it] } ?: return null
        // When every pixel was filtered out all weights are zero, so no colour is returned and the
        // default accent is used.
        if (bktW[best] <= 0) return null
        val wt = bktW[best]
        Color(
            (bktR[best] / wt).coerceIn(0.0, 1.0).toFloat(),
            (bktG[best] / wt).coerceIn(0.0, 1.0).toFloat(),
            (bktB[best] / wt).coerceIn(0.0, 1.0).toFloat()
        )
    } catch (_: Throwable) { null }
}

fun buildMediaGuidePdf(
    file:          File,
    store:         ProjectStore,
    walls:         List<ScreenWall>,
    logoPng:       ByteArray?,
    version:       Int,
    showGapNote:   Boolean = true,
    layoutMode:    ContentLayoutExportMode = ContentLayoutExportMode.PER_SCREEN
) {
    val theme   = buildMgTheme(logoPng)
    // If the icon resource is absent, the footer gets null.
    val appIcon = runCatching {
        val s = Thread.currentThread().contextClassLoader
            ?.getResourceAsStream("app_icon.png")
        s?.readBytes()
    }.getOrNull()

    val doc    = Document(PageSize.LETTER, 40f, 40f, 40f, 40f)
    val out    = file.outputStream()
    val writer = PdfWriter.getInstance(doc, out)
    writer.pageEvent = MgFooterEvents(store.projectName.value, version, theme, appIcon)
    doc.open()
    val cv = PDFCanvas(writer, doc)

    drawMgCoverPage(cv, walls, store.projectName.value, theme, version)
    cv.newPage(); drawMgScreenLayoutPage(cv, walls, store, theme, store.useMetric.value)
    // The canvas remap page is added once if any processor group needs remapping.
    val seenRemapGids  = mutableSetOf<String>()
    // Each processor group is checked once, and any() stops at the first group that needs a remap;
    // walls without a group are ignored.
    val hasAnyRemap = walls.any { w ->
        val gid = w.processorGroupID?.toString() ?: return@any false
        if (!seenRemapGids.add(gid)) return@any false
        // Gather all walls that share this processor group
        walls.filter { it.processorGroupID?.toString() == gid }.hasCanvasRemap
    }
    if (hasAnyRemap) {
        cv.newPage(); drawMgCanvasRemapPage(cv, walls, theme)
    }
    cv.newPage(); drawMgAfterEffectsPage(cv, walls, store.projectName.value, theme, showGapNote, layoutMode)
    cv.newPage(); drawMgStillsPage(cv, walls, store.projectName.value, theme)
    cv.newPage(); drawMgMilluminPage(cv, walls, theme)
    cv.newPage(); drawMgDesignGuidelinesPage(cv, walls, theme)

    // The document is closed before the stream so the PDF trailer is written.
    doc.close(); out.close()
}

// White text color used on dark backgrounds
private val mgWhite = Color.WHITE

// ── Cover page ────────────────────────────────────────────────────────────

private fun drawMgCoverPage(
    cv: PDFCanvas, walls: List<ScreenWall>, projectName: String, theme: MgTheme, version: Int = 1
) {
    val cb = cv.writer.directContent
    // Full-page dark background (darkBg is already theme-tinted)
    cb.saveState(); cb.setColorFill(theme.darkBg)
    cb.rectangle(0f, 0f, cv.pageW, cv.pageH); cb.fill(); cb.restoreState()

    cv.pen = 0f
    val bannerH = 72f
    cb.saveState(); cb.setColorFill(theme.accent)
    cb.rectangle(0f, cv.bY(0f, bannerH), cv.pageW, bannerH); cb.fill(); cb.restoreState()

    // Logo — fit within banner height (accounting for its aspect ratio)
    val logo = theme.logoPng
    // If the logo cannot be read, the cover is drawn without it.
    if (logo != null) runCatching {
        val img = Image.getInstance(logo)
        val lhMax   = bannerH - 20f
        val lwMax   = 180f
        val ratio   = img.width / img.height
        var lh = lhMax; var lw = lh * ratio
        // A 400×100 logo first gets 52pt height and 208pt width, then is capped to 180×45.
        if (lw > lwMax) { lw = lwMax; lh = lw / ratio }
        // The logo is right-aligned at the margin and centred vertically in the banner.
        img.setAbsolutePosition(cv.pageW - cv.margin - lw, cv.bY(0f, bannerH) + (bannerH - lh) / 2)
        img.scaleAbsolute(lw, lh); cb.addImage(img)
    }

    // Versions below 1 omit the suffix.
    val vStr = if (version >= 1) "  v$version" else ""
    cv.label("MEDIA GUIDE$vStr", cv.margin, 18f, 36f, bold = true, color = mgWhite)
    cv.pen = bannerH + 18f
    cv.label(projectName, cv.margin, cv.pen, 18f, bold = true, color = mgWhite)
    cv.pen += 26f
    cv.label("Generated ${SimpleDateFormat("MMM d, yyyy").format(Date())}",
             cv.margin, cv.pen, 10f, color = Color(0xBB, 0xBB, 0xCC))

    cv.pen += 24f
    val introBgH = 66f
    cb.saveState(); cb.setColorFill(theme.coverIntroBg)
    cb.rectangle(cv.margin, cv.bY(cv.pen, introBgH), cv.contentW, introBgH); cb.fill(); cb.restoreState()
    cv.pen += 10f
    mgWrappedText(
        cb,
        "This guide provides step-by-step instructions for designing pixel-accurate content for your LED screens, optimized for ProRes playback in Millumin on Mac. All resolutions, frame rates, and codec recommendations are derived from your project's LED screen specifications. Info here will generally be applicable to other various media server softwares as well, but may not be optimal, consult the documentation for your softwares recommendations.",
        cv.margin + 12f, cv.bY(cv.pen), cv.contentW - 24f, 10f, Color(0xBB, 0xBB, 0xCC)
    )
    cv.pen += introBgH + 14f

    // Scale-to-fit screen previews in the area between intro box and notice box
    val noteY  = cv.pageH - cv.margin - 40f
    // The space left between the intro box and the notice box bounds the preview height.
    val availH = noteY - cv.pen - 10f
    drawCoverScreenPreviews(cv, walls, availH, theme)
    cv.pen = noteY
    val noteH = 38f
    cb.saveState()
    cb.setColorFill(theme.coverNoteBg); cb.rectangle(cv.margin, cv.bY(noteY, noteH), cv.contentW, noteH); cb.fill()
    cb.setColorStroke(theme.accent); cb.setLineWidth(0.75f)
    cb.rectangle(cv.margin, cv.bY(noteY, noteH), cv.contentW, noteH); cb.stroke()
    cb.restoreState()
    // The lighter accent is clamped at 255 per channel.
    val accentLight = Color(
        minOf(255, theme.accent.red   + 60),
        minOf(255, theme.accent.green + 60),
        minOf(255, theme.accent.blue  + 60)
    )
    cv.label("INCLUDED WITH THIS PROJECT:", cv.margin + 10f, noteY + 6f,  7f, bold = true, color = accentLight)
    cv.label("SVG files (one per screen / group)  •  JSX script for After Effects  •  This Media Guide PDF",
             cv.margin + 10f, noteY + 18f, 8.5f, color = Color(0xBB, 0xBB, 0xCC))
}
