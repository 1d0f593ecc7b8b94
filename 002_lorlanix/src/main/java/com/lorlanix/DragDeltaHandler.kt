/*
 * Adds the vertical part of each drag movement to the shared accumulated offset, which the
 * drag-end handler later turns into a drop target; horizontal movement is ignored.
 */
package com.lorlanix

import androidx.compose.runtime.MutableState

internal class DragDeltaHandler(
    private val dragAccumulatedDelegate: MutableState<Float>
) : (androidx.compose.ui.input.pointer.PointerInputChange, androidx.compose.ui.geometry.Offset) -> Unit {
    override fun invoke(change: androidx.compose.ui.input.pointer.PointerInputChange, delta: androidx.compose.ui.geometry.Offset) {
        dragAccumulatedDelegate.value = dragAccumulatedDelegate.value + delta.y
    }
}
