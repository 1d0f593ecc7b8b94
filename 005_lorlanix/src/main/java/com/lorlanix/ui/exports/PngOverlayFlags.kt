package com.lorlanix.ui.exports

/**
 * Per-element overlay visibility for the PNG export. Every flag defaults
 * to on.
 */
data class PngOverlayFlags(
    val titles: Boolean = true,
    val logo: Boolean = true,
    val zones: Boolean = true,
    val coords: Boolean = true,
    val labels: Boolean = true,
    val guides: Boolean = true,
    val smpte: Boolean = true,
)
