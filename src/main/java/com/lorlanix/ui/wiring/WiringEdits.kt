package com.lorlanix.ui.wiring

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.PowerCircuit
import com.lorlanix.models.PowerStandard
import com.lorlanix.models.PowerWiringData
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SignalAssignment
import com.lorlanix.models.SignalWiringData
import com.lorlanix.models.XDPortID
import com.lorlanix.models.portCapacity
import com.lorlanix.routing.WiringAutoRouter

// ── Canvas geometry ───────────────────────────────────────────────────────────
// The group's walls stand left to right, [gap] apart, each panel [pw] wide and as tall as its
// aspect makes it; (ox, oy) is the top-left of the first wall. Seen from the rear, left and right
// swap.

private fun rowTop(wall: ScreenWall, row: Int, pw: Float): Float =
    (0 until row).sumOf { panelSize(wall, it, pw).toDouble() }.toFloat()

private fun panelSize(wall: ScreenWall, row: Int, pw: Float): Float =
    pw * wall.panelAspect.toFloat() * (if (wall.isHalfHeightPanel(row, 0)) 0.5f else 1f)

private fun wallLeft(wall: ScreenWall, walls: List<ScreenWall>, pw: Float, gap: Float): Float =
    walls.takeWhile { it.id != wall.id }.sumOf { (it.widthPanels * pw + gap).toDouble() }.toFloat()

/** Total width of the group on the canvas. */
internal fun groupCanvasWidth(walls: List<ScreenWall>, pw: Float, gap: Float): Float =
    walls.sumOf { it.widthPanels * pw.toDouble() }.toFloat() + gap * (walls.size - 1).coerceAtLeast(0)

/** Total height of the group on the canvas (its tallest wall). */
internal fun groupCanvasHeight(walls: List<ScreenWall>, pw: Float): Float =
    walls.maxOfOrNull { rowTop(it, it.heightRows, pw) } ?: 0f

/** Centre of a panel on the canvas, or null for a panel of no wall in [walls]. */
internal fun panelCenterXY(coord: PanelCoord, walls: List<ScreenWall>, pw: Float, ox: Float, oy: Float, rear: Boolean, gap: Float = 0f): Offset? {
    val wall = walls.firstOrNull { it.id == coord.wallID } ?: return null
    if (coord.col !in 0 until wall.widthPanels || coord.row !in 0 until wall.visualRowCount(coord.col)) return null
    val x = wallLeft(wall, walls, pw, gap) + (coord.col + 0.5f) * pw
    val shownX = if (rear) groupCanvasWidth(walls, pw, gap) - x else x
    return Offset(ox + shownX, oy + rowTop(wall, coord.row, pw) + panelSize(wall, coord.row, pw) / 2)
}

/** Width and height of a panel on the canvas. */
internal fun panelSizeXY(coord: PanelCoord, walls: List<ScreenWall>, pw: Float): Pair<Float, Float>? {
    val wall = walls.firstOrNull { it.id == coord.wallID } ?: return null
    return pw to panelSize(wall, coord.row, pw)
}

/** Every panel of the group. */
internal fun allPanels(walls: List<ScreenWall>): List<PanelCoord> = walls.flatMap { w ->
    (0 until w.widthPanels).flatMap { col -> (0 until w.visualRowCount(col)).map { PanelCoord(col, it, w.id) } }
}

/** The panel under [pos], or null. */
internal fun findPanelAt(pos: Offset, walls: List<ScreenWall>, pw: Float, ox: Float, oy: Float, rear: Boolean, gap: Float = 0f): PanelCoord? =
    allPanels(walls).firstOrNull { c ->
        val ctr = panelCenterXY(c, walls, pw, ox, oy, rear, gap) ?: return@firstOrNull false
        val (w, h) = panelSizeXY(c, walls, pw) ?: return@firstOrNull false
        pos.x in ctr.x - w / 2..ctr.x + w / 2 && pos.y in ctr.y - h / 2..ctr.y + h / 2
    }

// ── Signal chains ─────────────────────────────────────────────────────────────

/**
 * The port feeding the same panels from the other end when the screen has redundant signal: the
 * MX backup pair where one is set, else the port half the processor's outputs away.
 */
internal fun redundantPortID(port: XDPortID, wall: ScreenWall): XDPortID? {
    if (!wall.signalRedundant) return null
    wall.mxBackupPairs.firstOrNull { it.primaryPort == port.port }?.let { return port.copy(port = it.backupPort) }
    wall.mxBackupPairs.firstOrNull { it.backupPort == port.port }?.let { return port.copy(port = it.primaryPort) }
    val half = (wall.processorType?.portCount ?: return null) / 2
    return port.copy(port = if (port.port <= half) port.port + half else port.port - half)
}

/** Applies [f] to the panel list of [port]'s chain and of its redundant mate's (reversed). */
private fun editChain(port: XDPortID, wiring: SignalWiringData, wall: ScreenWall, f: (List<PanelCoord>) -> List<PanelCoord>): SignalWiringData {
    val mate = redundantPortID(port, wall)
    val assignments = wiring.assignments + listOfNotNull(port, mate).filter { p -> wiring.assignments.none { it.portID == p } }
        .map { SignalAssignment(it, emptyList()) }
    return SignalWiringData(assignments.map { a ->
        when (a.portID) {
            port -> a.copy(panelChain = f(a.panelChain))
            mate -> a.copy(panelChain = f(a.panelChain.reversed()).reversed())
            else -> a
        }
    })
}

internal fun removePanelFromChain(coord: PanelCoord, port: XDPortID, wiring: SignalWiringData, wall: ScreenWall): SignalWiringData =
    editChain(port, wiring, wall) { chain -> chain - coord }

