/*
 * Forwards an edited int to the store as the ipv of the manual addition with merged's id.
 */
package com.lorlanix.ui.gear

import com.lorlanix.models.ManualAddition
import com.lorlanix.models.ProjectStore

internal class UpdateManualAdditionAlt(private val store: ProjectStore, private val merged: ManualAddition) :
    (Int) -> Unit {
    override fun invoke(v: Int) {
        store.updateManualAddition(merged.id, ipv = v)
    }
}
