/*
 * Turns one press-to-release pointer sequence on the wiring canvas into a zoom, a pan, a box
 * selection or a tap edit. The loop reads events until no pointer stays pressed, and chooses the
 * mode from the pointer count and the distance moved. After release, a box selection is resolved,
 * a pan simply ends, and a tap hit-tests the press point. Tap edits read the latest wiring and
 * selection through the State holders and write back through store.updateWalls, replacing only the
 * primary wall.
 */
package com.lorlanix.ui.wiring

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.isShiftPressed
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.PowerWiringData
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SignalWiringData
import com.lorlanix.models.XDPortID

/**
 * Handles one pointer gesture on the wiring canvas: two-finger pinch zoom, panning,
 * drag-box selection, and a tap that edits or selects the signal chain / power circuit
 * of the panel under the pointer.
 */
internal suspend fun AwaitPointerEventScope.wiringCanvasGesture(
    canvasFocus: FocusRequester,
    canPanNow: State<Boolean>,
    maxPanNow: State<Offset>,
    primary: ScreenWall,
    groupWalls: List<ScreenWall>,
    signalMode: Boolean,
    onSelectPort: (XDPortID?) -> Unit,
    onSelectCircuit: (String?) -> Unit,
    latestWiring: State<SignalWiringData?>,
    latestPowerWiring: State<PowerWiringData?>,
    latestSelectedPortID: State<XDPortID?>,
    latestSelectedCircuit: State<String?>,
    wall: ScreenWall,
    store: ProjectStore,
    latestExpertMode: State<Boolean>,
    latestActiveLeg: State<Int?>,
    zoomTarget: MutableState<Float>,
    panX: MutableState<Float>,
    panY: MutableState<Float>,
    dragBox: MutableState<Rect?>,
    snapPanelW: MutableState<Float>,
    snapOffsetX: MutableState<Float>,
    snapOffsetY: MutableState<Float>,
    viewFromRear: State<Boolean>,
    boxSelection: MutableState<Set<PanelCoord>>,
) {
    // With requireUnconsumed = false, the gesture still starts when another handler has already
    // consumed the press.
    val down = awaitFirstDown(requireUnconsumed = false)
    // Any press on the canvas takes keyboard focus.
    canvasFocus.requestFocus()

    // pos keeps the press point for the whole gesture: it anchors the selection box and is the
    // point hit-tested on a tap. prev follows the pointer so that each event yields a step delta.
    var pos = down.position
    var prev = pos
    var travelled = 0f
    var panned = false
    var boxSelecting = false
    var pinchDist = 0f           // 0 = no previous 2-finger distance known

    var event = awaitPointerEvent()
    while (event.changes.any { it.pressed }) {
        val pressed = event.changes.filter { it.pressed }
        if (pressed.size >= 2) {
            // === 2-finger pinch: live zoom ===
            val dist = (pressed[0].position - pressed[1].position).getDistance()
            if (pinchDist > 0f && dist > 0f) {
                // Each event's ratio is taken against the previous event's finger distance. For
                // example, spreading from 100 to 120 px gives 1 + 0.2 × 0.5 = 1.1, so a zoom of
                // 2.0 becomes 2.2, clamped to 0.25–16.
                val ratio = 1f + (dist / pinchDist - 1f) * 0.5f   // damped by half
                zoomTarget.value = (zoomTarget.value * ratio).coerceIn(0.25f, 16f)
                // Back at (about) 1×: reset the pan.
                if (zoomTarget.value <= 1.001f) { panX.value = 0f; panY.value = 0f }
            }
            // Storing the distance after every event makes the zoom compound step by step rather
            // than measure from the first touch.
            pinchDist = dist
            panned = true      // 2 fingers never toggle/place a panel
            boxSelecting = false
            dragBox.value = null
            pressed.forEach { it.consume() }
        } else {
            // Resetting here means a later return to two fingers starts a fresh distance and never
            // compares against a stale one.
            pinchDist = 0f
            val c = pressed.firstOrNull()
            if (c != null) {
                val incr = c.position - prev
                prev = c.position
                travelled += incr.getDistance()
                // Past touch slop without Shift, a single-pointer drag becomes a box selection.
                if (!panned && !boxSelecting && travelled > viewConfiguration.touchSlop
                    && !event.keyboardModifiers.isShiftPressed) boxSelecting = true
                if (boxSelecting) {
                    // Selection box spans from the press point to the current pointer.
                    dragBox.value = Rect(minOf(pos.x, c.position.x), minOf(pos.y, c.position.y),
                        maxOf(pos.x, c.position.x), maxOf(pos.y, c.position.y))
                    c.consume()
                } else if (panned || travelled > viewConfiguration.touchSlop) {
                    // A Shift-drag is never a tap, even where there is nothing to pan.
                    panned = true
                    // Each axis is clamped to ±maxPanNow. For example, with max.x = 50, panX = 45
                    // and a step of 10 gives 50, not 55.
                    if (canPanNow.value) {
                        val max = maxPanNow.value
                        panX.value = (panX.value + incr.x).coerceIn(-max.x, max.x)
                        panY.value = (panY.value + incr.y).coerceIn(-max.y, max.y)
                    }
                    c.consume()
                }
            }
        }
        event = awaitPointerEvent()
    }
    // A box selection takes precedence over both pan and tap handling once the drag passed touch
    // slop.
    if (boxSelecting) {
        val box = dragBox.value
        dragBox.value = null
        if (box != null) {
            // Select every panel of the group whose bounds overlap the box.
            val pw = snapPanelW.value
            // The gap applies only to mirrored groups with more than one wall. It is at least 10,
            // otherwise 30% of the panel width: pw = 50 gives 15, and pw = 20 gives 10.
            val gap = if (primary.groupMirrorMode && groupWalls.size > 1) maxOf(10f, pw * 0.3f) else 0f
            // Enumerates every panel coordinate of every group wall, using each column's own
            // visual row count.
            boxSelection.value = groupWalls.flatMap { w ->
                (0 until w.widthPanels).flatMap { col ->
                    (0 until w.visualRowCount(col)).map { row -> PanelCoord(col, row, w.id) }
                }
            }.filter { coord ->
                val ctr = panelCenterXY(coord, groupWalls, pw, snapOffsetX.value,
                    snapOffsetY.value, viewFromRear.value, gap)
                val sz = panelSizeXY(coord, groupWalls, pw)
                // The inequalities are strict, so a panel whose edge only touches the box is not
                // selected. Coordinates with no known centre or size are dropped.
                ctr != null && sz != null &&
                    ctr.x + sz.first / 2f > box.left && ctr.x - sz.first / 2f < box.right &&
                    ctr.y + sz.second / 2f > box.top && ctr.y - sz.second / 2f < box.bottom
            }.toSet()
            // A non-empty box selection clears the single port/circuit selection.
            if (boxSelection.value.isNotEmpty()) {
                if (signalMode) onSelectPort(null) else onSelectCircuit(null)
            }
        }
        return@wiringCanvasGesture
    }
    // A true drag (panning) toggles nothing.
    if (panned) return@wiringCanvasGesture

    // Tap: clear the box selection, then act on the tapped panel.
    boxSelection.value = emptySet()
    // Values are read from the State holders at release time, so the tap acts on the current
    // wiring and selection.
    val wiring = latestWiring.value
    val powerWiring = latestPowerWiring.value
    val selectedPort = latestSelectedPortID.value
    val selectedCircuit = latestSelectedCircuit.value
    val pw = snapPanelW.value
    val ox = snapOffsetX.value
    val oy = snapOffsetY.value
    val gap = if (primary.groupMirrorMode && groupWalls.size > 1) maxOf(10f, pw * 0.3f) else 0f

    if (signalMode) {
        val coord = findPanelAt(pos, groupWalls, pw, ox, oy, viewFromRear.value, gap)
        if (coord != null) {
            // Tapping a panel already in the selected port's chain removes it from that chain, and
            // the result passes through keepOneProcessor before it is stored.
            if (selectedPort != null && wiring != null && wiring.chain(selectedPort).contains(coord)) {
                val newW = keepOneProcessor(wiring, removePanelFromChain(coord, selectedPort, wiring, wall))
                // Only the wall whose id matches primary is replaced; every other wall is kept as
                // is.
                store.updateWalls(store.walls.value.map { w ->
                    if (w.id == primary.id) w.copy(signalWiring = newW) else w
                })
                // Once the selected port has no assignment with a non-empty chain, the selection
                // is cleared.
                if (newW.assignments.none { it.portID == selectedPort && it.panelChain.isNotEmpty() })
                    onSelectPort(null)
            } else if (wiring?.portID(coord) == null && selectedPort != null && wiring != null) {
                if (canAddPanelToChain(selectedPort, wiring, wall, groupWalls, latestExpertMode.value)) {
                    val newW = addPanelToChainEnd(coord, selectedPort, wiring, wall)
                    store.updateWalls(store.walls.value.map { w ->
                        if (w.id == primary.id) w.copy(signalWiring = newW) else w
                    })
                }
            } else {
                // Otherwise, the tap selects the port whose chain starts at this panel, falling
                // back to the port that owns the panel. When neither exists, pid is null and the
                // port is deselected.
                val pid = wiring?.assignments?.firstOrNull { it.panelChain.firstOrNull() == coord }?.portID
                    ?: wiring?.portID(coord)
                onSelectPort(pid)
            }
        } else {
            // Empty space: deselect the port.
            onSelectPort(null)
        }
    } else {
        // Power mode: tap a panel to add/remove it from the active circuit
        val coord = findPanelAt(pos, groupWalls, pw, ox, oy, viewFromRear.value, gap)
        // When no power wiring exists, any tap only clears the circuit selection.
        if (coord != null && powerWiring != null) {
            val existingCid = powerCircuitIDForPanel(coord, powerWiring)
            // Tapping a panel that belongs to the currently selected circuit removes it from that
            // circuit.
            if (existingCid != null && selectedCircuit == existingCid) {
                val newPw = removePanelFromCircuit(coord, powerWiring)
                store.updateWalls(store.walls.value.map { w ->
                    if (w.id == primary.id) w.copy(powerWiring = newPw) else w
                })
            } else if (existingCid == null && selectedCircuit != null) {
                // The panel is added only when canAddPanelToCircuit accepts it under the store's
                // power standard; a rejected tap changes nothing.
                if (canAddPanelToCircuit(coord, selectedCircuit, powerWiring, wall, groupWalls, store.powerStandard.value, latestExpertMode.value)) {
                    // The active leg is passed only when Y cables are enabled on the primary wall
                    // or the circuit already has Y legs; otherwise null is passed.
                    val hasLegs = primary.powerYCableEnabled || circuitHasYLegs(selectedCircuit, powerWiring)
                    val newPw = addPanelToCircuit(coord, selectedCircuit, powerWiring, primary.powerYCableEnabled, if (hasLegs) latestActiveLeg.value else null)
                    store.updateWalls(store.walls.value.map { w ->
                        if (w.id == primary.id) w.copy(powerWiring = newPw) else w
                    })
                }
            } else if (existingCid != null) {
                // Tapping a panel that is wired to a different circuit switches the selection to
                // that circuit.
                onSelectCircuit(if (selectedCircuit == existingCid) null else existingCid)
            } else {
                // An unassigned panel tapped with no circuit selected just clears the selection.
                onSelectCircuit(null)
            }
        } else {
            onSelectCircuit(null)
        }
    }
}
