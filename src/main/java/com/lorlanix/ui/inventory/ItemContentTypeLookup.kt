package com.lorlanix.ui.inventory

/** Gives the items tab's `items { … }` block its content-type lookup by index. */
class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    /**
     * index must lie within items; the type comes from that element.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
