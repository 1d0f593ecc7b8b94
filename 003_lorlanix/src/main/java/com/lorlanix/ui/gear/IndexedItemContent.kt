/*
 * Renders one lazy-list row for a gear item, looking up its override by name in the observed map
 * and handing GearRow store-bound callbacks to set count, set ipv and reset it.
 */
package com.lorlanix.ui.gear

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.lorlanix.models.ClientInventory
import com.lorlanix.models.GearItem
import com.lorlanix.models.GearOverride
import com.lorlanix.models.ProjectStore

internal class IndexedItemContent(
    private val items: List<Any?>,
    private val store: ProjectStore,
    private val activeInventory: ClientInventory,
    private val baseIdx: Int,
    private val overrides: State<Map<String, GearOverride>>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index] as GearItem
        val override = overrides.value[item.name]
        // Keyed on store and item, so each callback is recreated only when one of them changes.
        val onBusChange = remember(store, item) {
            SetGearOverrideValue(store, item)
        }
        val onCoreChange = remember(store, item) {
            SetGearOverrideAlt(store, item)
        }
        val inventory = activeInventory
        // Shadows the parameter, so baseIdx 5 and list index 2 give GearRow index 7.
        val index = baseIdx + index
        val onReset = remember(store, item) { ClearGearOverride(store, item) }
        GearRow(
            item = item,
            override = override,
            onBusChange = onBusChange,
            onCoreChange = onCoreChange,
            inventory = inventory,
            index = index,
            onReset = onReset
        )
    }
}