internal fun addPanelToChainEnd(coord: PanelCoord, port: XDPortID, wiring: SignalWiringData, wall: ScreenWall): SignalWiringData =
    editChain(port, wiring, wall) { chain -> chain + coord }

/** Takes [coords] out of every chain. */
internal fun removePanelsFromWiring(coords: Set<PanelCoord>, wiring: SignalWiringData): SignalWiringData =
    SignalWiringData(wiring.assignments.map { it.copy(panelChain = it.panelChain.filterNot(coords::contains)) })

/**
 * The edited wiring without emptied chains; when the wiring before the edit ran from one
 * processor, every chain stays on that processor.
 */
internal fun keepOneProcessor(old: SignalWiringData, new: SignalWiringData): SignalWiringData {
    val processors = old.assignments.map { it.portID.processorIndex }.distinct()
    val kept = new.assignments.filter { it.panelChain.isNotEmpty() }
    return SignalWiringData(
        if (processors.size == 1) kept.map { it.copy(portID = it.portID.copy(processorIndex = processors.single())) } else kept
    )
}

/** The chain of [port] has room for one more panel of [wall] (expert mode lifts the limit). */
internal fun canAddPanelToChain(port: XDPortID, wiring: SignalWiringData, wall: ScreenWall, groupWalls: List<ScreenWall>, expert: Boolean): Boolean {
    if (expert) return true
    val type = wall.processorType ?: return false
    val byId = groupWalls.associateBy { it.id }
    val load = wiring.chain(port).sumOf { c -> byId[c.wallID]?.let { WiringAutoRouter.panelPixels(it, c) } ?: 0 }
    return load + wall.pixelsWide * wall.pixelsTall <= portCapacity(type, wall.frequency, wall.bitDepth)
}

// ── Power circuits ────────────────────────────────────────────────────────────

internal fun powerCircuitIDForPanel(coord: PanelCoord, pw: PowerWiringData): String? =
    pw.circuits.firstOrNull { coord in it.allPanels }?.id

internal fun removePanelFromCircuit(coord: PanelCoord, pw: PowerWiringData): PowerWiringData =
    pw.mapCircuits { c -> c.copy(panelChain = c.panelChain - coord, yCableBranches = c.yCableBranches?.map { it - coord }) }

/** The circuit can take [coord]'s panel within its breaker under [std] (expert mode lifts it). */
internal fun canAddPanelToCircuit(
    coord: PanelCoord, cid: String, pw: PowerWiringData, wall: ScreenWall, groupWalls: List<ScreenWall>,
    std: PowerStandard, expert: Boolean,
): Boolean {
    if (expert) return true
    val circuit = pw.circuits.firstOrNull { it.id == cid } ?: return false
    val byId = groupWalls.associateBy { it.id }
    val load = circuit.allPanels.sumOf { c -> byId[c.wallID]?.let { WiringAutoRouter.panelWatts(it, c) } ?: 0.0 }
    return load + WiringAutoRouter.panelWatts(wall, coord) <= WiringAutoRouter.circuitWatts(std)
}

/** Adds the panel to the circuit's run, or with a Y-cable and a [leg] to that leg. */
internal fun addPanelToCircuit(coord: PanelCoord, cid: String, pw: PowerWiringData, yCable: Boolean = false, leg: Int? = null): PowerWiringData =
    pw.mapCircuits { c ->
        if (c.id != cid) c
        else if (leg != null && (yCable || !c.yCableBranches.isNullOrEmpty())) {
            val legs = (c.yCableBranches ?: emptyList()).toMutableList()
            while (legs.size <= leg) legs += emptyList<PanelCoord>()
            legs[leg] = legs[leg] + coord
            c.copy(yCableBranches = legs)
        } else c.copy(panelChain = c.panelChain + coord)
    }

internal fun circuitHasYLegs(cid: String, pw: PowerWiringData?): Boolean =
    pw?.circuits?.firstOrNull { it.id == cid }?.yCableBranches?.any { it.isNotEmpty() } == true

/** Legs a Y-cabled circuit offers: two, or as many as it already has; never 0. */
internal fun yLegCount(cid: String, pw: PowerWiringData?): Int =
    maxOf(2, pw?.circuits?.firstOrNull { it.id == cid }?.yCableBranches?.size ?: 0)

internal fun panelsForCircuit(cid: String, pw: PowerWiringData): Set<PanelCoord> =
    pw.circuits.firstOrNull { it.id == cid }?.allPanels?.toSet() ?: emptySet()

/** Takes [coords] off every circuit. */
internal fun deletePanelsFromPower(pw: PowerWiringData, coords: Set<PanelCoord>): PowerWiringData =
    pw.mapCircuits { c -> c.copy(panelChain = c.panelChain.filterNot(coords::contains), yCableBranches = c.yCableBranches?.map { l -> l.filterNot(coords::contains) }) }

// ── Colours ───────────────────────────────────────────────────────────────────

private val portPalette = listOf(
    Color(0xFF1E88E5), Color(0xFFE53935), Color(0xFF43A047), Color(0xFFFB8C00), Color(0xFF8E24AA),
    Color(0xFF00ACC1), Color(0xFFFDD835), Color(0xFF6D4C41), Color(0xFFD81B60), Color(0xFF7CB342),
)

/** The colour of a port's chain: one per port, shifted per processor. */
internal fun wiringPortColor(port: XDPortID, wall: ScreenWall?, procNumber: Double): Color =
    portPalette[(port.port - 1 + port.processorIndex * 3 + procNumber.toInt()).mod(portPalette.size)]

/** The colour of a power circuit, by its place in the wiring. */
internal fun circuitColor(circuit: PowerCircuit, pw: PowerWiringData): Color =
    portPalette[pw.circuits.indexOf(circuit).coerceAtLeast(0) % portPalette.size]
