package com.lorlanix.ui.exports

import com.lorlanix.models.PowerPhase
import com.lorlanix.models.PowerStandard
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.deriveProcessorUnits
import com.lorlanix.models.processorGroupsOf
import com.lorlanix.models.signalPortsInUse
import com.lorlanix.routing.WiringAutoRouter
import com.lorlanix.ui.screenDisplayName
import kotlin.math.sqrt

// Screen groups and project figures shared by the Summary PDF and the media bundle.

/**
 * The screens as the summary lists them, in wall order: a lone screen, a processor group, or a
 * parent group (screens sharing a subgroup). Empty slots are left out.
 */
fun buildSummaryGroups(walls: List<ScreenWall>): List<List<ScreenWall>> =
    walls.filter { !it.isEmpty }
        .groupBy { it.subgroupID ?: it.processorGroupID ?: it.id }
        .values.toList()

/** Width of the canvas the group's screens span, pixels. */
fun boundingPixelWidth(group: List<ScreenWall>): Int {
    if (group.isEmpty()) return 0
    return group.maxOf { it.groupPanelCol + it.pixelWidth } - group.minOf { it.groupPanelCol }
}

/** Height of the canvas the group's screens span, pixels. */
fun boundingPixelHeight(group: List<ScreenWall>): Int {
    if (group.isEmpty()) return 0
    return group.maxOf { it.groupPanelRow + it.pixelHeight } - group.minOf { it.groupPanelRow }
}

/** A part of a group's bounding canvas that no screen covers (pixels, from the canvas origin). */
data class DeadSpace(val x: Int, val y: Int, val width: Int, val height: Int)

/**
 * The gaps in a group's bounding canvas: the canvas is cut at every screen edge and each cell
 * no screen covers is a gap. A lone screen or screens that tile the canvas leave none.
 */
fun groupDeadSpaces(group: List<ScreenWall>): List<DeadSpace> {
    if (group.size < 2) return emptyList()
    val ox = group.minOf { it.groupPanelCol }
    val oy = group.minOf { it.groupPanelRow }
    val xs = group.flatMap { listOf(it.groupPanelCol, it.groupPanelCol + it.pixelWidth) }.distinct().sorted()
    val ys = group.flatMap { listOf(it.groupPanelRow, it.groupPanelRow + it.pixelHeight) }.distinct().sorted()
    val gaps = mutableListOf<DeadSpace>()
    for ((y0, y1) in ys.zipWithNext()) for ((x0, x1) in xs.zipWithNext()) {
        val covered = group.any {
            x0 >= it.groupPanelCol && x1 <= it.groupPanelCol + it.pixelWidth &&
                y0 >= it.groupPanelRow && y1 <= it.groupPanelRow + it.pixelHeight
        }
        if (!covered) gaps += DeadSpace(x0 - ox, y0 - oy, x1 - x0, y1 - y0)
    }
    return gaps
}

// Subgroup name for parent groups, joined screen names for mirrored groups, else the first non-empty name.
fun groupDisplayName(group: List<ScreenWall>, allWalls: List<ScreenWall>): String {
    val isParentGroup = group.any { it.subgroupID != null }
    // first() throws on an empty group.
    val primary = group.first()
    return if (isParentGroup) {
        group.firstOrNull { !it.subgroupName.isNullOrEmpty() }?.subgroupName
            ?: group.firstOrNull { !it.groupName.isNullOrEmpty() }?.groupName
            ?: screenDisplayName(primary, allWalls)
    } else {
        if (primary.groupMirrorMode && group.size > 1) {
            group.joinToString(" + ") { screenDisplayName(it, allWalls) }
        } else {
            group.firstOrNull { !it.groupName.isNullOrEmpty() }?.groupName
                ?: group.firstOrNull { !it.name.isNullOrEmpty() }?.name
                ?: screenDisplayName(primary, allWalls)
        }
    }
}

/**
 * The project figures of the summary. Power is at each screen's brightness; amps are per line:
 * a three-phase circuit runs line to neutral (the line voltage / √3), a single-phase one at the
 * line voltage. [phaseAmpsAdjusted] puts each circuit's panels on its phase (all on X when
 * single-phase). [hasMixedVoltage] and [totalSinglePhaseAmpsAdjusted] stay off: the project has
 * one power standard for every screen.
 */
class SummaryStats(
    val logicalScreenCount: Int,
    val totalProcessors: Int,
    val totalSignalPorts: Int,
    val totalPowerWattsAdjusted: Double,
    val totalPowerAmpsAdjusted: Double,
    val totalSinglePhaseAmpsAdjusted: Double,
    val hasMixedVoltage: Boolean,
    val phaseAmpsAdjusted: Map<PowerPhase, Double>,
    val phaseAmpsMixedAdjusted: Map<PowerPhase, Double>,
    val processorGroups: List<ProcessorGroup>,
)

fun computeSummaryStats(
    walls: List<ScreenWall>,
    powerStandard: PowerStandard,
    processorConfigs: List<ProcessorConfig> = emptyList(),
): SummaryStats {
    val led = walls.filter { !it.isEmpty && !it.isProjector }
    val groups = processorGroupsOf(led)
    val watts = led.sumOf { it.adjustedPowerWatts }
    val volts = if (powerStandard.isThreePhase) powerStandard.lineVoltage / sqrt(3.0) else powerStandard.lineVoltage
    val phaseWatts = mutableMapOf<PowerPhase, Double>()
    for (g in groups) {
        val byId = g.walls.associateBy { it.id }
        for (c in WiringAutoRouter.powerWiringFor(g.walls).circuits) {
            val w = c.allPanels.sumOf { p ->
                val wall = byId[p.wallID] ?: return@sumOf 0.0
                WiringAutoRouter.panelWatts(wall, p) * wall.brightnessPercent / 100.0
            }
            val phase = if (powerStandard.isThreePhase) c.phase else PowerPhase.X
            phaseWatts[phase] = (phaseWatts[phase] ?: 0.0) + w
        }
    }
    val phaseAmps = phaseWatts.mapValues { it.value / volts }
    return SummaryStats(
        logicalScreenCount = walls.count { !it.isEmpty },
        totalProcessors = led.deriveProcessorUnits(processorConfigs).size,
        totalSignalPorts = signalPortsInUse(groups),
        totalPowerWattsAdjusted = watts,
        totalPowerAmpsAdjusted = if (powerStandard.isThreePhase) watts / (sqrt(3.0) * powerStandard.lineVoltage) else watts / volts,
        totalSinglePhaseAmpsAdjusted = 0.0,
        hasMixedVoltage = false,
        phaseAmpsAdjusted = phaseAmps,
        phaseAmpsMixedAdjusted = phaseAmps,
        processorGroups = groups,
    )
}
