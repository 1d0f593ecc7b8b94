/*
 * Runs the Colour Lab as a step-by-step window over one ColorLabState, remembered per
 * ProjectStore. A row of step chips and a title sit above two scrolling columns: the left one
 * holds the page for the current step and the right one holds fixed-width explanation cards for
 * the same step. A footer holds Close, Back and Next. Every page reads from and writes to that
 * single state object, so what is entered on one page (signal paths, ticked processors, tile
 * beliefs, screen samples, wall measurements, gamut and white point) feeds the audit, coherence
 * and match results shown on other pages. Step changes happen only through the state's back and
 * advance calls.
 */
package com.lorlanix.ui.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorlanix.color.BatchBelief
import com.lorlanix.color.ChromaSampling
import com.lorlanix.color.Chromaticity
import com.lorlanix.color.ColorSpaceRef
import com.lorlanix.color.ColourFlag
import com.lorlanix.color.FindingLevel
import com.lorlanix.color.GamutOption
import com.lorlanix.color.PlainLanguage
import com.lorlanix.color.ProcessorColorCapability
import com.lorlanix.color.ScreenSample
import com.lorlanix.color.Targets
import com.lorlanix.color.VideoLevels
import com.lorlanix.color.WallMeasurement
import com.lorlanix.color.WhitePointOption
import com.lorlanix.models.ProjectStore
import com.lorlanix.ui.components.FixedOutlinedTextField
import kotlin.math.roundToInt

/**
 * Used for the requested target on the Target page and for the shared gamut on the Result page, so
 * the goal area is always drawn in the same colour.
 */
private val TARGET_COLOR = Color(0xFFFFB300)
/**
 * Reference spaces take the entry at their own position in Targets.referenceSpaces. Measured walls
 * take entries by their order in the list, modulo its five entries, so a sixth wall reuses the
 * first colour.
 */
private val LAYER_COLORS = listOf(Color(0xFF4FC3F7), Color(0xFFF06292), Color(0xFF81C784), Color(0xFFBA68C8), Color(0xFFFF8A65))

/** Nominal peak white for drawing targets before any wall is measured. */
private const val NOMINAL_NITS = 1000.0

/** The Colour Lab window: the six steps of [ColorLabState], one page each, with Back and Next. */
@Composable
fun ColorLabWindowContent(store: ProjectStore, onClose: () -> Unit) {
    // Keyed on store, so opening a different project builds a fresh state and drops the step and
    // all entries. Recompositions with the same store keep the same state.
    val state = remember(store) { ColorLabState(store) }
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // The chips have an empty onClick and only the current step's chip is enabled, so they
            // show progress only. Moving between steps happens solely through Back and Next. The
            // label numbers from one, so the third entry reads "3 " followed by its short name.
            ColorLabStep.ordered.forEachIndexed { i, s ->
                FilterChip(selected = s == state.step, onClick = {}, enabled = s == state.step,
                    label = { Text("${i + 1} ${s.short}") })
            }
        }
        Text(state.step.title, style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(vertical = 8.dp))
        // weight(1f) gives this row only the height left after the chips, the title and the
        // footer, so the Back/Next row stays on screen however long a page grows.
        Row(Modifier.weight(1f).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            // Each column gets its own scroll state, so scrolling a long page does not move the
            // explanation cards beside it.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                when (state.step) {
                    ColorLabStep.SIGNAL -> SignalPage(state)
                    ColorLabStep.SCOPE -> ScopePage(state)
                    ColorLabStep.COHERENCE -> CoherencePage(state)
                    ColorLabStep.TARGET -> TargetPage(state)
                    ColorLabStep.MEASURE -> MeasurePage(state)
                    ColorLabStep.RESULT -> ResultPage(state)
                }
            }
            // The cards are chosen by the same step value as the page, so the explanation always
            // matches what is shown on the left.
            Column(Modifier.width(320.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                when (state.step) {
                    ColorLabStep.SIGNAL -> LabCard("The signal", body = SignalSettings)
                    ColorLabStep.SCOPE -> LabCard("Why tiles differ", body = TileCalibration)
                    ColorLabStep.COHERENCE -> LabCard("Delta E", body = DeltaEScale)
                    ColorLabStep.TARGET -> {
                        LabCard("Gamut and white point", body = GamutWhitePoint)
                        LabCard("Reading the solid", body = SolidView)
                    }
                    ColorLabStep.MEASURE -> {
                        LabCard("Patches", body = ContextCard)
                        LabCard("Before you measure", body = ConditionsChecklist)
                    }
                    ColorLabStep.RESULT -> {
                        LabCard("What you get", body = SharedTarget)
                        LabCard("Correction methods", body = TargetOptions)
                    }
                }
            }
        }
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onClose) { Text("Close") }
            Spacer(Modifier.weight(1f))
            // Back is hidden on the Signal step and Next on the Result step, so neither can move
            // past the ends.
            if (state.step != ColorLabStep.SIGNAL) OutlinedButton(onClick = { state.back() }) { Text("Back") }
            if (state.step != ColorLabStep.RESULT) {
                // Next stays visible but disabled until the state's canAdvanceFrom accepts the
                // current step.
                Button(onClick = { state.advance() }, enabled = state.canAdvanceFrom(state.step)) { Text("Next") }
            }
        }
    }
}

