/*
 * Draws one row of a lazy picker list for the name at a given index, and tapping the row passes
 * that name to the pick callback. The "suggested" tag shows only while the query is blank and the
 * name is in the suggested list. Notes come from the inventory map keyed by name.
 */
package com.lorlanix.ui.inventory

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lorlanix.models.ClientInventory

/** One clickable row of the item picker list: the item name, its notes if any, and a "suggested" tag while the query is blank. */
class PickerItemRow(
    private val items: List<String>,
    private val onPick: (String) -> Unit,
    private val suggested: List<String>,
    private val q: MutableState<String>,
    private val inv: ClientInventory,
) {
    /**
     * Call from a lazy list's item content; an index outside items throws.
     */
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        val n = items[index]
        Row(
            Modifier.fillMaxWidth().clickable { onPick(n) }.padding(horizontal = 4.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Reading q.value here ties the tag to query changes.
            if (q.value.isBlank() && n in suggested) Tag("suggested", MaterialTheme.colorScheme.primary)
            Column(Modifier.weight(1f)) {
                Text(n, style = MaterialTheme.typography.bodySmall)
                // Shows nothing for a missing entry or null or blank notes.
                inv.items[n]?.notes?.takeIf { it.isNotBlank() }?.let { note ->
                    Text(note, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
