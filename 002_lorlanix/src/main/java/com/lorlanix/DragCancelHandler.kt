/*
 * Resets the shared drag state when a drag is cancelled, clearing the dragged wall id and the
 * accumulated offset without reordering anything.
 */
package com.lorlanix

import androidx.compose.runtime.MutableState

internal class DragCancelHandler(
    private val draggingIdDelegate: MutableState<String?>,
    private val dragAccumulatedDelegate: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        draggingIdDelegate.value = null
        dragAccumulatedDelegate.value = 0f
    }
}
