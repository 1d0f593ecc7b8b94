package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * One screen of the project: an LED wall of [widthPanels] × [heightRows] panels, a projection
 * surface, or an empty slot that has no product yet.
 */
@Serializable
data class ScreenWall(
    @Serializable(with = UUIDSerializer::class)
    val id: UUID = UUID.randomUUID(),
    val name: String = "",
    val groupName: String = "",
    val subgroupName: String = "",
    @Serializable(with = UUIDSerializer::class)
    val processorGroupID: UUID? = null,
    @Serializable(with = UUIDSerializer::class)
    val subgroupID: UUID? = null,
    val colorIndex: Int = 0,
    /** The product's full name; custom products are matched by it. */
    val productDisplayName: String = "",
    val widthPanels: Int = 0,
    val heightRows: Int = 0,
    val isEmpty: Boolean = true,
    val isProjector: Boolean = false,
    /** A second, backup signal path to every panel; one setting for a whole processor group. */
    val signalRedundant: Boolean = false,
)

/**
 * Makes the signal settings the same inside each processor group: every member takes those of
 * the group's first screen. Returns an equal list when they already agree.
 */
fun harmonizeGroupSignalSettings(walls: List<ScreenWall>): List<ScreenWall> {
    val primaryOf = walls.filter { it.processorGroupID != null }
        .groupBy { it.processorGroupID }
        .mapValues { (_, members) -> members.first() }
    return walls.map { wall ->
        val primary = primaryOf[wall.processorGroupID] ?: return@map wall
        if (wall.signalRedundant == primary.signalRedundant) wall
        else wall.copy(signalRedundant = primary.signalRedundant)
    }
}
