/*
 * Exercises the export builders and the Summary screen against a small project of one lone 4×3
 * screen and two screens combined into a group. Raster exports are decoded back into Skia bitmaps
 * and probed at chosen pixels, and AR markers are read back with ZXing. XML exports are parsed
 * with the JDK DOM parser, so any malformed output throws and fails the test. The Compose tests
 * drive SummaryView and GearListView through mutable state holders, swapping mode, tab and project
 * mid-test and waiting for recomposition before asserting. Tests build fresh ProjectStore
 * instances rather than sharing one, though the logo test also writes to the global logo store.
 */
package com.lorlanix

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.lorlanix.models.CatalogProduct
import com.lorlanix.models.CornerPosition
import com.lorlanix.models.LogoEntry
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.deriveProcessorUnits
import com.lorlanix.models.totalPowerWattsAdjusted
import com.lorlanix.models.totalProcessors
import com.lorlanix.models.totalSignalPorts
import com.lorlanix.models.displayProcessorSplits
import com.lorlanix.persistence.GlobalLogoStore
import com.lorlanix.ui.arwiring.arMarkerPayload
import com.lorlanix.ui.exports.PngOverlayFlags
import com.lorlanix.ui.exports.buildArenaXML
import com.lorlanix.ui.exports.buildJSX
import com.lorlanix.ui.exports.buildLayoutSVG
import com.lorlanix.ui.exports.buildScreenGridSurface
import com.lorlanix.ui.exports.exportAllGrids
import com.lorlanix.ui.exports.exportCombinedGroupPng
import com.lorlanix.ui.exports.exportLayoutSVG
import com.lorlanix.ui.exports.exportProjectJSX
import com.lorlanix.ui.exports.exportResolumeArena
import com.lorlanix.ui.exports.exportScreenGridPng
import com.lorlanix.ui.exports.processorExportUnits
import com.lorlanix.ui.exports.renderCompositeAllGroupsPng
import com.lorlanix.ui.exports.renderGroupCombinedPngBytes
import com.lorlanix.ui.exports.renderProcessorRasterPngBytes
import com.lorlanix.ui.screen.combineWalls
import com.lorlanix.ui.gear.GearListView
import com.lorlanix.ui.nav.AppMode
import com.lorlanix.ui.summary.SummaryView
import com.lorlanix.ui.summary.addLogo
import com.lorlanix.ui.summary.removeLogo
import java.util.Locale
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.coroutines.runBlocking
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Color
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.Surface
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.w3c.dom.Element

class ExportsTest {
    /**
     * Each panel is 128 × 128 px, so a wall's pixel size is panels times 128: the 4×3 "Left" is
     * 512 × 384.
     */
    private val led = CatalogProduct("led_39", "Panel 3.9", "P3.9", 128, 128, 500.0, 500.0, 16.0, 170.0)
    /**
     * All seven overlay flags are off, and tests switch on single overlays with copy(labels =
     * true), copy(arMarkers = true) and so on, so each overlay is checked against an otherwise
     * plain render.
     */
    private val none = PngOverlayFlags(false, false, false, false, false, false, false)

    /**
     * Builds a wall of w columns by h rows on the 128 px panel, on a Brompton SX40 unless a
     * processor type is given.
     */
    private fun wall(name: String, w: Int, h: Int, color: Int, type: ProcessorType = ProcessorType.BROMPTON_SX40) =
        ScreenWall(name = name, colorIndex = color, widthPanels = w, heightRows = h, processorType = type).withProduct(led)

    /** "Left" alone; "Centre A" and "Centre B" combined into the group "Centre". */
    private fun project() = ProjectStore().apply {
        setProjectName("Show")
        updateWalls(listOf(wall("Left", 4, 3, 0), wall("Centre A", 3, 2, 1), wall("Centre B", 2, 2, 2)))
        // Each of the two later walls is passed as its own one-element id list, so "Centre A" and
        // "Centre B" both join the group "Centre" while "Left" stays alone.
        combineWalls(this, walls.value.drop(1).map { listOf(it.id.toString()) }, "Centre")
    }

