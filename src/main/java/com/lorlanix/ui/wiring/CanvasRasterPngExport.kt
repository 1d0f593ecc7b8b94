/*
 * Bundles the arguments for one unit's raster PNG export so it can be started later as a suspend
 * call; invoke passes them unchanged, including a null clonePartnerLabel, to
 * exportProcessorRasterPng.
 */
package com.lorlanix.ui.wiring

import com.lorlanix.models.ProcessorUnit
import com.lorlanix.models.ProjectStore
import com.lorlanix.ui.exports.exportProcessorRasterPng

internal class CanvasRasterPngExport(
    private val canvasUnit: ProcessorUnit,
    private val effRasterW: Int,
    private val effRasterH: Int,
    private val store: ProjectStore,
    private val clonePartnerLabel: String?,
) {
    suspend operator fun invoke() {
        exportProcessorRasterPng(
            canvasUnit,
            effRasterW,
            effRasterH,
            store,
            clonePartnerLabel,
        )
    }
}
