/*
 * Serializable record pairing a numeric group id with a card type string.
 */
package com.lorlanix.ui.exports

import kotlinx.serialization.Serializable

@Serializable
data class LpOutputGroup(val id: Int, val cardType: String)
