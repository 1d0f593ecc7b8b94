/*
 * Reads the item at each index, then always returns a null content type.
 */
package com.lorlanix.ui.gear

private class ManualItemsContentType(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
