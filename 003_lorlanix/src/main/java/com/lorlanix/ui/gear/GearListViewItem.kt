/*
 * Renders one row of the gear list, where each entry pairs a representative ManualAddition with
 * its group of members. The row number is offset by baseIdx. Groups with one member get remove and
 * move actions and a unit label. Merged groups get neither and show a screen count instead.
 */
package com.lorlanix.ui.gear

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.lorlanix.models.ClientInventory
import com.lorlanix.models.ManualAddition
import com.lorlanix.models.ProjectStore

/**
 * A single ManualAddition row in the gear list.
 */
internal class GearListViewItem(
    private val items: List<Pair<ManualAddition, List<ManualAddition>>>,
    private val store: ProjectStore,
    private val activeInventory: ClientInventory?,
    private val baseIdx: Int,
    private val unitLabels: Map<String, String>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val (rep, members) = items[index]
        val isSingle = members.size == 1
        val add = rep
        // Keyed on members and store, so the merged action is rebuilt only when either one
        // changes.
        val action = remember(members, store) { MergedAdditionAction(members, store) }
        // For merged groups, only members with a non-null screenUnitID are counted, with a minimum
        // of 1. For example, three members with two assigned show "2 screens".
        ManualAdditionRow(
            addition = add,
            action = action,
            inClient = activeInventory != null,
            activeInventory = activeInventory,
            numberOffset = baseIdx + index,
            connectedTo = if (isSingle) unitLabels[rep.screenUnitID] else "${members.count { it.screenUnitID != null }.coerceAtLeast(1)} screens",
            onRemove = if (isSingle) remember(store, rep) { SingleAdditionAction(store, rep) } else null,
            onMove = if (isSingle) remember(store, rep) { SingleAdditionMoveAction(store, rep) } else null,
        )
    }
}
