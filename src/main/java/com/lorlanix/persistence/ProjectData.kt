package com.lorlanix.persistence

import com.lorlanix.livemonitor.MonitorLogEntry
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.GearOverride
import com.lorlanix.models.ManualAddition
import com.lorlanix.models.LogoEntry
import com.lorlanix.models.PowerStandard
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Everything a `.ledproject` file holds: the project the store holds, as kotlinx.serialization
 * JSON. Fields missing from an older file take their defaults.
 */
@Serializable
data class ProjectData(
    val projectName: String = "",
    val walls: List<ScreenWall> = emptyList(),
    val useMetric: Boolean = false,
    val wiringRearView: Boolean = false,
    val powerStandard: PowerStandard = PowerStandard.USA,
    val customProducts: List<CustomProduct> = emptyList(),
    val processorConfigs: List<ProcessorConfig> = emptyList(),
    /** Product images carried in the file, keyed by product name (base64 PNG). */
    val productImages: Map<String, String> = emptyMap(),
    val logos: List<LogoEntry> = emptyList(),
    val selectedLogoID: String? = null,
    /** The Live Monitor's processors (addresses), black-box stacks (leader first) and alarm log. */
    val liveMonitorIps: List<String> = emptyList(),
    val liveMonitorStacks: List<List<String>> = emptyList(),
    val liveMonitorLog: List<MonitorLogEntry> = emptyList(),
    /** Gear list changes: overrides by item name, per-screen overrides, hand additions. */
    val gearOverrides: Map<String, GearOverride> = emptyMap(),
    val perScreenOverrides: Map<String, Map<String, GearOverride>> = emptyMap(),
    val manualAdditions: List<ManualAddition> = emptyList(),
)

private val projectJson = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    prettyPrint = true
}

fun encodeProject(data: ProjectData): String = projectJson.encodeToString(ProjectData.serializer(), data)

/** Throws on text that is not a project file. */
fun decodeProjectOrThrow(text: String): ProjectData = projectJson.decodeFromString(ProjectData.serializer(), text)

/** The store's project as it stands now. */
fun snapshotProjectData(store: ProjectStore): ProjectData = store.toProjectData()
