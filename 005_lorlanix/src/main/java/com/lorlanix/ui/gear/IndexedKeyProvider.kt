/*
 * Builds a lazy-list key by passing the index and its item to key.
 */
package com.lorlanix.ui.gear

internal class IndexedKeyProvider(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {

    override fun invoke(p0: Int): Any? = key(p0, items[p0])
}
