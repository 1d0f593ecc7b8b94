/*
 * Holds one pending line with its stock, an editable quantity defaulting to one, and a custom
 * flag.
 */
package com.lorlanix.ui.inventory

data class PendingItem(
    val clientID: String,
    val name: String,
    val stock: Int,
    var qty: Int = 1,
    val isCustom: Boolean = false
)
