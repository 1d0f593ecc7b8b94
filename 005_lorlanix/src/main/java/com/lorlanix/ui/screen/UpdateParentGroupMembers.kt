package com.lorlanix.ui.screen

import androidx.compose.runtime.MutableState
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall

/// Keep all walls of the group in sync with `childNameDraft` once it differs
/// from the group's current name.
private suspend fun updateParentGroupMembers(groupRep: ScreenWall, store: ProjectStore, childNameDraft: MutableState<String>) {
    // An unchanged name skips the store update.
    if (childNameDraft.value != groupRep.groupName) {
        val gid = groupRep.processorGroupID
        store.updateWalls(
            store.walls.value.map { w ->
                if (w.processorGroupID == gid) w.copy(groupName = childNameDraft.value) else w
            }
        )
    }
}
