package com.lorlanix.persistence

import com.lorlanix.models.ScreenWall
import kotlinx.serialization.Serializable

/** Screens saved under a name, to be brought back later (Edit › Save / Recall Snapshot). */
@Serializable
data class ScreenSnapshot(
    val id: String,
    val name: String,
    val createdAt: Long,
    val wallConfigs: List<ScreenWall>,
)
