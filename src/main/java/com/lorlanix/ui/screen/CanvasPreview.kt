/*
 * Draws two kinds of preview: a PNG rendered in the background and shown scaled to fit, and the
 * Producer canvas with a coloured tile for each non-empty screen. ProducerCanvas measures the
 * canvas in canvas pixels from the screens' effective columns and rows, then scales it to the
 * box's width in window pixels. With a ProjectStore, one pointer handler finds the top tile under
 * the start of a drag, pushes a single undo entry, and writes the tile's new position into the
 * store on every move without adding undo entries.
 */
package com.lorlanix.ui.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.exports.effCol
import com.lorlanix.ui.exports.effRow
import com.lorlanix.ui.exports.producerCanvasAspectRatio
import com.lorlanix.ui.exports.screenSwatchRgb
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.Image as SkiaImage

// Previews beside the Screen Editor and in the Summary: a grid as its PNG export draws it, and the
// Producer mode's global canvas with every screen at its place.

/** The PNG [render] makes, fitted into [modifier]; made again off the UI thread when [key] changes. */
@Composable
fun PngPreview(key: Any?, modifier: Modifier = Modifier, render: () -> ByteArray?) {
    // The image starts as null and is produced again whenever key changes; rendering and decoding
    // run on Dispatchers.Default.
    val image by produceState<ImageBitmap?>(null, key) {
        // A null render gives a null image; otherwise the encoded bytes are decoded by Skia and
        // turned into a Compose bitmap.
        value = withContext(Dispatchers.Default) { render()?.let { SkiaImage.makeFromEncoded(it).toComposeImageBitmap() } }
    }
    // Nothing is drawn until the first image is ready, or when render returned null.
    image?.let { Image(it, contentDescription = null, modifier = modifier, contentScale = ContentScale.Fit) }
}

/**
 * The global canvas of Producer mode: every screen with panels at its canvas position, in its
 * colour, the canvas in the shape [producerCanvasAspectRatio] gives, [zoom] times 420 dp wide.
 * With [store], dragging a screen's tile moves it (one undo step a drag); without, it only shows.
 */
@Composable
fun ProducerCanvas(walls: List<ScreenWall>, zoom: Float, store: ProjectStore? = null) {
    // Empty screens get no tile and do not count toward the canvas width.
    val active = walls.filter { !it.isEmpty }
    // The width is the right edge furthest out: tiles at column 0 with width 1920 and at column
    // 1920 with width 1280 give 3200. It is at least 1, so the scale below never divides by zero.
    val canvasW = (active.maxOfOrNull { effCol(it) + it.pixelWidth } ?: 1).coerceAtLeast(1)
    BoxWithConstraints(
        Modifier.width(420.dp * zoom).aspectRatio(producerCanvasAspectRatio(walls)).background(Color(0xFF111111)).testTag("producer-canvas"),
    ) {
        // Window pixels per canvas pixel.
        val scale = constraints.maxWidth.toFloat() / canvasW
        // The density is used to turn the scaled tile size from window pixels into dp.
        val density = LocalDensity.current
        // The pointer handler is keyed only on store, so it keeps running across recompositions;
        // it reads the latest tiles and scale through these two states.
        val current by rememberUpdatedState(active)
        val currentScale by rememberUpdatedState(scale)
        val drag = if (store == null) Modifier else Modifier.pointerInput(store) {
            // These variables belong to one run of the handler and are reset for each drag.
            var moving: UUID? = null
            var start = Offset.Zero
            var moved = Offset.Zero
            detectDragGestures(
                onDragStart = { p ->
                    // The tile drawn last lies on top.
                    val hit = current.lastOrNull { w ->
                        val x = p.x / currentScale - effCol(w)
                        val y = p.y / currentScale - effRow(w)
                        x in 0f..w.pixelWidth.toFloat() && y in 0f..w.pixelHeight.toFloat()
                    }
                    moving = hit?.id
                    if (hit != null) {
                        // The offset is summed from the start of the drag, in canvas pixels, so
                        // each update rounds only once, from the start point.
                        start = Offset(effCol(hit).toFloat(), effRow(hit).toFloat())
                        moved = Offset.Zero
                        // Only the drag's start pushes an undo entry; the moves pass undoable =
                        // false, so undoing restores the position the tile had before the drag.
                        store.pushUndo()
                    }
                },
                onDrag = { change, delta ->
                    val id = moving ?: return@detectDragGestures
                    change.consume()
                    moved += delta / currentScale
                    val x = (start.x + moved.x).roundToInt().coerceAtLeast(0)
                    val y = (start.y + moved.y).roundToInt().coerceAtLeast(0)
                    store.updateWalls(store.walls.value.map { if (it.id == id) it.copy(producerX = x, producerY = y) else it }, undoable = false)
                },
                onDragEnd = { moving = null },
                onDragCancel = { moving = null },
            )
        }
        // The drag handler covers the whole canvas, so hit tests run against every tile in the
        // canvas's own coordinates.
        Box(drag.fillMaxSize()) {
            active.forEach { w ->
                Box(
                    Modifier.offset { IntOffset((effCol(w) * scale).roundToInt(), (effRow(w) * scale).roundToInt()) }
                        .size(with(density) { (w.pixelWidth * scale).toDp() }, with(density) { (w.pixelHeight * scale).toDp() })
                        .background(Color(screenSwatchRgb(w.colorIndex)))
                        .border(1.dp, Color.White.copy(alpha = 0.6f))
                        .testTag("canvas-tile-${w.name}"),
                ) {
                    // The name stays on one line inside the tile, however narrow the tile gets.
                    Text(w.name, Modifier.padding(2.dp), color = Color.White, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
