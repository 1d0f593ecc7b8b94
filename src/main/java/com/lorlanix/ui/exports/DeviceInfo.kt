/*
 * Holds one device's description for kotlinx serialization, with its screens plus optional
 * auxiliary screens, outputs, output groups, units and a port number.
 */
package com.lorlanix.ui.exports

import kotlinx.serialization.Serializable

/**
 * Decoding fails if screens is missing; the omitted lists become empty and awjPort becomes 10606.
 */
@Serializable
data class DeviceInfo(
    val type:         String,
    val label:        String,
    val firmware:     String,
    val screens:      List<LpScreen>,
    val auxScreens:   List<LpAuxScreen> = emptyList(),
    val outputs:      List<LpOutput>    = emptyList(),
    val outputGroups: List<LpOutputGroup> = emptyList(),
    val units:        List<LpUnit>      = emptyList(),
    val awjPort:      Int               = 10606,
)
