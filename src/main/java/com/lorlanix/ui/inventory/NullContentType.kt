package com.lorlanix.ui.inventory

/** Default content type of the items tab's `items { … }` block — every entry's type is null. */
object NullContentType : (Any?) -> Nothing? {
    /**
     * Returning null for every entry gives all rows one shared content type.
     */
    override fun invoke(it: Any?): Nothing? = null
}
