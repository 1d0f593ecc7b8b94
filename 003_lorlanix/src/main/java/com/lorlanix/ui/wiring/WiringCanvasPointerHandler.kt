/*
 * Routes pointer input on the wiring canvas to a new WiringCanvasGestureHandler for each gesture,
 * handing it every constructor value unchanged. Selection, wiring, expert mode, active leg and
 * rear-view values arrive as Compose State holders, not plain values, so the gesture code can read
 * them when it runs rather than when this handler was built. The three snap values are
 * MutableState holders, and the two callbacks also pass straight through.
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

// ── Canvas pointer handler ────────────────────────────────────────────────────

private class WiringCanvasPointerHandler(
    private val canvasFocus: FocusRequester,
    private val latestWiring: State<SignalWiringData>,
    private val latestPowerWiring: State<PowerWiringData>,
    private val latestSelectedPortID: State<XDPortID?>,
    private val latestSelectedCircuit: State<String>,
    private val primary: ScreenWall,
    private val groupWalls: List<ScreenWall>,
    private val signalMode: Boolean,
    private val wall: ScreenWall,
    private val store: ProjectStore,
    private val onSelectPort: (XDPortID?) -> Unit,
    private val latestExpertMode: State<Boolean>,
    private val latestActiveLeg: State<Int>,
    private val onSelectCircuit: (String) -> Unit,
    private val snapPanelWDelegate: MutableState<Float>,
    private val snapOffsetXDelegate: MutableState<Float>,
    private val snapOffsetYDelegate: MutableState<Float>,
    private val viewFromRearDelegate: State<Boolean>
) : PointerInputEventHandler {
    /**
     * Runs inside the pointerInput coroutine and only returns when that coroutine is cancelled,
     * because awaitEachGesture loops until then.
     */
    override suspend fun PointerInputScope.invoke() {
        // awaitEachGesture calls the block once per gesture and waits for all pointers to lift
        // before the next one, so a fresh handler object is built for every gesture and no
        // per-gesture state carries over.
        awaitEachGesture(
            WiringCanvasGestureHandler(
                canvasFocus = canvasFocus,
                latestWiring = latestWiring,
                latestPowerWiring = latestPowerWiring,
                latestSelectedPortID = latestSelectedPortID,
                latestSelectedCircuit = latestSelectedCircuit,
                primary = primary,
                groupWalls = groupWalls,
                signalMode = signalMode,
                wall = wall,
                store = store,
                onSelectPort = onSelectPort,
                latestExpertMode = latestExpertMode,
                latestActiveLeg = latestActiveLeg,
                onSelectCircuit = onSelectCircuit,
                snapPanelWDelegate = snapPanelWDelegate,
                snapOffsetXDelegate = snapOffsetXDelegate,
                snapOffsetYDelegate = snapOffsetYDelegate,
                viewFromRearDelegate = viewFromRearDelegate
            )
        )
    }
}
