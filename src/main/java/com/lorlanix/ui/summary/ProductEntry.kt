/*
 * Holds a product's name, its screen and panel counts, and per-tile-type counts.
 */
package com.lorlanix.ui.summary

internal data class ProductEntry(
    val name: String,
    val screenCount: Int,
    val panelCount: Int,
    val tileTypes: List<TileTypeCount>
)
