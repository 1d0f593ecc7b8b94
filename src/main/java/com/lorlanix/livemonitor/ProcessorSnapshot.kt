package com.lorlanix.livemonitor

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** The processor families the monitor can talk to. */
enum class ProcessorBrand { BROMPTON, HELIOS }

/** Severity of a processor alarm or log entry. */
@Serializable
enum class AlarmLevel { INFO, WARNING, CRITICAL }

/** One alarm a processor reports. */
data class ProcessorAlarm(val level: AlarmLevel, val message: String)

/**
 * A processor's state as last read: its name, alarms and output settings. Numbers a processor
 * did not report stay null.
 */
data class ProcessorSnapshot(
    val name: String? = null,
    val brand: ProcessorBrand? = null,
    val alarms: List<ProcessorAlarm> = emptyList(),
    val brightness: Double? = null,
    val colorTemperature: Double? = null,
    val gamma: Double? = null,
    val gainRed: Double? = null,
    val gainGreen: Double? = null,
    val gainBlue: Double? = null,
    val gainIntensity: Double? = null,
    val blackout: Boolean = false,
    val freeze: Boolean = false,
    val testPattern: Boolean = false,
    val testPatternType: String = "",
    val networkBitDepth: Int? = null,
    /** A Helios unit's whole state tree, as it sent it. */
    val heliosRaw: JsonObject? = null,
)

/** One line of the alarm history; kept with the project. */
@Serializable
data class MonitorLogEntry(
    val time: Long,
    val ip: String,
    val name: String?,
    val level: AlarmLevel,
    val message: String,
    val resolved: Boolean,
)

/** How a change of network bit depth would affect one screen of the project. */
data class BitDepthScreenImpact(val screen: String, val detail: String)

/**
 * Sort number of a processor name: its last run of digits, so "SCR2" comes before "SCR10".
 * A name without digits (or none) sorts after every numbered one.
 */
fun pSortNum(name: String?): Int =
    name?.let { Regex("\\d+").findAll(it).lastOrNull()?.value?.toIntOrNull() } ?: (Int.MAX_VALUE - 1)
