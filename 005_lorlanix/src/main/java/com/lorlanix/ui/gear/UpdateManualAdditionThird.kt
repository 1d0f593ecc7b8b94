/*
 * Writes the given value as the thirds count of the captured manual addition, which the store
 * finds by its id.
 */
package com.lorlanix.ui.gear

import com.lorlanix.models.ManualAddition
import com.lorlanix.models.ProjectStore

internal class UpdateManualAdditionThird(
    private val store: ProjectStore,
    private val merged: ManualAddition,
) : (Int) -> Unit {

    override fun invoke(p0: Int) {
        store.updateManualAddition(merged.id, thirds = p0)
    }
}
