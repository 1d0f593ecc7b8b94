/*
 * Pairs a label string with an integer count; equality compares both fields.
 */
package com.lorlanix.ui.exports

data class MixType(val label: String, val count: Int)
