/*
 * Builds a (unit, width, height) triple for each unit and hands the list to the batch raster PNG
 * export. Non-backup units use their own raster size from rasterOf. Backups take their primary's
 * size.
 */
package com.lorlanix.ui.wiring

import androidx.compose.runtime.State
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ProcessorUnit
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.exports.exportAllProcessorRasterPngs

internal suspend fun exportAllUnitRasters(
    units: List<ProcessorUnit>,
    store: ProjectStore,
    walls: State<List<ScreenWall>>,
    configs: State<List<ProcessorConfig>>,
    // Effective raster size (width, height) of a unit, as computed by the processing view.
    rasterOf: (State<List<ScreenWall>>, State<List<ProcessorConfig>>, ProcessorUnit) -> Pair<Int, Int>,
) {
    val exportUnits = units.map { u ->
        if (!u.isBackup) return@map Triple(u, rasterOf(walls, configs, u).first, rasterOf(walls, configs, u).second)
        // A backup keeps its own raster when no non-backup unit has a number equal to its
        // mirrorsNumber.
        val primary = units.firstOrNull { !it.isBackup && it.number == u.mirrorsNumber }
            ?: return@map Triple(u, rasterOf(walls, configs, u).first, rasterOf(walls, configs, u).second)
        val (pw, ph) = rasterOf(walls, configs, primary)
        // The triple keeps the primary's fields and size but carries the backup's numbering.
        Triple(primary.copy(number = u.number, autoNumber = u.autoNumber), pw, ph)
    }
    exportAllProcessorRasterPngs(exportUnits, store)
}
