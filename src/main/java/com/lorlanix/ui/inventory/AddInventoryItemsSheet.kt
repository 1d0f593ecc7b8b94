package com.lorlanix.ui.inventory

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lorlanix.models.ClientInventory
import com.lorlanix.models.GearItem
import com.lorlanix.models.ManualAddition
import com.lorlanix.models.ProjectStore
import com.lorlanix.persistence.DesktopInventoryStore
import com.lorlanix.ui.GlassSurface
import com.lorlanix.ui.components.evalArithmeticExprInt

@Composable
fun AddInventoryItemsSheet(store: ProjectStore, onDismiss: () -> Unit, initialTarget: String? = null) {
    val invStore = remember { DesktopInventoryStore.shared }
    // Collected so that an inventory imported from the sheet's header shows at once.
    val inventories by invStore.inventoriesFlow.collectAsState()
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
    val selectedInventories = remember(selectedClientIDs, inventories) {
        inventories.filter { it.id in selectedClientIDs }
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
        val results = mutableListOf<Triple<String, String, Int>>()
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
        SheetBody(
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
internal fun SectionLabel(text: String) {
    Text(text,
        style = MaterialTheme.typography.labelSmall.copy(fontSize = 9.sp, letterSpacing = 0.8.sp),
        color = MaterialTheme.colorScheme.tertiary, fontWeight = FontWeight.SemiBold)
}

/**
 * isSelected is the state before the click. Deselecting removes the id but leaves the active
 * client unchanged.
 */
internal fun toggleClientSelection(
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

internal fun setTargetFromInput(target: MutableState<String?>, s: String?) {
    target.value = s
}

internal fun setSearchFromInput(searchText: MutableState<String>, s: String) {
    searchText.value = s
}

// Helpers of AddInventoryItemsSheet for the pending-items list, the quantity field,
// the search-clear button, the confirm action and the labels of the add buttons.

// ---------------------------------------------------------------------------
// Pending items
// ---------------------------------------------------------------------------

// Queues a catalog item with a quantity of 1.
internal fun queueCatalogItem(
    clientID: String,
    name: String,
    stock: Int,
    pendingItems: MutableState<List<PendingItem>>,
) {
    // Each call appends a new entry, even for an item that is already queued.
    pendingItems.value = pendingItems.value + PendingItem(clientID, name, stock, 1)
}

// Queues the typed search text as a generic custom item and clears the search.
internal fun queueCustomItem(
    typed: String,
    pendingItems: MutableState<List<PendingItem>>,
    searchText: MutableState<String>,
) {
    // Custom items carry a stock of 0 and the custom flag.
    pendingItems.value = pendingItems.value + PendingItem("GENERIC", typed, 0, 1, true)
    searchText.value = ""
}

@Composable
internal fun RowScope.CustomItemLabel(typed: String) {
    Text(
        "+ Add \"$typed\" as a custom item",
        style = MaterialTheme.typography.labelSmall,
    )
}

// ---------------------------------------------------------------------------
// Quantity field
// ---------------------------------------------------------------------------

internal fun updatePendingQty(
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
internal fun QtyDecorationBox(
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
internal fun ClearSearchButton(searchText: MutableState<String>) {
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
internal fun confirmPendingItems(
    store: ProjectStore,
    onDismiss: () -> Unit,
    pendingItems: MutableState<List<PendingItem>>,
    invStore: DesktopInventoryStore,
    target: MutableState<String?>,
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
            itemName = pending.name,
            qty = maxOf(1, pending.qty),
            category = cat,
            screenUnitID = target.value,
        )
    }
    // The additions are stored before the sheet is dismissed. An empty queue still reaches the
    // store, as an empty list.
    store.addManualAdditions(additions)
    onDismiss()
}

@Composable
internal fun RowScope.AddItemsLabel(pendingItems: MutableState<List<PendingItem>>) {
    Text(
        if (pendingItems.value.size == 1) "Add Item (1)"
        else "Add Items (${pendingItems.value.size})"
    )
}

// Places the sheet's content inside a 520 dp wide glass surface.
@Composable
internal fun SheetBody(
    invStore: DesktopInventoryStore,
    ledWalls: List<com.lorlanix.models.ScreenWall>,
    selectedClientIDs: MutableState<Set<String>>,
    target: MutableState<String?>,
    searchText: MutableState<String>,
    searchResults: List<Triple<String, String, Int>>,
    multipleSelected: Boolean,
    pendingItems: MutableState<List<PendingItem>>,
    onDismiss: () -> Unit,
    store: ProjectStore,
) {
    GlassSurface(
        modifier = Modifier.width(520.dp),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        shadowElevation = 8.dp,
    ) {
        // The MutableState holders are passed on, not their current values, so writes made inside
        // SheetContent reach the caller's state and recompose it.
        InventoryItemsContent(
            invStore = invStore, ledWalls = ledWalls,
            selectedClientIds = selectedClientIDs,
            target = target, searchText = searchText,
            searchResults = searchResults,
            multipleSelected = multipleSelected,
            pendingItems = pendingItems,
            onDismiss = onDismiss, store = store,
        )
    }
}


/**
 * Thin accessors over State.value. A read through one of these during composition still subscribes
 * the calling composable, so it recomposes when the value changes.
 */
private fun walls(wallsState: androidx.compose.runtime.State<List<com.lorlanix.models.ScreenWall>>) = wallsState.value
private fun target(targetState: MutableState<String?>): String? = targetState.value
/**
 * Setters replace the whole value. Sets and lists are swapped for new ones here, not mutated in
 * place.
 */
private fun setTarget(targetState: MutableState<String?>, value: String?) { targetState.value = value }
private fun selectedClientIDs(state: MutableState<Set<String>>): Set<String> = state.value
private fun setSelectedClientIDs(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
private fun searchText(state: MutableState<String>): String = state.value
private fun setSearchText(state: MutableState<String>, value: String) { state.value = value }
private fun pendingItems(state: MutableState<List<PendingItem>>): List<PendingItem> = state.value
private fun setPendingItems(state: MutableState<List<PendingItem>>, value: List<PendingItem>) { state.value = value }
