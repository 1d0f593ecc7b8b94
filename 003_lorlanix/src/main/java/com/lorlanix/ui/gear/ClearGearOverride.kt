/*
 * Callback that clears, through the store, the gear override keyed by this item's name.
 */
package com.lorlanix.ui.gear

import com.lorlanix.models.GearItem
import com.lorlanix.models.ProjectStore

internal class ClearGearOverride(private val store: ProjectStore, private val gear: GearItem) :
    () -> Unit {
    override fun invoke() {
        store.clearGearOverride(gear.name)
    }
}
