package com.lorlanix.models

import com.lorlanix.inventory.InventoryItem

/** One client's inventory sheet: its items by name, as the CSV lists them. */
data class ClientInventory(
    val id: String,
    val clientName: String,
    val items: Map<String, InventoryItem>,
) {
    val displayName: String get() = clientName

    /** The entry of [name]: the same name, else the same name ignoring case and spaces around it. */
    fun item(name: String): InventoryItem? =
        items[name] ?: items.entries.firstOrNull { it.key.trim().equals(name.trim(), true) }?.value

    /** Pieces in stock of [name]; null when the sheet does not list it. */
    fun qty(name: String): Int? = item(name)?.inStock
}
