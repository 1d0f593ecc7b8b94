/*
 * Turns one tap on the wiring canvas into an edit of the primary wall's signal or power wiring, or
 * into a change of the selected port or circuit. The function suspends until every pointer is
 * released. It then reads the latest wiring, selection and zoom/pan snapshot from Compose state,
 * so the decision uses values current at release rather than at composition. findPanelAt resolves
 * the tapped panel, and a three-way branch either removes it, appends it, or selects its port or
 * circuit. Edits replace the primary wall inside store.walls through store.updateWalls; selection
 * changes go only through the callbacks.
 */
package com.lorlanix.ui.wiring

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import com.lorlanix.models.PowerWiringData
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SignalWiringData
import com.lorlanix.models.XDPortID

import kotlin.collections.firstOrNull
import kotlin.math.max

/**
 * Processes one pointer-down gesture on the wiring canvas: waits until all
 * pointers are released, then edits or selects the signal chain or power
 * circuit of the tapped panel.
 */
internal suspend fun AwaitPointerEventScope.handleWiringTap(
    // Compose state
    canvasFocus: FocusRequester,
    latestWiring: State<SignalWiringData?>,
    latestPowerWiring: State<PowerWiringData?>,
    latestSelectedPortID: State<XDPortID?>,
    latestSelectedCircuit: State<String?>,
    // Read once from the composable scope at tap time
    primary: ScreenWall,
    groupWalls: List<ScreenWall>,
    signalMode: Boolean,
    wall: ScreenWall,
    // Store and callbacks
    store: ProjectStore,
    onSelectPort: (XDPortID?) -> Unit,
    latestExpertMode: State<Boolean>,
    latestActiveLeg: State<Int?>,
    onSelectCircuit: (String?) -> Unit,
    // Zoom/pan snapshot
    snapPanelW: MutableState<Float>,
    snapOffsetX: MutableState<Float>,
    snapOffsetY: MutableState<Float>,
    viewFromRear: State<Boolean>
) {
    // With requireUnconsumed = false the tap is still handled when another pointer handler has
    // already consumed the down event.
    val down = awaitFirstDown(requireUnconsumed = false)
    canvasFocus.requestFocus()
    val pos = down.position
    // Drains events until no pointer is pressed, so a multi-finger gesture causes one action after
    // all fingers lift; the hit test still uses the first down position.
    do { val ev = awaitPointerEvent() } while (ev.changes.any { it.pressed })

    val wiring = latestWiring.value
    val powerWiring = latestPowerWiring.value
    val selectedPortID = latestSelectedPortID.value
    val selectedCircuitID = latestSelectedCircuit.value
    val pw = snapPanelW.value
    val ox = snapOffsetX.value
    val oy = snapOffsetY.value
    // Spacing between mirrored walls, floored at 10: pw = 20 gives max(10, 6) = 10, pw = 100 gives
    // 30. It stays 0 unless mirror mode is on and the group has more than one wall, and it must
    // match the gap used for drawing so hits line up.
    val gap = if (primary.groupMirrorMode && groupWalls.size > 1) max(10f, pw * 0.30f) else 0f

    if (signalMode) {
        val coord = findPanelAt(pos, groupWalls, pw, ox, oy, viewFromRear.value, gap)
        if (coord != null) {
            when {
                // Tap panel already in selected XD's chain → remove it
                selectedPortID != null && wiring != null && wiring.chain(selectedPortID).contains(coord) -> {
                    // The edit is computed against wall but stored on the wall whose id equals
                    // primary.id; every other wall is passed through unchanged.
                    val newW = removePanelFromChain(coord, selectedPortID, wiring, wall)
                    val newWalls = store.walls.value.map { w -> if (w.id == primary.id) w.copy(signalWiring = newW) else w }
                    store.updateWalls(newWalls)
                    // Once the selected port has no non-empty chain left, the selection is cleared
                    // so the UI does not point at an empty port.
                    if (newW.assignments.none { it.portID == selectedPortID && it.panelChain.isNotEmpty() }) {
                        onSelectPort(null)
                    }
                }
                // Panel unassigned and a port is selected → extend chain when allowed
                wiring?.portID(coord) == null && selectedPortID != null && wiring != null -> {
                    // When canAddPanelToChain refuses, the tap does nothing at all, including no
                    // selection change.
                    if (canAddPanelToChain(selectedPortID, wiring, wall, groupWalls, latestExpertMode.value)) {
                        val newW = addPanelToChainEnd(coord, selectedPortID, wiring, wall)
                        val newWalls = store.walls.value.map { w -> if (w.id == primary.id) w.copy(signalWiring = newW) else w }
                        store.updateWalls(newWalls)
                    }
                }
                // Otherwise: select the tapped panel's assigned port
                else -> {
                    // Prefers the port whose chain starts at this panel, otherwise the port owning
                    // the panel anywhere in a chain. With null wiring both lookups give null and
                    // the selection is cleared.
                    val assignment = wiring?.assignments?.firstOrNull { it.panelChain.firstOrNull() == coord }
                    onSelectPort(assignment?.portID ?: wiring?.portID(coord))
                }
            }
        } else {
            // A tap that misses every panel clears the port selection.
            onSelectPort(null)
        }
    } else {
        // ── POWER MODE ──────────────────────────────────────────────────────
        val coord = findPanelAt(pos, groupWalls, pw, ox, oy, viewFromRear.value, gap)
        // Without power wiring even a panel hit only clears the circuit selection.
        if (coord != null && powerWiring != null) {
            val existingCid = powerCircuitIDForPanel(coord, powerWiring)
            // Tapping a panel that belongs to a different circuit selects that circuit. Tapping an
            // unassigned panel while no circuit is selected clears the selection.
            when {
                // Tap panel already in selected circuit → remove it
                existingCid != null && selectedCircuitID == existingCid -> {
                    val newPW = removePanelFromCircuit(coord, powerWiring)
                    val newWalls = store.walls.value.map { w -> if (w.id == primary.id) w.copy(powerWiring = newPW) else w }
                    store.updateWalls(newWalls)
                }
                // Panel unassigned and a circuit is selected → extend circuit when allowed
                existingCid == null && selectedCircuitID != null -> {
                    if (canAddPanelToCircuit(
                            coord, selectedCircuitID, powerWiring, wall, groupWalls,
                            store.powerStandard.value, latestExpertMode.value
                        )
                    ) {
                        // The active leg is forwarded only when the primary wall has Y-cables
                        // enabled; otherwise null is passed together with false.
                        val newPW = addPanelToCircuit(
                            coord, selectedCircuitID, powerWiring,
                            primary.powerYCableEnabled,
                            if (primary.powerYCableEnabled) latestActiveLeg.value else null
                        )
                        val newWalls = store.walls.value.map { w -> if (w.id == primary.id) w.copy(powerWiring = newPW) else w }
                        store.updateWalls(newWalls)
                    }
                }
                // Otherwise: select the tapped panel's circuit
                else -> onSelectCircuit(
                    if (existingCid != null)
                        (if (selectedCircuitID == existingCid) null else existingCid)
                    else null
                )
            }
        } else {
            onSelectCircuit(null)
        }
    }
}
