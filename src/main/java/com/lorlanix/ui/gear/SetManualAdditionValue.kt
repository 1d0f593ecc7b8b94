/*
 * Passes the new integer to updateManualAddition as the second positional argument, keyed by the
 * merged id.
 */
package com.lorlanix.ui.gear

import com.lorlanix.models.ManualAddition
import com.lorlanix.models.ProjectStore

class SetManualAdditionValue(
    private val store: ProjectStore,
    private val merged: ManualAddition,
) : (Int) -> Unit {
    override fun invoke(it: Int) = store.updateManualAddition(merged.id, it)
}
