/*
 * Starts a drag for one wall by recording its id as the dragged one and zeroing the accumulated
 * offset, so movement from an earlier drag does not carry over.
 */
package com.lorlanix

import androidx.compose.runtime.MutableState

internal class DragStartListener(
    private val wallIdStr: String,
    private val draggingIdDelegate: MutableState<String?>,
    private val dragAccumulatedDelegate: MutableState<Float>
) : (androidx.compose.ui.geometry.Offset) -> Unit {
    /**
     * The press offset is ignored; only the id matters here.
     */
    override fun invoke(offset: androidx.compose.ui.geometry.Offset) {
        draggingIdDelegate.value = wallIdStr
        dragAccumulatedDelegate.value = 0f
    }
}
