package com.lorlanix.ui.inventory

import androidx.compose.runtime.MutableState

/** The per-row click lambda of the items tab — selects this row's item name. */
private class SelectItemAction(private val n: String, private val selected: MutableState<String>) : () -> Unit {
    /**
     * The name is fixed at construction, so every click selects that same name.
     */
    override fun invoke() {
        selected.value = n
    }
}
