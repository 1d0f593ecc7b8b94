/*
 * Saves the given text as a note keyed by the captured addition's item name, not by its id.
 */
package com.lorlanix.ui.gear

import com.lorlanix.models.ManualAddition
import com.lorlanix.models.ProjectStore

internal class SetManualAdditionNote(
    private val store: ProjectStore,
    private val merged: ManualAddition,
) : (String) -> Unit {

    override fun invoke(p0: String) {
        store.setGearItemNote(merged.itemName, p0)
    }
}
