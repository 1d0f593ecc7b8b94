/*
 * Finishes a wall drag by turning the accumulated vertical offset into a drop target, asking the
 * store to reorder, and then clearing the shared drag state.
 */
package com.lorlanix

import androidx.compose.runtime.MutableState
import kotlin.math.abs

internal class DragEndHandler(
    private val itemTopY: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Float>,
    private val store: com.lorlanix.models.ProjectStore,
    private val draggingIdDelegate: MutableState<String?>,
    private val dragAccumulatedDelegate: MutableState<Float>
) : () -> Unit {
    override fun invoke() {
        val fromId = draggingIdDelegate.value
        // With no dragged id or no net movement, reordering is skipped, but the reset below still
        // runs.
        if (fromId != null && dragAccumulatedDelegate.value != 0f) {
            // If no top was recorded for the dragged wall, its top counts as 0.
            val fromY = itemTopY[fromId] ?: 0f
            // Example: a top of 100 and an offset of -60 give 40; with tops at 0, 50 and 100, the
            // wall at 50 is nearest, at a distance of 10.
            val targetY = fromY + dragAccumulatedDelegate.value

            // Drop onto the wall whose top lies closest to the dragged position; if that is the dragged wall itself, nothing moves
            val targetId = itemTopY.entries
                .minByOrNull { abs(it.value - targetY) }
                ?.key
                ?.takeIf { it != fromId }
            
            targetId?.let { targetId ->
                store.reorderWalls(fromId, targetId)
            }
        }
        draggingIdDelegate.value = null
        dragAccumulatedDelegate.value = 0f
    }
}
