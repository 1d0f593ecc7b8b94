/*
 * Serializable unit record with id, type, serial and master flag; missing firmware decodes as
 * empty.
 */
package com.lorlanix.ui.exports

import kotlinx.serialization.Serializable

@Serializable
data class LpUnit(
    val unitId: Int,
    val type: String,
    val serial: String,
    val isMaster: Boolean,
    val firmware: String = ""
)
