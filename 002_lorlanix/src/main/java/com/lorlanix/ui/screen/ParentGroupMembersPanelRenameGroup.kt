package com.lorlanix.ui.screen

import androidx.compose.runtime.MutableState
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall

// Rename this group: update every member's groupName to the draft value.
// No-op when the draft already matches the stored name.
private class ParentGroupMembersPanelRenameGroup(
    private val groupRep: ScreenWall,
    private val store: ProjectStore,
    private val childNameDraft: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // An unchanged name skips the store write entirely.
        if (childNameDraft.value != groupRep.groupName) {
            val gid = groupRep.processorGroupID
            // Walls sharing processorGroupID all take the draft name; other walls pass through
            // unchanged.
            store.updateWalls(store.walls.value.map { w ->
                if (w.processorGroupID == gid) w.copy(groupName = childNameDraft.value) else w
            })
        }
    }
}
