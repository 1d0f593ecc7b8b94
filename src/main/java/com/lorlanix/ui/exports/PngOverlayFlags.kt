package com.lorlanix.ui.exports

// ── Export options ────────────────────────────────────────────────────────────

data class PngOverlayFlags(
    val titles:      Boolean = true,
    val logo:        Boolean = true,
    val zones:       Boolean = true,
    val coords:      Boolean = true,
    val labels:      Boolean = true,
    val guides:      Boolean = true,
    val smpte:       Boolean = true,
    val arMarkers:   Boolean = false,
    val panelPalette: Pair<Int,Int>? = null,
)
