package com.lorlanix.livemonitor

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.lorlanix.ProcessorSyncCollector
import com.lorlanix.models.ProjectStore
import com.lorlanix.persistence.decodeProjectOrThrow
import com.lorlanix.persistence.encodeProject
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.util.Properties
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

/** The Live Monitor's jobs against the stand-in processors of stubs/ on 127.0.0.2 and .3. */
@OptIn(ExperimentalTestApi::class)
class LiveMonitorTest {
    /**
     * Both addresses match the keys of units, so each gets its own process of the matching type.
     */
    private val brompton = "127.0.0.2"
    private val helios = "127.0.0.3"
    /**
     * Every store made by newStore is collected here so stopAll can dispose it, and its polling
     * doesn't outlive the test.
     */
    private val stores = mutableListOf<LiveMonitorStore>()

    private fun newStore(seed: List<String> = emptyList(), onIps: (List<String>) -> Unit = {}) =
        LiveMonitorStore(seedIps = seed, onManualIpsChanged = onIps).also { stores += it }

    /**
     * Runs before every test, so each test starts with both processes in their initial state even
     * after one was killed and restarted.
     */
    @BeforeEach
    fun startStandIns() = units.keys.forEach { startStandIn(it) }

    @AfterEach
    fun stopAll() {
        stores.forEach { it.dispose() }
        // Waits for each process to exit before the next test starts new ones on the same port.
        standIns.values.forEach { it.destroy(); it.waitFor() }
    }

    /**
     * Polls on the Compose test clock with a 10-second limit, letting recomposition run between
     * checks.
     */
    private fun ComposeUiTest.waitFor(what: () -> Boolean) = waitUntil(timeoutMillis = 10_000) { what() }

