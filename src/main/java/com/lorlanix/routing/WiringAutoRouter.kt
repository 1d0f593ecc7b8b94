package com.lorlanix.routing

import com.lorlanix.models.Distro
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.PowerCircuit
import com.lorlanix.models.PowerPhase
import com.lorlanix.models.PowerStandard
import com.lorlanix.models.PowerWiringData
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SignalAssignment
import com.lorlanix.models.SignalWiringData
import com.lorlanix.models.SocapexOutput
import com.lorlanix.models.XDPortID
import com.lorlanix.models.deriveProcessorUnits
import com.lorlanix.models.portCapacity

/**
 * The default cabling of a processor group (the walls of one group, primary first). The same
 * group always gives the same answer, so the wiring view and every export agree.
 */
object WiringAutoRouter {
    /** Circuits per Socapex output, outputs per distro. */
    private const val CIRCUITS_PER_OUTPUT = 6
    private const val OUTPUTS_PER_DISTRO = 6

    /** A processor's share of a group canvas, in canvas pixels. */
    data class Zone(val processorIndex: Int, val minX: Int, val maxX: Int)

    /**
     * The panels of a wall in cable order: column by column, down the first, up the next (a
     * serpentine), so each cable hop joins neighbours.
     */
    fun serpentine(wall: ScreenWall): List<PanelCoord> = (0 until wall.widthPanels).flatMap { col ->
        val rows = (0 until wall.visualRowCount(col)).map { PanelCoord(col, it, wall.id) }
        if (col % 2 == 0) rows else rows.reversed()
    }

    /** Load of one panel on a port, in pixels (a half-height panel carries half). */
    fun panelPixels(wall: ScreenWall, coord: PanelCoord): Int =
        wall.pixelsWide * (if (wall.isHalfHeightPanel(coord.row, coord.col)) wall.pixelsTall / 2 else wall.pixelsTall)

    /** The signal ports the group's processor offers for primaries: all, or half with redundancy. */
    fun primaryPortCount(group: List<ScreenWall>): Int {
        val type = group.first().processorType ?: return 0
        return if (group.first().signalRedundant) type.portCount / 2 else type.portCount
    }

    /**
     * Default signal chains: each wall's panels in serpentine order fill a port up to its capacity
     * (at the group's bit depth and rate), then the next port; a processor's ports used up, the
     * next processor. With redundant signal each chain is also fed from its last panel by the
     * port half the processor's outputs further on. No chains without a processor type.
     */
    fun autoRouteSignal(group: List<ScreenWall>): SignalWiringData {
        val primary = group.firstOrNull() ?: return SignalWiringData()
        val type = primary.processorType ?: return SignalWiringData()
        val cap = portCapacity(type, primary.frequency, primary.bitDepth)
        val perProcessor = primaryPortCount(group).coerceAtLeast(1)
        val chains = mutableListOf<MutableList<PanelCoord>>()
        for (wall in group.filter { !it.isEmpty }) {
            var load = 0
            var chain = mutableListOf<PanelCoord>().also { chains += it }
            for (coord in serpentine(wall)) {
                val px = panelPixels(wall, coord)
                if (chain.isNotEmpty() && load + px > cap) {
                    chain = mutableListOf<PanelCoord>().also { chains += it }
                    load = 0
                }
                chain += coord
                load += px
            }
        }
        val assignments = chains.filter { it.isNotEmpty() }.flatMapIndexed { i, chain ->
            val port = XDPortID(i / perProcessor, i % perProcessor + 1)
            val main = SignalAssignment(port, chain)
            if (primary.signalRedundant) listOf(main, SignalAssignment(XDPortID(port.processorIndex, port.port + perProcessor), chain.reversed()))
            else listOf(main)
        }
        return SignalWiringData(assignments)
    }

    /** Watts one circuit may carry by default: 20 A at 120 V, loaded to 80 %. */
    const val DEFAULT_CIRCUIT_WATTS = 20 * 120 * 0.8

