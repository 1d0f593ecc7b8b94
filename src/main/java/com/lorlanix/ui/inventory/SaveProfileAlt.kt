/*
 * Makes the same call as SaveProfile: each profile goes to gearRulesPanelSave with the store and
 * inventory id given at construction.
 */
package com.lorlanix.ui.inventory

import com.lorlanix.gear.rules.InventoryProfile
import com.lorlanix.persistence.DesktopInventoryStore

internal class SaveProfileAlt(
    private val invStore: DesktopInventoryStore,
    private val inventoryId: String
) : (InventoryProfile) -> Unit {
    override fun invoke(p1: InventoryProfile) =
        gearRulesPanelSave(invStore, inventoryId, p1)
}
