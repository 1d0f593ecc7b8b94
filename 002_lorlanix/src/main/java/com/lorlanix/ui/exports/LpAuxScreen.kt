package com.lorlanix.ui.exports

/** Aux screen reported by the device: id, label and enabled flag. */
data class LpAuxScreen(val id: Int, val label: String, val isEnabled: Boolean)