@Composable
private fun Heading(text: String) {
    Text(text, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun Note(text: String, warn: Boolean = false) {
    Text(text, style = MaterialTheme.typography.bodySmall,
        color = if (warn) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant)
}

@Composable
private fun SignalPage(state: ColorLabState) {
    // Shows one block per ticked processor. Each control sends a copy lambda through updatePath,
    // so an edit changes one field of that unit's path and leaves the others as they were.
    state.selectedUnits.forEach { u ->
        val path = state.pathFor(u)
        Heading("${u.label} · ${u.processorLabel}")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FixedOutlinedTextField(path.source, { v -> state.updatePath(u) { copy(source = v) } },
                Modifier.width(240.dp), label = { Text("Source") })
            // Blank or non-numeric text is stored as a null output. For example, typing "12a"
            // clears the output rather than keeping a number.
            FixedOutlinedTextField(path.output?.toString() ?: "",
                { v -> state.updatePath(u) { copy(output = v.trim().toIntOrNull()) } },
                Modifier.width(110.dp), label = { Text("Output") })
        }
        Choice("Video levels", VideoLevels.entries, path.levels, { it.label }) { v -> state.updatePath(u) { copy(levels = v) } }
        Choice("Chroma", ChromaSampling.entries, path.chroma, { it.label }) { v -> state.updatePath(u) { copy(chroma = v) } }
        Choice("Colour flag", ColourFlag.entries, path.flag, { it.label }) { v -> state.updatePath(u) { copy(flag = v) } }
        // Only 8-bit and 10-bit are offered.
        Choice("Bit depth", listOf(8, 10), path.bitDepth, { "$it-bit" }) { v -> state.updatePath(u) { copy(bitDepth = v) } }
        Spacer(Modifier.height(6.dp))
    }
    Heading("Audit")
    // Blocker findings get a "Fix before measuring" prefix in the error colour. All other levels
    // show as plain notes.
    val findings = state.audit.findings
    if (findings.isEmpty()) Note("No findings: the paths agree.")
    findings.forEach { f ->
        Note((if (f.level == FindingLevel.BLOCKER) "Fix before measuring: " else "Note: ") + f.message,
            warn = f.level == FindingLevel.BLOCKER)
    }
}

@Composable
private fun ScopePage(state: ColorLabState) {
    // Lists every unit in the project, not only the ticked ones, because ticking happens here.
    if (state.units.isEmpty()) Note("This project has no processors yet: give the screens a processor type in the Screen Editor.")
    state.units.forEach { u ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(state.isSelected(u.key), { state.toggle(u.key) })
            Column {
                Heading("${u.label} · ${u.processorLabel}")
                Note("Screens: ${u.screenNames.joinToString()} · ${methodText(u.capability)}")
            }
        }
        if (state.isSelected(u.key)) {
            // The tile-belief chooser appears only under ticked processors.
            Choice("Tiles", BatchBelief.entries, state.beliefFor(u), { it.label }) { b -> state.setBelief(u, b) }
        }
    }
    // Uses the same check that enables Next, so the warning shows exactly while Next is disabled.
    if (!state.canAdvanceFrom(ColorLabStep.SCOPE)) Note("Tick at least two processors to match them.", warn = true)
}

