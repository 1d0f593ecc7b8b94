package com.lorlanix.ui.wiring

import com.lorlanix.models.ProcessorUnit
import com.lorlanix.models.ProjectStore
import com.lorlanix.ui.exports.exportProcessorRasterPng

/**
 * Export the [canvasUnit]'s raster at [effRasterW] × [effRasterH] as a PNG
 * ([com.lorlanix.ui.exports.exportProcessorRasterPng]).
 */
suspend fun exportCanvasUnitPng(
    canvasUnit: ProcessorUnit,
    effRasterW: Int,
    effRasterH: Int,
    store: ProjectStore,
    clonePartnerLabel: String,
) {
    // Arguments pass straight through; the raster size used is the effective size given by the
    // caller.
    exportProcessorRasterPng(
        canvasUnit, effRasterW, effRasterH, store, clonePartnerLabel,
    )
}