    /**
     * True when any node's text contains text, so a row can be matched by a part such as its name.
     */
    private fun ComposeUiTest.shown(text: String) = onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Waits for tests that run without Compose: checks every 50 ms and throws
     * IllegalStateException after 10 seconds.
     */
    private fun eventually(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(50)
        }
    }

    @Test
    fun `Scan with the setting finds both processors with their names and state`() = runComposeUiTest {
        val store = newStore()
        setContent { LiveMonitorScreen(store) }
        onNodeWithText("Scan").performClick()
        waitFor { shown("SX40-1") && shown("Wall-B-2") }
        // Row text is name, address and processor type, each separated by two spaces.
        onNodeWithText("SX40-1  $brompton  brompton").assertExists()
        onNodeWithText("Wall-B-2  $helios  helios").assertExists()
        assertTrue(shown("brightness 100 · 6500 K · gamma 2.4 · 10-bit"))
        assertEquals(listOf(brompton, helios), store.processors.value.map { it.ip })
    }

    @Test
    fun `controls write to the processor and show what it reads back`() = runComposeUiTest {
        val store = newStore(listOf(brompton))
        // Refreshing first gives the row its state before the screen draws, so it can be opened at
        // once.
        runBlocking { store.refresh(brompton) }
        setContent { LiveMonitorScreen(store) }
        onNodeWithTag("row-$brompton").performClick()
        onNodeWithTag("field-Brightness").performTextInput("40")
        onNodeWithTag("set-Brightness").performClick()
        onNodeWithTag("field-Colour temp (K)").performTextInput("5600")
        onNodeWithTag("set-Colour temp (K)").performClick()
        onNodeWithTag("switch-Blackout").performClick()
        onNodeWithTag("switch-Freeze").performClick()
        // The last write having arrived (freeze true, and the summary showing both flags) ensures
        // the earlier number writes are in before they are read.
        waitFor { output(brompton)["freeze"] == JsonPrimitive(true) && shown("blackout · frozen") }
        assertEquals(40, output(brompton)["brightness"].int())
        assertEquals(5600, output(brompton)["colour-temperature"].int())
        waitFor { shown("brightness 40 · 5600 K") }
        onNodeWithTag("field-Preset").performTextInput("3")
        onNodeWithTag("set-Preset").performClick()
        // The preset's own values come from the process, and the screen shows what it reads back
        // after the preset is applied.
        waitFor { shown("brightness 100 · 7200 K") }
        assertEquals(3, state(brompton).at(listOf("presets", "active")).int())
    }

    @Test
    fun `a processor that stops goes offline in the log and comes back`() {
        val store = newStore(listOf(helios))
        // Polls with an interval argument of 200, so reachability changes show within the
        // 10-second wait.
        store.startPolling(200)
        eventually { store.processors.value.single().reachable }
        // Killing the process makes the next poll fail. startStandIn below replaces the map entry,
        // so stopAll kills the new process too.
        standIns.getValue(helios).destroy()
        eventually { !store.processors.value.single().reachable }
        assertEquals("Processor went offline / unreachable", store.log.value.last().message)
        startStandIn(helios)
        eventually { store.processors.value.single().reachable }
        assertEquals("Processor came online", store.log.value.last().message)
        assertEquals("Wall-B-2", store.log.value.last().name)
    }

    @Test
    fun `processors added by address and removed are saved with the project`() = runComposeUiTest {
        val project = ProjectStore()
        val store = newStore { project.updateLiveMonitorIps(it) }
        setContent { LiveMonitorScreen(store) }
        listOf(brompton, "127.0.0.9").forEach {
            onNodeWithTag("add-ip").performTextInput(it)
            onNodeWithText("Add").performClick()
        }
        waitFor { shown("SX40-1") }
        onNodeWithTag("row-127.0.0.9").assertExists()
        onAllNodesWithText("Remove")[1].performClick()
        waitForIdle()
        assertEquals(listOf(brompton), project.liveMonitorIps.value)
        assertTrue(project.isDirtyState().value)

        // Encoding and decoding the project data checks that the address list survives a save and
        // reopen.
        val reopened = ProjectStore().apply { loadProject(decodeProjectOrThrow(encodeProject(project.toProjectData()))) }
        assertEquals(listOf(brompton), reopened.liveMonitorIps.value)
        // A store seeded from the saved list holds only a manual entry per address, with no state
        // until it is refreshed.
        assertEquals(listOf(MonitoredProcessor(brompton, manual = true)), newStore(reopened.liveMonitorIps.value).processors.value)
    }

    @Test
    fun `a range over 4096 hosts shows the store's error and scans nothing`() = runComposeUiTest {
        val store = newStore()
        setContent { LiveMonitorScreen(store) }
        // A /8 covers 16,777,216 hosts, far above the 4096 limit.
        onNodeWithTag("scan-range").performTextInput("10.0.0.0/8")
        onNodeWithText("Scan").performClick()
        waitFor { shown("Invalid range, or over 4096 hosts.") }
        assertTrue(store.processors.value.isEmpty())
        assertFalse(store.scanning.value)
    }

    @Test
    fun `refused writes raise a notice, and colour temperature is clamped`() {
        val store = newStore(listOf(brompton, helios))
        runBlocking { store.refresh(brompton); store.refresh(helios) }
        store.setNetworkBitDepth(brompton, 9)
        // Writes run asynchronously, so the notice is awaited rather than read at once.
        eventually { store.controlNotice.value != null }
        assertEquals("Network bit depth: processor kept 10-bit (didn't accept 9-bit)", store.controlNotice.value)
        store.setHelios(helios, "Brightness", HeliosApi.Path.brightness, JsonPrimitive(150))
        eventually { store.controlNotice.value?.startsWith("Brightness") == true }
        assertEquals("Brightness: processor didn't accept 150 (kept 100)", store.controlNotice.value)
        store.setHelios("127.0.0.9", "Freeze", HeliosApi.Path.freeze, JsonPrimitive(true))
        eventually { store.controlNotice.value?.startsWith("Freeze") == true }
        assertEquals("Freeze: no reply from 127.0.0.9", store.controlNotice.value)
        store.setColorTemperature(helios, 20_000)
        // 20,000 K is sent, and the helios process is expected to hold 11,000 K.
        eventually { state(helios).at(HeliosApi.Path.colorTemperatureK).int() == 11_000 }
    }

    @Test
    fun `a second scan called at once is ignored, and the project's list reaches an open monitor`() = runBlocking {
        val store = newStore(listOf("127.0.0.9"))
        // The first scan is held where it reads its targets until the second call has been made.
        val settings = System.getProperties()
        val held = CountDownLatch(1)
        System.setProperties(object : Properties(settings) {
            // Blocks the first scan while it reads its targets. After countDown, await returns at
            // once for any later read.
            override fun getProperty(key: String): String? = super.getProperty(key).also { if (key == "lorlanix.scanTargets") held.await() }
        })
        try {
            store.scan()
            assertTrue(store.scanning.value)
            // Had this call run, a /8 would set scanError as in the range test; scanError staying
            // null shows it was ignored.
            store.scan("10.0.0.0/8")
            held.countDown()
            // Waits for the released first scan to finish before the properties are restored in
            // finally.
            while (store.scanning.value) Thread.sleep(20)
        } finally {
            System.setProperties(settings)
        }
        assertEquals(null, store.scanError.value)
        ProcessorSyncCollector(store).emit(listOf(brompton, helios))
        assertEquals(listOf(brompton, helios), store.processors.value.map { it.ip })
        // SCR2 sorts before SCR10, so the numbers compare as numbers rather than text, and Wall
        // comes last.
        assertEquals(listOf("SCR2", "SCR10", "Wall"), listOf("Wall", "SCR10", "SCR2").sortedBy { pSortNum(it) })
        // A helios state document is not read as a Brompton reply.
        assertEquals(null, BromptonApi.parse(state(helios).toString()))
    }

    // ── The stand-ins (stubs/led_processor.py), one process per processor ────────

    private fun state(ip: String): JsonElement {
        // Helios state is served at helios/state and Brompton state at api/.
        val path = if (ip == helios) "helios/state" else "api/"
        return Json.parseToJsonElement(URL("http://$ip:$port/$path").readText())
    }

    /**
     * The cast throws if output is not a JSON object.
     */
    private fun output(ip: String) = state(ip).at(listOf("output")) as kotlinx.serialization.json.JsonObject

    /**
     * A missing element stays null instead of failing.
     */
    private fun JsonElement?.int(): Int? = number()?.toInt()

    companion object {
        private val port = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        private val standIns = mutableMapOf<String, Process>()
        // Each value is the script's unit argument: type@address=name.
        private val units = mapOf("127.0.0.2" to "brompton@127.0.0.2=SX40-1", "127.0.0.3" to "helios@127.0.0.3=Wall-B-2")

        private fun startStandIn(ip: String) {
            standIns[ip] = ProcessBuilder("python3", File("stubs/led_processor.py").path, "--port", "$port", units.getValue(ip))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
            val end = System.currentTimeMillis() + 10_000
            // Retries a plain TCP connect every 50 ms until the process listens, giving up after
            // 10 seconds.
            while (runCatching { Socket(ip, port).close() }.isFailure) {
                check(System.currentTimeMillis() < end) { "stand-in on $ip:$port did not start" }
                Thread.sleep(50)
            }
        }

        @JvmStatic
        @BeforeAll
        fun start() {
            // Set once for the class, before any store is created.
            System.setProperty("lorlanix.processorPort", "$port")
            System.setProperty("lorlanix.scanTargets", "127.0.0.2-3")
        }

        @JvmStatic
        @AfterAll
        fun clearSettings() {
            // Cleared after the class so later test classes don't inherit the port or the range.
            System.clearProperty("lorlanix.processorPort")
            System.clearProperty("lorlanix.scanTargets")
        }
    }
}
