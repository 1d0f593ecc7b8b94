/*
 * Picks the Signal, Power or Processing view for a screen's processor group and hosts an
 * interactive editor for its signal chains and power circuits. WiringView finds the group and its
 * primary screen. WiringEditor takes the primary's stored wiring, or an auto-routed one, keeps the
 * selected port, circuit, Y-leg and box selection, and lists ports or circuits beside the canvas.
 * WiringCanvas draws the panels and cable runs and passes key and pointer events, with those
 * shared states and the store, to WiringKeyHandler and wiringPointerInput. Its geometry is
 * recomputed on every composition and published in states that the long-running pointer handler
 * reads.
 */
package com.lorlanix.ui.wiring

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.PowerWiringData
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SignalWiringData
import com.lorlanix.models.XDPortID
import com.lorlanix.routing.WiringAutoRouter
import com.lorlanix.ui.tour.tourAnchor
import com.lorlanix.ui.zoomKeyDirection
import com.lorlanix.ui.zoomOnModifierScroll
import com.lorlanix.ui.zoomStepped

/**
 * The Wiring tab for the processor group of [wall]: Signal, Power and Processing sub-tabs. Edits
 * go to the group's primary (first) screen, which keeps the group's wiring.
 */
@Composable
fun WiringView(
    store: ProjectStore,
    wall: ScreenWall,
    walls: List<ScreenWall>,
    signalTab: Boolean,
    onSignalTab: (Boolean) -> Unit,
    processingTab: Boolean,
    onProcessingTab: (Boolean) -> Unit,
) {
    // A screen with no processor group forms a group of its own. Otherwise the group keeps the
    // order of walls, and its first member is the primary.
    val group = wall.processorGroupID?.let { gid -> walls.filter { it.processorGroupID == gid } } ?: listOf(wall)
    val primary = group.first()
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            // The Processing flag wins over the Signal flag, so exactly one chip is selected.
            // Power is the one selected when both flags are false.
            FilterChip(!processingTab && signalTab, { onProcessingTab(false); onSignalTab(true) }, { Text("Signal") }, Modifier.testTag("tab-signal"))
            FilterChip(!processingTab && !signalTab, { onProcessingTab(false); onSignalTab(false) }, { Text("Power") }, Modifier.testTag("tab-power"))
            FilterChip(processingTab, { onProcessingTab(true) }, { Text("Processing") }, Modifier.tourAnchor("tour-processing").testTag("tab-processing"))
        }
        when {
            // Checked first, so a screen without a product or size shows this hint even on the
            // Processing tab.
            primary.isEmpty -> Text("Choose a product and size for this screen in the Screen Editor first.", Modifier.padding(16.dp))
            processingTab -> ProcessingTab(store, primary, group)
            // Only the Signal view needs a processor, so Power still opens without one.
            primary.processorType == null && signalTab ->
                Text("Choose a processor for this screen in the Screen Editor to route its signal.", Modifier.padding(16.dp))
            else -> WiringEditor(store, primary, group, wall, signalTab)
        }
    }
}

