/*
 * Builds the key for an index by passing the index and the item at it to the supplied key
 * function.
 */
package com.lorlanix

class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        return key(p1, items[p1])
    }
}
