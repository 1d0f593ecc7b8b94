package com.lorlanix.ui.tour

import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import kotlin.math.roundToInt
import kotlinx.coroutines.delay

/**
 * Anchor views mark themselves with [tourAnchor], storing their window-space
 * bounds in [TourFrameStore]. [TourOverlayView] reads those bounds for the
 * current step of a [TourManager] and draws a spotlight cut-out over a dimmed
 * layer with a callout card floated near the target — RIGHT/BELOW/AUTO/CENTER
 * positioning.
 *
 * ESC ends the tour.
 */
fun Modifier.tourAnchor(id: String): Modifier = composed {
    val part = remember { Any() }
    // The frame goes with its part, so no step lights the place a part has left.
    DisposableEffect(id) { onDispose { TourFrameStore.place(id, part, null, null) } }
    onGloballyPositioned { coords: LayoutCoordinates ->
        TourFrameStore.place(id, part, coords.boundsInWindow(), Rect(coords.positionInWindow(), coords.size.toSize()))
    }
}

/**
 * Scrolls vertically; the part a running tour's step names ([scrollTarget], a tour anchor) is
 * scrolled to the middle, again after each change of [key] (a combine, say), which can move it.
 */
@Composable
fun Modifier.tourScroll(scrollTarget: String?, key: Any?): Modifier {
    val scroll = rememberScrollState()
    var view by remember { mutableStateOf(Rect.Zero) }
    LaunchedEffect(scrollTarget, key) {
        // The step's own action (a demo size, say) lays out first.
        delay(100)
        TourFrameStore.areas[scrollTarget]?.let { scroll.animateScrollBy(it.center.y - view.center.y) }
    }
    return onGloballyPositioned { view = it.boundsInWindow() }.verticalScroll(scroll)
}

@Composable
fun TourOverlayView(
    tourManager: TourManager,
    modifier: Modifier = Modifier,
) {
    val step = tourManager.currentTourStep
    // The overlay's own window bounds are needed to turn anchor window bounds into overlay-local
    // coordinates.
    val overlayBounds = remember { mutableStateOf(Rect.Zero) }
    val density = LocalDensity.current
    // The overlay takes the keyboard focus on every step, so Esc reaches it.
    val focus = remember { FocusRequester() }
    LaunchedEffect(step) { runCatching { focus.requestFocus() } }

    BoxWithConstraints(
        modifier
            .fillMaxSize()
            .onGloballyPositioned { overlayBounds.value = it.boundsInWindow() }
            .onKeyEvent { event ->
                if (event.key == Key.Escape && event.type == KeyEventType.KeyDown) {
                    // Only KeyDown ends the tour, so the matching KeyUp does not fire it again.
                    // Returning true consumes the key. This fires while focus is inside this box.
                    tourManager.end()
                    true
                } else false
            }
            .focusRequester(focus)
            .focusable(),
    ) {
        // Constraints are in pixels, matching the spotlight and offset maths.
        val canvasW = constraints.maxWidth.toFloat()
        val canvasH = constraints.maxHeight.toFloat()
        // Read on every render so we see live geometry as anchors mark themselves.
        val frames: Map<String, Rect> = TourFrameStore.frames.toMap()
        // Recompute spotlight whenever the step or measured anchor frames change.
        // frames is rebuilt via toMap() so the dependency tracking works.
        val spotlight: Rect? = remember(step, frames, overlayBounds.value) {
            // frames is only a remember key here. computeSpotlight reads TourFrameStore.frames
            // itself.
            computeSpotlight(step, overlayBounds.value, density)
        }

        if (spotlight != null) {
            // Spotlight cut-out: dimmed overlay with the target punched out via
            // BlendMode.Clear so the real UI shows through.
            Box(
                Modifier
                    .fillMaxSize()
                    .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                    .drawWithContent {
                        // Same 0.55 alpha as the flat-dim branch, so both states dim alike.
                        drawRect(Color.Black.copy(alpha = 0.55f))
                        val radius = with(density) { 12.dp.toPx() }
                        // The colour has no effect under Clear; only the 12dp-rounded shape
                        // matters.
                        drawRoundRect(
                            color = Color.Black,
                            topLeft = spotlight.topLeft,
                            size = spotlight.size,
                            cornerRadius = androidx.compose.ui.geometry.CornerRadius(radius, radius),
                            blendMode = BlendMode.Clear,
                        )
                    },
            )
        } else {
            // No spotlight resolved: show a flat dim over the whole overlay.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.55f)))
        }

        val popover = step.popover
        if (popover != null && tourManager.popoverShown) {
            // While the step's popover is shown, no callout card is drawn.
        } else {
            TourCardPositioned(
                tourManager = tourManager,
                step = step,
                spotlight = spotlight,
                canvasW = canvasW,
                canvasH = canvasH,
            )
        }
    }
}

