package com.lorlanix.ui.gear

// Content type for each row of the itemsIndexed list; no content type is set.
internal class GearListItemKey(private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here, though the value is discarded.
        items[index]
        return null
    }
}