@Composable
private fun CoherencePage(state: ColorLabState) {
    // Only ticked processors that drive more than one screen take part in this check.
    if (state.multiScreenUnits.isEmpty()) Note("No ticked processor drives more than one screen, so there is nothing to compare.")
    state.multiScreenUnits.forEach { u ->
        Heading("${u.label} · ${u.processorLabel}")
        // An empty list means no white readings are asked for this processor.
        val screens = state.screensNeedingCheck(u)
        if (screens.isEmpty()) Note("One production run declared: no check needed.")
        screens.forEach { s ->
            ReadingRow("$s white", state.sampleFor(u.key, s)?.white) { r -> state.putSample(ScreenSample(u.key, s, r)) }
        }
        // While coherenceFor returns null, only the entry rows are shown for this processor.
        state.coherenceFor(u)?.let { res ->
            res.pairs.forEach { p ->
                val flagged = p in res.flagged
                // ΔE is shown with two decimals, so 1.234 reads "1.23". A pair is marked as
                // disagreeing only when it is in res.flagged.
                Note("${p.a} ↔ ${p.b}: ΔE ${"%.2f".format(p.deltaE)}" + if (flagged) " — disagree" else " — agree", warn = flagged)
            }
            when {
                // needsDecision is checked first, so the "can be absorbed" note appears only when
                // screens are flagged but no decision is needed. beyondShared picks between the
                // two decision messages.
                res.needsDecision -> Note("These screens differ and ${u.label} corrects the whole raster at once: " +
                    (if (res.beyondShared) "one shared correction can't reconcile them; recalibrate the tiles." else "decide which screen to match."), warn = true)
                res.flagged.isNotEmpty() -> Note("${u.label} corrects each panel to the target, so the split can be absorbed.")
            }
        }
    }
}

/** The standard target as a filled layer and the shown references as dashed outlines. */
@Composable
private fun TargetPage(state: ColorLabState) {
    // Gamut and white point are written straight into the state, and the diagrams below redraw
    // from them.
    Choice("Gamut", GamutOption.entries, state.gamut, { it.label }) { state.gamut = it }
    Choice("White point", WhitePointOption.entries, state.whitePoint, { it.label }) { state.whitePoint = it }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("Show", Modifier.width(110.dp), style = MaterialTheme.typography.labelMedium)
        // A reference chip is disabled when it matches the chosen target, so the same space is not
        // drawn twice.
        Targets.referenceSpaces.forEach { r ->
            FilterChip(selected = state.isRefVisible(r.name), onClick = { state.toggleRef(r.name) },
                enabled = !state.isSameAsTarget(r), label = { Text(r.name) })
        }
    }
    if (state.gamut.isNative) Note("Native: the target is the gamut every wall shares, found from the measurements.")
    // requestedSpace can be null, and then only the visible references and the white point are
    // drawn.
    val target = state.requestedSpace
    val refs = state.visibleReferences
    val white = state.whitePoint
    Row(Modifier.fillMaxWidth().height(440.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CieDiagram(
            layers = listOfNotNull(target?.let { GamutLayer(it.polygon, TARGET_COLOR, it.name, filled = true) }) +
                refs.map { GamutLayer(it.polygon, refColor(it), it.name, dashed = true) },
            whitePoint = white.chromaticity, whitePointLabel = white.label, modifier = Modifier.weight(1f),
        )
        // Before any match result exists, the 3D matrices are scaled to 1000 nits. After that they
        // use the measured shared peak.
        val peak = state.matchResult?.peakNits ?: NOMINAL_NITS
        GamutVolume3D(
            layers = listOfNotNull(target?.let { GamutVolumeLayer(it.name, it, it.matrix(peak), TARGET_COLOR) }) +
                refs.map { GamutVolumeLayer(it.name, it, it.matrix(peak), refColor(it), filled = false) },
            whitePoint = white.chromaticity, whitePointLabel = white.label, modifier = Modifier.weight(1f),
        )
    }
}

/** The correction method, with the feature that does it where that says more. */
private fun methodText(c: ProcessorColorCapability): String =
    if (c.feature == c.method.label) c.method.label else "${c.method.label} (${c.feature})"

/**
 * A space missing from the reference list gets index -1, which is raised to 0, so it takes the
 * first colour.
 */
private fun refColor(ref: ColorSpaceRef): Color = LAYER_COLORS[Targets.referenceSpaces.indexOf(ref).coerceAtLeast(0)]

