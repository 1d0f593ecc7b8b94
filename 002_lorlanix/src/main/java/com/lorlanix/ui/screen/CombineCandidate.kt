package com.lorlanix.ui.screen

/**
 * Because this is a data class, equality compares every field, so wallIds order and colorIndex
 * both count.
 */
private data class CombineCandidate(
    val id: String,
    val wallIds: List<String>,
    val displayName: String,
    val productInfo: String,
    val portsNeeded: Double,
    val totalPixels: Int,
    val pixelWidth: Int,
    val memberCount: Int,
    val colorIndex: Int
)
