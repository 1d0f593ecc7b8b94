/*
 * Runs the wiring canvas gesture handling inside a pointer input scope. awaitEachGesture repeats
 * its block once per gesture, waiting until all pointers are lifted before starting the next, and
 * keeps looping until the scope is cancelled. All focus, pan, zoom, snap and selection holders are
 * handed unchanged to wiringCanvasGesture.
 */
package com.lorlanix.ui.wiring

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.PowerWiringData
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SignalWiringData
import com.lorlanix.models.XDPortID

/**
 * Passing State holders instead of their values lets this long-running loop see updates made after
 * it started; plain parameters such as signalMode, primary and wall stay as they were at launch.
 */
internal suspend fun PointerInputScope.wiringPointerInput(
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
    latestActiveLeg: State<Int>,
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
    // The argument order must match wiringCanvasGesture's parameters; several share a type, such
    // as the three snap floats and the two pan states, so swapping them would still compile.
    awaitEachGesture { wiringCanvasGesture(canvasFocus, canPanNow, maxPanNow, primary, groupWalls, signalMode, onSelectPort, onSelectCircuit, latestWiring, latestPowerWiring, latestSelectedPortID, latestSelectedCircuit, wall, store, latestExpertMode, latestActiveLeg, zoomTarget, panX, panY, dragBox, snapPanelW, snapOffsetX, snapOffsetY, viewFromRear, boxSelection) }
}
