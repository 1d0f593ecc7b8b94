package com.lorlanix.inventory

import com.lorlanix.models.ClientInventory

/** Where client inventories live: their list, the active one, import and editing of items. */
interface InventoryStoreInterface {
    val inventories: List<ClientInventory>
    val activeClientID: String
    val activeInventory: ClientInventory?

    /** Reads every inventory again. */
    fun refresh()

    /** Stores [content] as the CSV of [clientID] and makes it the active inventory. */
    fun performImport(content: String, clientID: String)

    /** Lists item [name] on [clientID]'s sheet. */
    fun addOrUpdateItem(name: String, clientID: String, category: String, notes: String)
}
