package com.lorlanix.ui.inventory

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lorlanix.models.GearItem
import com.lorlanix.models.ManualAddition
import com.lorlanix.models.ProjectStore
import com.lorlanix.persistence.DesktopInventoryStore
import com.lorlanix.ui.components.evalArithmeticExprInt

// Helpers of AddInventoryItemsSheet for the pending-items list, the quantity field,
// the search-clear button, the confirm action and the labels of the add buttons.

// ---------------------------------------------------------------------------
// Pending items
// ---------------------------------------------------------------------------

// Queues a catalog item with a quantity of 1.
private fun queueCatalogItem(
    clientID: String,
    name: String,
    stock: Int,
    pendingItems: MutableState<List<PendingItem>>,
) {
    // Each call appends a new entry, even for an item that is already queued.
    pendingItems.value = pendingItems.value + PendingItem(clientID, name, stock, 1)
}

// Queues the typed search text as a generic custom item and clears the search.
private fun queueCustomItem(
    typed: String,
    pendingItems: MutableState<List<PendingItem>>,
    searchText: MutableState<String>,
) {
    // Custom items carry a stock of 0 and the custom flag.
    pendingItems.value = pendingItems.value + PendingItem("GENERIC", typed, 0, 1, true)
    searchText.value = ""
}

@Composable
private fun RowScope.CustomItemLabel(typed: String) {
    Text(
        "+ Add \"$typed\" as a custom item",
        style = MaterialTheme.typography.labelSmall,
    )
}

// ---------------------------------------------------------------------------
// Quantity field
// ---------------------------------------------------------------------------

private fun updatePendingQty(
    qtyText: MutableState<String>,
    pendingItems: MutableState<List<PendingItem>>,
    idx: Int,
    item: PendingItem,
    s: String,
) {
    // The raw text is stored even when it does not parse, so a partial entry like "12+" stays in
    // the field while the item keeps its last valid quantity.
    qtyText.value = s
    // Parse plain integer or arithmetic expression (e.g. "12+2", "10-3", "5 + 5")
    val parsed = s.toIntOrNull() ?: evalArithmeticExprInt(s)
    // A parsed 0 or negative value is stored as typed; confirmPendingItems raises it to at least
    // 1.
    if (parsed != null) {
        // A new list is assigned rather than edited in place, so the state sees a changed value
        // and recomposes.
        val updated = pendingItems.value.toMutableList()
        updated[idx] = item.copy(qty = parsed)
        pendingItems.value = updated
    }
}

@Composable
private fun QtyDecorationBox(
    qtySurface: Color,
    qtyBorder: Color,
    innerTextField: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier
            .background(qtySurface, RoundedCornerShape(4.dp))
            .border(1.dp, qtyBorder, RoundedCornerShape(4.dp))
            .padding(horizontal = 8.dp, vertical = 6.dp),
        contentAlignment = Alignment.CenterStart,
    ) { innerTextField() }
}

// ---------------------------------------------------------------------------
// Search
// ---------------------------------------------------------------------------

@Composable
private fun ClearSearchButton(searchText: MutableState<String>) {
    TextButton(
        onClick = remember { { searchText.value = "" } },
        contentPadding = PaddingValues(4.dp),
    ) {
        Text("Clear", style = MaterialTheme.typography.labelSmall)
    }
}

// ---------------------------------------------------------------------------
// Confirm
// ---------------------------------------------------------------------------

// Turns every queued item into a manual addition; the category comes from the
// client's inventory entry of the same name, if there is one.
private fun confirmPendingItems(
    store: ProjectStore,
    onDismiss: () -> Unit,
    pendingItems: MutableState<List<PendingItem>>,
    invStore: DesktopInventoryStore,
    target: MutableState<String>,
) {
    val additions = pendingItems.value.map { pending ->
        val inv = invStore.inventories.firstOrNull { it.id == pending.clientID }
        // The category is an empty string when no inventory has this client ID or that inventory
        // has no item of this name. Custom items look up an inventory with ID "GENERIC".
        val catStr = inv?.items?.get(pending.name)?.category ?: ""
        val cat = GearItem.GearCategory.from(catStr)
        // The quantity is clamped to at least 1: a pending 0 or -3 becomes 1, and 5 stays 5.
        ManualAddition(
            clientID = pending.clientID,
            name = pending.name,
            qty = maxOf(1, pending.qty),
            category = cat,
            target = target.value,
        )
    }
    // The additions are stored before the sheet is dismissed. An empty queue still reaches the
    // store, as an empty list.
    store.addManualAdditions(additions)
    onDismiss()
}

@Composable
private fun RowScope.AddItemsLabel(pendingItems: MutableState<List<PendingItem>>) {
    Text(
        if (pendingItems.value.size == 1) "Add Item (1)"
        else "Add Items (${pendingItems.value.size})"
    )
}
