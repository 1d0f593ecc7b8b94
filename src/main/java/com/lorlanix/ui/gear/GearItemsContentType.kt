package com.lorlanix.ui.gear

/**
 * Gives every index of items the same null content type; an out-of-range index throws.
 */
class GearItemsContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Every row shares the same (null) content type; the item is still read to keep the index checked.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
