package com.lorlanix.models

import java.util.UUID

/** The screens one set of processors feeds, primary first ([id]: their processor-group id). */
class ProcessorGroup(val id: UUID?, val walls: List<ScreenWall>) {
    /** The group's [processorGroupKey]. */
    val key: String get() = walls.first().let { processorGroupKey(it.subgroupID, it.processorGroupID, it.id) }
}

/** The processor groups of [walls]: the LED screens with a product, grouped by [processorGroupKey], in wall order. */
fun processorGroupsOf(walls: List<ScreenWall>): List<ProcessorGroup> =
    walls.filter { !it.isEmpty && !it.isProjector }
        .groupBy { processorGroupKey(it.subgroupID, it.processorGroupID, it.id) }
        .values.map { ProcessorGroup(it.first().processorGroupID, it) }
