/*
 * Passes each profile it receives to gearRulesPanelSave, together with the store and inventory id
 * fixed at construction.
 */
package com.lorlanix.ui.inventory

import com.lorlanix.gear.rules.InventoryProfile
import com.lorlanix.persistence.DesktopInventoryStore

internal class SaveProfile(
    private val invStore: DesktopInventoryStore,
    private val inventoryId: String
) : (InventoryProfile) -> Unit {
    override fun invoke(p1: InventoryProfile) =
        gearRulesPanelSave(invStore, inventoryId, p1)
}
