/*
 * Turns a list index into its item's content type using the given function.
 */
package com.lorlanix.ui.inventory

internal class NeedsTabContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
