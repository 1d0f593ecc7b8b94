/*
 * Holds one product name with its counts of screens and panels.
 */
package com.lorlanix.ui.summary

private data class ProductEntry(
    val name        : String,
    val screenCount : Int,
    val panelCount  : Int
)
