package com.lorlanix.ui.exports

/**
 * Data class equality compares id, label and the isEnabled flag together.
 */
data class LpScreen(val id: Int, val label: String, val isEnabled: Boolean)
