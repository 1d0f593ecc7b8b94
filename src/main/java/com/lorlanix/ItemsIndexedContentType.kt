/*
 * Returns null as the content type for every index, after reading the item at that index.
 */
package com.lorlanix

class ItemsIndexedContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        items[p1]
        return null
    }
}
