/*
 * Removes every captured manual addition from the store by its id, one call per entry; an empty
 * list does nothing.
 */
package com.lorlanix.ui.gear

import com.lorlanix.models.ManualAddition
import com.lorlanix.models.ProjectStore

internal class RemoveAllManualAdditions(
    private val parts: List<ManualAddition>,
    private val store: ProjectStore,
) : () -> Unit {

    override fun invoke() {
        parts.forEach { store.removeManualAddition(it.id) }
    }
}
