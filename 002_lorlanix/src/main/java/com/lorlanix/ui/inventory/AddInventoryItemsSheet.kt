package com.lorlanix.ui.inventory

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lorlanix.models.ClientInventory
import com.lorlanix.models.ProjectStore
import com.lorlanix.persistence.DesktopInventoryStore

// Items picked so far; their names are left out of the search results
private data class PendingItem(val clientId: String, val name: String, val stockCount: Int)

@Composable
fun AddInventoryItemsSheet(store: ProjectStore, onDismiss: () -> Unit, initialTarget: String? = null) {
    val invStore = remember { DesktopInventoryStore.shared }
    val walls by store.walls.collectAsState()
    /**
     * Empty and projector walls are left out. The list is recomputed only when walls changes.
     */
    val ledWalls = remember(walls) { walls.filter { !it.isEmpty && !it.isProjector } }

    // ── Add-item form state ────────────────────────────────────────────────────
    val target            = remember { mutableStateOf(initialTarget) }
    // Multi-select client state — defaults to the active client, else the first inventory
    val selectedClientIDsState = remember {
        // The active client is used only if it still exists in the inventories. With no
        // inventories, the selection starts empty.
        mutableStateOf<Set<String>>(
            if (invStore.inventories.any { it.id == invStore.activeClientID }) setOf(invStore.activeClientID)
            else invStore.inventories.firstOrNull()?.id?.let { setOf(it) } ?: emptySet()
        )
    }
    val selectedClientIDs by selectedClientIDsState
    // Filter text for the item search
    val searchTextState    = remember { mutableStateOf("") }
    val searchText by searchTextState

    val pendingItemsState  = remember { mutableStateOf(listOf<PendingItem>()) }
    val pendingItems by pendingItemsState

    // ── Derived data ───────────────────────────────────────────────────────────
    // Selected client inventories, in the order they appear in the picker
    val selectedInventories = remember(selectedClientIDs, invStore.inventories) {
        invStore.inventories.filter { it.id in selectedClientIDs }
    }
    /**
     * Cross-inventory dropdown rows for the multiselect path.
     * Triple(clientID, name, stockCount). Each name appears once, taken from
     * the first selected inventory that carries it; pending names are skipped.
     * Order follows the inventory picker; within a client, names are sorted.
     */
    val searchResults = remember(selectedInventories, searchText, pendingItems) {
        val pendingNames = pendingItems.map { it.name }.toSet()
        val seen = mutableSetOf<String>()
        val results = mutableListOf<Triple<String?, String, Int>>()
        for (inv in selectedInventories) {
            // The sort is by plain string order, which is case-sensitive: "Zebra" comes before
            // "cable".
            for ((name, entry) in inv.items.entries.sortedBy { it.key }) {
                // Pending names are skipped before they reach seen, so they never produce a row
                // from any inventory.
                if (name in pendingNames) continue
                // seen.add runs before the text filter, so each name is claimed by the first
                // selected inventory that has it, whether or not it matches. Matching depends only
                // on the name, so later copies would give the same result. Example: A{Cable:3} and
                // B{Cable:5} give only ("A", "Cable", 3).
                if (seen.add(name) && (searchText.isEmpty() || name.contains(searchText, ignoreCase = true))) {
                    results += Triple(inv.id, name, entry.inStock)
                }
            }
        }
        results
    }

    // True once more than one inventory is selected
    val multipleSelected = selectedClientIDs.size > 1

    /**
     * The platform default width is turned off so the sheet content can set its own width.
     */
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        AddInventoryItemsSheetContent(
            invStore = invStore,
            ledWalls = ledWalls,
            selectedClientIDs = selectedClientIDsState,
            target = target,
            searchText = searchTextState,
            searchResults = searchResults,
            multipleSelected = multipleSelected,
            pendingItems = pendingItemsState,
            onDismiss = onDismiss,
            store = store
        )
    }
}

// ─────────────────────────────────────────────────────────────────────────────
//  Shared helpers
// ─────────────────────────────────────────────────────────────────────────────

@Composable
private fun SectionLabel(text: String) {
    Text(text,
        style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp, letterSpacing = 0.8.sp),
        color = MaterialTheme.colorScheme.tertiary, fontWeight = FontWeight.SemiBold)
}

/**
 * isSelected is the state before the click. Deselecting removes the id but leaves the active
 * client unchanged.
 */
private fun toggleClientSelection(
    isSelected: Boolean,
    inv: ClientInventory,
    invStore: DesktopInventoryStore,
    selectedClientIDs: MutableState<Set<String>>,
) {
    // Toggles the inventory in the selection; selecting it also makes it the active client.
    selectedClientIDs.value = if (isSelected) selectedClientIDs.value - inv.id else {
        invStore.setActiveClient(inv.id)
        selectedClientIDs.value + inv.id
    }
}

private fun setTargetFromInput(target: MutableState<String?>, s: String?) {
    target.value = s
}

private fun setSearchFromInput(searchText: MutableState<String>, s: String) {
    searchText.value = s
}
