/*
 * Holds one line of text and a flag marking it as a header.
 */
package com.lorlanix.ui.exports

data class ARow(val text: String, val header: Boolean)
