package com.lorlanix.ui.exports

/**
 * A named display unit: its screen regions, the artboard size and the raster size.
 */
private data class SvgDisplayUnit(
    val name: String,
    val regions: List<SvgRegion>,
    val artboardW: Int,
    val artboardH: Int,
    val rasterW: Int,
    val rasterH: Int,
    val isMixed: Boolean,
)
