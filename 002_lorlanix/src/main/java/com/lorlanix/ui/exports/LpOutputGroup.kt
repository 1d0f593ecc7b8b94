package com.lorlanix.ui.exports

/**
 * An output group keyed by id, with cardType kept as text.
 */
data class LpOutputGroup(val id: Int, val cardType: String)
