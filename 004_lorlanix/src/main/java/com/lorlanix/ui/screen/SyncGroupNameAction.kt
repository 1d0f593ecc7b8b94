/*
 * Copies an edited group name from a draft state into the store, renaming every wall whose
 * processor group ID matches the representative wall's.
 */
package com.lorlanix.ui.screen

import androidx.compose.runtime.MutableState

import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall

private class SyncGroupNameAction(
    private val groupRep: ScreenWall,
    private val store: ProjectStore,
    private val childNameDraftState: MutableState<String>,
) {
    fun run() {
        // An unchanged draft leaves the store alone, so no new wall list is published.
        if (childNameDraftState.value != groupRep.groupName) {
            // Apply the edited name to every wall in the same processor group
            val gid = groupRep.processorGroupID
            val state = childNameDraftState
            // Builds a new list: walls with the matching ID become renamed copies, and all other
            // walls pass through untouched.
            val walls = store.walls.value.map { w ->
                if (w.processorGroupID == gid)
                    w.copy(groupName = state.value)
                else w
            }
            store.updateWalls(walls)
        }
    }
}
