package com.lorlanix.models

import java.util.UUID

/** The screens one set of processors feeds, primary first ([id]: their processor-group id). */
class ProcessorGroup(val id: UUID?, val walls: List<ScreenWall>) {
    /** The group's [processorGroupKey]. */
    val key: String get() = walls.first().let { processorGroupKey(it.subgroupID, it.processorGroupID, it.id) }

    /** Right edge of the rightmost screen on the group canvas. */
    val canvasPixelWidth: Int get() = walls.maxOfOrNull { it.groupPanelCol + it.pixelWidth } ?: 0

    /** Bottom edge of the lowest screen on the group canvas. */
    val canvasPixelHeight: Int get() = walls.maxOfOrNull { it.groupPanelRow + it.pixelHeight } ?: 0
}

/** The processor groups of [walls]: the LED screens with a product, grouped by [processorGroupKey], in wall order. */
fun processorGroupsOf(walls: List<ScreenWall>): List<ProcessorGroup> =
    walls.filter { !it.isEmpty && !it.isProjector }
        .groupBy { processorGroupKey(it.subgroupID, it.processorGroupID, it.id) }
        .values.map { ProcessorGroup(it.first().processorGroupID, it) }
