package com.lorlanix.ui.wiring

import com.lorlanix.models.ProcUnitScreen
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ProcessorUnit
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.VideoStandard
import com.lorlanix.models.processorUnitKey
import com.lorlanix.ui.exports.palDark
import com.lorlanix.ui.exports.palLight

/** The video inputs a processor takes: [inputCount] inputs of [width] × [height] at [fps]. */
data class InputSelection(val width: Int, val height: Int, val inputCount: Int, val fps: Int)

/**
 * The inputs that carry [unit]'s raster: a custom resolution set for the unit, else the video
 * standard of the screens it feeds (the first one's); as many side by side as the screens' slots
 * need, and a standard input taller when a slot is taller.
 */
fun effectiveInputSelection(unit: ProcessorUnit, walls: List<ScreenWall>, configs: List<ProcessorConfig>): InputSelection {
    val ids = unit.screens.map { it.wallID }.toSet()
    val standard = walls.firstOrNull { it.id in ids }?.videoStandard ?: VideoStandard.HD_1080P60
    val config = configs.firstOrNull { it.unitKey == processorUnitKey(unit.groupKey, unit.localIndex) }
    val w = config?.inputWidth ?: standard.width
    val extentW = unit.screens.maxOfOrNull { it.rasterX + it.pixelWidth } ?: 0
    val extentH = unit.screens.maxOfOrNull { it.rasterY + it.pixelHeight } ?: 0
    val count = maxOf(1, (extentW + w - 1) / w)
    return InputSelection(w, config?.inputHeight ?: maxOf(standard.height, extentH), count, config?.inputFps ?: standard.fps)
}

/** The light/dark ARGB pair a processor's screens are tinted with, by processor number. */
fun layoutPalette(unit: ProcessorUnit, screen: ProcUnitScreen): Pair<Int, Int> {
    val i = (unit.number.toInt() - 1).mod(palLight.size)
    return palLight[i] to palDark[i]
}
