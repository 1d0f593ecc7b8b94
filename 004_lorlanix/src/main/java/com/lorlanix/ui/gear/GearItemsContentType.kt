/*
 * Reads the item at each index, then always reports a null content type.
 */
package com.lorlanix.ui.gear

private class GearItemsContentType(private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
