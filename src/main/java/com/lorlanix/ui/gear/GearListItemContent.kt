package com.lorlanix.ui.gear

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.Dp
import com.lorlanix.models.ClientInventory
import com.lorlanix.models.GearOverride
import com.lorlanix.models.ManualAddition
import com.lorlanix.models.ProjectStore

/// One LazyColumn item: a merged manual addition together with the parts it
/// groups, rendered through the shared row body.
class GearListItemContent(
    private val items: List<Pair<ManualAddition, List<ManualAddition>>>,
    private val store: ProjectStore,
    private val activeInventory: ClientInventory?,
    private val baseIdx: Int,
    private val unitLabels: Map<String, String>,
    private val overridesDelegate: State<Map<String, GearOverride>>,
    private val itemColumnWidthDelegate: MutableState<Dp>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (addition, parts) = items[index]
        // Exactly one part counts as standalone; an empty parts list takes the group branch.
        val isStandalone = parts.size == 1
        // Reading these values during composition recomposes this item whenever either state
        // changes.
        val overrides = overridesDelegate.value
        val itemColumnWidth = itemColumnWidthDelegate.value
        /// Action applied to all parts of the item at once.
        val clearAction = remember(parts, store) { RemoveManualAdditions(parts, store) }
        val inInventory = activeInventory != null
        val inventory = activeInventory
        // Absolute position across the whole list, e.g. baseIdx 10 and index 3 give 13.
        val idx = baseIdx + index
        /// Source line. A standalone item shows its own screen label; a group
        /// shows how many of its parts are placed on a screen (at least one).
        val source = if (isStandalone) {
            // Null when the unit ID is missing from unitLabels.
            unitLabels[addition.screenUnitID]
        } else {
            // E.g. three parts with two on screens give "2 screens"; none on screens still gives
            // "1 screens".
            val screenCount = parts.count { it.screenUnitID != null }.coerceAtLeast(1)
            "$screenCount screens"
        }
        /// The first two actions only exist for a standalone item; a group
        /// passes null for both.
        val onQtyChange = if (isStandalone) {
            // Keyed on store and addition, so the action is rebuilt when the addition changes.
            remember(store, addition) { SetManualAdditionValue(store, addition) }
        } else {
            null
        }
        val onSpareChange = if (isStandalone) {
            remember(store, addition) { SetManualAdditionOther(store, addition) }
        } else {
            null
        }
        val ov = overrides[addition.itemName]
        // A missing override or a null note both give an empty note.
        val note = ov?.userNote ?: ""
        val onNoteChange = remember(store, addition) { SetManualAdditionNote(store, addition) }
        /// Category change applied to all parts of the item at once.
        val categoryAction = remember(parts, store) { SetManualAdditionCategory(parts, store) }

        ManualAdditionRow(
            addition = addition,
            clearAction = clearAction,
            inInventory = inInventory,
            inventory = inventory,
            idx = idx,
            source = source,
            onQtyChange = onQtyChange,
            onSpareChange = onSpareChange,
            note = note,
            onNoteChange = onNoteChange,
            itemColumnWidth = itemColumnWidth,
            categoryAction = categoryAction,
        )
    }
}
