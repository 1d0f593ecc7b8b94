/*
 * Passes each listed addition's id to store.removeManualAddition in list order; an empty list
 * makes no calls.
 */
package com.lorlanix.ui.gear

import com.lorlanix.models.ManualAddition
import com.lorlanix.models.ProjectStore

internal class RemoveManualAdditions(private val parts: List<ManualAddition>, private val store: ProjectStore) :
    () -> Unit {
    override fun invoke() {
        parts.forEach { store.removeManualAddition(it.id) }
    }
}
