/*
 * Renders a sheet for choosing items from inventories and staging them, with quantities, before
 * they are added to the project held by `store`. The user first ticks inventories in a checklist.
 * The selected inventories' items, minus any already present in `tokenStore.items` for the same
 * inventory, are filtered by the search text and listed. Tapping a listed item stages it in
 * `pendingItems`, where its quantity can be edited or the row removed. The footer's Add button
 * hands the staged list to `confirmAdd`. Three remembered states hold all of this, and helper
 * functions read and write them: the inventory selection, the search text and the pending list.
 */
package com.lorlanix.ui.inventory

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorlanix.models.ProjectStore
import com.lorlanix.ui.components.FixedOutlinedTextField
import com.lorlanix.ui.components.rememberShiftDeleteFix

/**
 * Takes no result back: staging happens in local state, and only the footer's Cancel or Add calls
 * out through `onDismiss`/`confirmAdd`.
 */
@Composable
fun AddInventoryItemsSheet(
    onDismiss: () -> Unit,
    store: ProjectStore,
) {
    val tokenStore = store.inventoryTokens
    // Wrapped in `remember` with no key, so the inventory store read on first composition is the
    // one used for every later recomposition of this sheet.
    val invStore   = remember { tokenStore.inventoryStore }

    // ── Inventory selection ───────────────────────────────────────────────────
    val selectedClientIDs = remember(store, invStore.inventories) {
        // The selection is rebuilt from `restoreSelectedClientIDs(store.id)` whenever `store` or
        // the inventories list changes. Otherwise the user's toggles survive recomposition.
        mutableStateOf(invStore.restoreSelectedClientIDs(store.id))
    }

    // ── Search ────────────────────────────────────────────────────────────────
    val searchText = remember { mutableStateOf("") }

    // ── Pending items (staged before Add) ─────────────────────────────────────
    val pendingItems = remember { mutableStateOf(emptyList<PendingItem>()) }

    // True only for two or more selected inventories; it decides whether item rows also show which
    // inventory they come from.
    val multipleSelected = selectedIdsOf(selectedClientIDs).size > 1

    // Each entry is (inventory id, item name, stock). The list is recomputed when the selection,
    // the search text or the inventories change.
    val searchResults: List<Triple<String, String, Int>> =
        remember(selectedIdsOf(selectedClientIDs), searchTextOf(searchText), invStore.inventories) {
            // Items are excluded per inventory, not by name alone. Example: if "Bolt" is already a
            // token for inventory A but not B, and both A (stock 5) and B (stock 3) are selected,
            // A's Bolt is dropped and B's survives, giving (B, Bolt, 3). If neither has it as a
            // token, `distinctBy` keeps A's entry with 5 because A comes first. The final list is
            // sorted by name.
            invStore.inventories
                .filter { it.id in selectedIdsOf(selectedClientIDs) }
                .flatMap { inv ->
                    inv.items
                        .filter { item -> tokenStore.items.none { it.clientID == inv.id && it.name == item.name } }
                        .filter { item ->
                            searchTextOf(searchText).isBlank() ||
                                item.name.contains(searchTextOf(searchText), ignoreCase = true)
                        }
                        .map { Triple(inv.id, it.name, it.stock) }
                }
                .distinctBy { (_, name, _) -> name }   // one entry per item name, keep first inventory's count
                .sortedBy { it.second }
        }

    // The header and footer sit outside the scrolling body, which is capped at 600dp, so Cancel
    // and Add stay visible however long the staged list grows.
    Column(modifier = Modifier.fillMaxWidth()) {

        // ── Header row ───────────────────────────────────────────────────────
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Add Inventory Items",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // Opens the store's import dialog; remembering the lambda per `invStore` keeps the
            // same instance across recompositions.
            TextButton(
                onClick = remember(invStore) { {
                    invStore.showImportDialog()
                } },
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
            ) {
                Icon(
                    Icons.Default.Upload,
                    contentDescription = "Import",
                    modifier = Modifier.size(14.dp),
                    tint = MaterialTheme.colorScheme.onSurface,
                )
            }
        }

        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))

        // ── Scrollable body ───────────────────────────────────────────────────
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 600.dp)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {

            // ── Inventory checklist ───────────────────────────────────────────
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The checklist shows every inventory in the store, selected or not, so the user
                // can toggle any of them.
                SectionLabel("INVENTORIES")
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.3f), RoundedCornerShape(8.dp))
                ) {
                    // `idx` is kept only to decide where dividers go.
                    invStore.inventories.forEachIndexed { idx, inv ->
                        val isSelected = inv.id in selectedIdsOf(selectedClientIDs)
                        // Selected rows get a faint primary tint, and their names use `onSurface`
                        // instead of `onSurfaceVariant`.
                        val rowBackground = if (isSelected)
                            MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.2f)
                        else
                            MaterialTheme.colorScheme.surface
                        // Keyed on `isSelected` so the lambda passes the current checked state to
                        // `toggleSelection`, together with the selection state it updates.
                        val onToggle = remember(isSelected, inv, invStore) { {
                            toggleSelection(isSelected, inv, invStore, selectedClientIDs)
                        } }
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(rowBackground)
                                .clickable(onClick = onToggle)
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // With `onCheckedChange = null` the checkbox only displays state; the
                            // row's `clickable` does the toggling, so a tap anywhere on the row
                            // toggles exactly once.
                            Checkbox(
                                checked = isSelected,
                                onCheckedChange = null,
                                modifier = Modifier.size(18.dp),
                            )
                            Text(
                                inv.displayName,
                                color = if (isSelected) MaterialTheme.colorScheme.onSurface
                                        else MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                        // Dividers go only between rows: three inventories give two dividers and
                        // none after the last.
                        if (idx < invStore.inventories.size - 1) {
                            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f))
                        }
                    }
                }
            }

            // ── Empty state ───────────────────────────────────────────────────
            if (selectedIdsOf(selectedClientIDs).isEmpty()) return@Column

            // ── Search bar ────────────────────────────────────────────────────
            val bodySmall = MaterialTheme.typography.bodySmall
            // The trailing icon exists only while there is search text; with an empty field the
            // parameter is null and nothing is drawn.
            val trailingIcon: (@Composable () -> Unit)? = if (searchTextOf(searchText).isNotEmpty()) {
                { searchTrailingIcon(searchText) }
            } else null
            // No keys are needed, because `searchText` is the same remembered state object for the
            // sheet's lifetime.
            val onSearchChange = remember { { value: String ->
                onSearchTextChange(searchText, value)
            } }
            // Typing updates `searchText` through `onSearchTextChange`, which changes a key of
            // `searchResults` and so triggers re-filtering.
            FixedOutlinedTextField(
                value = searchTextOf(searchText),
                onValueChange = onSearchChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Search items..") },
                singleLine = true,
                textStyle = bodySmall,
                trailingIcon = trailingIcon,
            )

            // ── Available items list ──────────────────────────────────────────
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                SectionLabel("INVENTORY ITEMS")
                // The results area has a fixed 200dp height, which gives the inner scrolling
                // column a bounded size inside the outer scrolling body.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(200.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.3f), RoundedCornerShape(8.dp))
                ) {
                    // With an empty search, an empty list reads "All items already added". This
                    // also covers selected inventories that have no items. With search text it
                    // reads "No matches".
                    if (searchResults.isEmpty()) {
                        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            Text(
                                if (searchTextOf(searchText).isEmpty()) "All items already added" else "No matches",
                                color = MaterialTheme.colorScheme.tertiary,
                                style = bodySmall,
                            )
                        }
                    } else {
                        // Shared by the column and the scrollbar below so both track the same
                        // scroll position.
                        val scrollState = rememberScrollState()
                        Column(modifier = Modifier.verticalScroll(scrollState)) {
                            // Each Triple is destructured into the inventory id, the name and the
                            // stock.
                            searchResults.forEachIndexed { idx, (clientID, name, stock) ->
                                // Show source owner name only when multiple inventories are selected.
                                val sourceInv = if (multipleSelected)
                                    // Looks up the display name by inventory id; if none is found
                                    // the row shows only the stock.
                                    invStore.inventories.firstOrNull { it.id == clientID }?.displayName
                                else null
                                // Keyed on the row's own values so each row's lambda stages its
                                // own item; `pendingItems` is a stable state object.
                                val onAdd = remember(clientID, name, stock) { {
                                    addInventoryItem(
                                        clientID,
                                        name,
                                        stock,
                                        pendingItems,
                                    )
                                } }
                                // The whole row is the click target. The "+" text is only a visual
                                // cue and has no handler of its own.
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .clickable(onClick = onAdd)
                                        .padding(horizontal = 10.dp, vertical = 7.dp),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(name, color = MaterialTheme.colorScheme.onSurface, style = bodySmall)
                                        Text(
                                            if (sourceInv != null) "$stock in stock · $sourceInv"
                                            else "$stock in stock",
                                            color = MaterialTheme.colorScheme.tertiary,
                                            style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp),
                                        )
                                    }
                                    Text("+", color = MaterialTheme.colorScheme.primary, fontSize = 14.sp)
                                }
                                // Same rule as the checklist: a divider before every row but the
                                // first, inset 10dp from the start.
                                if (idx < searchResults.size - 1) {
                                    HorizontalDivider(
                                        modifier = Modifier.padding(start = 10.dp),
                                        color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f),
                                    )
                                }
                            }
                        }
                        // Drawn over the end of the box at full height, next to the scrolling
                        // column rather than inside it.
                        VerticalScrollbar(
                            adapter = rememberScrollbarAdapter(scrollState),
                            modifier = Modifier.align(androidx.compose.ui.Alignment.CenterEnd).fillMaxHeight(),
                        )
                    }
                }
            }

            // ── Added items ───────────────────────────────────────────────────
            if (pendingItemsOf(pendingItems).isNotEmpty()) {
                // This section appears only once at least one item is staged.
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The label carries the staged count, for example "TO ADD (3)" for three
                    // pending items.
                    SectionLabel("TO ADD (${pendingItemsOf(pendingItems).size})")
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.3f), RoundedCornerShape(8.dp))
                    ) {
                        // `idx` is used for dividers and is also passed to the quantity and remove
                        // handlers to address this row in the list.
                        pendingItemsOf(pendingItems).forEachIndexed { idx, item ->
                            // Show source owner name only when multiple inventories are selected.
                            val sourceInv = if (multipleSelected)
                                // Shows the item's source inventory only when several inventories
                                // are selected, the same as in the results list.
                                invStore.inventories.firstOrNull { it.id == item.clientID }?.displayName
                            else null
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 10.dp, vertical = 7.dp),
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        item.name,
                                        color = MaterialTheme.colorScheme.onSurface,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    Text(
                                        if (sourceInv != null) "${item.stock} in stock · $sourceInv"
                                        else "${item.stock} in stock",
                                        color = MaterialTheme.colorScheme.tertiary,
                                        style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp),
                                    )
                                }

                                // Qty input, one per pending row.
                                val qtyText = remember(item.clientID, item.name) { mutableStateOf(item.qty.toString()) }
                                // Each row gets its own interaction source, so focus in one
                                // quantity field does not highlight another.
                                val qtyInteraction = remember { MutableInteractionSource() }
                                // Focus drives the field's border colour: primary while focused,
                                // outline otherwise.
                                val qtyFocused by qtyInteraction.collectIsFocusedAsState()
                                val qtyBorder = if (qtyFocused)
                                    MaterialTheme.colorScheme.primary
                                else
                                    MaterialTheme.colorScheme.outline
                                val qtySurface = MaterialTheme.colorScheme.surface
                                val qtyTextColor = MaterialTheme.colorScheme.onSurface
                                // Rebuilt when the row's text state, index or item changes.
                                // `onQtyChange` receives both the local text state and the pending
                                // list with this row's index, so the text and the staged item are
                                // handled together.
                                val qtyChange = remember(qtyText, idx, item) { { value: String ->
                                    onQtyChange(
                                        qtyText,
                                        pendingItems,
                                        idx,
                                        item,
                                        value,
                                    )
                                } }
                                // The two results are what the text field displays and the change
                                // handler it calls. Both are built from the current quantity text
                                // and `qtyChange`.
                                val (qtyTfv, onQtyTfvChange) = rememberShiftDeleteFix(
                                    qtyTextOf(qtyText),
                                    qtyChange,
                                )
                                val qtyStyle = MaterialTheme.typography.bodySmall.copy(color = qtyTextColor)
                                // Rebuilt whenever the field value or its handler changes, so key
                                // handling always works on the current text. It is installed as a
                                // preview handler, so it sees key events before the text field
                                // does.
                                val onKey = remember(qtyTfv, onQtyTfvChange) {
                                    QtyKeyHandler(qtyTfv, onQtyTfvChange)
                                }
                                // Fixed at 56dp wide and single-line; `qtyDecoration` draws the
                                // background and the focus-dependent border around the inner
                                // field.
                                BasicTextField(
                                    value = qtyTfv,
                                    onValueChange = onQtyTfvChange,
                                    modifier = Modifier
                                        .width(56.dp)
                                        .onPreviewKeyEvent(onKey),
                                    textStyle = qtyStyle,
                                    singleLine = true,
                                    interactionSource = qtyInteraction,
                                    decorationBox = { innerTextField ->
                                        qtyDecoration(qtySurface, qtyBorder, innerTextField)
                                    },
                                )

                                // Reads the current list at click time and drops the entry at
                                // `idx`. Example: with [a, b, c], removing idx 1 leaves [a, c].
                                val onRemove = remember(idx) { { setPendingItems(
                                    pendingItems,
                                    pendingItemsOf(pendingItems).filterIndexed { i, _ -> i != idx },
                                ) } }
                                TextButton(
                                    onClick = onRemove,
                                    modifier = Modifier.size(24.dp),
                                    contentPadding = PaddingValues(4.dp),
                                ) {
                                    Icon(
                                        Icons.Default.Close,
                                        contentDescription = "Remove",
                                        modifier = Modifier.size(10.dp),
                                        tint = MaterialTheme.colorScheme.tertiary,
                                    )
                                }
                            }
                            // Adds a divider between staged rows only, inset to match the results
                            // list.
                            if (idx < pendingItemsOf(pendingItems).size - 1) {
                                HorizontalDivider(
                                    modifier = Modifier.padding(start = 10.dp),
                                    color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f),
                                )
                            }
                        }
                    }
                }
            }
        }

        // ── Footer ───────────────────────────────────────────────────────────
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
        Row(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel only calls `onDismiss`, so staged items are not passed on anywhere.
            TextButton(onClick = onDismiss) { Text("Cancel") }
            Spacer(Modifier.width(8.dp))
            // `confirmAdd` gets the store, the dismiss callback, the pending state and the
            // inventory store. The lambda is rebuilt if any of the first three keys change.
            val onConfirm = remember(invStore, store, onDismiss) { {
                confirmAdd(
                    store,
                    onDismiss,
                    pendingItems,
                    invStore,
                )
            } }
            // Enabled only while at least one item is staged, so `confirmAdd` is never reached
            // from this button with an empty list.
            Button(
                onClick = onConfirm,
                enabled = pendingItemsOf(pendingItems).isNotEmpty(),
            ) {
                // The button's label is built from the pending state by `addButtonContent`.
                addButtonContent(pendingItems)
            }
        }
    }
}