@Composable
private fun MeasurePage(state: ColorLabState) {
    state.selectedUnits.forEach { u ->
        val done = state.measurements.any { it.wallId == u.key }
        Heading("${u.label} · ${u.processorLabel}" + if (done) " · measured" else "")
        // Each entry form keeps its readings; all four make the wall's measurement.
        val readings = remember(u.key) {
            val m = state.measurements.firstOrNull { it.wallId == u.key }
            mutableListOf(m?.red, m?.green, m?.blue, m?.white)
        }
        listOf("Red", "Green", "Blue", "White").forEachIndexed { i, patch ->
            ReadingRow(patch, readings[i]) { r ->
                readings[i] = r
                // The list always has four slots in red, green, blue, white order, so the
                // destructuring lines up with the patch names.
                val (red, green, blue, white) = readings
                if (red != null && green != null && blue != null && white != null) {
                    // A measurement is stored only when all four patches hold readings. Each
                    // further valid edit stores a new WallMeasurement for the same key.
                    state.putMeasurement(WallMeasurement(u.key, red, green, blue, white))
                }
            }
        }
    }
    if (state.matchResult == null) Note("Enter red, green, blue and white for every ticked processor to see the result.")
}

@Composable
private fun ResultPage(state: ColorLabState) {
    // Returns right after drawing the note, so nothing below runs without a match result.
    val r = state.matchResult ?: return Note("Measure every ticked processor first.", warn = true)
    val names = state.units.associate { it.key to it.label }
    // Falls back to the raw id when no unit has that key, so an unknown wall still gets a readable
    // label.
    val nameOf = { id: String -> names[id] ?: id }
    Heading("Shared target")
    Readout("Target", r.targetName, primary = true)
    // Chromaticity is shown with four decimals, so a white at x 0.31271 reads "0.3127".
    Readout("White", "${state.whitePoint.label} · ${"%.4f".format(r.white.x)}, ${"%.4f".format(r.white.y)}")
    Readout("Peak white", "${r.peakNits.roundToInt()} nits", primary = true)
    Readout("Brightness limited by", nameOf(r.brightnessLimitedBy))
    r.gamutLimits.forEach { Readout("Gamut limited on ${it.hue} by", nameOf(it.wallId)) }
    // Coverage is a fraction shown as a whole percent, so 0.874 reads "87%". The row is skipped
    // when there is no requested coverage.
    r.requestedCoverage?.let { Readout("Share of ${r.targetName} reached", "${(it * 100).roundToInt()}%") }
    Heading("Each wall")
    r.walls.forEach { w ->
        Readout(nameOf(w.wallId), "${w.ownPeakNits.roundToInt()} → ${w.peakAtTarget.roundToInt()} nits at target white · " +
            "keeps ${(w.gamutKept * 100).roundToInt()}% of its gamut")
    }
    Heading("Correction per processor")
    val plan = state.capabilityPlan
    plan.entries.forEach { e -> Readout("${e.label} · ${e.processor}", methodText(e.capability)) }
    plan.notes.forEach { Note(it) }
    Heading("For the production meeting")
    Para(PlainLanguage.summary(r, nameOf))
    val measured = state.measurements
    Row(Modifier.fillMaxWidth().height(440.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The shared gamut is drawn filled, and each measured wall is drawn as an outline in its
        // cycling colour.
        CieDiagram(
            layers = listOf(GamutLayer(r.shared, TARGET_COLOR, "Shared", filled = true)) +
                measured.mapIndexed { i, m -> GamutLayer(m.polygon, LAYER_COLORS[i % LAYER_COLORS.size], nameOf(m.wallId)) },
            whitePoint = r.white, whitePointLabel = state.whitePoint.label, modifier = Modifier.weight(1f),
        )
        GamutVolume3D(
            layers = measured.mapIndexed { i, m ->
                val (red, green, blue) = m.primaries
                // Each wall gets a ColorSpaceRef named after the wall, built from its primaries
                // and measured white. It is drawn with the wall's own matrix, not one scaled to a
                // shared peak.
                val space = ColorSpaceRef(nameOf(m.wallId), red, green, blue, Chromaticity(m.white.x, m.white.y))
                GamutVolumeLayer(space.name, space, m.matrix, LAYER_COLORS[i % LAYER_COLORS.size], filled = false)
            },
            whitePoint = r.white, whitePointLabel = state.whitePoint.label, modifier = Modifier.weight(1f),
        )
    }
}
