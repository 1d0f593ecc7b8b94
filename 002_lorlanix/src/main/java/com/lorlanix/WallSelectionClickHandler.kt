/*
 * Applies a click on one wall row to the multi-selection after moving focus to the sidebar,
 * choosing a range, toggle or single selection from the modifier keys.
 */
package com.lorlanix

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.lorlanix.models.ScreenWall

internal class WallSelectionClickHandler(
    private val sidebarFocus: FocusRequester,
    private val visible: List<com.lorlanix.models.ScreenWall>,
    private val selectedIds: androidx.compose.runtime.snapshots.SnapshotStateList<String>,
    private val wallIdStr: String,
    private val onSelectWall: (ScreenWall) -> Unit,
    private val wall: ScreenWall,
    private val selectionAnchorDelegate: MutableState<String?>
) : (Boolean, Boolean) -> Unit {
    override fun invoke(ctrlOrMeta: Boolean, shift: Boolean) { sidebarFocus.requestFocus()
        // Shift with an anchor replaces the selection with the run of visible walls between the
        // anchor and the clicked wall, and the anchor stays put so later shift clicks extend from
        // it; without an anchor, shift falls through to the branches below.
        if (shift && selectionAnchorDelegate.value != null) {
            val anchorIdx = visible.indexOfFirst { it.id.toString() == selectionAnchorDelegate.value }
            val targetIdx = visible.indexOfFirst { it.id.toString() == wallIdStr }
            // If either wall is missing from the visible list, the selection is left unchanged.
            if (anchorIdx >= 0 && targetIdx >= 0) {
                // Example: an anchor at index 4 and a click at index 1 give the range 1..4, which
                // selects four walls.
                val range = minOf(anchorIdx, targetIdx)..maxOf(anchorIdx, targetIdx)
                selectedIds.clear()
                range.forEach { selectedIds.add(visible[it].id.toString()) }
            }
        } else if (ctrlOrMeta) {
            if (selectedIds.contains(wallIdStr)) {
                selectedIds.remove(wallIdStr)
            } else {
                selectedIds.add(wallIdStr)
            }
            selectionAnchorDelegate.value = wallIdStr
        } else {
            // A plain click selects just this wall, makes it the anchor and reports it through
            // onSelectWall.
            selectedIds.clear()
            selectedIds.add(wallIdStr)
            selectionAnchorDelegate.value = wallIdStr
            onSelectWall(wall)
        }
    }
}
