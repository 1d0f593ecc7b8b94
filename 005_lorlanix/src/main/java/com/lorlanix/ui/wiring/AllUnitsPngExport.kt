package com.lorlanix.ui.wiring

import androidx.compose.runtime.State
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ProcessorUnit
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.exports.exportAllProcessorRasterPngs
import com.lorlanix.ui.exports.processorExportUnits

/**
 * Export every unit's raster as one PNG per unit
 * (via [com.lorlanix.ui.exports.exportAllProcessorRasterPngs]), resolving
 * the units against the current walls and configs.
 */
suspend fun exportAllUnitsPng(
    units: List<ProcessorUnit>,
    store: ProjectStore,
    walls: State<List<ScreenWall>>,
    configs: State<List<ProcessorConfig>>,
) {
    // Walls and configs are read once here, so changes to either State while the export suspends
    // do not affect this run.
    val exportUnits = processorExportUnits(units, walls.value, configs.value)
    exportAllProcessorRasterPngs(exportUnits, store)
}
