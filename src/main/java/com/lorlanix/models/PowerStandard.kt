package com.lorlanix.models

import kotlinx.serialization.Serializable

/** Mains standard of the venue: line voltage and whether circuits are fed three-phase. */
@Serializable
enum class PowerStandard(val lineVoltage: Double, val isThreePhase: Boolean) {
    USA(208.0, true),
    EURO_LIGHT(400.0, true),
    EURO_HEAVY(400.0, true),
    USA_1P(120.0, false),
    EURO_LIGHT_1P(230.0, false),
    EURO_HEAVY_1P(230.0, false),
}
