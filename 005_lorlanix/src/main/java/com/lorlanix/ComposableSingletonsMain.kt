package com.lorlanix

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.window.MenuScope
import com.lorlanix.models.ProjectStore
import com.lorlanix.persistence.DesktopInventoryStore
import com.lorlanix.persistence.revealMenuLabel
import com.lorlanix.ui.nav.AppMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Menu items for undo, snapshots, screens, products and client inventories.
@Composable
private fun MenuScope.menuItems(
    store: ProjectStore,
    scope: CoroutineScope,
    showWelcomeState: MutableState<Boolean>,
    savingSnapshotFromMenu: MutableState<Boolean>,
    recallingSnapshotFromMenu: MutableState<Boolean>,
    appModeState: MutableState<AppMode>,
    showProductsState: MutableState<Boolean>,
    pendingInventorySwitch: MutableState<String?>,
) {
    // Undo stays disabled while the welcome screen is up, even when the store can undo.
    val canUndo by store.canUndo.collectAsState()
    val undoShortcut = hotkey(Key.Z)
    Item(
        "Undo",
        enabled = !showWelcomeState.value && canUndo,
        shortcut = undoShortcut,
        onClick = remember(store) { { store.undo() } },
    )
    Separator()
    Item(
        "Save Snapshot",
        enabled = !showWelcomeState.value,
        onClick = remember { { savingSnapshotFromMenu.value = true } },
    )
    Item(
        "Recall Snapshot",
        enabled = !showWelcomeState.value,
        onClick = remember { { recallingSnapshotFromMenu.value = true } },
    )
    Separator()
    Item(
        "Add Screen",
        enabled = !showWelcomeState.value,
        shortcut = hotkey(Key.N, true),
        onClick = remember(store) { { store.addWall() } },
    )
    // Products browser — engineer mode only, placed before inventory items
    if (appModeState.value == AppMode.ENGINEER) {
        Item(
            "Products",
            enabled = !showWelcomeState.value,
            onClick = remember { { showProductsState.value = true } },
        )
    }
    // Inventory menu — engineer mode only
    if (appModeState.value == AppMode.ENGINEER) {
        Separator()
        // These flows are collected only while engineer mode is shown, because the collection
        // leaves the composition with this branch.
        val inventories by DesktopInventoryStore.shared.inventoriesFlow
            .collectAsState()
        val activeId by DesktopInventoryStore.shared.activeClientIDFlow
            .collectAsState()
        // Hide ETS from the inventory list
        val switchableInventories = inventories.filter { it.id != "ETS" }
        // The trailing separator is added only when at least one switchable inventory is listed,
        // so an empty list leaves no doubled separator.
        if (switchableInventories.isNotEmpty()) {
            // Each click handler is remembered per inventory and active id, so it is rebuilt when
            // the active inventory changes and compares against the current id.
            switchableInventories.forEach { inv ->
                Item(
                    if (inv.id == activeId) "✓ ${inv.id}" else inv.id,
                    enabled = !showWelcomeState.value,
                    onClick = remember(inv, activeId) {
                        {
                            // Selecting the inventory that is already active does nothing;
                            // otherwise the menu only records the requested id in
                            // pendingInventorySwitch and does not switch by itself.
                            if (inv.id != activeId) {
                                pendingInventorySwitch.value = inv.id
                            }
                        }
                    },
                )
            }
            Separator()
        }
        Item(
            "Import Inventory CSV",
            enabled = !showWelcomeState.value,
            onClick = remember(scope) { { scope.launch(Dispatchers.IO) { } } },
        )
        // Edit and reveal need a real, non-ETS active inventory; with an empty active id both
        // items are hidden.
        if (activeId.isNotEmpty() && activeId != "ETS") {
            Item(
                "Edit Inventory",
                enabled = !showWelcomeState.value,
                onClick = remember(scope, activeId) { { scope.launch(Dispatchers.IO) { } } },
            )
            Item(
                revealMenuLabel() + " — $activeId",
                enabled = !showWelcomeState.value,
                onClick = remember(scope, activeId) { { scope.launch(Dispatchers.IO) { } } },
            )
        }
        Item(
            "Refresh Inventory",
            enabled = !showWelcomeState.value,
            onClick = remember(scope) { { scope.launch(Dispatchers.IO) { } } },
        )
    }
}
