/*
 * Adapts an item content-type function into a lookup by list index.
 */
package com.lorlanix.ui.inventory

class ContentTypeForIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(idx: Int): Any? = contentType(items[idx])
}
