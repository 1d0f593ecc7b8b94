/*
 * Draws an interactive 3D chart of one or more gamut volumes on a Compose Canvas, with
 * chromaticity x and y on the floor and luminance rising on a log scale. Dragging changes yaw and
 * pitch, scrolling changes zoom, and the preset toolbar resets all three; this state is shared by
 * the gesture handlers, the toolbar and the draw block. In each frame the local project and depth
 * functions map an (x, y, nits) point to the screen. The floor layers are painted first, then
 * every layer's faces after sorting with FaceZComparator, then the white-point guides and labels
 * on top. Small helpers at the end format numbers and draw label chips.
 */
package com.lorlanix.ui.tools

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlanix.color.CeilingPoint
import com.lorlanix.color.Chromaticity
import com.lorlanix.color.Planckian
import com.lorlanix.color.SMOOTH_LOCUS
import com.lorlanix.color.XyYGamutVolume
import com.lorlanix.color.logLuminancePosition
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * An **interactive** 3D rendering of one or more gamut *volumes* (axes `x · y · log Y`).
 *
 * - **Drag** to rotate; the toolbar snaps to the [GamutView] presets.
 * - Each [GamutVolumeLayer] contributes its ceiling + walls (filled with face colour when
 *   [GamutVolumeLayer.filled]). The **tone floor plane** is textured with the xy chromaticity
 *   map and the locus curve sits on it for spatial reference.
 * - The white-point axis runs **top → floor**: a bright point at the white peak, and a ground
 *   point on the tone floor (its xy target) with dashed guides to the axes.
 */
