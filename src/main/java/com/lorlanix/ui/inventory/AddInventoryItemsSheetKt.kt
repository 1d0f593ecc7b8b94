/*
 * Builds the sheet body for adding inventory items to a project, driven entirely by state the
 * caller owns and passes in as MutableState and plain lists. Reads of the inventory store's flow,
 * the selected inventory ids and the search text decide what is drawn; clicks and edits write back
 * through small helper functions rather than setting state inline. Data moves in one direction:
 * selected inventories and the query feed the caller's searchResults, clicking a result or the
 * custom-item button appends to pendingItems, and the confirm button hands pendingItems, the
 * target and both stores to confirmPendingItems.
 */
package com.lorlanix.ui.inventory

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.persistence.DesktopInventoryStore
import com.lorlanix.ui.components.FixedOutlinedTextField
import com.lorlanix.ui.components.rememberShiftDeleteFix
import com.lorlanix.ui.gear.ScreenTargetPicker

/**
 * Content of the inventory sheet: the header with the import button, the list of inventories
 * with their checkboxes, the screen target picker, the search field, the list of matching items,
 * the pending items with their quantity fields, and the footer buttons.
 */
@Composable
internal fun InventoryItemsContent(
    invStore: DesktopInventoryStore,
    ledWalls: List<ScreenWall>,
    selectedClientIds: MutableState<Set<String>>,
    target: MutableState<String?>,
    searchText: MutableState<String>,
    searchResults: List<Triple<String, String, Int>>,
    multipleSelected: Boolean,
    pendingItems: MutableState<List<PendingItem>>,
    onDismiss: () -> Unit,
    store: ProjectStore
) {
    // Collecting the store's flow as state makes this composable recompose whenever the list of
    // inventories changes, for example after an import.
    val inventories by invStore.inventoriesFlow.collectAsState()
    // Header, scrolling body and footer are siblings, so only the middle part scrolls and the
    // title and the Cancel/Add buttons stay visible.
    Column(modifier = Modifier.fillMaxWidth()) {
        // ── Header ────────────────────────────────────────────────────────
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Add Inventory Items",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            // Opening the import dialog is delegated to the store; newly imported inventories show
            // up here through inventoriesFlow.
            TextButton(
                onClick = { invStore.showImportDialog() },
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
            ) {
                Text("Import Inventories", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.primary)
            }
        }
        // The outline colour is reused at lower alpha for every divider: 0.2 between sections,
        // 0.15 between rows, and 0.3 for the rounded list borders.
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))

        // heightIn caps the body at 600dp; past that the verticalScroll takes over, so a long
        // pending list does not push the footer off the sheet.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 600.dp)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // ── Inventory source ──────────────────────────────────────────
            // Pick one or more inventories to draw items from. With multiple selected,
            // results and pending items are tagged with their source inventory.
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // SectionLabel is used for every small caps heading in this sheet, including the
                // live count on the pending list.
                SectionLabel("INVENTORIES")
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.3f), RoundedCornerShape(8.dp)),
                ) {
                    // idx is only used to draw dividers between rows: with three inventories,
                    // dividers follow idx 0 and 1 but not the last row.
                    inventories.forEachIndexed { idx, inv ->
                        val isSelected = inv.id in selectedClientIds.value
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(
                                    if (isSelected) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.2f)
                                    else MaterialTheme.colorScheme.surface
                                )
                                .clickable {
                                    // The isSelected captured at composition is passed in, so the
                                    // toggle acts on the state the user saw when clicking.
                                    toggleClientSelection(isSelected, inv, invStore, selectedClientIds)
                                }
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // onCheckedChange is null so the checkbox does not consume the click
                            // itself; the row's clickable is the single toggle path and one click
                            // cannot toggle twice.
                            Checkbox(checked = isSelected, onCheckedChange = null, modifier = Modifier.size(18.dp))
                            Text(
                                text = inv.displayName,
                                style = MaterialTheme.typography.bodySmall,
                                color = if (isSelected) MaterialTheme.colorScheme.onSurface
                                        else MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                        // Same divider rule as the results and pending lists: size - 1 leaves no
                        // line under the last row, and an empty list draws none.
                        if (idx < inventories.size - 1) {
                            HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f))
                        }
                    }
                }
            }

            // Target picker, search field and both item lists appear only once at least one
            // inventory is selected; deselecting all hides them but leaves searchText and
            // pendingItems as they are.
            if (selectedClientIds.value.isNotEmpty()) {
                // target.value may be null; the picker's choice is written back through
                // setTargetFromInput rather than assigned directly.
                ScreenTargetPicker(ledWalls, target.value, { setTargetFromInput(target, it) }, Modifier.fillMaxWidth())

                // The trailing clear button exists only while the query is non-empty, so an empty
                // field shows no icon.
                FixedOutlinedTextField(
                    value = searchText.value,
                    onValueChange = { setSearchFromInput(searchText, it) },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Search inventory items", style = MaterialTheme.typography.bodySmall) },
                    singleLine = true,
                    textStyle = MaterialTheme.typography.bodySmall,
                    trailingIcon = if (searchText.value.isNotEmpty()) {
                        {
                            ClearSearchButton(searchText)
                        }
                    } else null,
                )

                // ── Search results + Add ──────────────────────────────────
                // Browse/search items first; select a row to queue it below.
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    SectionLabel("INVENTORY ITEMS")
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(200.dp)
                            .clip(RoundedCornerShape(8.dp))
                            .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.3f), RoundedCornerShape(8.dp)),
                    ) {
                        // The empty-state message depends on the query: a blank or whitespace-only
                        // query shows "All items already added", anything else shows "No inventory
                        // matches".
                        if (searchResults.isEmpty()) {
                            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                                Text(
                                    text = if (searchText.value.isBlank()) "All items already added" else "No inventory matches",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.tertiary,
                                )
                            }
                        } else {
                            // One scroll state is shared by the list and the VerticalScrollbar so
                            // the bar tracks the list; the fixed 200dp Box gives this inner list a
                            // bounded height to scroll in.
                            val scrollState = rememberScrollState()
                            Column(modifier = Modifier.verticalScroll(scrollState)) {
                                // Each result Triple is destructured as (clientID, name, stock);
                                // the clientID is what links a row back to its source inventory.
                                searchResults.forEachIndexed { idx, (clientID, name, stock) ->
                                    val sourceInv = if (multipleSelected)
                                        // sourceInv stays null when only one inventory is selected
                                        // or when no inventory has this id, and then no source
                                        // suffix is shown.
                                        inventories.firstOrNull { it.id == clientID }?.displayName else null
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clickable {
                                                // A click only queues the item into pendingItems;
                                                // whether the row then leaves the results depends on
                                                // how the caller builds searchResults.
                                                queueCatalogItem(clientID, name, stock, pendingItems)
                                            }
                                            .padding(horizontal = 10.dp, vertical = 7.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                    ) {
                                        Column(modifier = Modifier.weight(1f)) {
                                            Text(name, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface)
                                            // Builds the grey subtitle, e.g. stock 5 gives "5 in
                                            // stock", and with several inventories selected a " ·
                                            // " and the source name are appended.
                                            val sub = buildString {
                                                append("$stock in stock")
                                                if (sourceInv != null) append(" · $sourceInv")
                                            }
                                            Text(sub, style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp), color = MaterialTheme.colorScheme.tertiary)
                                        }
                                        // The "+" is only a visual hint; the whole row is the
                                        // click target.
                                        Text(text = "+", fontSize = 14.sp, color = MaterialTheme.colorScheme.primary)
                                    }
                                    if (idx < searchResults.size - 1) {
                                        HorizontalDivider(modifier = Modifier.padding(start = 10.dp),
                                            color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f))
                                    }
                                }
                            }
                            VerticalScrollbar(
                                rememberScrollbarAdapter(scrollState),
                                Modifier.align(Alignment.CenterEnd).fillMaxHeight(),
                            )
                        }
                    }

                    // ── No-stock add ──────────────────────────────────────
                    // Add a custom item by just typing its name. Hidden while the
                    // name is already in the search results or the pending list.
                    val typed = searchText.value.trim()
                    // Matching is by name only and case-insensitive on the trimmed text: typing "
                    // cable " is compared as "cable" and hides the button if a result or pending
                    // item is named "Cable".
                    val alreadyListed = searchResults.any { (_, name, _) ->
                        name.equals(typed, ignoreCase = true)
                    } || pendingItems.value.any { it.name.equals(typed, ignoreCase = true) }
                    // An empty or all-space query never offers a custom item.
                    if (typed.isNotEmpty() && !alreadyListed) {
                        // A custom item goes on the GENERIC inventory with stock 0.
                        OutlinedButton(
                            onClick = { queueCustomItem(typed, pendingItems, searchText) },
                            modifier = Modifier.fillMaxWidth(),
                            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
                        ) {
                            // CustomItemLabel is given the trimmed text, the same value
                            // queueCustomItem receives.
                            CustomItemLabel(typed)
                        }
                    }
                }

                // Items queued to add
                if (pendingItems.value.isNotEmpty()) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // The count in the heading is recomputed on every recomposition from the
                        // current pending list size.
                        SectionLabel("TO ADD (${pendingItems.value.size})")
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.3f), RoundedCornerShape(8.dp)),
                        ) {
                            // idx is the item's current position and is what both the quantity
                            // update and the remove button act on.
                            pendingItems.value.forEachIndexed { idx, item ->
                              // The row's state follows its item, not its position.
                              key(item.clientID, item.name) {
                                // Same lookup as in the results list, so a pending item's source
                                // name follows the selected inventories at draw time.
                                val sourceInv = if (multipleSelected)
                                    inventories.firstOrNull { it.id == item.clientID }?.displayName else null
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(horizontal = 10.dp, vertical = 7.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                ) {
                                    Column(modifier = Modifier.weight(1f)) {
                                        Text(item.name, style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurface)
                                        val sub = buildString {
                                            // A custom item shows "custom item" in place of a
                                            // stock count.
                                            if (item.isCustom) append("custom item")
                                            else append("${item.stock} in stock")
                                            // Custom items never get a source suffix; they go on
                                            // the GENERIC inventory.
                                            if (sourceInv != null && !item.isCustom) append(" · $sourceInv")
                                        }
                                        Text(sub, style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp),
                                            color = MaterialTheme.colorScheme.tertiary)
                                    }
                                    // The text is remembered per item, and pendingItems is only
                                    // updated when the text parses as a number or a sum ("12+2").
                                    // An empty or non-numeric field keeps the previous quantity:
                                    // clearing "12" leaves qty at 12 until digits are typed. "0"
                                    // or "-3" parse and are stored as they are.
                                    val qtyText = remember { mutableStateOf(item.qty.toString()) }
                                    // Quantity the text was last set from. If the row is handed a
                                    // different quantity, the text is reset to match it.
                                    val qtySynced = remember { mutableStateOf(item.qty) }
                                    // Runs during composition: when item.qty no longer equals the
                                    // quantity the text came from, the field is overwritten, so an
                                    // outside change to qty replaces whatever was being typed.
                                    if (qtySynced.value != item.qty) {
                                        qtySynced.value = item.qty
                                        qtyText.value = item.qty.toString()
                                    }
                                    // Remembering the interaction source keeps focus tracking
                                    // stable across recompositions; the border turns primary while
                                    // the field has focus.
                                    val qtyInteraction = remember { MutableInteractionSource() }
                                    val qtyFocused by qtyInteraction.collectIsFocusedAsState()
                                    val qtyBorder = if (qtyFocused) MaterialTheme.colorScheme.primary
                                                    else MaterialTheme.colorScheme.outline
                                    // Colours are read here and passed as values into
                                    // QtyDecorationBox along with the focus-dependent border.
                                    val qtySurface = MaterialTheme.colorScheme.surface
                                    val qtyTextColor = MaterialTheme.colorScheme.onSurface
                                    // rememberShiftDeleteFix is seeded from qtyText and returns
                                    // the TextFieldValue plus a change handler; the lambda
                                    // receives the new plain text on each edit.
                                    val (qtyTfv, onQtyTfvChange) = rememberShiftDeleteFix(qtyText.value) { newText ->
                                        updatePendingQty(qtyText, pendingItems, idx, item, newText)
                                        // Records the quantity the edit just stored, so the check
                                        // above does not treat it as an outside change. Typing
                                        // "12+2" that is stored as 14 would otherwise reset the
                                        // text to "14" on the next recomposition; if the entry at
                                        // idx is gone, the old synced value is kept.
                                        qtySynced.value = pendingItems.value.getOrNull(idx)?.qty ?: qtySynced.value
                                    }
                                    // A 56dp BasicTextField with a custom decoration box keeps the
                                    // quantity field compact compared with the outlined search
                                    // field.
                                    BasicTextField(
                                        value = qtyTfv,
                                        onValueChange = onQtyTfvChange,
                                        modifier = Modifier
                                            .width(56.dp)
                                            .testTag("pending-qty-${item.name}")
                                            // Shift+Backspace deletes like Backspace
                                            .onPreviewKeyEvent(QtyKeyHandler(qtyTfv, onQtyTfvChange)),
                                        textStyle = MaterialTheme.typography.bodySmall.copy(color = qtyTextColor),
                                        singleLine = true,
                                        interactionSource = qtyInteraction,
                                        decorationBox = { inner -> QtyDecorationBox(qtySurface, qtyBorder, inner) },
                                    )
                                    // Removal is by position: removing idx 1 from [A, B, C] gives
                                    // [A, C], and filterIndexed yields a new list so the state
                                    // write is seen. The key on clientID and name keeps C's
                                    // remembered text with C.
                                    TextButton(
                                        onClick = { pendingItems.value = pendingItems.value.filterIndexed { i, _ -> i != idx } },
                                        modifier = Modifier.size(24.dp),
                                        contentPadding = PaddingValues(4.dp),
                                    ) { Text("✕", fontSize = 11.sp, color = MaterialTheme.colorScheme.tertiary) }
                                }
                                // Uses the list's current size, so the divider rule stays right
                                // after an item is removed.
                                if (idx < pendingItems.value.size - 1) {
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
            }
        }

        // This divider and the footer sit outside the scrolling Column, so the buttons stay
        // visible at every body height.
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.2f))
        Row(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel only calls onDismiss; the selected inventories, target, query and pending
            // items live in the caller's state and are not cleared here.
            TextButton(onClick = onDismiss) { Text("Cancel") }
            Spacer(Modifier.width(8.dp))
            // Every queued item becomes a hand addition to the chosen screen (or the project).
            Button(
                onClick = { confirmPendingItems(store, onDismiss, pendingItems, invStore, target) },
                enabled = pendingItems.value.isNotEmpty(),
                modifier = Modifier.testTag("add-items-confirm"),
            ) { AddItemsLabel(pendingItems) }
        }
    }
}
