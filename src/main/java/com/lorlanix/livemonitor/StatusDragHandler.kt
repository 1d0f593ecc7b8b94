/*
 * Turns vertical drags into a height kept in the shared MutableState, always clamped between
 * minLog and maxLog.
 */
package com.lorlanix.livemonitor

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp

internal class StatusDragHandler(
    private val minLog: Dp,
    private val maxLog: Dp,
    private val logHeightState: MutableState<Dp>,
) : PointerInputEventHandler {
    private var logHeight: Dp by logHeightState

    override suspend fun PointerInputScope.invoke() {
        detectDragGestures { change, drag ->
            change.consume()
            // The stored value is clamped first in case it was set outside the range elsewhere.
            val current = logHeight.coerceIn(minLog, maxLog)
            // Dragging up gives a negative y, which grows the height: 100.dp minus a 20 px upward
            // drag at density 1 gives 120.dp, capped at maxLog.
            logHeight = (current - drag.y.toDp()).coerceIn(minLog, maxLog)
        }
    }
}
