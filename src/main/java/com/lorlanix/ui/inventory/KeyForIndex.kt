/*
 * Adapts an item key function into a lookup by list index.
 */
package com.lorlanix.ui.inventory

class KeyForIndex(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(idx: Int): Any = key(items[idx])
}
