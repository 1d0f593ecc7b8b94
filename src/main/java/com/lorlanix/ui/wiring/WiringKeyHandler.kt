/*
 * Turns key presses on the wiring canvas into edits of the primary wall's signal or power wiring,
 * or into selection changes. The handler is itself a (KeyEvent) -> Boolean function, so it can be
 * passed where a key listener is expected, and true marks the event as consumed. Selections and
 * wiring are read from State holders on each press, so one instance sees current values, while the
 * mode and walls stay as given at construction. Each edit replaces the primary wall by id in the
 * store's wall list, then clears the matching selection.
 */
package com.lorlanix.ui.wiring

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.PowerWiringData
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SignalWiringData
import com.lorlanix.models.XDPortID

/**
 * signalMode decides which branches can fire: signal branches use the signal wiring and port
 * selection, power branches use the power wiring, the circuit selection and the Y-cable leg.
 */
internal class WiringKeyHandler(
    private val latestWiring: State<SignalWiringData?>,
    private val latestPowerWiring: State<PowerWiringData?>,
    private val signalMode: Boolean,
    private val latestSelectedCircuit: State<String?>,
    private val primary: ScreenWall,
    private val store: ProjectStore,
    private val onSelectPort: (XDPortID?) -> Unit,
    private val onSelectCircuit: (String?) -> Unit,
    private val latestSelectedPortID: State<XDPortID?>,
    private val wall: ScreenWall,
    private val activeYLeg: MutableState<Int>,
    private val boxSelection: MutableState<Set<PanelCoord>>,
) : (KeyEvent) -> Boolean {

    /**
     * Branches are tried top to bottom and only KeyDown events match, so key releases and
     * unhandled keys return false and are left to other handlers.
     */
    override fun invoke(event: KeyEvent): Boolean {
        // Read once up front so every branch of this press works on the same wiring snapshot.
        val wiring = latestWiring.value
        val powerWiring = latestPowerWiring.value
        return when {
            // ── Space bar cycles Y-cable active leg ────────────────────────
            event.type == KeyEventType.KeyDown &&
                event.key == Key.Spacebar &&
                !signalMode &&
                latestSelectedCircuit.value != null &&
                (primary.powerYCableEnabled || circuitHasYLegs(latestSelectedCircuit.value!!, powerWiring)) -> {
                    // Steps the leg and wraps to zero: with 3 legs, 0 goes to 1, 1 to 2 and 2 back
                    // to 0.
                    val numLegs = yLegCount(latestSelectedCircuit.value!!, powerWiring)
                    activeYLeg.value = (activeYLeg.value + 1) % numLegs
                    true
                }
            // ── Escape clears box selection ────────────────────────────────
            event.type == KeyEventType.KeyDown &&
                event.key == Key.Escape &&
                boxSelection.value.isNotEmpty() -> {
                    // Escape is consumed only when something is box-selected; with an empty
                    // selection the event reaches the final else and returns false.
                    boxSelection.value = emptySet()
                    true
                }
            // ── Delete / Backspace removes selection ───────────────────────
            event.type == KeyEventType.KeyDown &&
                (event.key == Key.Delete || event.key == Key.Backspace) -> {
                    // Box selection outranks single selection: with panels box-selected, Delete
                    // acts on them even if a port or circuit is also selected.
                    when {
                        // 1. Multi-select: delete signal wiring for several selected panels
                        signalMode && boxSelection.value.isNotEmpty() && wiring != null -> {
                            val newWiring = keepOneProcessor(wiring, removePanelsFromWiring(boxSelection.value, wiring))
                            // Only the wall whose id matches primary is replaced; every other wall
                            // in the list is kept as it was.
                            val updatedWalls = store.walls.value.map { w ->
                                if (w.id == primary.id) w.copy(signalWiring = newWiring) else w
                            }
                            store.updateWalls(updatedWalls)
                            // The box selection is emptied after the store update so the next
                            // Delete does not target the same panels again.
                            boxSelection.value = emptySet()
                            onSelectPort(null)
                            true
                        }
                        // 2. Multi-select: delete power wiring for several selected panels
                        !signalMode && boxSelection.value.isNotEmpty() && powerWiring != null -> {
                            val newPw = deletePanelsFromPower(powerWiring, boxSelection.value)
                            val updatedWalls = store.walls.value.map { w ->
                                if (w.id == primary.id) w.copy(powerWiring = newPw) else w
                            }
                            store.updateWalls(updatedWalls)
                            boxSelection.value = emptySet()
                            onSelectCircuit(null)
                            true
                        }
                        // 3. Signal port is selected – delete its assignment and that of its redundant mate
                        signalMode && latestSelectedPortID.value != null && wiring != null -> {
                            val pid  = latestSelectedPortID.value!!
                            // The mate is looked up on wall, while the edit below is written to
                            // the wall matching primary.
                            val mate = redundantPortID(pid, wall)
                            // Drops the selected port and its mate if there is one; with
                            // assignments on ports A, B and C, pid A and mate B leave only C.
                            val newAssignments = wiring.assignments.filter {
                                it.portID != pid && (mate == null || it.portID != mate)
                            }
                            val newWiring = keepOneProcessor(wiring, SignalWiringData(newAssignments))
                            val updatedWalls = store.walls.value.map { w ->
                                if (w.id == primary.id) w.copy(signalWiring = newWiring) else w
                            }
                            store.updateWalls(updatedWalls)
                            onSelectPort(null)
                            true
                        }
                        // 4. Power circuit is selected – delete its whole chain
                        !signalMode && latestSelectedCircuit.value != null && powerWiring != null -> {
                            val cid = latestSelectedCircuit.value!!
                            // The circuit's panels are gathered first so the same removal call
                            // used for box deletion clears the whole chain.
                            val chainPanels = panelsForCircuit(cid, powerWiring)
                            val newPw = deletePanelsFromPower(powerWiring, chainPanels)
                            val updatedWalls = store.walls.value.map { w ->
                                if (w.id == primary.id) w.copy(powerWiring = newPw) else w
                            }
                            store.updateWalls(updatedWalls)
                            onSelectCircuit(null)
                            true
                        }
                        else -> false
                    }
                }
            else -> false
        }
    }
}
