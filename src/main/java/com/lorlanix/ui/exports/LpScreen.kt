/*
 * Serializable screen record holding an id, a label and an enabled flag.
 */
package com.lorlanix.ui.exports

import kotlinx.serialization.Serializable

@Serializable
data class LpScreen(val id: Int, val label: String, val isEnabled: Boolean)
