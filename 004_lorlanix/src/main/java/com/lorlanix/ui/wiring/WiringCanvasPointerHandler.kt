/*
 * Turns the wiring canvas's captured state holders, flags and callbacks into a Compose pointer
 * input handler. When pointer input starts, it builds one WiringCanvasGestureHandler from the same
 * seventeen values in the same order and hands it to awaitEachGesture. State and MutableState
 * holders are passed rather than their values, so the gesture code can read current values and
 * write snap values back.
 */
package com.lorlanix.ui.wiring

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

import com.lorlanix.models.PowerWiringData
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SignalWiringData
import com.lorlanix.models.XDPortID

// Pointer input handler for the wiring canvas: runs the gesture handler once per gesture.
private class WiringCanvasPointerHandler(
    private val canvasFocus: FocusRequester,
    private val latestWiring: State<SignalWiringData>,
    private val latestPowerWiring: State<PowerWiringData>,
    private val latestSelectedPortID: State<XDPortID?>,
    private val latestSelectedCircuit: State<String?>,
    private val signalMode: Boolean,
    private val groupWalls: List<ScreenWall>,
    private val wall: ScreenWall,
    private val store: ProjectStore,
    private val onSelectPort: (XDPortID?) -> Unit,
    private val latestExpertMode: State<Boolean>,
    private val onSelectCircuit: (String?) -> Unit,
    private val snapPanelWDelegate: MutableState<Float>,
    private val snapOffsetXDelegate: MutableState<Float>,
    private val snapOffsetYDelegate: MutableState<Float>,
    private val viewFromRearDelegate: State<Boolean>,
    private val primary: ScreenWall,
) : PointerInputEventHandler {
    /**
     * Runs in a coroutine for the life of the pointer input; awaitEachGesture loops until that
     * coroutine is cancelled, waiting for all pointers to lift between gestures.
     */
    override suspend fun PointerInputScope.invoke() {
        // The handler is constructed once here, not per gesture, so the same instance serves every
        // gesture in this loop.
        awaitEachGesture(
            WiringCanvasGestureHandler(canvasFocus, latestWiring, latestPowerWiring,
                latestSelectedPortID, latestSelectedCircuit, signalMode, groupWalls, wall, store,
                onSelectPort, latestExpertMode, onSelectCircuit, snapPanelWDelegate,
                snapOffsetXDelegate, snapOffsetYDelegate, viewFromRearDelegate, primary)
        )
    }
}
