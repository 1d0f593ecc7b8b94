/*
 * Maps an index to a key built from the index and its item.
 */
package com.lorlanix.ui.gear

internal class IndexedItemKey2(private val key: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key.invoke(index, items[index])
    }
}
