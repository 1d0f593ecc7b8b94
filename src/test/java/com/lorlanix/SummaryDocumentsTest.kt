/*
 * Builds a three-screen project and checks each summary export against it: the summary PDF, a
 * breakout PDF, the breakout editor's export request, the media bundle's SVG files, script and
 * guide, and the HTML summary. project() is the shared fixture. It sets the name, adds the
 * screens, combines two of them into one group, and stores auto-routed signal wiring on each
 * group's primary. PDFs go to temporary files and are read back as plain text through text(), and
 * the assertions look for substrings in that text. A store without screens is checked last to show
 * that the exports then do nothing.
 */
package com.lorlanix

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.lorlanix.models.BrickFrameSystem
import com.lorlanix.models.CatalogProduct
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SummaryBreakout
import com.lorlanix.routing.WiringAutoRouter
import com.lorlanix.ui.exports.ContentLayoutExportMode
import com.lorlanix.ui.exports.SummaryBreakoutEditor
import com.lorlanix.ui.exports.SummaryPdfExportRequest
import com.lorlanix.ui.exports.buildJSXContent
import com.lorlanix.ui.exports.buildMediaGuidePdf
import com.lorlanix.ui.exports.buildPdf
import com.lorlanix.ui.exports.buildSVGExportFiles
import com.lorlanix.ui.exports.buildSummaryHTML
import com.lorlanix.ui.exports.exportMediaBundle
import com.lorlanix.ui.exports.exportSummaryHTML
import com.lorlanix.ui.exports.exportSummaryPdf
import com.lorlanix.ui.screen.combineWalls
import com.lowagie.text.pdf.PdfReader
import com.lowagie.text.pdf.parser.PdfTextExtractor
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SummaryDocumentsTest {
    private val frames = BrickFrameSystem("Bar 1m", "Frame 2×2", "Frame 1×2", "", 9.5, 5.2, 4.1, 0.0)
    /**
     * The figures below take each panel as 128 px square, 16 lb and 170 W.
     */
    private val led = CatalogProduct("led_39", "Panel 3.9", "P3.9", 128, 128, 500.0, 500.0, 16.0, 170.0, maxCurveDeg = 10.0)

    /**
     * Every wall gets a Brompton SX40 processor and, unless another is given, the led product.
     */
    private fun wall(name: String, w: Int, h: Int, color: Int, product: CatalogProduct = led) =
        ScreenWall(name = name, colorIndex = color, widthPanels = w, heightRows = h, processorType = ProcessorType.BROMPTON_SX40).withProduct(product)

    /**
     * "Left" (curved 5° at each seam, on brick frames) alone; "Centre A" and "Centre B" combined
     * into the group "Centre"; each group's primary holds its signal wiring.
     */
    private fun project() = ProjectStore().apply {
        setProjectName("Show")
        // Left is 4×3 panels, and its three 5° curve angles sum to the 15.0° sweep the PDF prints.
        val left = wall("Left", 4, 3, 0, led.copy(brickFrames = frames)).copy(curveAngles = listOf(5.0, 5.0, 5.0))
        updateWalls(listOf(left, wall("Centre A", 3, 2, 1), wall("Centre B", 2, 2, 2)))
        // Each remaining wall is passed as its own one-id list, and all of them join the group
        // named Centre.
        combineWalls(this, walls.value.drop(1).map { listOf(it.id.toString()) }, "Centre")
        // Keyed by each group's first wall, so only primaries receive routed wiring; the map below
        // leaves every other wall as it is.
        val wired = processorGroups.associate { g -> g.walls.first().id to WiringAutoRouter.autoRouteSignal(g.walls) }
        updateWalls(walls.value.map { w -> wired[w.id]?.let { w.copy(signalWiring = it) } ?: w })
    }

    private fun text(f: File): String {
        val r = PdfReader(f.path)
        // Pages are numbered from 1. The reader is closed in finally even when extraction throws.
        return try { (1..r.numberOfPages).joinToString("\n") { PdfTextExtractor(r).getTextFromPage(it) } } finally { r.close() }
    }

    @Test
    fun `the summary PDF carries the project's figures, curve, frames, wiring and gear, and each export takes the next version`() = runBlocking {
        val store = project()
        val f = File.createTempFile("summary", ".pdf")
        exportSummaryPdf(store, f)
        // With 4×3 + 3×2 + 2×2 = 22 panels, 22 × 170 W gives 3740 and 22 × 16 lb gives 352.
        val t = text(f)
        // 22 panels of 170 W and 16 lb; three-phase power printed with the phase sign the fonts have.
        listOf("Show", "LED FACT SHEET", "v1", "3740", "352", "208V · 3Ø", "Left", "Centre", "Sweep 15.0°", "Frame 2×2",
            "Signal Wiring", "Power Wiring", "GEAR LIST", "Data Home Run", "Panel 3.9 Tile").forEach { assertTrue(it in t, "missing $it") }
        // A second export of the same store raises summaryPDFVersion to 2 and rewrites the file.
        exportSummaryPdf(store, f)
        assertEquals(2, store.summaryPDFVersion.value)
        assertTrue("v2" in text(f))
    }

    @Test
    fun `a breakout PDF holds only its screens and processors, with its name as subtitle`() {
        val store = project()
        val left = store.walls.value.filter { it.name == "Left" }
        val f = File.createTempFile("breakout", ".pdf")
        buildPdf(f, store, left, false, 1, null, left, isBreakout = true, pdfSubtitle = "Breakout: Stage")
        val t = text(f)
        // Only Left is passed in, so the subtitle and Left must appear and the Centre group must
        // not.
        assertTrue("Breakout: Stage" in t && "Left" in t)
        assertFalse("Centre" in t)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `the breakout editor adds named breakouts only, assigns groups and asks for their export`() = runDesktopComposeUiTest(1200, 800) {
        val store = project()
        val breakouts = mutableStateListOf<SummaryBreakout>()
        val assignments = mutableStateMapOf<java.util.UUID, java.util.UUID>()
        var request: SummaryPdfExportRequest? = null
        // The editor changes the two state collections in place and hands its export request to
        // the callback, which keeps it in request.
        setContent { SummaryBreakoutEditor(store.walls.value, breakouts, assignments) { request = it } }
        onNodeWithTag("breakout-name").performTextInput("   ")
        onNodeWithTag("add-breakout").performClick()
        // A name made only of spaces adds nothing.
        assertTrue(breakouts.isEmpty())
        onNodeWithTag("breakout-name").performTextInput("Stage")
        onNodeWithTag("add-breakout").performClick()
        // The remove button's tag carries the breakout's name, so it exists only once Stage is
        // added.
        onNodeWithTag("remove-breakout-Stage").assertExists()
        // Assigns the group at index 0, whose key in assignments is the first wall's id.
        onNodeWithTag("assign-0-Stage").performClick()
        onNodeWithTag("export-breakouts").performClick()
        // The export button produces the Breakouts variant, carrying the breakouts and the map
        // from group to breakout.
        val r = request as SummaryPdfExportRequest.Breakouts
        assertEquals(listOf("Stage"), r.breakouts.map { it.name })
        assertEquals(mapOf(store.walls.value.first().id to breakouts.first().id), r.assignments)
    }

    @Test
    fun `the media bundle writes the SVGs of the mode chosen, the After Effects script and the guide`() {
        val store = project()
        val walls = store.walls.value
        val perScreen = buildSVGExportFiles(walls, "Show", ContentLayoutExportMode.PER_SCREEN).map { it.first }
        // Left is 4 × 128 = 512 px wide and 3 × 128 = 384 tall. Centre's 3 + 2 panel columns give
        // 384 + 256 = 640, and the full raster adds the widths and takes the tallest height.
        val full = buildSVGExportFiles(walls, "Show", ContentLayoutExportMode.FULL_RASTER).map { it.first }
        // All screens side by side: 512 + 640 wide, 384 tall.
        assertTrue(perScreen.size > full.size && full.single() == "Show_ALL_SCREENS_1152x384.svg", "$perScreen / $full")
        // The After Effects script names the screens.
        assertTrue("Left" in buildJSXContent(walls, "Show"))
        val guide = File.createTempFile("guide", ".pdf")
        buildMediaGuidePdf(guide, store, walls, null, 1, true, ContentLayoutExportMode.PER_SCREEN)
        val t = text(guide)
        // The guide's text must name both groups and carry the Brompton minimum notice.
        assertTrue("Left" in t && "Centre" in t && "BROMPTON 720px MINIMUM" in t)
    }

    @Test
    fun `the HTML summary lists the screens, the figures and the weight the PDF gives`() {
        val store = project()
        // Left becomes a ground stack, which adds sandbags and frames to its weight.
        store.updateWalls(store.walls.value.map { if (it.name == "Left") it.copy(rigging = RiggingMethod.GROUND_STACK) else it })
        val html = buildSummaryHTML(store, store.walls.value, emptyList())
        // Panels 352 lb plus the stack's 4 sandbags (100 lb) and its frames.
        val pdf = File.createTempFile("weight", ".pdf").also { runBlocking { exportSummaryPdf(store, it) } }
        // Reads the digits after WEIGHT. Panels weigh 352 lb and sandbags 100 lb, so any value
        // above 452 shows the frames were counted too.
        val weight = Regex("""WEIGHT\s+(\d+)""").find(text(pdf))!!.groupValues[1]
        assertTrue(weight.toInt() > 452)
        listOf("<html", "Show", "Left", "Centre A", "3740").forEach { assertTrue(it in html, "missing $it") }
        // The page truncates where the PDF rounds.
        val htmlWeight = Regex("""Weight</div>\s*<div[^>]*>(\d+) lbs""").find(html)?.groupValues?.get(1)?.toInt()
        // Worked: a total of 612.7 lb prints 613 in the PDF and 612 on the page, a difference of
        // 1. The check accepts a difference of 0 or 1.
        assertTrue(htmlWeight != null && weight.toInt() - htmlWeight in 0..1, "$htmlWeight vs $weight")
    }

    @Test
    fun `with no screens the summary documents write nothing and ask for no file`() = runBlocking {
        // Headless: a file dialog would throw.
        val store = ProjectStore()
        // Each export returns at once for a store without screens. The version staying at 0 shows
        // the PDF export counted nothing.
        exportSummaryPdf(store); exportMediaBundle(store); exportSummaryHTML(store)
        assertEquals(0, store.summaryPDFVersion.value)
    }
}
