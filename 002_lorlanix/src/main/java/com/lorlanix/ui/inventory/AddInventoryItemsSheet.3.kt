package com.lorlanix.ui.inventory

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorlanix.models.ProjectStore
import com.lorlanix.persistence.DesktopInventoryStore
import com.lorlanix.ui.GlassSurface

// Places the sheet's content inside a 520 dp wide glass surface.
@Composable
internal fun SheetBody(
    invStore: DesktopInventoryStore,
    ledWalls: List<com.lorlanix.models.ScreenWall>,
    selectedClientIDs: MutableState<Set<String>>,
    target: MutableState<String>,
    searchText: MutableState<String>,
    searchResults: List<com.lorlanix.models.ScreenWall>,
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
        SheetContent(
            invStore = invStore, ledWalls = ledWalls,
            selectedClientIDs = selectedClientIDs,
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
private fun target(targetState: MutableState<String>): String = targetState.value
/**
 * Setters replace the whole value. Sets and lists are swapped for new ones here, not mutated in
 * place.
 */
private fun setTarget(targetState: MutableState<String>, value: String) { targetState.value = value }
private fun selectedClientIDs(state: MutableState<Set<String>>): Set<String> = state.value
private fun setSelectedClientIDs(state: MutableState<Set<String>>, value: Set<String>) { state.value = value }
private fun searchText(state: MutableState<String>): String = state.value
private fun setSearchText(state: MutableState<String>, value: String) { state.value = value }
private fun pendingItems(state: MutableState<List<PendingItem>>): List<PendingItem> = state.value
private fun setPendingItems(state: MutableState<List<PendingItem>>, value: List<PendingItem>) { state.value = value }
