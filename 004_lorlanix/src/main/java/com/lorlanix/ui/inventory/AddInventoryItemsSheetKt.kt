/*
 * Edits the quantity of pending items typed into the add-inventory sheet, draws the quantity
 * field's box, the clear-search button and the add button's label, and turns the pending list into
 * manual additions. All state lives in MutableState holders passed in by the caller, so each
 * helper reads or writes the shared value instead of keeping its own. Confirming writes every
 * addition to the project store first and only then dismisses the sheet.
 */
package com.lorlanix.ui.inventory

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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

// Excerpt: this part of the file holds the quantity field's text handling and its
// decoration, the clear-search button, the confirm action and the add-button label.
// Members used here and declared in other parts:
// private fun setSearchText(searchText: MutableState<String>, s: String)
// private fun getPendingItems(pendingItems: MutableState<List<PendingItem>>): List<PendingItem>
// private fun setPendingItems(pendingItems: MutableState<List<PendingItem>>, items: List<PendingItem>)

// Accepts plain integers as well as simple arithmetic expressions; the pending item
// is only updated when the text evaluates to a number.
private fun onQtyTextChange(
    qtyText: MutableState<String>,
    pendingItems: MutableState<List<PendingItem>>,
    idx: Int,
    item: PendingItem,
    s: String,
) {
    // The raw text is stored before parsing, so the field keeps showing what was typed even when
    // it does not yet evaluate. If neither a plain integer parse nor the expression evaluator
    // yields a number, the item's previous quantity stays. For example, "5" becomes 5 directly
    // without reaching the evaluator.
    setQtyText(qtyText, s)
    val q = s.toIntOrNull() ?: evalArithmeticExprInt(s)
    if (q != null) {
        // A copied list with the item replaced at idx is written back as a new value, so observers
        // of the state see the change. idx must be inside the current list, or the assignment
        // throws IndexOutOfBoundsException.
        val list = getPendingItems(pendingItems).toMutableList()
        list[idx] = item.copy(qty = q)
        setPendingItems(pendingItems, list)
    }
}

private fun getQtyText(qtyText: MutableState<String>): String = qtyText.value

private fun setQtyText(qtyText: MutableState<String>, s: String) {
    qtyText.value = s
}

private fun isQtyFocused(qtyFocused: State<Boolean>): Boolean = qtyFocused.value

@Composable
private fun QtyInnerTextField(
    qtySurface: Color,
    qtyBorder: Color,
    innerTextField: @Composable () -> Unit,
) {
    // Background and border use the same 4dp rounded shape so the fill and the outline line up.
    Box(
        modifier =
            Modifier
                .background(qtySurface, RoundedCornerShape(4.dp))
                .border(1.dp, qtyBorder, RoundedCornerShape(4.dp))
                .padding(horizontal = 8.dp, vertical = 6.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        innerTextField()
    }
}

@Composable
private fun ClearSearchButton(searchText: MutableState<String>) {
    // remember keeps the click lambda from the first composition, which captures that
    // composition's searchText holder.
    TextButton(
        onClick = remember { { setSearchText(searchText, "") } },
        contentPadding = PaddingValues(4.dp),
    ) {
        Icon(
            Icons.Default.Close,
            contentDescription = "Clear search",
            modifier = Modifier.size(14.dp),
        )
    }
}

@Composable
private fun RowScope.AddItemsButtonLabel(pendingItems: MutableState<List<PendingItem>>) {
    // Only a count of exactly 1 uses the singular label; 0 gives "Add Items (0)".
    Text(
        if (getPendingItems(pendingItems).size == 1) "Add Item (1)" else "Add Items (${getPendingItems(pendingItems).size})",
    )
}

private fun confirmAdditions(
    store: ProjectStore,
    onDismiss: () -> Unit,
    pendingItems: MutableState<List<PendingItem>>,
    invStore: DesktopInventoryStore,
) {
    val destination = ArrayList<ManualAddition>()
    for (pending in getPendingItems(pendingItems)) {
        // The category is found by matching the inventory on clientID and then the item on name; a
        // miss at either step falls back to an empty string before GearCategory.from.
        val inv = invStore.inventories.firstOrNull { it.id == pending.clientID }
        val entry = inv?.items?.get(pending.name)
        val category = entry?.category ?: ""
        val cat = GearItem.GearCategory.from(category)
        // maxOf clamps the quantity to at least 1, so a typed 0 or -2 is stored as 1.
        destination.add(
            ManualAddition(
                clientID = pending.clientID,
                name = pending.name,
                quantity = maxOf(1, pending.qty),
                category = cat,
            ),
        )
    }
    // All additions are sent in one call, after the loop has built the whole list.
    store.addManualAdditions(destination)
    onDismiss()
}
