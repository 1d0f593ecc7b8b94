/*
 * Turns scroll-wheel events into a zoom factor only while Cmd or Ctrl is held. It listens in the
 * Initial pass, so it handles each scroll before child handlers see it.
 */
package com.lorlanix.ui.tools

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import kotlin.math.pow

// Cmd/Ctrl + scroll reports a zoom factor; every scroll event is consumed either way.
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.chartScrollZoom(onZoom: (Float) -> Unit): Modifier =
    onPointerEvent(PointerEventType.Scroll, PointerEventPass.Initial) { event ->
        val keyboardModifiers = event.keyboardModifiers
        val zoomIntent = keyboardModifiers.isMetaPressed || keyboardModifiers.isCtrlPressed
        if (zoomIntent) {
            // Sums the vertical deltas of every pointer change in the event into one total.
            val dy = event.changes.fold(0f) { acc, change ->
                acc + change.scrollDelta.y
            }
            // The factor is 0.88 raised to the total delta, so dy = 1 gives 0.88 and dy = -1 gives
            // about 1.136.
            if (dy != 0f) onZoom(0.88f.pow(dy))
        }
        // Consuming in the Initial pass marks these changes as consumed for any later handler.
        event.changes.forEach { it.consume() }
    }
