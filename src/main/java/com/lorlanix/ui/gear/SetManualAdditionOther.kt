package com.lorlanix.ui.gear

import com.lorlanix.models.ManualAddition
import com.lorlanix.models.ProjectStore

class SetManualAdditionOther(
    private val store: ProjectStore,
    private val merged: ManualAddition,
) : (Int) -> Unit {
    /**
     * Sets only the spare of the merged addition, by id.
     */
    override fun invoke(it: Int) = store.updateManualAddition(merged.id, spare = it)
}
