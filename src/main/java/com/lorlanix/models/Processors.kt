package com.lorlanix.models

import com.lorlanix.routing.WiringAutoRouter
import kotlinx.serialization.Serializable
import kotlin.math.ceil

/**
 * LED processor models. [portCount] outputs, each driving up to [pixelsPerPort] pixels at 60 Hz
 * and 8 bit; a processor takes at most [maxPixels]. Backups of a processor either get their own
 * number ([backupGetsOwnProcessorNumber]) or share the primary's.
 */
@Serializable
enum class ProcessorType(
    val shortName: String,
    val displayName: String,
    val serialName: String,
    val portCount: Int,
    val pixelsPerPort: Int,
    val maxPixels: Int,
    val backupGetsOwnProcessorNumber: Boolean,
    val distributionBoxName: String?,
    val minCanvasDimension: Int?,
    /** Backup outputs can be paired freely with primaries (custom routing). */
    val supportsCustomBackupRouting: Boolean = false,
) {
    BROMPTON_SX40("SX40", "Brompton Tessera SX40", "Tessera SX40", 4, 2_250_000, 9_000_000, true, "XD", 720),
    BROMPTON_S8("S8", "Brompton Tessera S8", "Tessera S8", 8, 525_000, 2_100_000, true, null, 720),
    MEGAPIXEL_HELIOS("Helios", "Megapixel HELIOS", "HELIOS", 4, 2_250_000, 8_900_000, false, "PX1", null),
    NOVASTAR_MX40("MX40", "NovaStar MX40 Pro", "MX40 Pro", 20, 650_000, 9_000_000, false, null, null, true),
}

/** One custom backup pairing on an MX processor: output [backupPort] backs up [primaryPort]. */
@Serializable
data class MXBackupPair(val backupPort: Int, val primaryPort: Int)

/**
 * Hand settings for one processor unit (key as [processorUnitKey]): its number, address and a
 * custom input resolution.
 */
@Serializable
data class ProcessorConfig(
    val unitKey: String,
    val number: Double? = null,
    val ip: String? = null,
    val inputWidth: Int? = null,
    val inputHeight: Int? = null,
    val inputFps: Int? = null,
)

/** One screen slot on a processor's raster. */
data class ProcUnitScreen(
    val wallID: java.util.UUID,
    val displayName: String,
    val rasterX: Int,
    val rasterY: Int,
    val pixelWidth: Int,
    val pixelHeight: Int,
    /** Shown on this unit's raster but fed by another unit. */
    val isGhost: Boolean = false,
    /** Top-left of the part of the wall's raster this slot shows. */
    val srcXpx: Int = 0,
    val srcYpx: Int = 0,
    /** Palette index the slot is tinted with (the wall's colour). */
    val colorIndex: Int = 0,
)

/** One physical processor, derived from the screens and the hand configs. */
data class ProcessorUnit(
    val groupKey: String,
    val localIndex: Int,
    val number: Double,
    val autoNumber: Boolean,
    val processorType: ProcessorType,
    val screens: List<ProcUnitScreen>,
    val isBackup: Boolean = false,
    val mirrorsNumber: Double? = null,
    val cloneOfNumber: Double? = null,
    val cloneOfKey: String? = null,
    val portsUsed: Int = 0,
    val portsTotal: Int = processorType.portCount,
)

/** Key of the processor group a wall belongs to: its subgroup, else its group, else itself. */
fun processorGroupKey(subgroupID: java.util.UUID?, processorGroupID: java.util.UUID?, id: java.util.UUID): String =
    (processorGroupID ?: subgroupID ?: id).toString()

/** Stable key of a processor unit. */
fun processorUnitKey(groupKey: String, localIndex: Int): String = "$groupKey#$localIndex"

/** Pixels one port drives at the wall's bit depth and refresh rate (60 Hz / 8 bit is the rated load). */
fun portCapacity(type: ProcessorType, frequency: Frequency, bitDepth: BitDepth): Int {
    val rateFactor = 60.0 / maxOf(60, frequency.hz)
    val depthFactor = if (bitDepth == BitDepth.EIGHT) 1.0 else 0.5
    return (type.pixelsPerPort * rateFactor * depthFactor).toInt()
}

/** Ports a group of screens needs: each screen's panels are spread over whole ports. */
fun portsNeeded(walls: List<ScreenWall>): Int = walls.sumOf { w ->
    val type = w.processorType ?: return@sumOf 0
    val cap = portCapacity(type, w.frequency, w.bitDepth)
    if (w.pixelWidth * w.pixelHeight == 0) 0 else ceil(w.pixelWidth.toDouble() * w.pixelHeight / cap).toInt()
} * (if (walls.any { it.signalRedundant }) 2 else 1)

/**
 * The processors the project needs: for each processor group (walls sharing [processorGroupKey]),
 * the units of the group's processor type that its signal wiring uses, each screen (or the part of
 * it a unit feeds) placed on the raster of the unit that feeds it, plus a backup unit per primary
 * when the group asks for processor redundancy. Units are numbered through the project in wall
 * order; a config for a unit key sets its number by hand.
 */
fun List<ScreenWall>.deriveProcessorUnits(configs: List<ProcessorConfig>): List<ProcessorUnit> {
    val units = mutableListOf<ProcessorUnit>()
    var next = 1.0
    val groups = filter { !it.isEmpty && !it.isProjector && it.processorType != null }
        .groupBy { processorGroupKey(it.subgroupID, it.processorGroupID, it.id) }
    for ((groupKey, members) in groups) {
        val type = members.first().processorType!!
        // The units and ports the group's signal wiring uses; each unit shows, per screen, the
        // columns from the first to the last panel its ports feed.
        val wiring = WiringAutoRouter.signalWiringFor(members).assignments
        val count = (wiring.maxOfOrNull { it.portID.processorIndex } ?: 0) + 1
        val perUnit = List(count) { i ->
            val cols = wiring.filter { it.portID.processorIndex == i }.flatMap { it.panelChain }.groupBy({ it.wallID }, { it.col })
            var x = 0
            members.mapNotNull { w ->
                val c = cols[w.id] ?: return@mapNotNull null
                val width = minOf(w.pixelWidth, (c.max() + 1) * w.pixelsWide) - c.min() * w.pixelsWide
                ProcUnitScreen(w.id, w.name, x, 0, width, w.pixelHeight, srcXpx = c.min() * w.pixelsWide, colorIndex = w.colorIndex)
                    .also { x += width }
            }
        }
        val portsOn = IntArray(count) { i -> wiring.map { it.portID }.distinct().count { it.processorIndex == i } }
        for (i in 0 until count) {
            val key = processorUnitKey(groupKey, i)
            val config = configs.firstOrNull { it.unitKey == key }
            val number = config?.number ?: next
            units += ProcessorUnit(groupKey, i, number, config?.number == null, type, perUnit[i],
                portsUsed = portsOn[i].coerceAtMost(type.portCount))
            next = maxOf(next, number) + 1
        }
        if (members.any { it.processorRedundancy }) {
            val primaries = units.takeLast(count)
            for ((i, primary) in primaries.withIndex()) {
                val key = processorUnitKey(groupKey, count + i)
                val number = if (type.backupGetsOwnProcessorNumber) next.also { next += 1 } else primary.number
                units += primary.copy(localIndex = count + i, number = configs.firstOrNull { it.unitKey == key }?.number ?: number,
                    isBackup = true, mirrorsNumber = primary.number)
            }
        }
    }
    return units
}
