/*
 * Immutable label-and-count pair that gets value equality from being a data class.
 */
package com.lorlanix.ui.summary

internal data class TileTypeCount(
    val label: String,
    val count: Int
)
