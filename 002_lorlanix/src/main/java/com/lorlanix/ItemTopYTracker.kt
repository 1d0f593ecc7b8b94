/*
 * Records a wall's top y, relative to its parent layout, into the shared map under the wall id
 * each time it is invoked; the drag-end handler reads these tops to find the drop target.
 */
package com.lorlanix

import androidx.compose.ui.layout.positionInParent

internal class ItemTopYTracker(
    private val itemTopY: androidx.compose.runtime.snapshots.SnapshotStateMap<String, Float>,
    private val wallIdStr: String
) : (androidx.compose.ui.layout.LayoutCoordinates) -> Unit {
    override fun invoke(coords: androidx.compose.ui.layout.LayoutCoordinates) {
        itemTopY[wallIdStr] = coords.positionInParent().y
    }
}
