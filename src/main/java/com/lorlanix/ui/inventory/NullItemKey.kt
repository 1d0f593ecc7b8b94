/*
 * Item function that returns null for every input, whatever its value.
 */
package com.lorlanix.ui.inventory

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