@Composable
fun GamutVolume3D(
    layers: List<GamutVolumeLayer>,
    whitePoint: Chromaticity,
    whitePointLabel: String,
    modifier: Modifier = Modifier,
    floorNits: Double = 1.0,
    overlay: @Composable BoxScope.() -> Unit = {},
) {
    // Yaw is in degrees and starts at the ISO preset. Dragging wraps it into [0, 360).
    var yaw by remember { mutableStateOf(GamutView.ISO.yaw) }

    // Pitch is in degrees. Dragging clamps it to ±89.
    var pitch by remember { mutableStateOf(GamutView.ISO.pitch) }

    // Zoom multiplies the projection scale. The scroll handler clamps it to 0.5..4, and choosing a
    // preset resets it to 1.
    var zoom by remember { mutableStateOf(1f) }

    // Theme-derived colours: faint grid lines, stronger axes, text ink, muted labels, face
    // wireframes and the chip text colour.
    val gridC = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.22f)

    val axisC = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.65f)

    val ink = MaterialTheme.colorScheme.onSurface

    val muted = MaterialTheme.colorScheme.onSurfaceVariant

    val wire = Color.White.copy(alpha = 0.35f)

    val bg = MaterialTheme.colorScheme.surface

    val textMeasurer = rememberTextMeasurer()

    val tickStyle = TextStyle(color = muted, fontSize = 9.sp)

    val axisLabel = TextStyle(color = ink, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)

    // The luminance axis top is the smallest decade from 10 to 100000 that reaches the brightest
    // White peak across layers. A layer without a White entry counts as 100, an empty list gives
    // 100, and anything above 100000 caps at 100000. Example: peaks 203 and 600 give a cover of
    // 600, so the cap is 1000. It is recomputed only when layers changes.
    val peakCap = remember(layers) {
        val peaks = layers.map { layer ->
            XyYGamutVolume.primaryPeaks(layer.space, layer.matrix)["White"]?.nits ?: 100.0
        }
        val cover = peaks.maxOrNull() ?: 100.0
        listOf(10.0, 100.0, 1_000.0, 10_000.0, 100_000.0).firstOrNull { it >= cover } ?: 100_000.0
    }

    // Each entry holds a layer with its ceiling quads and wall polygons. The entries are keyed on
    // floorNits as well as layers because the walls reach down to the floor luminance.
    val meshes = remember(layers, floorNits) {
        layers.map { layer ->
            Triple(layer,
                XyYGamutVolume.ceiling(layer.space, layer.matrix),
                XyYGamutVolume.walls(layer.space, layer.matrix, floorNits))
        }
    }

    // The Planckian curve and the chromaticity bitmap take no inputs from this composable, so each
    // is built once and kept across recompositions.
    val locus = remember { Planckian.curve(40) }

    val chroma = remember { chromaticityImageBitmap() }

    Box(modifier) {
        Canvas(
            Modifier
                .fillMaxSize()
                .chartScrollZoom { zoom = (zoom * it).coerceIn(0.5f, 4f) }
                .pointerInput(Unit) {
                    // Consuming the change keeps the drag from reaching other handlers. Each pixel
                    // of drag turns the view 0.4°, and vertical motion is inverted so dragging up
                    // raises the pitch.
                    detectDragGestures { change, drag ->
                        change.consume()
                        yaw = (yaw + drag.x * 0.4f).mod(360f)
                        // Stopping short of ±90° keeps cos(pitch) non-zero, so the luminance axis
                        // never collapses to zero height on screen.
                        pitch = (pitch - drag.y * 0.4f).coerceIn(-89f, 89f)
                    }
                },
        ) {
            // The scene origin sits a little right of centre and below the middle, and the scale
            // follows the shorter canvas side.
            val cx = size.width * 0.52f
            val cy = size.height * 0.6f
            val scale = size.minDimension * 0.62f * zoom
            val yr = yaw * PI.toFloat() / 180f
            val pr = pitch * PI.toFloat() / 180f
            val cYaw = cos(yr)
            val sYaw = sin(yr)
            val cPitch = cos(pr)
            val sPitch = sin(pr)

            // Chromaticity is recentred by subtracting 0.35 and 0.40, then divided by 0.80 and
            // 0.90, so the 0..0.8 × 0..0.9 floor box spans about one unit each way. The point is
            // rotated about the vertical axis by yaw, then tilted by pitch, and the screen y is
            // flipped and squashed by 0.9. Example: x = 0.35, y = 0.40 gives px = py = 0, so it
            // lands at cx and its height comes only from pz·cos(pitch).
            fun project(x: Double, y: Double, nits: Double): Offset {
                val px = ((x - 0.35) / 0.80).toFloat()
                val py = ((y - 0.40) / 0.90).toFloat()
                val pz = logLuminancePosition(nits, floorNits, peakCap).toFloat()
                val x1 = px * cYaw + py * sYaw
                val y1 = -px * sYaw + py * cYaw
                val sy = pz * cPitch + y1 * sPitch
                return Offset(cx + x1 * scale, cy - sy * scale * 0.9f)
            }

            // This uses the same rotation as project but returns the component along the viewing
            // direction, which is perpendicular to the projected screen height. It is only used to
            // order faces for painting.
            fun depth(x: Double, y: Double, nits: Double): Float {
                val px = ((x - 0.35) / 0.80).toFloat()
                val py = ((y - 0.40) / 0.90).toFloat()
                val pz = logLuminancePosition(nits, floorNits, peakCap).toFloat()
                val y1 = -px * sYaw + py * cYaw
                return pz * sPitch - y1 * cPitch
            }

            // The polygon is closed so fills and strokes include the edge from the last corner
            // back to the first.
            fun ptsToPath(pts: List<CeilingPoint>): Path = Path().apply {
                pts.forEachIndexed { i, p ->
                    val o = project(p.x, p.y, p.nits)
                    if (i == 0) moveTo(o.x, o.y) else lineTo(o.x, o.y)
                }
                close()
            }

            // --- Tone floor plane (z = floorNits), chromaticity-textured ---
            val f00 = project(0.0, 0.0, floorNits)
            // At a fixed luminance, project is affine in x and y, so one matrix maps the bitmap
            // exactly onto the projected floor. Each column steps by (f10 − f00)/w and each row by
            // (f00 − f01)/h. Row 0 lands on the y = 0.9 edge and the bottom row on y = 0, so the
            // bitmap is drawn with its top row at high y.
            val f10 = project(0.8, 0.0, floorNits)
            val f01 = project(0.0, 0.9, floorNits)
            val w = chroma.width.toFloat()
            val h = chroma.height.toFloat()
            val ux = (f10.x - f00.x) / w
            val uy = (f10.y - f00.y) / w
            val vx = (f00.x - f01.x) / h
            val vy = (f00.y - f01.y) / h
            withTransform(
                { transform(Matrix().apply {
                    // ScaleX and SkewY take the per-column step, SkewX and ScaleY the per-row
                    // step, and the translation puts the bitmap's top-left pixel at the projected
                    // (0, 0.9) corner.
                    values[Matrix.ScaleX] = ux; values[Matrix.SkewY] = uy; values[Matrix.SkewX] = vx; values[Matrix.ScaleY] = vy
                    values[Matrix.TranslateX] = f01.x; values[Matrix.TranslateY] = f01.y
                }) },
            ) {
                drawImage(chroma, alpha = 0.38f, filterQuality = FilterQuality.High)
            }
            // Spectral locus outline + grid in the floor plane
            SMOOTH_LOCUS.zipWithNext { a, b ->
                drawLine(
                    Color.White.copy(alpha = 0.32f),
                    project(a.x, a.y, floorNits),
                    project(b.x, b.y, floorNits),
                    strokeWidth = 1f,
                )
            }
            // This extra segment joins the last locus point back to the first, closing the
            // outline.
            if (SMOOTH_LOCUS.isNotEmpty()) SMOOTH_LOCUS.last().let { last ->
                drawLine(
                    Color.White.copy(alpha = 0.32f),
                    project(last.x, last.y, floorNits),
                    project(SMOOTH_LOCUS.first().x, SMOOTH_LOCUS.first().y, floorNits),
                    strokeWidth = 1f,
                )
            }
            // The 0.8001 and 0.9001 limits let the last line survive rounding from repeatedly
            // adding 0.1. The loops draw 9 lines of constant x (0 to 0.8) and 10 of constant y (0
            // to 0.9).
            var g = 0.0
            while (g <= 0.8001) {
                drawLine(gridC, project(g, 0.0, floorNits), project(g, 0.9, floorNits), strokeWidth = 1f)
                g += 0.1
            }
            g = 0.0
            while (g <= 0.9001) {
                drawLine(gridC, project(0.0, g, floorNits), project(0.8, g, floorNits), strokeWidth = 1f)
                g += 0.1
            }
            drawLine(axisC, project(0.0, 0.0, floorNits), project(0.8, 0.0, floorNits), strokeWidth = 1.4f)
            drawLine(axisC, project(0.0, 0.0, floorNits), project(0.0, 0.9, floorNits), strokeWidth = 1.4f)
            drawText(textMeasurer, "x", project(0.82, 0.0, floorNits), axisLabel)
            drawText(textMeasurer, "y", project(0.0, 0.93, floorNits), axisLabel)

            // --- Vertical Y axis ---
            val ox = 0.0
            val oy = 0.0
            drawLine(axisC, project(ox, oy, floorNits), project(ox, oy, peakCap), strokeWidth = 1.4f)
            // Ticks start at floorNits and multiply by 10 while they stay at or below peakCap; the
            // +0.1 absorbs rounding. Example: floor 1 and cap 1000 give ticks 1, 10, 100 and 1k.
            var d = floorNits
            while (d <= peakCap + 0.1) {
                val o = project(ox, oy, d)
                drawLine(axisC, o, o + Offset(-7f, 0f), strokeWidth = 1.2f)
                drawText(textMeasurer, formatNits(d), o + Offset(-52f, -7f), tickStyle)
                d *= 10.0
            }
            val yEnd = project(ox, oy, peakCap)
            drawText(textMeasurer, "Y  cd/m²", yEnd + Offset(-56f, -26f), axisLabel)

            // --- Planckian locus on the floor plane ---
            locus.zipWithNext { a, b ->
                drawLine(muted.copy(alpha = 0.55f),
                    project(a.x, a.y, floorNits), project(b.x, b.y, floorNits), strokeWidth = 1.2f)
            }
            // Temperatures for which xyOf returns null are skipped, with no dot or label.
            Planckian.LABELLED_KELVIN.forEach { k ->
                val xy = Planckian.xyOf(k) ?: return@forEach
                val o = project(xy.x, xy.y, floorNits)
                drawCircle(muted.copy(alpha = 0.7f), radius = 2f, center = o)
                drawText(textMeasurer, "${k}K", o + Offset(3f, 2f),
                    TextStyle(color = muted, fontSize = 8.sp))
            }

            // --- Volume panels (conditional fill) ---
            val faces = mutableListOf<Face>()
            // Every layer's faces go into one list so faces from different layers are sorted
            // together. Filled layers get translucent colour fills with a white wire. Outline-only
            // layers get no fill and an accent-coloured wire.
            meshes.forEach { (layer, ceiling, walls) ->
                ceiling.forEach { q ->
                    val cen = q.centre
                    faces.add(
                        Face(ptsToPath(q.corners),
                            if (layer.filled) colorOf(cen.rgb, 0.72f) else null,
                            if (layer.filled) wire else layer.accent.copy(alpha = 0.85f),
                            depth(cen.x, cen.y, cen.nits)),
                    )
                }
                walls.forEach { q ->
                    val mx = q.sumOf { it.x } / q.size
                    val my = q.sumOf { it.y } / q.size
                    val mn = q.sumOf { it.nits } / q.size
                    faces.add(
                        Face(ptsToPath(q),
                            if (layer.filled) colorOf(q.first().rgb, 0.55f) else null,
                            if (layer.filled) wire.copy(alpha = 0.22f) else layer.accent.copy(alpha = 0.50f),
                            depth(mx, my, mn)),
                    )
                }
            }
            // Faces are painted in comparator order, so later faces cover earlier ones.
            // Outline-only faces first get a dark 2.4 px stroke under the thinner accent stroke,
            // giving the outline contrast over the floor.
            faces.sortedWith(FaceZComparator()).forEach { f ->
                f.fill?.let { drawPath(f.path, it) }
                if (f.fill == null) drawPath(f.path, Color.Black.copy(alpha = 0.45f), style = Stroke(width = 2.4f))
                drawPath(f.path, f.wire, style = Stroke(width = if (f.fill == null) 1.3f else 0.7f))
            }

            // --- White-point axis (top → floor) ---
            val layer = layers.firstOrNull()
            val wTop = layer?.let {
                XyYGamutVolume.primaryPeaks(it.space, it.matrix)["White"]?.nits
            } ?: peakCap
            val wpTop = project(whitePoint.x, whitePoint.y, wTop)

            val wpFloor = project(whitePoint.x, whitePoint.y, floorNits)

            drawDashed(wpTop, wpFloor, ink.copy(alpha = 0.55f))
            drawDashed(wpFloor, project(whitePoint.x, 0.0, floorNits), ink.copy(alpha = 0.4f))
            drawDashed(wpFloor, project(0.0, whitePoint.y, floorNits), ink.copy(alpha = 0.4f))
            // This guide runs from the white peak across to the luminance axis at the same height,
            // where the nits chip is placed.
            drawDashed(wpTop, project(ox, oy, wTop), ink.copy(alpha = 0.4f))
            drawCircle(ink, radius = 4f, center = wpTop, style = Stroke(width = 1.6f))
            drawCircle(ink, radius = 1.6f, center = wpTop)
            drawCircle(ink.copy(alpha = 0.7f), radius = 2.5f, center = wpFloor)

            val wpLabel = "$whitePointLabel · ${fmt4(whitePoint.x)}, ${fmt4(whitePoint.y)}"
            drawChip(textMeasurer, bg, wpLabel, wpTop + Offset(9f, -14f), ink)
            drawChip(textMeasurer, bg, "x ${fmt4(whitePoint.x)}",
                project(whitePoint.x, 0.0, floorNits) + Offset(4f, 3f), ink.copy(alpha = 0.75f))
            drawChip(textMeasurer, bg, "y ${fmt4(whitePoint.y)}",
                project(0.0, whitePoint.y, floorNits) + Offset(-58f, 3f), ink.copy(alpha = 0.75f))
            drawChip(textMeasurer, bg, "${wTop.toInt()} nits",
                project(ox, oy, wTop) + Offset(-62f, -14f), ink.copy(alpha = 0.75f))

            // --- Layer labels ---
            meshes.forEachIndexed { i, (layer, ceiling, _) ->
                val pt = ceiling.flatMap { it.corners }.maxByOrNull { project(it.x, it.y, it.nits).x } ?: return@forEachIndexed
                drawChip(textMeasurer, bg, layer.name,
                    project(pt.x, pt.y, pt.nits) + Offset(8f, -6f + i * 15f), layer.accent)
            }
        }
        Text(
            "⌘ + scroll to zoom · drag to rotate",
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(8.dp),
            color = muted.copy(alpha = 0.7f),
            fontSize = 8.sp,
            style = MaterialTheme.typography.labelSmall,
        )
        // Caller-supplied overlay content.
        overlay()
        // View preset toolbar (bottom-left).
        Row(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A preset is shown as active only when yaw and pitch exactly equal its values, so any
            // drag away clears the highlight. Zoom is not compared.
            GamutView.entries.forEach { v ->
                val active = yaw == v.yaw && pitch == v.pitch
                Surface(
                    modifier = Modifier.clickable { yaw = v.yaw; pitch = v.pitch; zoom = 1f },
                    shape = RoundedCornerShape(4.dp),
                    color = if (active) MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)
                    else MaterialTheme.colorScheme.surface.copy(alpha = 0.75f),
                ) {
                    Text(
                        text = v.label,
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        color = if (active) MaterialTheme.colorScheme.primary else muted,
                        fontSize = 9.sp,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
    }
}

/**
 * The dash pattern is 4 px drawn, then 4 px gap.
 */
private fun DrawScope.drawDashed(a: Offset, b: Offset, color: Color) {
    drawLine(color, a, b, strokeWidth = 1f, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f, 4f)))
}