@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun WiringEditor(store: ProjectStore, primary: ScreenWall, group: List<ScreenWall>, wall: ScreenWall, signalMode: Boolean) {
    val rear by store.wiringRearView.collectAsState()
    val expert by store.expertMode.collectAsState()
    // Without stored wiring, the auto-routed result is computed again on each composition and not
    // saved. It is saved only if an edit stores wiring.
    val wiring = primary.signalWiring ?: WiringAutoRouter.autoRouteSignal(group)
    val power = primary.powerWiring ?: WiringAutoRouter.autoRoutePower(group)
    // These selections are keyed on the primary's id, so they reset when another group is shown
    // but survive switching between Signal and Power.
    val selectedPort = remember(primary.id) { mutableStateOf<XDPortID?>(null) }
    val selectedCircuit = remember(primary.id) { mutableStateOf<String?>(null) }
    val activeLeg = remember(primary.id) { mutableStateOf(0) }
    val boxSelection = remember(primary.id) { mutableStateOf<Set<PanelCoord>>(emptySet()) }

    Row(Modifier.fillMaxSize()) {
        Column(Modifier.width(220.dp).fillMaxHeight().tourAnchor("tour-wiring-left").verticalScroll(rememberScrollState()).padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Switch(rear, { store.setWiringRearView(it) }, Modifier.testTag("rear-view"))
                Text(if (rear) " Rear view" else " Front view")
            }
            if (signalMode) {
                Text("Ports", fontWeight = FontWeight.SemiBold)
                wiring.assignments.forEach { a ->
                    ListRow(a.portID.shortLabel + " · ${a.panelChain.size} panels", wiringPortColor(a.portID, primary, 0.0),
                        selectedPort.value == a.portID, "port-${a.portID.shortLabel}") { selectedPort.value = a.portID }
                }
                // Candidate ports are 1 to the primary port count on processor index 0. Only the
                // first one with no chain is listed, as a free port that can be selected to start
                // a new chain.
                val free = (1..(WiringAutoRouter.primaryPortCount(group))).map { XDPortID(0, it) }.filter { p -> wiring.assignments.none { it.portID == p } }
                free.firstOrNull()?.let { p ->
                    ListRow("${p.shortLabel} · free", wiringPortColor(p, primary, 0.0), selectedPort.value == p, "port-${p.shortLabel}") { selectedPort.value = p }
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Toggling the switch rewrites the whole wall list with only the primary's
                    // flag changed.
                    Switch(primary.powerYCableEnabled, { on ->
                        store.updateWalls(store.walls.value.map { if (it.id == primary.id) it.copy(powerYCableEnabled = on) else it })
                    }, Modifier.testTag("y-cables"))
                    Text(" Y-cables")
                }
                // The leg hint also appears with Y-cables switched off when the selected circuit
                // already has a non-empty leg. activeLeg is zero-based, so leg 0 shows as "leg 1".
                if (selectedCircuit.value != null && (primary.powerYCableEnabled || circuitHasYLegs(selectedCircuit.value!!, power))) {
                    Text("Adding to leg ${activeLeg.value + 1} (Space switches)", style = MaterialTheme.typography.labelSmall)
                }
                Text("Circuits", fontWeight = FontWeight.SemiBold)
                power.circuits.forEach { c ->
                    ListRow("${c.id} · ${c.phase} · ${c.allPanels.size} panels", circuitColor(c, power), selectedCircuit.value == c.id, "circuit-${c.id}") {
                        // Selecting a circuit does not reset activeLeg, so the leg chosen before
                        // carries over to it.
                        selectedCircuit.value = c.id
                    }
                }
            }
            Text("Tap a panel of the selected ${if (signalMode) "port" else "circuit"} to take it out, a free panel to add it. Drag to box-select, Shift-drag to pan, Ctrl+wheel to zoom; Delete removes.",
                style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 8.dp))
        }
        WiringCanvas(store, primary, group, wall, signalMode, wiring, power, selectedPort, selectedCircuit, activeLeg, boxSelection, rear, expert)
    }
}

@Composable
private fun ListRow(text: String, color: Color, selected: Boolean, tag: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
            .clickable(onClick = onClick).padding(4.dp).testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A colour dot that matches the port or circuit colour used on the canvas.
        Box(Modifier.size(10.dp).background(color, CircleShape))
        Text(" $text", style = MaterialTheme.typography.bodySmall)
    }
}

