/*
 * Holds a name with Double values for tiles, cables, proc and total.
 */
package com.lorlanix.ui.exports

data class WtRow(
    val name: String,
    val tiles: Double,
    val cables: Double,
    val proc: Double,
    val total: Double
)
