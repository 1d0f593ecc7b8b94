/*
 * Turns a two-argument key function into an index-only key lookup over items.
 */
package com.lorlanix.ui.gear

class GearItemsKeyOfIndex(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(
        index,
        items[index],
    )
}
