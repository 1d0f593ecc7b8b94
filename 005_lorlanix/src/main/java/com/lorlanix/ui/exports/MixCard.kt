/*
 * Bundles name, panels, typeStr and screens strings with Float values nameW and w.
 */
package com.lorlanix.ui.exports

data class MixCard(
    val name: String,
    val nameW: Float,
    val panels: String,
    val typeStr: String,
    val screens: String,
    val w: Float
)
