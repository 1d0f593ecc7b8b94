/*
 * Handles keyboard input on the wiring canvas for the wall identified by primary, reading the
 * current wiring and selection from State holders on every call rather than capturing them once.
 * In power mode with a circuit selected and Y cables enabled, Space flips activeYLeg between 0 and
 * 1. Delete or Backspace removes wiring: in signal mode the selected port's assignments (plus its
 * redundant partner's), in power mode the selected circuit's panels. Each edit replaces the
 * matching wall in the store and then clears the selection through the callbacks.
 */
package com.lorlanix.ui.wiring

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.lorlanix.models.PowerWiringData
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SignalWiringData
import com.lorlanix.models.XDPortID

/**
 * Keyboard handler for the wiring canvas: Space toggles the active Y-cable leg,
 * Delete/Backspace removes the wiring of the selected port or circuit.
 */
internal class WiringKeyHandler(
    private val latestWiring: State<SignalWiringData?>,
    private val latestPowerWiring: State<PowerWiringData?>,
    private val signalMode: Boolean,
    private val latestSelectedCircuit: State<String?>,
    private val primary: ScreenWall,
    private val latestSelectedPortID: State<XDPortID?>,
    private val wall: ScreenWall,
    private val store: ProjectStore,
    private val onSelectPort: (XDPortID?) -> Unit,
    private val onSelectCircuit: (String?) -> Unit,
    private val activeYLeg: MutableState<Int>,
) {
    /**
     * Returns true only when the key was acted on, so unhandled keys stay available to other
     * handlers.
     */
    fun handle(event: KeyEvent): Boolean {
        val wiring = latestWiring.value
        val powerWiring = latestPowerWiring.value
        // Space toggles between the two legs of a selected Y cable.
        // Only active when Y splitter is enabled and a circuit is selected.
        if (event.type == KeyEventType.KeyDown
            && event.key == Key.Spacebar
            && !signalMode
            && latestSelectedCircuit.value != null
            && primary.powerYCableEnabled
        ) {
            // Any value other than 0 becomes 0, so 1 gives 0 and 0 gives 1.
            activeYLeg.value = if (activeYLeg.value == 0) 1 else 0
            return true
        }
        // Key-up and other event types are never consumed.
        if (event.type != KeyEventType.KeyDown) return false
        if (event.key != Key.Delete && event.key != Key.Backspace) return false
        if (signalMode && latestSelectedPortID.value != null && wiring != null) {
            val pid = latestSelectedPortID.value!!
            // The partner port is looked up on wall, and when it is non-null its assignments are
            // dropped together with pid's.
            val redundant = redundantPortID(pid, wall)
            val newAssignments = wiring.assignments.filter {
                it.portID != pid &&
                    (redundant == null || it.portID != redundant)
            }
            // Only the wall whose id equals primary.id is replaced, and every other wall passes
            // through unchanged.
            store.updateWalls(
                store.walls.value.map {
                    if (it.id == primary.id) it.copy(
                        signalWiring = SignalWiringData(newAssignments)
                    ) else it
                }
            )
            onSelectPort(null)
            return true
        } else if (!signalMode && latestSelectedCircuit.value != null && powerWiring != null) {
            val cid = latestSelectedCircuit.value!!
            val chainPanels = panelsForCircuit(cid, powerWiring)
            // panelsForCircuit collects the circuit's panels, and deletePanelsFromPower builds new
            // power wiring without them.
            val newPw = deletePanelsFromPower(powerWiring, chainPanels)
            store.updateWalls(
                store.walls.value.map {
                    if (it.id == primary.id) it.copy(powerWiring = newPw) else it
                }
            )
            onSelectCircuit(null)
            return true
        }
        // A delete key with no matching selection or no wiring is left unconsumed.
        return false
    }
}
