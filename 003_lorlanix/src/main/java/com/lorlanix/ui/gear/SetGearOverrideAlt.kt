/*
 * Forwards a nullable value to the store as this gear item's override ipv, keyed by name.
 */
package com.lorlanix.ui.gear

import com.lorlanix.models.GearItem
import com.lorlanix.models.ProjectStore

internal class SetGearOverrideAlt(private val store: ProjectStore, private val gear: GearItem) :
    (Int?) -> Unit {
    override fun invoke(value: Int?) {
        store.setGearOverride(gear.name, ipv = value)
    }
}
