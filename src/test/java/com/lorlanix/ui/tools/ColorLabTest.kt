/*
 * Tests the colour lab over a project of three walls on two processors built by labStore, both
 * through its Compose window and directly on ColorLabState. The window test walks the signal, wall
 * and target steps, checking the video-level warning and the rule that at least two processors be
 * ticked. The state tests feed screen samples and wall measurements, then check per-processor
 * coherence, the shared match target with its brightness and gamut limits, and the capability
 * plan.
 */
package com.lorlanix.ui.tools

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.lorlanix.color.ColorReading
import com.lorlanix.color.GamutOption
import com.lorlanix.color.ScreenSample
import com.lorlanix.color.Standards
import com.lorlanix.color.WallMeasurement
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.LorlaNixTheme
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.UUID

@OptIn(ExperimentalTestApi::class)
class ColorLabTest {

    /** Processor 1: a Tessera SX40 with "Left"; Processor 2: an MX40 with "Centre" and "Left". */
    private fun labStore() = ProjectStore().apply {
        // The shared group makes the two MX40 walls one processor. The SX40 wall has no group and
        // is a processor of its own.
        val group = UUID.randomUUID()
        // Every wall has the same size and resolution, so only name, type and group differ.
        fun wall(name: String, type: ProcessorType, g: UUID? = null) =
            ScreenWall(name = name, widthPanels = 2, heightRows = 2, pixelsWide = 128, pixelsTall = 128, processorType = type, processorGroupID = g)
        updateWalls(listOf(wall("Left", ProcessorType.BROMPTON_SX40), wall("Centre", ProcessorType.NOVASTAR_MX40, group),
            wall("Left", ProcessorType.NOVASTAR_MX40, group)))
    }

    private fun reading(x: Double, y: Double, nits: Double) = ColorReading(x, y, nits)

    @Test
    fun `the lab opens on the signal step, audits the paths and needs two processors ticked`() = runComposeUiTest {
        setContent { LorlaNixTheme(false) { ColorLabWindowContent(labStore()) {} } }
        onNodeWithText("How the walls are being fed").assertExists()
        // Index 0 is taken to be Processor 1's option. Setting it to limited range while Processor
        // 2 stays at full range gives the mismatch warning.
        onAllNodesWithText("Limited 16–235")[0].performClick()
        onNodeWithText("Video levels differ: Limited 16–235 on Processor 1; Full 0–255 on Processor 2", substring = true).assertExists()
        onNodeWithText("Next").performClick()
        onNodeWithText("Which walls have to match").assertExists()
        // Unticking one processor leaves one ticked, which blocks Next. Ticking it again below
        // re-enables Next.
        onAllNodes(isToggleable())[1].performClick()
        onNodeWithText("Next").assertIsNotEnabled()
        onNodeWithText("Tick at least two processors to match them.").assertExists()
        onAllNodes(isToggleable())[1].performClick()
        onNodeWithText("Next").assertIsEnabled().performClick()
        // This second Next moves on to the target step.
        onNodeWithText("Next").performClick()
        // Target: both charts draw; the reference with the target's primaries can't be toggled.
        onAllNodesWithText("DCI-P3")[0].performClick()
        onAllNodesWithText("DCI-P3")[1].assertIsNotEnabled()
        onNodeWithText("ISO").assertExists()
    }

    @Test
    fun `coherence compares the screens of one processor, keyed by processor and screen`() {
        val lab = ColorLabState(labStore())
        val (p1, p2) = lab.units
        assertEquals(listOf("Tessera SX40", "MX40 Pro"), lab.units.map { it.processorLabel })
        // Only the MX40 unit has more than one screen, so only it can be checked for coherence.
        assertEquals(listOf(p2), lab.multiScreenUnits)
        lab.putSample(ScreenSample(p2.key, "Centre", reading(0.3127, 0.329, 800.0)))
        // Left is set about 0.005 off D65 in x and y, and 40 nits dimmer than Centre, so the pair
        // is flagged.
        lab.putSample(ScreenSample(p2.key, "Left", reading(0.3180, 0.335, 760.0)))
        // A screen of the same name on the other processor keeps its own sample.
        lab.putSample(ScreenSample(p1.key, "Left", reading(0.3127, 0.329, 800.0)))
        val result = lab.coherenceFor(p2)!!
        assertEquals("Centre", result.flagged.single().a)
        // The flagged pair is still open, so its processor is listed as an unresolved split.
        assertEquals(listOf(p2), lab.unresolvedBatchSplits)
        // A single-screen processor has nothing to compare and gives null.
        assertNull(lab.coherenceFor(p1))
    }

    @Test
    fun `measuring every ticked processor reaches the result with the shared target and its limits`() {
        val lab = ColorLabState(labStore())
        val (p1, p2) = lab.units
        assertFalse(lab.canAdvanceFrom(ColorLabStep.MEASURE))
        lab.putMeasurement(WallMeasurement(p1.key, reading(0.690, 0.305, 230.0), reading(0.165, 0.735, 700.0),
            reading(0.135, 0.050, 60.0), reading(0.3127, 0.329, 990.0)))
        // No result appears until every ticked processor is measured.
        assertNull(lab.matchResult)
        // A narrower, dimmer wall: it sets both the brightness and the gamut.
        lab.putMeasurement(WallMeasurement(p2.key, reading(0.64, 0.33, 128.0), reading(0.30, 0.60, 429.0),
            reading(0.15, 0.06, 43.0), reading(0.3127, 0.329, 600.0)))
        assertTrue(lab.canAdvanceFrom(ColorLabStep.MEASURE))
        lab.gamut = GamutOption.NATIVE
        // Even at native gamut, this wall limits all three hues.
        assertEquals(listOf("red", "green", "blue"), lab.matchResult!!.gamutLimits.filter { it.wallId == p2.key }.map { it.hue })
        lab.gamut = GamutOption.REC2020
        val r = lab.matchResult!!
        assertEquals("Rec.2020", r.targetName)
        assertEquals(p2.key, r.brightnessLimitedBy)
        // The peak follows the dimmer white, within 5 nits.
        assertEquals(600.0, r.peakNits, 5.0)
        assertEquals(setOf(p2.key), r.gamutLimits.map { it.wallId }.toSet())
        // Requesting Rec.2020 from a Rec.709 wall reaches only the area ratio of the two
        // triangles.
        assertEquals(Standards.REC709.polygon.area / Standards.REC2020.polygon.area, r.requestedCoverage!!, 1e-3)
        val plan = lab.capabilityPlan.entries.map { it.capability.method.label }
        // The plan's methods come in this order: native target first, then a 3D LUT.
        assertEquals(listOf("Native target", "3D LUT"), plan)
    }
}
