package com.lorlanix.ui.inventory

/** Gives the items tab's `items { … }` block its key lookup by index. */
class ItemKeyLookup(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    /**
     * index must lie within items; the key comes from that element.
     */
    override operator fun invoke(index: Int): Any = key(items[index])
}
