/*
 * Tests WiringView's signal, power and processing modes on one 4×3 wall, along with the
 * auto-router and processor derivation behind them. JUnit gives each test fresh fields, so the
 * store always starts with the single wall and no wiring. show() passes the signal and processing
 * states to the view together with their setters, so the view can switch modes. Canvas taps go
 * through panelAt, which repeats the canvas's fit-to-size layout to find a panel's centre, and
 * results are read back from the wall's signalWiring or powerWiring.
 */
package com.lorlanix

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.DesktopComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.pinch
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.lorlanix.models.CatalogProduct
import com.lorlanix.models.PanelCoord
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ProductCatalogStore
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.XDPortID
import com.lorlanix.models.deriveProcessorUnits
import com.lorlanix.routing.WiringAutoRouter
import com.lorlanix.ui.wiring.WiringView
import com.lorlanix.ui.wiring.groupCanvasHeight
import com.lorlanix.ui.wiring.groupCanvasWidth
import com.lorlanix.ui.wiring.panelCenterXY
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class WiringTest {
    private val panel = CatalogProduct("p", "Panel", "P", 128, 128, 500.0, 500.0, 16.0, 500.0)
    /**
     * 4 columns by 3 rows give the 12 panels the tests count.
     */
    private val wall = ScreenWall(name = "A", widthPanels = 4, heightRows = 3, processorType = ProcessorType.BROMPTON_S8).withProduct(panel)
    private val store = ProjectStore().apply { updateWalls(listOf(wall)) }
    /**
     * The view opens in signal mode. Its toggle writes back through the setter passed in show().
     */
    private val signal = mutableStateOf(true)
    private val processing = mutableStateOf(false)

    private fun DesktopComposeUiTest.show() = setContent {
        // Collecting the store's walls recomposes the view after each change.
        val walls = store.walls.collectAsState().value
        WiringView(store, walls.first(), walls, signal.value, { signal.value = it }, processing.value, { processing.value = it })
    }

    /** Where the canvas draws [coord], as the canvas lays out the group at zoom 1. */
    private fun DesktopComposeUiTest.panelAt(coord: PanelCoord): Offset {
        val size = onNodeWithTag("wiring-canvas").fetchSemanticsNode().size
        val walls = store.walls.value
        // Fits the group into the canvas less a 40 px margin. The scale is the smaller of the
        // width and height ratios, with the group measured at unit scale and no gap.
        val pw = minOf((size.width - 40) / groupCanvasWidth(walls, 1f, 0f), (size.height - 40) / groupCanvasHeight(walls, 1f))
        // Centres the group by splitting the leftover width and height evenly.
        val ox = (size.width - groupCanvasWidth(walls, pw, 0f)) / 2
        val oy = (size.height - groupCanvasHeight(walls, pw)) / 2
        // The !! requires coord to lie on a drawn panel.
        return panelCenterXY(coord, walls, pw, ox, oy, false)!!
    }

    private fun DesktopComposeUiTest.tap(coord: PanelCoord) =
        onNodeWithTag("wiring-canvas").performTouchInput { click(panelAt(coord)) }

    /**
     * Coordinates are column, then row, both counted from 0 on the single wall.
     */
    private fun c(col: Int, row: Int) = PanelCoord(col, row, wall.id)
    /**
     * wired and powered read the store again on each access and need the wiring to exist.
     */
    private val wired get() = store.walls.value.first().signalWiring!!
    private val powered get() = store.walls.value.first().powerWiring!!

    @Test
    fun `signal chains come from the router, taps move panels between ports and Delete drops a chain`() = runDesktopComposeUiTest(1200, 800) {
        // 525,000 px per port at 60 Hz / 8 bit: 32 panels of 128×128 fit, so 12 panels take one port.
        assertEquals(listOf(12), WiringAutoRouter.autoRouteSignal(listOf(wall)).assignments.map { it.panelChain.size })
        show()
        // A port tag P1.n names XDPortID(0, n), so processor index 0 is shown as 1.
        onNodeWithTag("port-P1.1").performClick()
        // Tapping a panel while its port is selected takes the panel out of that port's chain.
        tap(c(3, 2))
        assertTrue(c(3, 2) !in wired.chain(XDPortID(0, 1)))
        onNodeWithTag("port-P1.2").performClick()
        // With P1.2 selected, tapping the freed panel starts that port's chain with it.
        tap(c(3, 2))
        assertEquals(listOf(c(3, 2)), wired.chain(XDPortID(0, 2)))
        // Delete, with a port selected, drops that port's whole assignment.
        onNodeWithTag("wiring-canvas").performKeyInput { pressKey(Key.Delete) }
        assertTrue(wired.assignments.none { it.portID == XDPortID(0, 2) })
    }

    @Test
    fun `with redundant signal a chain started on a free port is mirrored on its mate`() = runDesktopComposeUiTest(1200, 800) {
        store.updateWalls(listOf(wall.copy(signalRedundant = true)))
        show()
        onNodeWithTag("port-P1.1").performClick()
        tap(c(3, 2)); tap(c(3, 1))
        onNodeWithTag("port-P1.2").performClick()
        tap(c(3, 2)); tap(c(3, 1))
        // P1.2's chain holds the panels in tap order. Its mate, port 6, holds the same panels in
        // reverse, fed from the other end.
        assertEquals(listOf(c(3, 2), c(3, 1)), wired.chain(XDPortID(0, 2)))
        assertEquals(listOf(c(3, 1), c(3, 2)), wired.chain(XDPortID(0, 6)))
    }

    @Test
    fun `power circuits come from the router, taps move panels and Space picks the Y-cable leg`() = runDesktopComposeUiTest(1200, 800) {
        // Turning signal off shows the power view.
        signal.value = false
        // 1,920 W per circuit by default: three 500 W panels each.
        assertEquals(listOf(3, 3, 3, 3), WiringAutoRouter.autoRoutePower(listOf(wall)).circuits.map { it.panelChain.size })
        show()
        // Y-cables must be on before a leg can be chosen.
        onNodeWithTag("y-cables").performClick()
        onNodeWithTag("circuit-c1").performClick()
        tap(c(0, 0))
        // Tapping under c1 removes the panel from every part of that circuit.
        assertTrue(c(0, 0) !in powered.circuits.first { it.id == "c1" }.allPanels)
        onNodeWithTag("wiring-canvas").performKeyInput { pressKey(Key.Spacebar) }
        onNodeWithText("Adding to leg 2 (Space switches)").assertExists()
        tap(c(0, 0))
        // Leg 2 is index 1 of yCableBranches.
        assertEquals(listOf(c(0, 0)), powered.circuits.first { it.id == "c1" }.yCableBranches!![1])
    }

    @Test
    fun `a box selection is deleted from the wiring, a pinch zooms without touching it`() = runDesktopComposeUiTest(1200, 800) {
        show()
        // The fingers start 40 px apart and end 240 px apart, a zoom-in. The wiring stays null, so
        // the gesture changed nothing in the store.
        onNodeWithTag("wiring-canvas").performTouchInput { pinch(center - Offset(20f, 0f), center + Offset(20f, 0f), center - Offset(120f, 0f), center + Offset(120f, 0f)) }
        assertNull(store.walls.value.first().signalWiring)
        onNodeWithTag("wiring-canvas").performTouchInput {
            // The drag starts 5 px above and left of (0,0)'s centre and ends on (1,1)'s centre,
            // boxing the 2×2 block.
            down(panelAt(c(0, 0)) - Offset(5f, 5f)); moveTo(panelAt(c(1, 1))); up()
        }
        onNodeWithTag("wiring-canvas").performKeyInput { pressKey(Key.Delete) }
        val left = wired.assignments.flatMap { it.panelChain }
        // Delete takes the four boxed panels out, so 12 − 4 = 8 stay wired.
        assertEquals(8, left.size)
        assertTrue(listOf(c(0, 0), c(1, 0), c(0, 1), c(1, 1)).none { it in left })
    }

    @Test
    fun `processing shows each unit's raster, preview figures, and refuses a bad custom resolution`() = runDesktopComposeUiTest(1400, 1000) {
        processing.value = true
        show()
        // The raster is 4 × 128 by 3 × 128 = 512 × 384, and the wall uses one of the S8's eight
        // ports.
        onNodeWithText("Raster 512 × 384 · 1/8 ports").assertExists()
        onNodeWithText("Fill").performClick()
        // Worked: Fill scales the 1920×1080 input to cover the 512×384 raster, making it about 683
        // px wide. Only 512 / 683 = 0.75 of the width shows, so 25% falls outside.
        onNodeWithText("⚠ 25% of the image falls outside the raster and is never seen.").assertExists()
        // Custom resolutions are keyed by wall id and unit index.
        val key = "${wall.id}#0"
        onNodeWithTag("custom-res-$key").performClick()
        onNodeWithTag("res-w").performTextReplacement("100")
        // A width of 100 is refused, so the input stays 1920×1080.
        onNodeWithTag("res-apply").performClick()
        onNodeWithText("Input 1920×1080 @ 60 × 1").assertExists()
        onNodeWithTag("custom-res-$key").performClick()
        onNodeWithTag("res-w").performTextReplacement("1280")
        // The height field evaluates 360*2 to 720.
        onNodeWithTag("res-h").performTextReplacement("360*2")
        onNodeWithTag("res-apply").performClick()
        onNodeWithText("Input 1280×720 @ 60 × 1").assertExists()
    }

    @Test
    fun `the processing preview draws only inside its raster`() = runDesktopComposeUiTest(1400, 1000) {
        processing.value = true
        show()
        val title = onNodeWithText("Raster 512 × 384 · 1/8 ports")
        val before = title.captureToImage().toPixelMap().buffer
        onNodeWithText("1:1").performClick()
        // The title's pixels are captured before and after switching to 1:1. An unchanged buffer
        // shows the preview did not draw over the title outside its raster.
        assertTrue(before.contentEquals(title.captureToImage().toPixelMap().buffer))
    }

    @Test
    fun `processors are the units the signal wiring uses, each with the part it feeds, numbered through the project`() = runDesktopComposeUiTest(1400, 1000) {
        // 16×4 Graphite with redundant signal: ten chains of 7 panels, each fed from both ends, four to an S8.
        val big = ScreenWall(name = "Big", widthPanels = 16, heightRows = 4, processorType = ProcessorType.BROMPTON_S8, signalRedundant = true)
            .withProduct(ProductCatalogStore.products().first { it.id == "graphite" })
        store.updateWalls(listOf(big, wall))
        // With four chains to an S8, ten chains need three units.
        assertEquals(3, WiringAutoRouter.signalWiringFor(listOf(big)).assignments.map { it.portID.processorIndex }.distinct().size)
        val units = store.walls.value.deriveProcessorUnits(emptyList()).take(3)
        // The units use 8, 8 and 4 ports: two units carry four double-fed chains each, and the
        // third carries the last two. srcXpx is where each unit's part of Big starts.
        assertEquals(listOf(8 to 0, 8 to 1344, 4 to 2688), units.map { it.portsUsed to it.screens.single().srcXpx })
        setContent { WiringView(store, wall, store.walls.collectAsState().value, false, {}, true, {}) }
        // Numbering runs through the project, so the 4×3 wall's unit comes after Big's three and
        // is Processor 4.
        onNodeWithText("Processor 4 · Brompton Tessera S8").assertExists()
    }
}
