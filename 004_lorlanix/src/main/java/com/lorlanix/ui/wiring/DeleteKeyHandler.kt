/*
 * Handles a key press on the wiring canvas by rebuilding the primary wall's signal or power wiring
 * without the selected item, then sending the new wall list to the store. The branch is fixed at
 * construction by signalMode. Selection and wiring are read from State holders on every press.
 * After the update it clears the selection through a callback and returns true to consume the
 * event.
 */
package com.lorlanix.ui.wiring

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
 * Delete/Backspace key handler in [WiringCanvas]. In signal mode it removes the
 * selected port's assignments (and its redundant twin's); otherwise it removes
 * the panels of the selected power circuit.
 */
class DeleteKeyHandler(
    private val latestWiring: State<SignalWiringData?>,
    private val latestPowerWiring: State<PowerWiringData?>,
    private val signalMode: Boolean,
    private val latestSelectedPortID: State<XDPortID?>,
    private val wall: ScreenWall,
    private val store: ProjectStore,
    private val onSelectPort: (XDPortID?) -> Unit,
    private val latestSelectedCircuit: State<String?>,
    private val onSelectCircuit: (String?) -> Unit,
    private val primary: ScreenWall,
) : (KeyEvent) -> Boolean {

    override fun invoke(ke: KeyEvent): Boolean {
        // Reading the State values inside invoke gives the current wiring rather than a value
        // captured when the handler was built.
        val wiring = latestWiring.value
        val pwr = latestPowerWiring.value
        // Only KeyDown is handled, so releasing the key does not delete again; returning false
        // leaves other keys to other handlers.
        if (ke.type != KeyEventType.KeyDown) return false
        if (ke.key != Key.Delete && ke.key != Key.Backspace) return false
        return when {
            signalMode -> {
                // With no selected port or no wiring, false is returned and nothing changes.
                val sel = latestSelectedPortID.value ?: return false
                val w = wiring ?: return false
                // The twin is looked up against wall, but the result is written to the wall whose
                // id matches primary.
                val twin = redundantPortID(sel, wall)
                val updated = SignalWiringData(w.assignments.filterNot {
                    it.portID == sel || (twin != null && it.portID == twin)
                })
                // Only the wall matching primary.id is replaced; every other wall passes through
                // unchanged.
                val newWalls = store.walls.value.map {
                    if (it.id == primary.id) it.copy(signalWiringData = updated) else it
                }
                store.updateWalls(newWalls)
                // Clearing the selection after the update keeps a removed port from staying
                // selected.
                onSelectPort(null)
                true
            }
            else -> {
                val sel = latestSelectedCircuit.value ?: return false
                val pw = pwr ?: return false
                val sameCircuit = panelsForCircuit(sel, pw)
                val updated = deletePanelsFromPower(pw, sameCircuit)
                val newWalls = store.walls.value.map {
                    if (it.id == primary.id) it.copy(powerWiringData = updated) else it
                }
                store.updateWalls(newWalls)
                onSelectCircuit(null)
                true
            }
        }
    }
}