    /** Watts one circuit may carry under [standard]: the line-to-neutral voltage, the breaker, 80 %. */
    fun circuitWatts(standard: PowerStandard): Double {
        val volts = when (standard) {
            PowerStandard.USA, PowerStandard.USA_1P -> 120.0
            else -> 230.0
        }
        val amps = when (standard) {
            PowerStandard.USA, PowerStandard.USA_1P -> 20.0
            PowerStandard.EURO_LIGHT, PowerStandard.EURO_LIGHT_1P -> 16.0
            PowerStandard.EURO_HEAVY, PowerStandard.EURO_HEAVY_1P -> 32.0
        }
        return volts * amps * 0.8
    }

    /** Watts of one panel at full brightness (a half-height panel draws half). */
    fun panelWatts(wall: ScreenWall, coord: PanelCoord): Double =
        if (wall.isHalfHeightPanel(coord.row, coord.col)) wall.panelWatts / 2 else wall.panelWatts

    /**
     * Default power circuits: each wall's panels in serpentine order fill a circuit up to
     * [DEFAULT_CIRCUIT_WATTS], six circuits to a Socapex output, six outputs to a distro; the
     * phases turn X, Y, Z from circuit to circuit.
     */
    fun autoRoutePower(group: List<ScreenWall>): PowerWiringData {
        val chains = mutableListOf<MutableList<PanelCoord>>()
        for (wall in group.filter { !it.isEmpty }) {
            var load = 0.0
            var chain = mutableListOf<PanelCoord>().also { chains += it }
            for (coord in serpentine(wall)) {
                val w = panelWatts(wall, coord)
                if (chain.isNotEmpty() && load + w > DEFAULT_CIRCUIT_WATTS) {
                    chain = mutableListOf<PanelCoord>().also { chains += it }
                    load = 0.0
                }
                chain += coord
                load += w
            }
        }
        val phases = listOf(PowerPhase.X, PowerPhase.Y, PowerPhase.Z)
        val circuits = chains.filter { it.isNotEmpty() }.mapIndexed { i, chain ->
            PowerCircuit("c${i + 1}", chain, phases[i % 3])
        }
        val outputs = circuits.chunked(CIRCUITS_PER_OUTPUT).map { SocapexOutput(it) }
        return PowerWiringData(outputs.chunked(OUTPUTS_PER_DISTRO).map { Distro(it) })
    }

    /** Primary processors the group needs (backups not counted); 0 for a group without one. */
    fun baseProcessorCount(group: List<ScreenWall>): Int =
        group.deriveProcessorUnits(emptyList()).count { !it.isBackup }

    /** The group's signal wiring: what the primary screen holds, else the default. */
    fun signalWiringFor(group: List<ScreenWall>): SignalWiringData =
        group.firstOrNull()?.signalWiring ?: autoRouteSignal(group)

    /** The group's power wiring: what the primary screen holds, else the default. */
    fun powerWiringFor(group: List<ScreenWall>): PowerWiringData =
        group.firstOrNull()?.powerWiring ?: autoRoutePower(group)

    /**
     * Each processor's span across the group canvas, left to right: from the leftmost to the
     * rightmost pixel column of the panels its ports feed. A wall fed by two processors lies in
     * two zones.
     */
    fun processorZonesPhysical(active: List<ScreenWall>): List<Zone> {
        val byId = active.associateBy { it.id }
        return signalWiringFor(active).assignments
            .groupBy { it.portID.processorIndex }
            .mapNotNull { (index, assignments) ->
                val xs = assignments.flatMap { a ->
                    a.panelChain.mapNotNull { c ->
                        val w = byId[c.wallID] ?: return@mapNotNull null
                        (w.groupPanelCol + c.col * w.pixelsWide) to (w.groupPanelCol + (c.col + 1) * w.pixelsWide)
                    }
                }
                if (xs.isEmpty()) null else Zone(index, xs.minOf { it.first }, xs.maxOf { it.second })
            }
            .sortedBy { it.minX }
    }
}
