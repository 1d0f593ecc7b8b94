/*
 * Wraps the bulk raster PNG export as a suspendable callable that filters the held units against
 * the walls and configs, then passes the result with the store to exportAllProcessorRasterPngs.
 */
package com.lorlanix.ui.wiring

import androidx.compose.runtime.State
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ProcessorUnit
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.exports.exportAllProcessorRasterPngs
import com.lorlanix.ui.exports.processorExportUnits

internal class AllProcessorPngExport(
    private val units: List<ProcessorUnit>,
    private val store: ProjectStore,
    private val walls: State<List<ScreenWall>>,
    private val configs: State<List<ProcessorConfig>>,
) {
    /**
     * Both State values are read on each call, not at construction, so later changes to walls or
     * configs apply to the next export.
     */
    suspend operator fun invoke() {
        // Only the units picked by `processorExportUnits` for the current walls and configs are exported.
        exportAllProcessorRasterPngs(
            units = processorExportUnits(
                units,
                walls.value,
                configs.value,
            ),
            store = store,
        )
    }
}
