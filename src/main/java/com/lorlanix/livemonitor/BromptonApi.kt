package com.lorlanix.livemonitor

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

/**
 * The HTTP API of Brompton-style processors. `GET /api/` answers the whole settings tree as
 * JSON; `GET /<path>?set=<value>` writes one setting. A [Path] names a setting both ways: its
 * segments are the write URL, and the same keys below "api" locate it in the tree.
 */
object BromptonApi {
    object Path {
        val name = listOf("api", "processor", "name")
        val alarms = listOf("api", "processor", "alarms")
        val brightness = listOf("api", "output", "brightness")
        val colorTemperature = listOf("api", "output", "colour-temperature")
        val blackout = listOf("api", "output", "blackout")
        val freeze = listOf("api", "output", "freeze")
        val gamma = listOf("api", "output", "gamma")
        val testPattern = listOf("api", "output", "test-pattern", "enabled")
        val testPatternType = listOf("api", "output", "test-pattern", "type")
        val gainRed = listOf("api", "output", "gain", "red")
        val gainGreen = listOf("api", "output", "gain", "green")
        val gainBlue = listOf("api", "output", "gain", "blue")
        val gainIntensity = listOf("api", "output", "gain", "intensity")
        val activePreset = listOf("api", "presets", "active")
        val networkBitDepth = listOf("api", "network", "bit-depth")
    }

    /** How a switch is written in a `?set=` value. */
    fun boolValue(on: Boolean): String = if (on) "true" else "false"

    /**
     * Reads an `/api/` reply. Null when the body is not such a tree (no "processor" object), which
     * tells the caller this is not a Brompton-style unit.
     */
    fun parse(body: String): ProcessorSnapshot? {
        val root = runCatching { Json.parseToJsonElement(body) }.getOrNull() as? JsonObject ?: return null
        if (root["processor"] !is JsonObject) return null
        fun at(path: List<String>) = root.at(path.drop(1))
        return ProcessorSnapshot(
            name = at(Path.name).text(),
            brand = ProcessorBrand.BROMPTON,
            alarms = parseAlarms(at(Path.alarms)),
            brightness = at(Path.brightness).number(),
            colorTemperature = at(Path.colorTemperature).number(),
            gamma = at(Path.gamma).number(),
            gainRed = at(Path.gainRed).number(),
            gainGreen = at(Path.gainGreen).number(),
            gainBlue = at(Path.gainBlue).number(),
            gainIntensity = at(Path.gainIntensity).number(),
            blackout = at(Path.blackout).flag(),
            freeze = at(Path.freeze).flag(),
            testPattern = at(Path.testPattern).flag(),
            testPatternType = at(Path.testPatternType).text() ?: "",
            networkBitDepth = at(Path.networkBitDepth).number()?.toInt(),
        )
    }
}

// ── Reading JSON trees (both processor families) ─────────────────────────────

/** The element at [path] (a key per level), or null where a key is missing. */
internal fun JsonElement.at(path: List<String>): JsonElement? =
    path.fold(this as JsonElement?) { node, key -> (node as? JsonObject)?.get(key) }

internal fun JsonElement?.text(): String? = (this as? JsonPrimitive)?.takeIf { it !is kotlinx.serialization.json.JsonNull }?.content

internal fun JsonElement?.number(): Double? = (this as? JsonPrimitive)?.doubleOrNull

internal fun JsonElement?.flag(): Boolean = (this as? JsonPrimitive)?.booleanOrNull ?: false

/** An array of `{"level": "warning", "message": "…"}`; an unknown level counts as a warning. */
internal fun parseAlarms(node: JsonElement?): List<ProcessorAlarm> =
    (node as? JsonArray).orEmpty().mapNotNull { item ->
        val message = item.at(listOf("message")).text() ?: return@mapNotNull null
        val level = AlarmLevel.entries.firstOrNull { it.name.equals(item.at(listOf("level")).text(), true) }
        ProcessorAlarm(level ?: AlarmLevel.WARNING, message)
    }
