/*
 * Stores a note for the merged addition, keyed by its item name rather than its id.
 */
package com.lorlanix.ui.gear

import com.lorlanix.models.ManualAddition
import com.lorlanix.models.ProjectStore

class SetManualAdditionNote(
    private val store: ProjectStore,
    private val merged: ManualAddition,
) : (String) -> Unit {
    override fun invoke(it: String) = store.setGearItemNote(merged.itemName, it)
}
