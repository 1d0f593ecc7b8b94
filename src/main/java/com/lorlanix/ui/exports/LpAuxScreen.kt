package com.lorlanix.ui.exports

import kotlinx.serialization.Serializable

/** Aux screen reported by the device: id, label and enabled flag. */
@Serializable
data class LpAuxScreen(val id: Int, val label: String, val isEnabled: Boolean)
