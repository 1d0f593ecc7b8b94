/*
 * Renders one wall entry of the sidebar's lazy list as a row with a narrow drag handle on the left
 * and a clickable body on the right. The class is built with shared sidebar state: the dragged id
 * and its offset, each row's measured top Y, the multi-selection list and its anchor. invoke reads
 * and writes that state on each composition and gesture. Dragging the handle compares the dragged
 * row's shifted top with the recorded tops of the other rows, asks ProjectStore to reorder, and
 * records one undo step per drag. Clicks on the body toggle, range-select or navigate, and
 * deletion goes through deleteWall, which also clears selection state that points at the removed
 * wall.
 */
package com.lorlanix

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.nav.NavTab

/**
 * Every parameter is a val, and the mutable holders passed in belong to the caller and are shared
 * by all rows, so a change made from one row is seen by every other row. Group counts, group
 * highlighting and the fallback after deletion search walls. Range selection and plain-click
 * navigation search visible instead.
 */
internal class AppSidebarWallItem(
    private val items: List<*>,
    private val walls: List<ScreenWall>,
    private val draggingId: MutableState<String?>,
    private val itemTopY: SnapshotStateMap<String, Float>,
    private val store: ProjectStore,
    private val dragAccumulated: MutableState<Float>,
    private val selectedTab: NavTab,
    private val selectedIds: SnapshotStateList<String>,
    private val visible: List<ScreenWall>,
    private val onSelectWall: (String?) -> Unit,
    private val expertMode: Boolean,
    private val multiSelectActive: Boolean,
    private val selectedWallId: String?,
    private val sidebarFocus: FocusRequester,
    private val selectionAnchor: MutableState<String?>,
) {
    /**
     * Composes the row for position index of items; scope is accepted but not read here.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The caller must only pass indices that hold a ScreenWall, because the unchecked cast
        // throws for any other element type.
        val wall = items[index] as ScreenWall
        val wallIdStr = wall.id.toString()
        // subgroupID takes precedence over processorGroupID; for example, a wall whose subgroup is
        // shared by three walls gets 3 even if it also has a processor group.
        val groupSize = when {
            wall.subgroupID != null -> walls.count { it.subgroupID == wall.subgroupID }
            wall.processorGroupID != null -> walls.count { it.processorGroupID == wall.processorGroupID }
            else -> 1
        }
        // Drives both the row's faint primary tint and the handle glyph's higher alpha.
        val isDragging = draggingId.value == wallIdStr
        Row(
            modifier = Modifier
                .fillMaxWidth()
                // Track each row's top edge for insertion-line positioning.
                .onGloballyPositioned { coords -> itemTopY[wallIdStr] = coords.positionInRoot().y }
                .then(
                    if (isDragging) Modifier.background(MaterialTheme.colorScheme.primary.copy(alpha = 0.08f))
                    else Modifier
                ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Drag-handle strip that drives the reorder gesture.
            Box(
                modifier = Modifier
                    .width(18.dp)
                    .fillMaxHeight()
                    .pointerInput(wallIdStr) {
                        // The first move of a drag records the list as it was, so one Undo
                        // undoes the whole drag.
                        var undoRecorded = false
                        // pointerInput is keyed on wallIdStr, so this gesture block restarts when
                        // the row is reused for a different wall.
                        detectDragGestures(
                            onDragStart = {
                                draggingId.value = wallIdStr
                                dragAccumulated.value = 0f
                                undoRecorded = false
                            },
                            onDrag = { change, dragAmount ->
                                change.consume()
                                dragAccumulated.value += dragAmount.y
                                val draggedBase = itemTopY[wallIdStr] ?: return@detectDragGestures
                                val draggedNow = draggedBase + dragAccumulated.value
                                // Every other row, top-down by its laid-out Y. The dragged
                                // row is left out so its own movement doesn't shift the cut-offs.
                                val rows = itemTopY.entries
                                    .filter { it.key != wallIdStr }
                                    .sortedBy { it.value }
                                // Insertion index: number of rows whose top edge the
                                // dragged row has passed.
                                val insertIdx = rows.count { draggedNow > it.value }
                                val currentIdx = rows.count { draggedBase > it.value }
                                if (insertIdx != currentIdx) {
                                    // pushUndo runs at most once per drag because onDragStart
                                    // resets the flag, so several reorders during one drag share a
                                    // single snapshot.
                                    if (!undoRecorded) store.pushUndo()
                                    undoRecorded = true
                                    // Insert before the row at insertIdx, or move to the end.
                                    val target = rows.getOrNull(insertIdx)?.key
                                    // Example: other rows have tops 0, 80 and 120, and the dragged
                                    // row's top is 40, so currentIdx is 1. After dragging down 50,
                                    // draggedNow is 90, insertIdx is 2 and the target is the row
                                    // at 120. If insertIdx equals rows.size, getOrNull returns
                                    // null and the wall goes to the end.
                                    if (target != null) {
                                        store.reorderWall(wallIdStr, target)
                                    } else {
                                        store.moveWallToEnd(wallIdStr)
                                    }
                                    // Resetting the offset makes the next move measure from the
                                    // row's stored top again, which onGloballyPositioned replaces
                                    // once the row is laid out at its new place. Keeping the old
                                    // offset would count the distance already used for this
                                    // reorder a second time.
                                    dragAccumulated.value = 0f
                                }
                            },
                            onDragEnd = {
                                draggingId.value = null
                                dragAccumulated.value = 0f
                            },
                            onDragCancel = {
                                draggingId.value = null
                                dragAccumulated.value = 0f
                            },
                        )
                    },
                contentAlignment = Alignment.Center,
            ) {
                // The glyph is drawn at 0.35 alpha at rest and 0.8 while this row is being
                // dragged.
                Text(
                    text = "⠿",
                    color = MaterialTheme.colorScheme.onSurfaceVariant.copy(
                        alpha = if (isDragging) 0.8f else 0.35f,
                    ),
                    fontSize = 11.sp,
                )
            }
            // Row body: click and multi-select.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                val sid = wall.subgroupID
                val gid = wall.processorGroupID
                // A grouped row counts as selected when any member of its group is the selected wall.
                val selectedHere = when {
                    // Compares ids as strings because selectedWallId is a String, and the && below
                    // keeps the highlight off unless the screen editor tab is open.
                    sid != null -> walls.any { it.subgroupID == sid && it.id.toString() == selectedWallId }
                    gid != null -> walls.any { it.processorGroupID == gid && it.id.toString() == selectedWallId }
                    else -> wall.id.toString() == selectedWallId
                } && selectedTab == NavTab.SCREEN_EDITOR
                // Membership in the multi-selection list, kept apart from selectedHere, which
                // reflects the single navigated wall.
                val inSelection = selectedIds.contains(wallIdStr)
                // When both flags are true, toggle wins because it is checked first in the when
                // below.
                val onRowClick: (Boolean, Boolean) -> Unit = { toggle, range ->
                    // Hijack sidebar focus so canvas shortcuts deactivate.
                    sidebarFocus.requestFocus()
                    when {
                        // Removing a row leaves the anchor unchanged, so a later range select can
                        // still start from a row that is no longer selected.
                        toggle -> {
                            // Toggle this row. Anchor follows the toggled "on" row.
                            if (wallIdStr in selectedIds) {
                                selectedIds.remove(wallIdStr)
                            } else {
                                selectedIds.add(wallIdStr)
                                selectionAnchor.value = wallIdStr
                            }
                        }
                        // Runs only when toggle is false.
                        range -> {
                            // Range-select from anchor to here.
                            // Anchor stays put; the range is recomputed each time.
                            val anchor = selectionAnchor.value
                            if (anchor == null) {
                                // No anchor yet — just select this one and use it as anchor.
                                selectedIds.clear()
                                selectedIds.add(wallIdStr)
                                selectionAnchor.value = wallIdStr
                            } else {
                                // Both positions come from visible, so the range follows the
                                // sidebar's displayed order, not the store's order.
                                val first = visible.indexOfFirst { it.id.toString() == anchor }
                                val last = visible.indexOfFirst { it.id.toString() == wallIdStr }
                                // indexOfFirst returns -1 when either id is missing from visible,
                                // which sends the click down the single-select path.
                                if (first < 0 || last < 0) {
                                    // Anchor is no longer visible — fall back.
                                    selectedIds.clear()
                                    selectedIds.add(wallIdStr)
                                    selectionAnchor.value = wallIdStr
                                } else {
                                    // Example: anchor at index 5 and click at index 2 give lo 2
                                    // and hi 5, so four walls end up selected whichever direction
                                    // the click went.
                                    val lo = minOf(first, last)
                                    val hi = maxOf(first, last)
                                    selectedIds.clear()
                                    // The list is rebuilt from scratch, so shrinking a range drops
                                    // the rows that fall outside it.
                                    for (i in lo..hi) selectedIds.add(visible[i].id.toString())
                                }
                            }
                        }
                        else -> {
                            // Plain click: clear selection + navigate. A grouped wall
                            // selects the first member of its group.
                            selectedIds.clear()
                            // If no visible wall matches the group, the clicked row's own id is
                            // used.
                            val targetId = when {
                                sid != null -> visible.firstOrNull { it.subgroupID == sid }
                                gid != null -> visible.firstOrNull { it.processorGroupID == gid }
                                else -> null
                            }?.id?.toString() ?: wallIdStr
                            // The anchor becomes the navigated id, which can be the group's first
                            // member, not the row that was clicked.
                            selectionAnchor.value = targetId
                            onSelectWall(targetId)
                        }
                    }
                }
                // Receives the computed group size and selection flags, the click handler, and
                // deleteWall as a function reference.
                SidebarWallRow(
                    wall,
                    groupSize,
                    selectedHere,
                    onRowClick,
                    index,
                    expertMode,
                    inSelection,
                    multiSelectActive,
                    selectedIds,
                    walls,
                    store,
                    ::deleteWall,
                )
            }
        }
    }

    // Removes a wall and drops every selection that still points at it.
    private fun deleteWall(id: String) {
        // The store deletion runs first, and the selection cleanup below runs after it.
        store.deleteWall(id)
        selectedIds.remove(id)
        if (selectionAnchor.value == id) selectionAnchor.value = null
        if (selectedWallId == id) {
            // walls is the list passed in at construction and may still contain the deleted wall,
            // so it is filtered out by id. If no other wall exists, onSelectWall receives null.
            onSelectWall(walls.firstOrNull { it.id.toString() != id }?.id?.toString())
        }
    }
}
