/*
 * Passes one selected unit and its precomputed effective raster size straight to the single-unit
 * PNG export, with no logic of its own.
 */
package com.lorlanix.ui.wiring

import com.lorlanix.models.ProcessorUnit
import com.lorlanix.models.ProjectStore
import com.lorlanix.ui.exports.exportProcessorRasterPng

internal suspend fun exportSelectedProcessorRaster(
    selected: ProcessorUnit,
    effRasterW: Int,
    effRasterH: Int,
    store: ProjectStore,
) {
    exportProcessorRasterPng(selected, effRasterW, effRasterH, store)
}
