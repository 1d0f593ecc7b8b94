/*
 * Tests the shell's LivePremier push dialog against a python3 device process from stubs/ that
 * listens on two loopback ports: a REST port, which the dialog is given, and an AWJ port. Each
 * test starts that process with options that shape its screens, outputs or refusals, and opens the
 * dialog for a chosen set of walls. It then clicks Connect and Push and checks the dialog's text.
 * It also checks, through held, the values the process now stores. freePort picks both ports
 * afresh for each test instance, and stop ends the process after every test.
 */
package com.lorlanix

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import com.lorlanix.models.CatalogProduct
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The LivePremier push dialog against the stand-in device of stubs/ on 127.0.0.1. */
@OptIn(ExperimentalTestApi::class)
class LivePremierPushTest {
    /**
     * Every test wall uses this 128×128-pixel product, so a wall of w×h panels has a raster of
     * w·128 by h·128; for example, 12×6 gives 1536×768.
     */
    private val panel = CatalogProduct("p", "Panel", "P", 128, 128, 500.0, 500.0, 16.0, 500.0)
    /**
     * All walls use BROMPTON_S8 processors, and walls that share a group UUID form one combined
     * raster.
     */
    private fun wall(name: String, w: Int, h: Int, group: UUID? = null) =
        ScreenWall(name = name, widthPanels = w, heightRows = h, processorType = ProcessorType.BROMPTON_S8, processorGroupID = group).withProduct(panel)

    /**
     * Holds the running device process, if any; stop ends it after each test.
     */
    private var device: Process? = null
    /**
     * Both ports are picked when the test instance is created, before the process starts, and are
     * passed to it on its command line.
     */
    private val restPort = freePort()
    private val awjPort = freePort()

    @AfterEach
    fun stop() {
        // Waiting for the process to exit frees both ports before the next test.
        device?.run { destroy(); waitFor() }
    }

