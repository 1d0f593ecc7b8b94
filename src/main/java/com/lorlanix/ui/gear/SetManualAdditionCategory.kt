/*
 * Applies one chosen category to every listed manual addition, calling updateManualAddition once
 * per id, passing only category.
 */
package com.lorlanix.ui.gear

import com.lorlanix.models.GearItem
import com.lorlanix.models.ManualAddition
import com.lorlanix.models.ProjectStore

class SetManualAdditionCategory(
    private val parts: List<ManualAddition>,
    private val store: ProjectStore,
) : (GearItem.GearCategory) -> Unit {
    override fun invoke(c: GearItem.GearCategory) =
        parts.forEach { store.updateManualAddition(it.id, category = c) }
}
