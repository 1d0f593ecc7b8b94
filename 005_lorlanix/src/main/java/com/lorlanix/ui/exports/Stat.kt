/*
 * Holds a label, a value and a unit, all kept as strings.
 */
package com.lorlanix.ui.exports

data class Stat(val label: String, val value: String, val unit: String)
