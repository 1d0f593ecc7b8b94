package com.lorlanix.ui.exports

/**
 * firmware is optional; equality and copy cover all five properties.
 */
data class LpUnit(
    val unitId: Int,
    val type: String,
    val serial: String,
    val isMaster: Boolean,
    val firmware: String = ""
)
