/*
 * Shows a dialog for picking items from one or more client inventories and staging them as pending
 * items. The composable keeps the selected client IDs, search text and pending list in remembered
 * state, derives the selected inventories and a merged result list from them, and passes
 * everything to AddInventoryItemsDialogContent. The private helpers below change that shared state
 * when a client is toggled, the search text changes or an item is staged.
 */
package com.lorlanix.ui.inventory

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lorlanix.models.ClientInventory
import com.lorlanix.models.ProjectStore
import com.lorlanix.persistence.DesktopInventoryStore

@Composable
fun AddInventoryItemsSheet(
    store      : ProjectStore,
    onDismiss  : () -> Unit,
) {
    val invStore = remember { DesktopInventoryStore.shared }

    // Default to the active client; fall back to the first available one.
    val selectedClientIDs = remember {
        val activeID = invStore.activeClientID
        // The active ID is used only if some inventory has it; otherwise the first inventory's ID,
        // and with no inventories the selection starts empty.
        val defaultID = if (invStore.inventories.any { it.id == activeID })
            activeID
        else
            invStore.inventories.firstOrNull()?.id
        mutableStateOf(defaultID?.let { setOf(it) } ?: emptySet())
    }

    val searchText = remember { mutableStateOf("") }
    // Staged items, kept out of the search results
    val pendingItems = remember { mutableStateOf(emptyList<PendingItem>()) }

    // Keyed on the selection and the inventory list, so it refilters when either changes; the
    // result follows store order, not selection order.
    val selectedInventories = remember(
        selectedClientIDs.value,
        invStore.inventories
    ) {
        invStore.inventories.filter { inv ->
            selectedClientIDs.value.contains(inv.id)
        }
    }

    // Merged, sorted search results across all selected clients, excluding already-pending names.
    // Items from multiple inventories with the same name collapse to the first encountered.
    val searchResults = remember(
        selectedInventories,
        searchText.value,
        pendingItems.value
    ) {
        val text = searchText.value
        val pending = pendingItems.value
        val pendingNames = pending.map { it.name }.toSet()
        val seen = mutableSetOf<String>()
        val merged = mutableListOf<Triple<String, String, Int>>()  // (clientID, name, inStock)
        for (inv in selectedInventories) {
            for ((name, item) in inv.items.entries.sortedBy { it.key }) {
                // In effect this skips pending names and names already taken from an earlier
                // inventory. For example, with A{bolt, nut}, B{bolt, washer} and nut pending, the
                // results are A/bolt then B/washer: grouped by inventory, sorted by name only
                // within each.
                if (name in pendingNames || name !in seen) {
                    if (name !in pendingNames) {
                        seen.add(name)
                        // An empty search matches everything; otherwise a case-insensitive
                        // substring match.
                        if (text.isEmpty() || name.contains(text, ignoreCase = true)) {
                            merged.add(Triple(inv.id, name, item.inStock))
                        }
                    }
                }
            }
        }
        merged
    }

    val multipleSelected = selectedClientIDs.value.size > 1

    // Turning off the platform default width lets the content size itself.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        AddInventoryItemsDialogContent(
            invStore, selectedClientIDs, searchText, searchResults,
            multipleSelected, pendingItems, onDismiss, store
        )
    }
}

// ── Sub-composables ───────────────────────────────────────────────────────────

@Composable
private fun SectionLabel(text: String) {
    Text(text, color = MaterialTheme.colorScheme.tertiary, fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp, letterSpacing = 0.8.sp))
}

/**
 * Selecting also makes the client active in the shared store, so the next opening defaults to it;
 * deselecting only removes it from the set.
 */
private fun toggleClientSelection(
    isSelected: Boolean,
    inv: ClientInventory,
    invStore: DesktopInventoryStore,
    selectedClientIDs: MutableState<Set<String>>
) {
    if (isSelected) {
        selectedClientIDs.value = selectedClientIDs.value - inv.id
    } else {
        invStore.setActiveClient(inv.id)
        selectedClientIDs.value = selectedClientIDs.value + inv.id
    }
}

private fun updateSearchText(searchText: MutableState<String>, it: String) {
    searchText.value = it
}

private fun addPendingItem(
    clientID: String,
    name: String,
    stock: Int,
    pendingItems: MutableState<List<PendingItem>>
) {
    // Assigning a new list triggers recomposition, and searchResults then drops this name.
    pendingItems.value = pendingItems.value + PendingItem(clientID, name, stock, 1)
}
