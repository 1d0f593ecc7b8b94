/*
 * Content-type function that returns null for any item it is given.
 */
package com.lorlanix.ui.inventory

internal val NeedsTabDefaultContentType: (Any?) -> Any? = { null }