/**
 * Unpacks a 0xRRGGBB integer into channel fractions; bits above the low 24 are ignored and alpha
 * comes from the argument. Example: 0xFF8000 gives red 1, green about 0.50, blue 0.
 */
private fun colorOf(rgb: Int, alpha: Float): Color = Color(
    red = ((rgb shr 16) and 0xFF) / 255f,
    green = ((rgb shr 8) and 0xFF) / 255f,
    blue = (rgb and 0xFF) / 255f,
    alpha = alpha,
)

/**
 * Values of 1000 or more are truncated to whole thousands with a k suffix, for example 1500
 * becomes "1k" and 10000 becomes "10k". Smaller values are truncated to integers, so 0.5 prints as
 * "0".
 */
private fun formatNits(v: Double): String = when {
    v >= 1000.0 -> "${(v / 1000).toInt()}k"
    else -> "${v.toInt()}"
}

/**
 * Truncates rather than rounds to four digits and zero-pads them behind a fixed "0.". Example:
 * 0.05 gives 500, which pads to "0.0500". The output has this form only for values from 0 up to
 * but not including 1.
 */
private fun fmt4(v: Double): String {
    val s = (v * 10000).toInt()
    return "0.${s.toString().padStart(4, '0')}"
}

/**
 * The chip inverts colours: a rounded box filled with the tone colour, with text drawn in the
 * background colour.
 */
private fun DrawScope.drawChip(
    measurer: TextMeasurer,
    bg: Color,
    text: String,
    at: Offset,
    tone: Color,
) {
    val st = TextStyle(color = bg, fontSize = 9.sp, fontWeight = FontWeight.SemiBold)
    val m = measurer.measure(text, st)
    drawRoundRect(
        color = tone,
        topLeft = at + Offset(0f, -2f),
        size = Size(m.size.width.toFloat() + 10f, m.size.height.toFloat() + 4f),
        cornerRadius = CornerRadius(3f, 3f),
    )
    drawText(measurer, text, at + Offset(5f, 0f), st)
}
