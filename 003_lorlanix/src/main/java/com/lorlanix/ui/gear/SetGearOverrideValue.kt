/*
 * Forwards a nullable value to the store as this gear item's override count, keyed by name.
 */
package com.lorlanix.ui.gear

import com.lorlanix.models.GearItem
import com.lorlanix.models.ProjectStore

internal class SetGearOverrideValue(private val store: ProjectStore, private val gear: GearItem) :
    (Int?) -> Unit {
    override fun invoke(value: Int?) {
        store.setGearOverride(gear.name, count = value)
    }
}
