/*
 * UI tests of the screen editor and the features it drives: product and size entry, screen fields,
 * the defaults of a new screen, processor groups with MX backup routing, combining screens into
 * groups, curves, custom products, arithmetic entry, Display Color with undo, statistics, and
 * Producer-mode layout. Most tests render ScreenEditor through the editor helper, which recollects
 * store.walls so each edit re-renders as in the app. The tests then assert on the store's walls
 * and not only on what is shown. Some layout tests call combineWalls, buildLayoutSVG and
 * buildArenaXML directly to check pixel offsets in the exports.
 */
package com.lorlanix

import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import com.lorlanix.models.CatalogProduct
import com.lorlanix.models.CornerPosition
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.MXBackupPair
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ProductLibrary
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.newProductCandidates
import com.lorlanix.persistence.DesktopCatalogStore
import com.lorlanix.ui.components.evalArithmeticExpr
import com.lorlanix.ui.components.evalArithmeticExprInt
import com.lorlanix.ui.exports.buildArenaXML
import com.lorlanix.ui.exports.buildLayoutSVG
import com.lorlanix.ui.exports.computeSummaryStats
import com.lorlanix.ui.nav.AppMode
import com.lorlanix.ui.nav.NavTab
import com.lorlanix.ui.products.ProductsDialog
import com.lorlanix.ui.screen.ScreenEditor
import com.lorlanix.ui.screen.combineWalls
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class ScreenEditorTest {
    /**
     * From the asserts below, 168 and 336 act as the panel's pixel width and height (a half-height
     * row is 168), 200.0 enters the power figure once per panel, and maxCurveDeg caps the angle at
     * each curve seam at 10 degrees.
     */
    private val graphite = CatalogProduct("led_29", "Panel 2.9", "P2.9", 168, 336, 500.0, 1000.0, 20.0, 200.0,
        halfHeight = true, fixtures = true, maxCurveDeg = 10.0)

    /**
     * The walls are set in the order given, and that order is what the store lists.
     */
    private fun storeWith(vararg walls: ScreenWall) = ProjectStore().apply { updateWalls(walls.toList()) }

    /** The editor of the store's first screen, recomposed on every change as the app does. */
    private fun SemanticsNodeInteractionsProvider.editor(store: ProjectStore, setContent: (@androidx.compose.runtime.Composable () -> Unit) -> Unit) =
        setContent {
            // Collecting the walls flow as state makes every store change re-render the editor
            // with the updated first wall.
            val walls = store.walls.collectAsState().value
            ScreenEditor(store, walls.first(), walls, AppMode.ENGINEER)
        }

    @Test
    fun `a product found by search and a size give the pixel and physical size`() = runDesktopComposeUiTest(1280, 2400) {
        val store = storeWith(ScreenWall(name = "A"))
        // The catalog loads asynchronously, so the search cannot find products until allProducts
        // is non-empty.
        DesktopCatalogStore.start()
        waitUntil(timeoutMillis = 5_000) { DesktopCatalogStore.allProducts.value.isNotEmpty() }
        editor(store) { setContent(it) }
        onNodeWithTag("product-search").performTextInput("2.6")
        onNodeWithText("ROE Graphite 2.6").performClick()
        onNodeWithTag("width-panels").performTextReplacement("4")
        onNodeWithTag("height-panels").performTextReplacement("2")
        onNodeWithTag("screen-size").assertExists()
        val w = store.walls.value.first()
        // 4 × 2 panels give 768 × 768 pixels, which means 192 pixels per panel across and 384 per
        // panel down for the chosen product.
        assertEquals(768 to 768, w.pixelWidth to w.pixelHeight)
        onNodeWithText("768 × 768 px · 6.6 × 6.6 ft · 8 panels").assertExists()
    }

    @Test
    fun `name, brightness, a fixture and a half-height row are set on the screen`() = runDesktopComposeUiTest(1280, 2400) {
        val store = storeWith(ScreenWall(name = "A", widthPanels = 2, heightRows = 3).withProduct(graphite))
        editor(store) { setContent(it) }
        onNodeWithTag("screen-name").performTextReplacement("Main")
        onNodeWithTag("brightness").performTextReplacement("60")
        // Clicking the fixture adds TL to cornerTiles; the half-height toggle then marks the
        // bottom row, which is row 2 of 3.
        onNodeWithText("Corner Top Left").performClick()
        onNodeWithTag("half-height").performClick()
        val w = store.walls.value.first()
        assertEquals("Main", w.name)
        assertEquals(60.0, w.brightnessPercent)
        assertEquals(setOf(CornerPosition.TL), w.cornerTiles)
        // Two full rows of 336 plus one half row of 168 give 840 pixels.
        assertEquals(336 + 336 + 168, w.pixelHeight)
        // The half row counts as half a panel: 2 columns × 2.5 rows = 5 panels, × 200 W × 0.6
        // brightness = 600 W.
        assertEquals(200.0 * 2.5 * 0.6 * 2, w.adjustedPowerWatts)
        // The half-height row stays the bottom row when rows are added.
        onNodeWithTag("height-panels").performTextReplacement("4")
        // Going from 3 rows to 4 moves the half-height mark from index 2 to index 3, so it stays
        // on the last row.
        assertEquals(setOf(3), store.walls.value.first().halfHeightRows)
    }

    @Test
    fun `a new screen starts on the Brompton SX40 with redundant signal`() = runDesktopComposeUiTest(1280, 2400) {
        // addWall creates a screen with default values, which these asserts check: the processor
        // line text and the redundant-signal switch turned on.
        val store = ProjectStore().apply { addWall() }
        editor(store) { setContent(it) }
        onNodeWithText("Brompton Tessera SX40 · 0 of 4 ports per unit").assertExists()
        onNodeWithTag("signal-redundant").assertIsOn()
    }

    @Test
    fun `a processor found by search, its signal settings and MX backup pairs are kept on the group`() = runDesktopComposeUiTest(1280, 2400) {
        val a = ScreenWall(name = "A", widthPanels = 4, heightRows = 3).withProduct(graphite)
        val b = ScreenWall(name = "B", widthPanels = 4, heightRows = 3).withProduct(graphite)
        val store = storeWith(a, b)
        // Each inner list is one member of the new group named "G", so A and B share one processor
        // group.
        combineWalls(store, listOf(listOf(a.id.toString()), listOf(b.id.toString())), "G")
        editor(store) { setContent(it) }
        onNodeWithTag("processor-search").performTextInput("MX40")
        onNodeWithText("NovaStar MX40 Pro").performClick()
        onNodeWithTag("processor-redundancy").performClick()
        onNodeWithTag("mx-routing").performClick()
        // Drag port 2 onto port 1: port 2 becomes port 1's backup.
        val one = onNodeWithText("1", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.center
        val two = onNodeWithText("2", useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.center
        onNodeWithText("2", useUnmergedTree = true).performTouchInput {
            // Dragging in ten equal steps along x moves port 2 onto port 1, which records
            // MXBackupPair(2, 1).
            down(center); repeat(10) { moveBy(Offset((one.x - two.x) / 10, 0f)) }; up()
        }
        onNodeWithText("Apply").performClick()
        // Every wall in the group carries the processor, the redundancy flag and the backup pairs
        // after Apply.
        store.walls.value.forEach {
            assertEquals(ProcessorType.NOVASTAR_MX40, it.processorType)
            assertTrue(it.processorRedundancy)
            assertEquals(listOf(MXBackupPair(2, 1)), it.mxBackupPairs)
        }
    }

    @Test
    fun `screens combine in the order picked, and a child group renames only itself`() = runDesktopComposeUiTest(1280, 2400) {
        val a = ScreenWall(name = "A", widthPanels = 2, heightRows = 1).withProduct(graphite)
        val b = ScreenWall(name = "B", widthPanels = 3, heightRows = 1).withProduct(graphite)
        val c = ScreenWall(name = "C", widthPanels = 1, heightRows = 1).withProduct(graphite)
        val loose = ScreenWall(name = "D", widthPanels = 1, heightRows = 1).withProduct(graphite)
        val store = storeWith(a, b, c, loose)
        editor(store) { setContent(it) }
        onNodeWithTag("combine").performClick()
        // B is picked before A, so B comes first in the combined order.
        onNodeWithTag("combine-B").performClick()
        onNodeWithTag("combine-A").performClick()
        onNodeWithText("Apply").performClick()
        val walls = store.walls.value
        // The combined screens go to the front in pick order, and C and D, which were not picked,
        // follow in their original order.
        assertEquals(listOf("B", "A", "C", "D"), walls.map { it.name })
        assertEquals(walls[0].processorGroupID, walls[1].processorGroupID)
        // B starts at column 0 and A at B's width: 3 panels × 168 = 504 pixels.
        assertEquals(listOf(0, 3 * 168), walls.take(2).map { it.groupPanelCol })

        // The group B+A joins C in a parent group; renaming the child group "C" leaves D alone.
        combineWalls(store, listOf(walls.take(2).map { it.id.toString() }, listOf(walls[2].id.toString())), "Parent")
        // B, A and C now share one subgroupID under the parent group.
        assertEquals(1, store.walls.value.take(3).map { it.subgroupID }.distinct().size)
        onNodeWithTag("child-name-C").performTextReplacement("Side")
        // The second "Rename" button belongs to the child group row of C; index 0 is a different
        // row.
        onAllNodesWithText("Rename")[1].performClick()
        // B and A keep "Group 1", C gets "Side", and D, which was never combined, keeps an empty
        // group name.
        assertEquals(listOf("Group 1", "Group 1", "Side", ""), store.walls.value.map { it.groupName })
    }

    @Test
    fun `a group combined with a screen into a parent group goes by its name and lies side by side`() = runDesktopComposeUiTest(1280, 800) {
        val (a, b, c) = listOf("A" to 2, "B" to 3, "C" to 1).map { (n, w) -> ScreenWall(name = n, widthPanels = w, heightRows = 1).withProduct(graphite) }
        val store = storeWith(a, b, c)
        combineWalls(store, listOf(listOf(a.id.toString()), listOf(b.id.toString())), "Group A")
        // The A+B group is passed as one member and C as another, so the parent "Stage" holds the
        // nested group next to C.
        combineWalls(store, listOf(listOf(a.id.toString(), b.id.toString()), listOf(c.id.toString())), "Stage")
        // The full app on the gear list tab must show the parent as "Stage (3)", which counts all
        // three screens.
        setContent { LorlaNixApp(store, NavTab.GEAR_LIST, {}, true, {}, false, {}, null, AppMode.ENGINEER) }
        onNodeWithText("Stage (3)").assertExists()
        val svg = buildLayoutSVG(store.activeWalls, "Show", store.walls.value)
        // The rectangles lie side by side: A at 0, B at A's width of 2 × 168 = 336, and C at 336 +
        // 3 × 168 = 840.
        assertEquals(listOf("0", "336", "840"), Regex("""<rect x="(\d+)""").findAll(svg).map { it.groupValues[1] }.toList())
        // The Arena export spans 6 panels × 168 = 1008 pixels across and one row of 336 pixels
        // down.
        assertTrue(buildArenaXML(store.activeWalls, "Show", store.walls.value).contains("value=\"0 0 ${6 * 168} 336\""))
    }

    @Test
    fun `the slider and a drawn curve bend the screen, each seam within the product's limit`() = runDesktopComposeUiTest(1280, 2400) {
        val store = storeWith(ScreenWall(name = "A", widthPanels = 6, heightRows = 1).withProduct(graphite))
        editor(store) { setContent(it) }
        // The slider is pushed to 300; the product limit still bounds each seam.
        onNodeWithTag("curve-slider").performSemanticsAction(SemanticsActions.SetProgress) { it(300f) }
        val bent = store.walls.value.first().curveAngles
        // Six panels across have five seams between them, so there are five angles.
        assertEquals(5, bent.size)
        assertTrue(bent.all { it != 0.0 && kotlin.math.abs(it) <= 10.0 })

        onNodeWithText("Draw the curve…").performClick()
        onNodeWithTag("sketch-pad").performTouchInput {
            // The stroke runs left to right through 20 points whose y alternates between 10% and
            // 90% of the pad height, drawing a sharp zigzag.
            down(centerLeft); repeat(20) { i -> moveTo(Offset(width * (i + 1) / 20f, height * (0.1f + 0.8f * (i % 2)))) }; up()
        }
        // A zigzag steeper than the product allows is held to its limit at each seam.
        val drawn = store.walls.value.first().curveAngles
        assertTrue(drawn != bent && drawn.any { kotlin.math.abs(it) == 10.0 } && drawn.all { kotlin.math.abs(it) <= 10.0 })
        // After the slider the pad shows the slider's curve, as a newly opened pad does.
        onNodeWithTag("curve-slider").performSemanticsAction(SemanticsActions.SetProgress) { it(-200f) }
        // The pad's pixels are captured after the slider change and compared with those of a pad
        // that is closed and reopened.
        val afterSlider = onNodeWithTag("sketch-pad").captureToImage().toPixelMap().buffer
        onNodeWithText("Hide sketch pad").performClick()
        onNodeWithText("Draw the curve…").performClick()
        assertTrue(afterSlider.contentEquals(onNodeWithTag("sketch-pad").captureToImage().toPixelMap().buffer))
    }

    @Test
    fun `Products adds a custom product, and a project using one the library lacks offers it`() = runDesktopComposeUiTest(1280, 800) {
        setContent { ProductsDialog(ProjectStore()) {} }
        onNodeWithTag("new-custom-product").performClick()
        onNodeWithTag("custom-name").performTextInput("House Panel")
        // "50*2" is evaluated as arithmetic, so the stored pixel height is 100.
        mapOf("Pixels wide" to "100", "Pixels tall" to "50*2", "Width mm" to "600", "Height mm" to "600").forEach { (k, v) ->
            onNodeWithTag("custom-$k").performTextInput(v)
        }
        // At the default window size the form scrolls to bring Add into view.
        onNodeWithTag("add-custom").performScrollTo().assertIsDisplayed().performClick()
        val added = ProductLibrary.load().first { it.displayName == "House Panel" }
        // The custom product is saved to the product library, where load finds it by display name.
        assertEquals(100, added.spec.pixelsTall)

        val other = CustomProduct(spec = CatalogProduct("custom:x", "Other Panel", pixelsWide = 1, pixelsTall = 1))
        val wall = ScreenWall(productDisplayName = "Other Panel")
        // A wall uses "Other Panel", which the library lacks, so only that product is offered;
        // "House Panel" is already in the library and is left out.
        assertEquals(listOf(other), newProductCandidates(listOf(other, added), listOf(wall), ProductLibrary.load(), emptySet()))
    }

    @Test
    fun `a bad size is refused and an arithmetic entry is worked out`() = runDesktopComposeUiTest(1280, 2400) {
        val store = storeWith(ScreenWall(name = "A", widthPanels = 3, heightRows = 1).withProduct(graphite))
        editor(store) { setContent(it) }
        // "12+" cannot be evaluated and an empty entry is refused, so the width stays at 3 after
        // both edits.
        onNodeWithTag("width-panels").performTextReplacement("12+")
        onNodeWithTag("width-panels").performTextReplacement("")
        assertEquals(3, store.walls.value.first().widthPanels)
        // A valid expression is evaluated, and 10+2 sets 12 panels.
        onNodeWithTag("width-panels").performTextReplacement("10+2")
        assertEquals(12, store.walls.value.first().widthPanels)
        // Division by zero and a number with two decimal points both return null and not a value.
        assertNull(evalArithmeticExpr("1/0"))
        assertNull(evalArithmeticExpr("1.2.3"))
        assertEquals(7, evalArithmeticExprInt("(2+5)*1"))
    }

    @Test
    fun `the grid shows at the right and takes a picked Display Color, which one Undo takes back`() = runDesktopComposeUiTest(1280, 2400) {
        val store = storeWith(ScreenWall(name = "A", widthPanels = 12, heightRows = 3).withProduct(graphite))
        editor(store) { setContent(it) }
        // grid() returns null until the grid node exists. It then samples 9 pixels on the diagonal
        // at 10% to 90% of the grid's size, enough to see a color change.
        fun grid() = onAllNodesWithTag("screen-grid").fetchSemanticsNodes().takeIf { it.isNotEmpty() }?.let {
            onNodeWithTag("screen-grid").captureToImage().toPixelMap().let { p -> (1..9).map { i -> p[p.width * i / 10, p.height * i / 10] } }
        }
        // The grid renders asynchronously, so the test waits for it before taking the baseline
        // pixels.
        waitUntil(timeoutMillis = 10_000) { grid() != null }
        val before = grid()
        onNodeWithTag("color-3").performClick()
        assertEquals(3, store.walls.value.first().colorIndex)
        // Waiting for the sampled pixels to change shows that the grid drew the picked color and
        // not only that the store changed.
        waitUntil(timeoutMillis = 10_000) { grid() != before }
        // A single undo restores color index 0, so the color pick was recorded as one step.
        store.undo()
        assertEquals(0, store.walls.value.first().colorIndex)
    }

    @Test
    fun `the statistics count ports, processors and XD boxes as the Summary does, and follow the processor`() = runDesktopComposeUiTest(1280, 2400) {
        val store = storeWith(ScreenWall(name = "A", widthPanels = 12, heightRows = 3, processorType = ProcessorType.NOVASTAR_MX40,
            signalRedundant = true).withProduct(graphite))
        editor(store) { setContent(it) }
        // computeSummaryStats is the calculation the Summary uses, so the editor's text must match
        // its totals.
        fun stats() = computeSummaryStats(store.walls.value, store.powerStandard.value)
        val mx = stats()
        onNodeWithText("Signal ports: ${mx.totalSignalPorts}").assertExists()
        onNodeWithText("Processors: ${mx.totalProcessors} × NovaStar MX40 Pro").assertExists()
        onNodeWithTag("processor-search").performTextInput("SX40")
        onNodeWithText("Brompton Tessera SX40").performClick()
        val sx = stats()
        // Switching the processor to SX40 changes the port count, and the editor shows the new
        // count along with one XD box.
        assertTrue(sx.totalSignalPorts != mx.totalSignalPorts)
        onNodeWithText("Signal ports: ${sx.totalSignalPorts}").assertExists()
        onNodeWithText("XD boxes: 1").assertExists()
    }

    @Test
    fun `in Producer mode a new screen starts right of the last, takes X and Y offsets, and a tile drag is one Undo step`() = runDesktopComposeUiTest(1280, 1200) {
        val store = storeWith(ScreenWall(name = "A", widthPanels = 4, heightRows = 2).withProduct(graphite))
        // LorlaNixApp in Producer mode on the screen editor tab gives the canvas, the wall rows
        // and the offset fields.
        setContent { LorlaNixApp(store, NavTab.SCREEN_EDITOR, {}, true, {}, false, {}, null, AppMode.PRODUCER) }
        onNodeWithText("+ Add Screen").performClick()
        // The new screen is placed right of A: x = 4 panels × 168 = 672, y = 0.
        assertEquals(4 * 168 to 0, store.walls.value[1].let { it.producerX to it.producerY })
        onNodeWithTag("wall-row-1").performClick()
        // A non-numeric offset is refused, so producerY stays at 0.
        onNodeWithTag("y-offset").performTextReplacement("x")
        assertEquals(0, store.walls.value[1].producerY)
        onNodeWithTag("y-offset").performTextReplacement("200")
        assertEquals(200, store.walls.value[1].producerY)
        // The tile is dragged 200 pixels right in ten moves, which gives A an x position for the
        // first time.
        onNodeWithTag("canvas-tile-A").performTouchInput { down(center); repeat(10) { moveBy(Offset(20f, 0f)) }; up() }
        assertTrue(store.walls.value[0].producerX!! > 0)
        store.undo()
        // One undo removes the whole drag, restoring A's unset x, while the earlier y offset of
        // the second screen survives.
        assertNull(store.walls.value[0].producerX)
        assertEquals(200, store.walls.value[1].producerY)
    }
}
