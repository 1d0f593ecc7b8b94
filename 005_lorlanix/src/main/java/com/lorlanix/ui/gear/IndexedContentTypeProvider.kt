package com.lorlanix.ui.gear

internal class IndexedContentTypeProvider(
    private val items: List<Any?>,
) : (Int) -> Any? {

    /**
     * Every item gets a null content type; the read only checks bounds.
     */
    override fun invoke(p0: Int): Any? {
        items[p0] // throws IndexOutOfBoundsException for an invalid index
        return null
    }
}
