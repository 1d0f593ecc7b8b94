/*
 * Preset yaw and pitch angles for each named view of the gamut.
 */
package com.lorlanix.ui.tools

enum class GamutView(val label: String, val yaw: Float, val pitch: Float) {
    ISO("ISO", 38f, 24f),
    TOP("Top", 0f, 89f),
    FRONT("Front", 0f, 0f),
    SIDE("Side", 90f, 0f)
}