    /**
     * Binds port 0 on loopback to get a free port, then closes the socket, so nothing listens
     * there afterwards; the failed-connect test relies on this.
     */
    private fun freePort() = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }

    private fun startDevice(vararg options: String) {
        device = ProcessBuilder(listOf("python3", File("stubs/livepremier_device.py").path, "--awj-port", "$awjPort", "--http-port", "$restPort") + options)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        val end = System.currentTimeMillis() + 10_000
        // Polls every 50 ms until both ports accept a connection; after ten seconds, check throws
        // and the test fails.
        while (runCatching { Socket("127.0.0.1", restPort).close(); Socket("127.0.0.1", awjPort).close() }.isFailure) {
            check(System.currentTimeMillis() < end) { "stand-in did not start" }
            Thread.sleep(50)
        }
    }

    /** The value the stand-in holds at [path], read over AWJ. */
    private fun held(path: String): String = Socket("127.0.0.1", awjPort).use { s ->
        s.getOutputStream().write("""{"op":"get","path":"$path"}""".toByteArray() + 4)
        // Reads up to the byte 4 that ends the reply, or to end of stream, and returns the raw
        // JSON value, with numbers bare and strings still in quotes.
        generateSequence { s.getInputStream().read() }.takeWhile { it != 4 && it != -1 }.map { it.toChar() }.joinToString("")
    }

    /** The main window's themed body with Live › LivePremierLab… chosen, for a project of [walls]. */
    private fun ComposeUiTest.openDialog(vararg walls: ScreenWall, port: Int = restPort) {
        // Each call builds a new shell whose project holds only these walls.
        val shell = ShellHarness(ProjectStore().apply { updateWalls(walls.toList()) })
        shell.showWelcome.value = false
        shell.showLivePremierPush.value = true
        setContent { shell.Content() }
        // Only the address and the REST port are typed; the AWJ port field is never set by the
        // tests.
        onNodeWithTag("lp-ip").performTextReplacement("127.0.0.1")
        onNodeWithTag("lp-rest-port").performTextReplacement("$port")
    }

    private fun ComposeUiTest.shown(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun ComposeUiTest.click(text: String) = onNodeWithText(text).performScrollTo().performClick()

    /**
     * Polls for up to ten seconds for the text anywhere in the UI.
     */
    private fun ComposeUiTest.waitFor(text: String) = waitUntil(timeoutMillis = 10_000) { shown(text) }

    @Test
    fun `Connect reads the device's screens and outputs`() = runComposeUiTest {
        startDevice("--screens", "3", "--outputs", "2")
        openDialog(wall("A", 12, 6))
        click("Connect")
        waitFor("Screens: 1 Screen 1, 2 Screen 2, 3 Screen 3")
        onNodeWithText("Aux screens: 1 Aux 1, 2 Aux 2, 3 Aux 3, 4 Aux 4").assertExists()
        onNodeWithText("2 Output 2 · DP · 1920x1080@60").assertExists()
        // After Connect, the AWJ field shows the process's AWJ port, although the test never typed
        // it.
        onNodeWithTag("lp-awj-port").assert(hasText("$awjPort"))
    }

    @Test
    fun `Push writes the raster's format and the layer's place, and the result says Ok`() = runComposeUiTest {
        startDevice()
        openDialog(wall("A", 12, 6))
        click("Connect")
        waitFor("Screens:")
        onNodeWithTag("lp-screen-0").performTextReplacement("2")
        onNodeWithTag("lp-aspect-0").performTextReplacement("16:9")
        click("Push")
        waitFor("Ok — pushed 1 raster output(s)")
        onNodeWithText("Processor 1 · A: 1536×768 @ 60 Hz → screen 2 via LP output 1").assertExists()
        // The output takes the 1536×768 raster at 60 Hz and shows screen 2, as typed in slot 0.
        // For the layer, 768×16/9 = 1365.33 is kept as 1365, and x = (1536 − 1365)/2 = 85.5 is
        // kept as 85.
        assertEquals(listOf("1536", "768", "60.0", "\"screen.2\""), listOf("width", "height", "rate").map { held("output.1.format.$it") } + held("output.1.screen"))
        // 16:9 at the raster's height, centred: 1365 wide at x 85.
        assertEquals(listOf("1536", "768", "85", "0", "1365", "768"),
            listOf("canvas.width", "canvas.height", "layer.1.x", "layer.1.y", "layer.1.width", "layer.1.height").map { held("screen.2.$it") })
    }

    @Test
    fun `Connect where nothing answers reports the failure and the dialog stays usable`() = runComposeUiTest {
        startDevice()
        // The REST port is a fresh free port with nothing listening, so Connect fails.
        openDialog(wall("A", 12, 6), port = freePort())
        click("Connect")
        waitFor("Connect failed: No device answered at 127.0.0.1:")
        // Typing the real port and connecting again works without reopening the dialog.
        onNodeWithTag("lp-rest-port").performTextReplacement("$restPort")
        click("Connect")
        waitFor("Screens: 1 Screen 1")
    }

    @Test
    fun `a replace the device refuses ends the push in Err with the log`() = runComposeUiTest {
        startDevice("--refuse-replace")
        openDialog(wall("A", 12, 6))
        click("Connect")
        waitFor("Screens:")
        click("Push")
        waitFor("Err — The device refused output.1.format.width")
        onNodeWithText("✕ refused: replace output.1.format.width = 1536").assertExists()
        // The refused write leaves the width the process started with, 1920.
        assertEquals("1920", held("output.1.format.width"))
    }

    @Test
    fun `a group over two processors pushes as a split, an output showing another screen needs Overwrite, out-of-range screens reset`() =
        runComposeUiTest {
            startDevice("--screens", "4")
            val group = UUID.randomUUID()
            // Each screen takes 4 of an S8's 8 ports: the third goes to a second processor.
            openDialog(wall("A", 16, 8, group), wall("B", 16, 8, group), wall("C", 16, 8, group))
            // Three 16×8 walls give 3×2048 = 6144 by 1024 pixels, split over two outputs of 4096
            // each.
            onNodeWithText("Processor 1+2 · A, B, C: 6144×1024 @ 60 Hz · 2X1 split, format 4096×1024").assertExists()
            // Screen 9 does not exist on a four-screen device, so Connect resets the slot to 1.
            onNodeWithTag("lp-screen-0").performTextReplacement("9")
            click("Connect")
            waitFor("Screens:")
            onNodeWithTag("lp-screen-0").assert(hasText("1"))
            // Sets output 2 to show screen 4 directly over AWJ, so the push finds that output
            // already in use.
            Socket("127.0.0.1", awjPort).use { it.getOutputStream().write("""{"op":"replace","path":"output.2.screen","value":"screen.4"}""".toByteArray() + 4) }
            click("Push")
            waitFor("Err — LP output 2 already shows screen.4; tick Overwrite to replace it")
            // Nothing was written before the refusal, so output 1 keeps its starting width.
            assertEquals("1920", held("output.1.format.width"))
            onNodeWithTag("lp-overwrite").performScrollTo().performClick()
            click("Push")
            waitFor("Ok — pushed 1 raster output(s)")
            // The second output covers the part of the 6144-pixel canvas past x 4096, its last
            // 2048 px, and both outputs show screen 1.
            assertEquals(listOf("4096", "0", "0", "4096", "2048", "4096", "\"screen.1\""),
                listOf("1.format.width", "1.aoi.width", "1.area.x", "2.format.width", "2.aoi.width", "2.area.x", "2.screen").map { held("output.$it") })
            assertEquals("6144", held("screen.1.canvas.width"))
        }

    @Test
    fun `a slot reset on Connect keeps its port after a split, and a ratio that doesn't parse is ignored`() = runComposeUiTest {
        startDevice("--screens", "4")
        val group = UUID.randomUUID()
        // The split group uses outputs 1 and 2, so D's slot starts on output 3, which the reset on
        // Connect must keep.
        openDialog(wall("A", 16, 8, group), wall("B", 16, 8, group), wall("C", 16, 8, group), wall("D", 12, 6))
        onNodeWithTag("lp-screen-1").performTextReplacement("9")
        click("Connect")
        waitFor("Screens:")
        onNodeWithTag("lp-port-1").assert(hasText("3"))
        onNodeWithTag("lp-screen-1").performTextReplacement("2")
        // 16:x does not parse as a ratio, so D's layer keeps the full raster width, 12×128 = 1536.
        onNodeWithTag("lp-aspect-1").performTextReplacement("16:x")
        click("Push")
        waitFor("Ok — pushed 2 raster output(s)")
        assertEquals(listOf("\"screen.2\"", "1536"), listOf(held("output.3.screen"), held("screen.2.layer.1.width")))
    }
}
