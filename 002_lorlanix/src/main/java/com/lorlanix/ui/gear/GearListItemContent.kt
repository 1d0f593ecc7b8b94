/*
 * Renders one row of a lazy gear list by reading the entry at the given index as a manual addition
 * paired with its parts and passing it to ManualAdditionRow. Along with the entry it passes
 * inventory state, a row number, a unit label or screen count, the note from the overrides and
 * callbacks built from the store. The fields are captured when the instance is built, and each
 * call reads only the entry at its index. Callbacks are remembered against the store and the
 * addition or parts list, so they are rebuilt only when those keys change.
 */
package com.lorlanix.ui.gear

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import com.lorlanix.models.ClientInventory
import com.lorlanix.models.GearOverride
import com.lorlanix.models.ManualAddition
import com.lorlanix.models.ProjectStore
import kotlin.ranges.coerceAtLeast

internal class GearListItemContent(
    private val items: List<*>,
    private val store: ProjectStore,
    private val activeInventory: ClientInventory?,
    private val baseIdx: Int,
    private val unitLabels: Map<String, String>,
    private val overrides: State<Map<String, GearOverride>>,
    private val itemColumnWidth: MutableState<Dp>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        var changed = changed
        // When the caller has not said whether itemScope changed, the composer is asked and bit 4
        // (changed) or bit 2 (unchanged) is set.
        if ((changed and 0x6) == 0) {
            changed = changed or if (composer.changed(itemScope)) 4 else 2
        }
        // The index is checked the same way and marked with 0x20 (changed) or 0x10 (unchanged).
        if ((changed and 0x30) == 0) {
            changed = changed or if (composer.changed(index)) 0x20 else 0x10
        }
        // The row is skipped only when the masked bits equal 0x92. For example, changed 0x14 masks
        // to 0x10, so the row is composed.
        if (composer.shouldExecute((changed and 0x93) != 0x92, changed and 0x1)) {
            // An entry that is not a Pair throws ClassCastException here.
            val (ma, parts) = items[index] as Pair<ManualAddition, List<ManualAddition>>
            // A single part gets its unit label and select and remove actions. A group gets a
            // screen count and null for both actions, and a count of 0 is raised to 1, giving "1
            // screens".
            val single = parts.size == 1
            val onPartsChange: () -> Unit = remember(parts, store) {
                PartsChangeAction(parts, store)
            }
            ManualAdditionRow(
                ma,
                onPartsChange,
                activeInventory != null,
                activeInventory,
                baseIdx + index,
                if (single) unitLabels[ma.screenUnitID]
                else {
                    // Grouped rows show how many parts are tied to a screen.
                    val cnt = parts.count { it.screenUnitID != null }
                    "${cnt.coerceAtLeast(1)} screens"
                },
                if (single) {
                    remember(store, ma) { SelectAction(store, ma) }
                } else null,
                if (single) {
                    remember(store, ma) { RemoveAction(store, ma) }
                } else null,
                overrides.value[ma.itemName]?.userNote ?: "",
                remember(store, ma) { NoteAction(store, ma) },
                remember(parts, store) { PartsUpdateAction(parts, store) },
                itemColumnWidth.value,
                composer,
                ManualAddition.`$stable` or (ClientInventory.`$stable` shl 9),
                0,
                0,
            )
        } else {
            // Skipping leaves the previously composed row in place.
            composer.skipToGroupEnd()
        }
    }
}
