package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

/** One panel of a screen: column [col] and visual row [row] of wall [wallID]. */
@Serializable
data class PanelCoord(
    val col: Int,
    val row: Int,
    @Serializable(with = UUIDSerializer::class) val wallID: UUID,
)

/** The four sections of a distribution box (10 outputs each); ports are coloured by section. */
@Serializable
enum class XDSection { A, B, C, D }

/** An output port: [port] (from 1) of processor [processorIndex] (from 0) of a group. */
@Serializable
data class XDPortID(val processorIndex: Int, val port: Int) {
    val xdSection: XDSection get() = XDSection.entries[((port - 1) / 10).coerceIn(0, 3)]
    val shortLabel: String get() = "P${processorIndex + 1}.$port"
}

/** One data chain: the panels [port] feeds, in cable order (the first is the chain's start). */
@Serializable
data class SignalAssignment(val portID: XDPortID, val panelChain: List<PanelCoord>)

/** The signal cabling of a processor group, kept on its primary (first) screen. */
@Serializable
data class SignalWiringData(val assignments: List<SignalAssignment> = emptyList()) {
    fun chain(port: XDPortID): List<PanelCoord> = assignments.filter { it.portID == port }.flatMap { it.panelChain }

    /** The port feeding [coord] (its first chain), or null. */
    fun portID(coord: PanelCoord): XDPortID? = assignments.firstOrNull { coord in it.panelChain }?.portID
}

/** Phase of a circuit: X, Y, Z on three-phase distros (A, B, C name the same lines on some). */
@Serializable
enum class PowerPhase { X, Y, Z, A, B, C }

/**
 * One power circuit: the panels on its main run and, with Y-cables, on the branch legs. [id] is
 * unique in the group's wiring.
 */
@Serializable
data class PowerCircuit(
    val id: String,
    val panelChain: List<PanelCoord> = emptyList(),
    val phase: PowerPhase = PowerPhase.X,
    val yCableBranches: List<List<PanelCoord>>? = null,
) {
    val allPanels: List<PanelCoord> get() = panelChain + (yCableBranches?.flatten() ?: emptyList())
}

/** A multi-circuit (Socapex) output of a distro: six circuits. */
@Serializable
data class SocapexOutput(val circuits: List<PowerCircuit> = emptyList())

@Serializable
data class Distro(val socapexOutputs: List<SocapexOutput> = emptyList())

/** The power cabling of a processor group, kept on its primary screen. */
@Serializable
data class PowerWiringData(val distros: List<Distro> = emptyList()) {
    val circuits: List<PowerCircuit> get() = distros.flatMap { d -> d.socapexOutputs.flatMap { it.circuits } }

    /** The same wiring with each circuit passed through [f]. */
    fun mapCircuits(f: (PowerCircuit) -> PowerCircuit): PowerWiringData =
        copy(distros = distros.map { d -> d.copy(socapexOutputs = d.socapexOutputs.map { o -> o.copy(circuits = o.circuits.map(f)) }) })
}
