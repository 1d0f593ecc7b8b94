package com.lorlanix.ui.exports

/** A mix-table entry with its screen and panel counts and per-type counts. */
data class MixEntry(
    val name: String,
    val screens: Int,
    val panels: Int,
    val types: List<MixType>
)
