/*
 * Renders one gear row of a lazy list. It looks up the item at the index and reads its override
 * and the shared column width from Compose state. It then builds store-bound callbacks for
 * quantity, spare, clearing, note and description, and passes everything to GearRow with an index
 * offset by baseIdx.
 */
package com.lorlanix.ui.gear

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import com.lorlanix.models.ClientInventory
import com.lorlanix.models.GearItem
import com.lorlanix.models.GearOverride
import com.lorlanix.models.ProjectStore

class GearItemsContent(
    private val items: List<Any?>,
    private val store: ProjectStore,
    private val activeInventory: ClientInventory?,
    private val baseIdx: Int,
    private val overridesDelegate: State<Map<String, GearOverride>>,
    private val itemColumnWidthDelegate: MutableState<Dp>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Each entry reached here must be a GearItem; any other value, including null, throws
        // ClassCastException.
        val item = items[index] as GearItem
                        // Reading state here recomposes the row when overrides change; a missing
                        // key gives null.
                        val override = overridesDelegate.value[item.key]
                        // Keyed on store and item, so callbacks keep their identity until either
                        // changes.
                        val onQtyOverride = remember(store, item) {
                            { newQty: Int? -> store.setGearOverride(item.key, newQty) }
                        }
                        val onSpareOverride = remember(store, item) {
                            { newSpare: Int? -> store.setGearOverride(item.key, spare = newSpare) }
                        }
                        val onClearOverride = remember(store, item) { { store.clearGearOverride(item.key) } }
                        val onSetNote = remember(store, item) { { text: String -> store.setGearItemNote(item.key, text) } }
                        val onSetDescription = remember(store, item) { { text: String? -> store.setGearItemDescription(item.key, text) } }
                        // With baseIdx 10, entry index 2 is passed as 12.
                        GearRow(
                            item = item,
                            override = override,
                            onQtyOverride = onQtyOverride,
                            onSpareOverride = onSpareOverride,
                            activeInventory = activeInventory,
                            index = baseIdx + index,
                            onClearOverride = onClearOverride,
                            onSetNote = onSetNote,
                            onSetDescription = onSetDescription,
                            itemColumnWidth = itemColumnWidthDelegate.value,
                        )
                    }
}
