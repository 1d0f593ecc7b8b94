package com.lorlanix.ui

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import kotlin.math.exp

/**
 * Platform-standard zoom shortcuts for the viewer canvas.
 *
 *  - **Cmd +  / Cmd =**  (numpad +)  → zoom in   (macOS)
 *  - **Cmd -**           (numpad −)  → zoom out  (macOS)
 *  - **Ctrl +  / Ctrl =** (numpad +) → zoom in   (Windows / Linux)
 *  - **Ctrl -**          (numpad −)  → zoom out  (Windows / Linux)
 *  - **Ctrl / Cmd / Alt + scroll wheel** → incremental zoom (all platforms)
 *
 * Each key shortcut steps the zoom by 25 %.
 */

/** One zoom-in / zoom-out click multiplies or divides the scale by this factor (≈ 25 % steps). */
const val ZOOM_STEP_FACTOR = 1.25f
/**
 * The allowed zoom spans 64x. From 1.0, twelve zoom-in steps give about 14.55 and the thirteenth
 * is clamped to 16.
 */
const val ZOOM_MIN = 0.25f
const val ZOOM_MAX = 16f

/**
 * Maps a key-down [event] to a zoom step direction: +1 in, -1 out, 0 for anything that isn't a shortcut.
 * The +/- steps require Cmd (macOS) or Ctrl (Windows/Linux).
 */
fun zoomKeyDirection(event: KeyEvent): Int {
    // Only key-down counts, so one press steps once instead of also stepping on key-up.
    if (event.type != KeyEventType.KeyDown) return 0
    val modifierDown = event.isMetaPressed || event.isCtrlPressed
    if (!modifierDown) return 0
    return when (event.key) {
        Key.Minus, Key.NumPadSubtract -> -1
        // Equals is accepted because plus usually shares the equals key, so the shortcut works
        // without Shift.
        Key.Equals, Key.Plus, Key.NumPadAdd -> 1
        else -> 0
    }
}

/** Returns the new zoom after one step in [direction], clamped to the allowed range. */
fun zoomStepped(current: Float, direction: Int): Float {
    val next = when {
        direction > 0 -> current * ZOOM_STEP_FACTOR
        direction < 0 -> current / ZOOM_STEP_FACTOR
        else -> current
    }
    // Stepping past a limit stops at that limit. For example, 0.3 zoomed out gives 0.24, which
    // becomes 0.25.
    return next.coerceIn(ZOOM_MIN, ZOOM_MAX)
}

/**
 * Adds an incremental wheel-to-zoom layer that only activates when a zoom
 * modifier (Ctrl, Cmd, or Alt) is held during the scroll.
 *
 * Uses an exponential factor so the *perceived* zoom speed is constant no matter where we are in
 * the zoom range.
 */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.zoomOnModifierScroll(
    zoom: Float,
    onZoom: (Float) -> Unit,
): Modifier = this.onPointerEvent(PointerEventType.Scroll) { event ->
    val mods = event.keyboardModifiers
    val zoomModifier = mods.isCtrlPressed || mods.isMetaPressed || mods.isAltPressed
    // The event is left unconsumed here, so plain scrolling still reaches other handlers.
    if (!zoomModifier) return@onPointerEvent
    // With no changes, dy is 0 and the factor is 1, but onZoom is still called with the clamped
    // zoom.
    val dy = event.changes.firstOrNull()?.scrollDelta?.y ?: 0f
    // Exponential step: scroll down (dy > 0) zooms out, scroll up (dy < 0) zooms in.
    val factor = exp(-dy * 0.04f)
    onZoom((zoom * factor).coerceIn(ZOOM_MIN, ZOOM_MAX))
    // Consume every change of the scroll event.
    event.changes.forEach { it.consume() }
}
