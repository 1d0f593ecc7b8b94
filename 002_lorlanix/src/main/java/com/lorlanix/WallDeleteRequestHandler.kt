/*
 * Adapts a delete request to performDelete, passing the requested id set together with the
 * selection state captured at construction: the selected wall id, the wall list, the store, the
 * selection callback, the selected ids and the anchor.
 */
package com.lorlanix

import androidx.compose.runtime.MutableState
import com.lorlanix.models.ScreenWall

internal class WallDeleteRequestHandler(
    private val selectedWallId: String,
    private val walls: List<com.lorlanix.models.ScreenWall>,
    private val store: com.lorlanix.models.ProjectStore,
    private val onSelectWall: (ScreenWall) -> Unit,
    private val selectedIds: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    private val selectionAnchorDelegate: MutableState<String?>
) : (Set<java.util.UUID>) -> Unit {
    override fun invoke(ids: Set<java.util.UUID>) {
        performDelete(selectedWallId, walls, store, onSelectWall, selectedIds, selectionAnchorDelegate, ids)
    }
}
