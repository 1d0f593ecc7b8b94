/*
 * Renders one manual-addition row of a lazy list. The remove action deletes the addition from the
 * store by its id. Alternate quantities show only when an inventory is active.
 */
package com.lorlanix.ui.gear

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.lorlanix.models.ClientInventory
import com.lorlanix.models.ManualAddition
import com.lorlanix.models.ProjectStore

private class ManualItemsContent(private val items: List<Any>, private val store: ProjectStore, private val activeInventory: ClientInventory?, private val baseIdx: Int) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException if the item at this index is not a ManualAddition.
        val add = items[index] as ManualAddition
        ManualAdditionRow(
            m = add,
            onRemove = { store.removeManualAddition(add.id) },
            showAlt = activeInventory != null,
            activeInventory = activeInventory,
            rowIndex = baseIdx + index,
        )
    }
}
