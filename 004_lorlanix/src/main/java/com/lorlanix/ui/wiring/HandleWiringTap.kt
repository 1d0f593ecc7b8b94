/*
 * Turns one tap on the wiring canvas into either a selection change or an edit of the primary
 * wall's signal or power wiring. It waits for the first press, focuses the canvas and keeps the
 * press position, then waits until every pointer is up before reading the current wiring,
 * selection and snap values from the State holders. Signal mode edits port chains, and power mode
 * edits circuits. Edits go through store.updateWalls, and selection changes go through
 * onSelectPort or onSelectCircuit.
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

/** Handles one tap on the wiring canvas; reads the latest state once all pointers are up. */
internal suspend fun AwaitPointerEventScope.handleWiringTap(
    canvasFocus: FocusRequester,
    latestWiring: State<SignalWiringData?>,
    latestPowerWiring: State<PowerWiringData?>,
    latestSelectedPortID: State<XDPortID?>,
    latestSelectedCircuit: State<String?>,
    signalMode: Boolean,
    groupWalls: List<ScreenWall>,
    wall: ScreenWall,
    store: ProjectStore,
    onSelectPort: (XDPortID?) -> Unit,
    latestExpertMode: State<Boolean>,
    onSelectCircuit: (String?) -> Unit,
    snapPanelW: MutableState<Float>,
    snapOffsetX: MutableState<Float>,
    snapOffsetY: MutableState<Float>,
    viewFromRear: State<Boolean>,
    primary: ScreenWall,
) {
    val down = awaitFirstDown()
    canvasFocus.requestFocus()
    // The hit test uses where the pointer went down, not where it lifted, so a press that moves
    // before release still hits the original panel.
    val pos = down.position
    // Pointer movement is never checked, so any press-and-release, however long or far it moves,
    // counts as one tap.
    do { val ev = awaitPointerEvent() } while (ev.changes.any { it.pressed })

    // Reading the values only after release picks up any state changes made while the pointer was
    // held.
    val wiring = latestWiring.value
    val powerWiring = latestPowerWiring.value
    val selectedPortID = latestSelectedPortID.value
    val selectedCircuitID = latestSelectedCircuit.value
    // findPanelAt combines the panel width and offsets with the rear-view flag to map pos to a
    // panel coordinate, or null on empty space.
    val pw = snapPanelW.value
    val ox = snapOffsetX.value
    val oy = snapOffsetY.value

    if (signalMode) {
        val coord = findPanelAt(pos, groupWalls, pw, ox, oy, viewFromRear.value)
        if (coord != null) {
            when {
                // Tap a panel already in the selected port's chain → remove it
                selectedPortID != null && wiring != null && wiring.chain(selectedPortID).contains(coord) -> {
                    val newWiring = removePanelFromChain(coord, selectedPortID, wiring, wall)
                    // Only the wall whose id matches primary is replaced, and every other wall is
                    // passed through unchanged.
                    store.updateWalls(store.walls.value.map { w ->
                        if (w.id == primary.id) w.copy(signalWiring = newWiring) else w
                    })
                    // Removing the last panel leaves the port with no chain, so the selection is
                    // cleared; a port whose chain still holds panels stays selected.
                    if (newWiring.assignments.none { it.portID == selectedPortID && it.panelChain.isNotEmpty() }) {
                        onSelectPort(null)
                    }
                }
                // Tap-to-extend: unassigned panel + port selected, added only if the chain allows it
                wiring?.portID(coord) == null && selectedPortID != null && wiring != null -> {
                    // When the check fails, the tap does nothing, and both the wiring and the
                    // selection stay as they were.
                    if (canAddPanelToChain(
                            selectedPortID, wiring, wall, groupWalls, latestExpertMode.value,
                        )
                    ) {
                        val newWiring = addPanelToChainEnd(coord, selectedPortID, wiring, wall)
                        store.updateWalls(store.walls.value.map { w ->
                            if (w.id == primary.id) w.copy(signalWiring = newWiring) else w
                        })
                    }
                }
                else -> {
                    // Tap head panel or any assigned panel → select its port
                    val selectPid = wiring?.assignments
                        ?.firstOrNull { it.panelChain.firstOrNull() == coord }?.portID
                        ?: wiring?.portID(coord)
                    // If the tapped panel heads no chain, the port holding it anywhere is chosen;
                    // an unassigned panel with no port selected clears the selection.
                    if (selectPid != null) onSelectPort(selectPid)
                    else onSelectPort(null)
                }
            }
        } else {
            // Tap on empty space: deselect
            onSelectPort(null)
        }
    } else {
        val coord = findPanelAt(pos, groupWalls, pw, ox, oy, viewFromRear.value)
        // With no power wiring loaded, even a tap on a panel only clears the circuit selection.
        if (coord != null && powerWiring != null) {
            // A null result means the panel belongs to no circuit, and it picks which of the
            // branches below applies.
            val existingCid = powerCircuitIDForPanel(coord, powerWiring)
            when {
                // Tap panel already in the selected circuit → remove it
                existingCid != null && selectedCircuitID == existingCid -> {
                    val newPw = removePanelFromCircuit(coord, powerWiring)
                    store.updateWalls(store.walls.value.map { w ->
                        if (w.id == primary.id) w.copy(powerWiring = newPw) else w
                    })
                }
                // Tap-to-extend: unassigned panel + circuit selected, added only if the circuit allows it
                existingCid == null && selectedCircuitID != null -> {
                    // Unlike the signal check, this one also takes the tapped coordinate and the
                    // store's power standard.
                    if (canAddPanelToCircuit(
                            coord, selectedCircuitID, powerWiring, wall, groupWalls,
                            store.powerStandard.value,
                            latestExpertMode.value,
                        )
                    ) {
                        val newPw = addPanelToCircuit(coord, selectedCircuitID, powerWiring)
                        store.updateWalls(store.walls.value.map { w ->
                            if (w.id == primary.id) w.copy(powerWiring = newPw) else w
                        })
                    }
                }
                // Tap assigned panel → select its circuit (or deselect if already selected)
                existingCid != null ->
                    onSelectCircuit(if (selectedCircuitID == existingCid) null else existingCid)
                else -> onSelectCircuit(null)
            }
        } else {
            // Tap on empty space: deselect
            onSelectCircuit(null)
        }
    }
}
