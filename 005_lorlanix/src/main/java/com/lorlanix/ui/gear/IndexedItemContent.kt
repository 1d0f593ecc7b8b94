/*
 * Renders one lazy-list row. The entry at the given index is cast to GearItem, its override is
 * looked up by item name, and GearRow receives callbacks that write overrides, fill counts, notes
 * and clearing back to the ProjectStore under that same name.
 */
package com.lorlanix.ui.gear

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import com.lorlanix.models.ClientInventory
import com.lorlanix.models.GearItem
import com.lorlanix.models.GearOverride
import com.lorlanix.models.ProjectStore

internal class IndexedItemContent(
    private val items: List<Any?>,
    private val store: ProjectStore,
    private val activeInventory: ClientInventory,
    private val baseIdx: Int,
    private val overrides: State<Map<String, GearOverride>>,
    private val itemColumnWidth: MutableState<Dp>,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(p1: LazyItemScope, p2: Int) {
        // Throws ClassCastException if the entry at this index is not a GearItem.
        val gear = items[p2] as GearItem
        // Reading State.value here makes this row recompose when the override map changes; a name
        // with no entry gives null.
        val gearOverride = overrides.value[gear.name]
        // The global row index adds the local index to baseIdx, so baseIdx 10 and index 3 give 13.
        GearRow(
            gear = gear,
            override = gearOverride,
            onOverrideChange = { store.setGearOverride(gear.name, it) },
            onOverrideFillChange = { store.setGearOverride(gear.name, filledCount = it) },
            inventory = activeInventory,
            globalRowIndex = baseIdx + p2,
            onClearOverride = { store.clearGearOverride(gear.name) },
            onNote = { store.setGearItemNote(gear.name, it) },
            itemColumnWidth = itemColumnWidth.value,
        )
    }
}