    /**
     * Decodes PNG bytes into a Skia bitmap so single pixels can be read with getColor.
     */
    private fun pixels(png: ByteArray): Bitmap = Bitmap.makeFromImage(Image.makeFromEncoded(png))
    /**
     * Snapshots the surface and goes through PNG encoding, so surface renders are checked the same
     * way as byte exports; the !! fails the test if encoding yields nothing.
     */
    private fun pixels(s: Surface): Bitmap = pixels(s.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)!!.bytes)
    /**
     * Brightness is R + G + B, from 0 for black to 765 for white.
     */
    private fun Bitmap.bright(x: Int, y: Int) = getColor(x, y).let { Color.getR(it) + Color.getG(it) + Color.getB(it) }
    /**
     * True when any pixel in the half-open box [x0, x1) × [y0, y1) is brighter than 700, meaning
     * near white, which is how a white label is detected.
     */
    private fun Bitmap.whiteIn(x0: Int, y0: Int, x1: Int, y1: Int) =
        (x0 until x1).any { x -> (y0 until y1).any { y -> bright(x, y) > 700 } }

    @Test
    fun `a screen's grid PNG has its pixel size, checkered panels and the overlays chosen`() {
        val store = project()
        val left = store.walls.value.first()
        val plain = pixels(buildScreenGridSurface(left, store, true, none))
        // 4 panels × 128 = 512 wide and 3 rows × 128 = 384 high.
        assertEquals(512 to 384, plain.width to plain.height)
        // Neighbouring panels alternate light and dark; no label without the label overlay.
        assertTrue(plain.bright(110, 110) > plain.bright(238, 110))
        // This strip inside the first panel is where the label would be drawn, so it must hold no
        // near-white pixel until labels are on.
        assertFalse(plain.whiteIn(4, 100, 40, 124))
        val labelled = pixels(buildScreenGridSurface(left, store, true, none.copy(labels = true, titles = true)))
        assertTrue(labelled.whiteIn(4, 100, 40, 124))
        // The title pill covers the centre in near black.
        assertTrue(labelled.bright(175, 190) < 150)
        // The AR marker in the top-left panel is a QR code naming the screen and corner.
        val marked = pixels(buildScreenGridSurface(left, store, true, none.copy(arMarkers = true)))
        // Copies the top-left 128 × 128 panel row by row, with index i giving x = i % 128 and y =
        // i / 128, into the ARGB array ZXing's luminance source expects.
        val argb = IntArray(128 * 128) { marked.getColor(it % 128, it / 128) }
        // decode throws if no QR code is found, so an unreadable marker fails the test here.
        val qr = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(128, 128, argb))))
        assertEquals(arMarkerPayload(left, CornerPosition.TL), qr.text)
        assertTrue(qr.text.contains(left.id.toString()))
    }

    @Test
    fun `a screen that needs two processors splits where the second one starts`() {
        // At 40 × 10 panels the wall is 5120 × 1280 px, which this test expects to exceed one S8.
        val big = wall("Big", 40, 10, 0, ProcessorType.BROMPTON_S8)
        val splits = big.displayProcessorSplits()
        assertEquals(1, splits.size)
        // The split is a column index, so it must fall strictly inside the 40 columns and never at
        // either edge.
        assertTrue(splits.single() in 1 until 40)
    }

    @Test
    fun `a group renders combined, per processor and in the all-grids composite`() {
        val store = project()
        val all = store.walls.value
        val group = all.drop(1)
        val combined = pixels(renderGroupCombinedPngBytes(group, null, none, all)!!)
        // Centre A (3×2 = 384 × 256 px) and Centre B (2×2 = 256 × 256 px) placed side by side give
        // 384 + 256 = 640 wide and 256 high.
        assertEquals(640 to 256, combined.width to combined.height)
        // Centre B (colour 2) starts at x 384, right of Centre A (colour 1).
        assertTrue(combined.getColor(100, 100) != combined.getColor(484, 100))
        val composite = pixels(renderCompositeAllGroupsPng(listOf(all.take(1), group), null, none, all)!!)
        // The expected width is a 28 px margin plus two cells of 2048 px and a 28 px gap, one cell
        // for "Left" and one for the group: 28 + 2 × 2076 = 4180.
        assertEquals(28 + 2 * (2048 + 28), composite.width)
        // Derives processor units from all walls with no existing units, then turns them into
        // export units of (unit, width, height).
        val units = processorExportUnits(all.deriveProcessorUnits(emptyList()), all, emptyList())
        assertEquals(2, units.size)
        val (unit, w, h) = units.last()
        // The last unit's raster is a full 1920 × 1080 frame, not the size of the walls it
        // carries.
        assertEquals(1920 to 1080, w to h)
        val raster = pixels(renderProcessorRasterPngBytes(unit, w, h, store, none)!!)
        assertEquals(1920 to 1080, raster.width to raster.height)
    }

    @Test
    fun `Arena XML parses with one slice per screen or group, side by side`() {
        val store = project()
        // The "&" in the name must be escaped as an entity, or the parse below throws.
        val xml = buildArenaXML(store.activeWalls, "Show & Co", store.walls.value)
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml.byteInputStream())
        val bounds = doc.getElementsByTagName("Param").let { list ->
            (0 until list.length).map { list.item(it) as Element }.filter { it.getAttribute("name") == "Bounds" }.map { it.getAttribute("value") }
        }
        // Bounds read "x y w h": Left covers 0 0 512 384, and the Centre group starts at Left's
        // right edge, 640 × 256.
        assertEquals(listOf("0 0 512 384", "512 0 640 256"), bounds)
        // "\\t" is a backslash followed by t, so this checks that no escaped tab text leaked into
        // the XML.
        assertFalse(xml.contains("\\t"))
        assertEquals(32, doc.getElementsByTagName("v").length)
    }

    @Test
    fun `SVG layout parses and the JSX keeps points as decimals in any locale`() {
        val store = project()
        // Hyphen runs are used because XML forbids "--" inside comments; each parse throws if the
        // output is not well-formed.
        val svg = buildLayoutSVG(store.activeWalls, "Show -- 2", store.walls.value)
        val rects = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(svg.byteInputStream()).getElementsByTagName("rect")
        assertEquals(4, rects.length)
        // The third rect in document order sits at x 512, right after Left's 512 px.
        assertEquals("512", (rects.item(2) as Element).getAttribute("x"))
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(buildLayoutSVG(store.activeWalls, "Show --- 2", store.walls.value).byteInputStream())
        val before = Locale.getDefault()
        // The German locale formats decimals with a comma, so any locale-dependent number
        // formatting in buildJSX would emit "0,20" here; finally restores the default even if
        // buildJSX throws.
        Locale.setDefault(Locale.GERMANY)
        val jsx = try { buildJSX(store.activeWalls, "Show", store.walls.value) } finally { Locale.setDefault(before) }
        assertTrue(jsx.contains("addComp(\"Left\", 512, 384"))
        assertTrue(jsx.contains("setValue([0.20, 0.78, 1.00, 1.0])"))
        // Matches a digit, a comma and two digits, such as "0,78"; lines starting with // are
        // dropped first, so comments may hold such text.
        assertFalse(Regex("""\d,\d{2}\b""").containsMatchIn(jsx.lines().filterNot { it.trimStart().startsWith("//") }.joinToString("\n")))
        // Equal counts of opening and closing braces and parentheses are a rough syntax check on
        // the generated script.
        assertEquals(jsx.count { it == '{' }, jsx.count { it == '}' })
        assertEquals(jsx.count { it == '(' }, jsx.count { it == ')' })
    }

    @Test
    fun `an added logo is drawn, stays for the next project and goes when removed`() {
        val store = project()
        // A 300 × 100 opaque red image, so any red pixel in the render can only come from the
        // logo.
        val red = Surface.makeRasterN32Premul(300, 100).also { it.canvas.clear(0xFFFF0000.toInt()) }
        val logo = LogoEntry(name = "Red", imageData = red.makeImageSnapshot().encodeToData(EncodedImageFormat.PNG)!!.bytes)
        addLogo(store, logo)
        val png = pixels(buildScreenGridSurface(store.walls.value.first(), store, true, none.copy(logo = true)))
        // The logo sits at the top centre.
        assertEquals(0xFFFF0000.toInt(), png.getColor(256, 50))
        // The logo is also saved to the global store, which is why it outlives this project.
        assertTrue(GlobalLogoStore.load().any { it.id == logo.id })
        removeLogo(store, logo)
        assertTrue(GlobalLogoStore.load().none { it.id == logo.id })
        // Removing the selected logo also clears the project's selection.
        assertTrue(store.selectedLogoID.value == null)
    }

    @Test
    fun `with no screens the exports return without asking for a file`() = runBlocking {
        // The tests run headless: a file dialog would throw.
        val store = ProjectStore()
        exportLayoutSVG(store); exportResolumeArena(store); exportProjectJSX(store)
        // A default ScreenWall and empty lists stand for "nothing to export"; none of these calls
        // may open a dialog.
        exportScreenGridPng(ScreenWall(), store); exportCombinedGroupPng(emptyList(), store); exportAllGrids(emptyList(), store)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the Summary lists screens and groups with their figures and exports`() = runDesktopComposeUiTest(1280, 2000) {
        val store = project()
        setContent { SummaryView(store) }
        // 12 + 6 + 4 = 22 panels from Left 4×3, Centre A 3×2 and Centre B 2×2.
        onNodeWithText("Panel 3.9: 3 screen(s), 22 panels (22 Full)", substring = true).assertExists()
        onNodeWithText("Left · P3.9 · 4 × 3 panels · 512 × 384 px", substring = true).assertExists()
        onNodeWithTag("grid-0").assertExists()
        onNodeWithTag("combined-1").assertExists()
        onNodeWithTag("export-all-grids").assertExists()
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the Summary shows the PDF's figures, each card's grid, the gear list and in Producer mode the canvas`() = runDesktopComposeUiTest(1280, 3000) {
        val store = project()
        val shown = mutableStateOf(store)
        val mode = mutableStateOf(AppMode.ENGINEER)
        val gearTab = mutableStateOf(false)
        // The three state holders let the test swap the project, the mode and the tab while the
        // content is running.
        setContent { if (gearTab.value) GearListView(store, store.walls.value) else SummaryView(shown.value, mode.value) }
        // Finds text inside the card tagged "figure-<label>", so a matching number elsewhere on
        // the screen does not count.
        fun figure(label: String, value: String) = onNode(hasAnyAncestor(hasTestTag("figure-$label")) and hasText(value, substring = true)).assertExists()
        figure("Screens", "3"); figure("Panels", "22"); figure("Processors", "${store.totalProcessors}")
        figure("Signal Ports", "${store.totalSignalPorts}"); figure("Power", "${store.totalPowerWattsAdjusted.toInt()} W")
        // Each card's grid follows the overlay switches.
        fun grids() = (0..1).map { i ->
            waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("summary-grid-$i").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithTag("summary-grid-$i").captureToImage().toPixelMap().buffer.toList()
        }
        val withBars = grids()
        onNodeWithTag("overlay-SMPTE bars").performClick()
        // Every card must change after the SMPTE bars switch is flipped; polling allows time for
        // the renders to redraw.
        waitUntil(timeoutMillis = 10_000) { grids().zip(withBars).all { (now, before) -> now != before } }
        // The gear list, each item with the quantity the Gear List tab shows.
        val gearLine = SemanticsMatcher("gear line") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("summary-gear-") == true }
        val gear = onAllNodes(gearLine).fetchSemanticsNodes()
            .associate { it.config[SemanticsProperties.TestTag].removePrefix("summary-gear-") to it.config[SemanticsProperties.Text].first().text }
        assertTrue(gear.size > 3)
        gearTab.value = true
        // Each quantity on the Summary must equal what the Gear List tab shows under "qty-<key>".
        gear.forEach { (key, qty) -> onNodeWithTag("qty-$key").assertTextEquals(qty) }
        gearTab.value = false
        mode.value = AppMode.PRODUCER
        waitForIdle()
        // In Producer mode the gear lines are gone.
        assertTrue(onAllNodes(gearLine).fetchSemanticsNodes().isEmpty())
        // The canvas lies at the top, over the figures.
        assertTrue(onNodeWithTag("producer-canvas").fetchSemanticsNode().boundsInRoot.bottom <=
            onNodeWithTag("figure-Screens").fetchSemanticsNode().boundsInRoot.top)
        listOf("Left", "Centre A", "Centre B").forEach { onNodeWithTag("canvas-tile-$it").assertExists() }
        // A project with no screens.
        shown.value = ProjectStore()
        figure("Screens", "0")
        mode.value = AppMode.ENGINEER
        // With no screens, Engineer mode shows "-" for signal ports instead of a number.
        figure("Signal Ports", "-")
    }
}
