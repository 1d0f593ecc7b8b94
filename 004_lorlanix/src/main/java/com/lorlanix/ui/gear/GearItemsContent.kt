/*
 * Renders one gear row of a lazy list. It takes the item at the given index and looks up its
 * override in the shared override map by gear name, where a missing entry gives null. Quantity
 * edits go back to the store under that name.
 */
package com.lorlanix.ui.gear

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import com.lorlanix.models.ClientInventory
import com.lorlanix.models.GearItem
import com.lorlanix.models.GearOverride
import com.lorlanix.models.ProjectStore

private class GearItemsContent(private val items: List<Any>, private val store: ProjectStore, private val activeInventory: ClientInventory?, private val baseIdx: Int, private val overridesDelegate: State<Map<String, GearOverride>>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item at this index is not a GearItem.
        val gear = items[index] as GearItem
        val overrides by overridesDelegate
        val override = overrides[gear.name]
        // rowIndex is offset by baseIdx, so baseIdx 4 and index 2 give row 6.
        GearRow(
            g = gear,
            ov = override,
            onQty = { q -> store.setGearOverride(gear.name, qty = q) },
            onQtyAlt = { q -> store.setGearOverride(gear.name, qtyAlt = q) },
            activeInventory = activeInventory,
            rowIndex = baseIdx + index,
        )
    }
}
