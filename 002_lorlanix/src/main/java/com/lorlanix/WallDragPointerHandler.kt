/*
 * Wires one wall's pointer input into drag gestures: the start, move, end and cancel handlers
 * share the dragged-id and accumulated-offset states, so the start handler zeroes them, each move
 * adds to the offset, and the end or cancel handler reads and resets them.
 */
package com.lorlanix

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState

internal class WallDragPointerHandler(
    private val wallIdStr: String,
    private val draggingIdDelegate: MutableState<String?>,
    private val dragAccumulatedDelegate: MutableState<Float>,
    private val itemTopY: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Float>,
    private val store: com.lorlanix.models.ProjectStore
) : androidx.compose.ui.input.pointer.PointerInputEventHandler {
    override suspend fun androidx.compose.ui.input.pointer.PointerInputScope.invoke() {

        // A gesture runs the start handler, then any number of move callbacks, then either end or
        // cancel.
        detectDragGestures(
            onDragStart = DragStartListener(wallIdStr, draggingIdDelegate, dragAccumulatedDelegate),
            onDragEnd = DragEndHandler(itemTopY, store, draggingIdDelegate, dragAccumulatedDelegate),
            onDragCancel = DragCancelHandler(draggingIdDelegate, dragAccumulatedDelegate),
            onDrag = DragDeltaHandler(dragAccumulatedDelegate)
        )
    }
}
