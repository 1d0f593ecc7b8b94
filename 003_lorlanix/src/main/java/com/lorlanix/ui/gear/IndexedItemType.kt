package com.lorlanix.ui.gear

internal class IndexedItemType(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup is kept so an out-of-range index still throws.
        items[index]
        // All items share the same (null) content type
        return null
    }
}
