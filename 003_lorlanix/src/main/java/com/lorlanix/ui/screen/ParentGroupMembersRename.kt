package com.lorlanix.ui.screen

import androidx.compose.runtime.MutableState
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall

/**
 * Writes a changed group name through to every wall that shares the
 * group's processor group ID.
 */
private fun renameGroupMembers(
    groupRep: ScreenWall,
    store: ProjectStore,
    childNameDraft: MutableState<String>,
) {
    // An unchanged draft skips the store write.
    if (childNameDraft.value != groupRep.groupName) {
        val gid = groupRep.processorGroupID
        // A null group ID also renames every wall whose ID is null.
        val walls = store.walls.value.map { w ->
            if (w.processorGroupID == gid) w.copy(groupName = childNameDraft.value) else w
        }
        store.updateWalls(walls)
    }
}