/** Draws the group's panels, the chains or circuits and the selections, and takes the edits. */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun WiringCanvas(
    store: ProjectStore,
    primary: ScreenWall,
    group: List<ScreenWall>,
    wall: ScreenWall,
    signalMode: Boolean,
    wiring: SignalWiringData,
    power: PowerWiringData,
    selectedPort: androidx.compose.runtime.MutableState<XDPortID?>,
    selectedCircuit: androidx.compose.runtime.MutableState<String?>,
    activeLeg: androidx.compose.runtime.MutableState<Int>,
    boxSelection: androidx.compose.runtime.MutableState<Set<PanelCoord>>,
    rear: Boolean,
    expert: Boolean,
) {
    // These states are remembered without keys, so zoom and pan last for as long as this canvas
    // stays in composition, including a switch between Signal and Power.
    val canvasFocus = remember { FocusRequester() }
    val zoomTarget = remember { mutableStateOf(1f) }
    val panX = remember { mutableStateOf(0f) }
    val panY = remember { mutableStateOf(0f) }
    val dragBox = remember { mutableStateOf<Rect?>(null) }
    // Written on every composition and read by the pointer handler, which maps pointer positions
    // to panels with the same panel width and origin as the drawing.
    val snapPanelW = remember { mutableStateOf(40f) }
    val snapOffsetX = remember { mutableStateOf(0f) }
    val snapOffsetY = remember { mutableStateOf(0f) }
    var viewSize by remember { mutableStateOf(Size.Zero) }
    // Walls get a gap only in group mirror mode with more than one wall: 30% of a panel width, and
    // at least 10 pixels.
    val gapOf = { pw: Float -> if (primary.groupMirrorMode && group.size > 1) maxOf(10f, pw * 0.3f) else 0f }

    // Fit the group into the view at zoom 1, then zoom and pan.
    val basePw = run {
        // Measured with a panel width of 1 and no gap, so the fit leaves gaps out. A group 20
        // panels wide and 10 tall in an 840 × 440 view gets min(800/20, 400/10) = 40.
        val unitW = groupCanvasWidth(group, 1f, 0f).coerceAtLeast(1f)
        val unitH = groupCanvasHeight(group, 1f).coerceAtLeast(1f)
        // 40 is used until the first size is known, and the result never drops below 4 pixels per
        // panel.
        if (viewSize == Size.Zero) 40f else minOf((viewSize.width - 40) / unitW, (viewSize.height - 40) / unitH).coerceAtLeast(4f)
    }
    val pw = basePw * zoomTarget.value
    val contentW = groupCanvasWidth(group, pw, gapOf(pw))
    val contentH = groupCanvasHeight(group, pw)
    // How far the content may move: half its overhang, never below 0.
    val maxPan = Offset(((contentW - viewSize.width) / 2 + 20).coerceAtLeast(0f), ((contentH - viewSize.height) / 2 + 20).coerceAtLeast(0f))
    // The current pans are passed to clampPanOffsets with these limits, before they are used in
    // the offsets below.
    clampPanOffsets(maxPan.x, maxPan.y, panX, panY)
    snapPanelW.value = pw
    // The origin centres the content in the view and then adds the pan, so drawing and hit-testing
    // share it.
    snapOffsetX.value = (viewSize.width - contentW) / 2 + panX.value
    snapOffsetY.value = (viewSize.height - contentH) / 2 + panY.value

    // pointerInput restarts only when its keys change. The handler therefore reads these holders
    // to see the latest wiring, power, expert mode, pan limits and view side.
    val latestWiring = rememberUpdatedState<SignalWiringData?>(wiring)
    val latestPower = rememberUpdatedState<PowerWiringData?>(power)
    val latestExpert = rememberUpdatedState(expert)
    val canPanNow = rememberUpdatedState(maxPan.x > 0f || maxPan.y > 0f)
    val maxPanNow = rememberUpdatedState(maxPan)
    val viewFromRear = rememberUpdatedState(rear)
    val keyHandler = WiringKeyHandler(latestWiring, latestPower, signalMode, selectedCircuit, primary, store,
        { selectedPort.value = it }, { selectedCircuit.value = it }, selectedPort, wall, activeLeg, boxSelection)
    val scheme = MaterialTheme.colorScheme

    Canvas(
        Modifier.fillMaxSize().clipToBounds().background(scheme.surfaceVariant.copy(alpha = 0.3f))
            .onSizeChanged { viewSize = Size(it.width.toFloat(), it.height.toFloat()) }
            .focusRequester(canvasFocus).focusable()
            // Ctrl/⌘ with + - = zooms in steps; the other keys edit the wiring.
            .onKeyEvent { e ->
                val d = zoomKeyDirection(e)
                // Zoom keys are consumed here, and every other key goes to the wiring key handler,
                // whose result says whether the event was used.
                if (d != 0) { zoomTarget.value = zoomStepped(zoomTarget.value, d); true } else keyHandler(e)
            }
            .zoomOnModifierScroll(zoomTarget.value) { zoomTarget.value = it }
            .pointerInput(signalMode, primary, group, wall) {
                // This coroutine receives the mutable states themselves, not their values, so what
                // it writes is what the next composition and drawing see.
                wiringPointerInput(
                    canvasFocus, canPanNow, maxPanNow, primary, group, signalMode,
                    { selectedPort.value = it }, { selectedCircuit.value = it },
                    latestWiring, latestPower, selectedPort, selectedCircuit, wall, store, latestExpert, activeLeg,
                    zoomTarget, panX, panY, dragBox, snapPanelW, snapOffsetX, snapOffsetY, viewFromRear, boxSelection,
                )
            }
            .testTag("wiring-canvas"),
    ) {
        val ox = snapOffsetX.value
        val oy = snapOffsetY.value
        val gap = gapOf(pw)
        // In signal mode the colour comes from the panel's port, otherwise from the first circuit
        // that contains the panel. A panel in neither is left with the surface colour.
        val colorOf: (PanelCoord) -> Color? = if (signalMode) { c -> wiring.portID(c)?.let { wiringPortColor(it, primary, 0.0) } }
        else { c -> power.circuits.firstOrNull { c in it.allPanels }?.let { circuitColor(it, power) } }
        // With nothing selected every coloured panel is drawn strong. Otherwise panels outside the
        // selection fade to 0.35 alpha.
        val highlighted: Set<PanelCoord> = if (signalMode) selectedPort.value?.let { wiring.chain(it).toSet() } ?: emptySet()
        else selectedCircuit.value?.let { panelsForCircuit(it, power) } ?: emptySet()
        for (c in allPanels(group)) {
            // Panels that have no centre or size are skipped and not drawn.
            val ctr = panelCenterXY(c, group, pw, ox, oy, rear, gap) ?: continue
            val (w, h) = panelSizeXY(c, group, pw) ?: continue
            // Each rectangle is inset by 1 pixel on every side, which leaves a 2-pixel seam
            // between neighbouring panels.
            val topLeft = Offset(ctr.x - w / 2 + 1, ctr.y - h / 2 + 1)
            val fill = colorOf(c)?.copy(alpha = if (highlighted.isEmpty() || c in highlighted) 0.85f else 0.35f) ?: scheme.surface
            drawRect(fill, topLeft, Size(w - 2, h - 2))
            // Box-selected panels get a thick error-coloured border in place of the thin outline.
            if (c in boxSelection.value) drawRect(scheme.error, topLeft, Size(w - 2, h - 2), style = Stroke(3f))
            else drawRect(scheme.outline, topLeft, Size(w - 2, h - 2), style = Stroke(1f))
        }
        // Cable runs: each chain or circuit as a line through its panels.
        val runs: List<Pair<List<PanelCoord>, Color>> = if (signalMode)
            // Power runs draw the main chain and each Y-cable leg as separate lines, all in the
            // onSurface colour.
            wiring.assignments.map { it.panelChain to wiringPortColor(it.portID, primary, 0.0) }
        else power.circuits.flatMap { circ -> listOf(circ.panelChain) + (circ.yCableBranches ?: emptyList()) }.map { it to scheme.onSurface }
        for ((chain, color) in runs) {
            // Panels that have no canvas position are dropped, so the line joins the panels on
            // either side of them.
            val pts = chain.mapNotNull { panelCenterXY(it, group, pw, ox, oy, rear, gap) }
            pts.zipWithNext { a, b -> drawLine(color.copy(alpha = 0.9f), a, b, strokeWidth = 2f) }
            // The dot marks where each run starts.
            pts.firstOrNull()?.let { drawCircle(color, radius = 4f, center = it) }
        }
        // The drag rectangle is drawn last, on top of the panels and runs.
        dragBox.value?.let { drawRect(scheme.primary.copy(alpha = 0.15f), it.topLeft, it.size) }
    }
}