@Composable
private fun androidx.compose.foundation.layout.BoxWithConstraintsScope.TourCardPositioned(
    tourManager: TourManager,
    step: com.lorlanix.ui.tour.TourStep,
    spotlight: Rect?,
    canvasW: Float,
    canvasH: Float,
) {
    val density = LocalDensity.current
    val cardWidth = with(density) { 430.dp.toPx() }
    val cardGap = with(density) { 18.dp.toPx() }
    val hPad = with(density) { 24.dp.toPx() }

    // CENTER steps, and steps with no resolved spotlight, get a centred card capped at 430dp wide
    // with 24dp side padding.
    if (spotlight == null || step.calloutPosition == CalloutPosition.CENTER) {
        Box(
            Modifier
                .align(Alignment.Center)
                .widthIn(max = 430.dp)
                .padding(horizontal = 24.dp),
        ) { TourCalloutCard(tourManager) }
        return
    }

    // A RIGHT card that would run past the overlay's right edge is placed as AUTO places it.
    val position = step.calloutPosition.takeIf { it != CalloutPosition.RIGHT || spotlight.right + cardGap + cardWidth <= canvasW }
        ?: CalloutPosition.AUTO
    when (position) {
        CalloutPosition.RIGHT -> {
            val x = spotlight.right + cardGap
            // The box is aligned CenterStart, so its centre already sits at canvasH/2. This offset
            // moves it onto the target's centre. For example, with canvasH 1000 and a target
            // centre at 300, y is -200.
            val y = (spotlight.center.y - canvasH / 2f)
            Box(
                Modifier
                    .offset { androidx.compose.ui.unit.IntOffset(x.roundToInt(), y.roundToInt()) }
                    .widthIn(max = 430.dp)
                    .align(Alignment.CenterStart)
                    .padding(end = 16.dp),
            ) { TourCalloutCard(tourManager) }
        }
        else -> {
            // BELOW, or AUTO with the target in the upper part, goes below; everything else above.
            val below = position == CalloutPosition.BELOW ||
                (position == CalloutPosition.AUTO && spotlight.center.y < canvasH * 0.55f)
            // Below: 18dp under the target's bottom. Above: the card's height is taken as 220dp,
            // not measured. For example, at density 1 with a target top of 300, y is 300 - 18 -
            // 220 = 62. The result is clamped to 0 so the card never starts above the overlay.
            val y = if (below) spotlight.bottom + cardGap
            else (spotlight.top - cardGap - with(density) { 220.dp.toPx() }).coerceAtLeast(0f)

            Box(
                Modifier
                    .offset { androidx.compose.ui.unit.IntOffset(hPad.roundToInt(), y.roundToInt()) }
                    .widthIn(max = 430.dp),
            ) { TourCalloutCard(tourManager) }
        }
    }
}

@Composable
fun TourCalloutCard(tourManager: TourManager) {
    val step = tourManager.currentTourStep
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = MaterialTheme.colorScheme.surface,
        tonalElevation = 12.dp,
        shadowElevation = 24.dp,
    ) {
        Column {
            // Header
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 18.dp, top = 16.dp, end = 14.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // currentStep is zero-based and shown one-based.
                    Text(
                        text = "Step ${tourManager.currentStep + 1} of ${tourManager.totalSteps}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        text = step.title,
                        style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
                    )
                }
                IconButton(
                    onClick = { tourManager.end() },
                    modifier = Modifier.size(28.dp),
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "End tour",
                        modifier = Modifier.size(14.dp),
                    )
                }
            }

            HorizontalDivider(
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f),
            )

            // Body copy — one paragraph per non-blank line.
            Column(
                Modifier.padding(horizontal = 18.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Blank lines are dropped, so "\n\n" never yields an empty paragraph.
                step.body.split("\n").filter { it.isNotBlank() }.forEach { para ->
                    Text(
                        text = para,
                        style = MaterialTheme.typography.bodySmall.copy(fontSize = 13.sp),
                        color = MaterialTheme.colorScheme.onSurface,
                    )
                }
            }

            HorizontalDivider(
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f),
            )

            // Footer
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 18.dp, top = 12.dp, end = 18.dp, bottom = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The first step offers Skip instead of Back.
                if (tourManager.currentStep == 0) {
                    OutlinedButton(onClick = { tourManager.end() }) { Text("Skip tour") }
                } else {
                    OutlinedButton(onClick = { tourManager.back() }) { Text("Back") }
                }
                Spacer(Modifier.weight(1f))
                // On the last step, Next is replaced by a button that ends the tour.
                if (tourManager.isLastStep) {
                    Button(onClick = { tourManager.end() }) { Text("Get started") }
                } else {
                    // Next stays disabled until the manager reports canAdvance.
                    Button(
                        onClick = { tourManager.next() },
                        enabled = tourManager.canAdvance,
                    ) { Text("Next") }
                }
            }
        }
    }
}

private fun computeSpotlight(step: TourStep, overlayBounds: Rect, density: Density): Rect? {
    // Rect.Zero means the overlay has not been laid out yet. Returning null gives a flat dim and a
    // centred card until bounds arrive.
    if (overlayBounds == Rect.Zero) return null
    // Anchors that are not yet marked, or that have zero width or height, are skipped. If none
    // remain, the result is null.
    val rects = step.anchorIds.mapNotNull { id ->
        val r = TourFrameStore.frames[id] ?: return@mapNotNull null
        if (r.width <= 0f || r.height <= 0f) return@mapNotNull null
        // Convert window-coords rect into overlay-local coords.
        Rect(
            left = r.left - overlayBounds.left,
            top = r.top - overlayBounds.top,
            right = r.right - overlayBounds.left,
            bottom = r.bottom - overlayBounds.top,
        )
    }
    if (rects.isEmpty()) return null
    // The spotlight is the union of all the step's anchors. For example, (10,10,50,30) and
    // (60,20,100,40) give (10,10,100,40). At density 2, the 14dp padding adds 28px on each side,
    // giving (-18,-18,128,68). The result may extend past the overlay edges.
    val union = rects.drop(1).fold(rects[0]) { acc, r ->
        Rect(
            left = minOf(acc.left, r.left),
            top = minOf(acc.top, r.top),
            right = maxOf(acc.right, r.right),
            bottom = maxOf(acc.bottom, r.bottom),
        )
    }
    if (union.width <= 0f || union.height <= 0f) return null
    val padding = with(density) { 14.dp.toPx() }
    return Rect(
        left = union.left - padding,
        top = union.top - padding,
        right = union.right + padding,
        bottom = union.bottom + padding,
    )
}
