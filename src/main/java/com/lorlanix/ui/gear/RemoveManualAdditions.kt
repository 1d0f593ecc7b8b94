/*
 * Removes each listed manual addition from the store, one call per id, in order.
 */
package com.lorlanix.ui.gear

import com.lorlanix.models.ManualAddition
import com.lorlanix.models.ProjectStore

class RemoveManualAdditions(
    private val parts: List<ManualAddition>,
    private val store: ProjectStore,
) : () -> Unit {
    override fun invoke() = parts.forEach { store.removeManualAddition(it.id) }
}
