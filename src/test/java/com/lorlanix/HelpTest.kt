/*
 * Drives the app shell through ShellHarness in Compose UI tests, alongside a few plain unit tests,
 * to cover the guided tours, the help dialogs, preferences, panel numbering, sending feedback and
 * the update flow. Tests that need a server launch a python3 script from stubs/ through startStub
 * and point the app at it with a system property. Each such test clears that property and stops
 * the process in finally. Several tests change process-wide preferences, panel numbering or update
 * caches and reset them at their start or end. waitForText lets a test wait for UI changes caused
 * by clicks or background work.
 */
package com.lorlanix

import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.lorlanix.models.CatalogProduct
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.PanelNumberStyle
import com.lorlanix.models.PanelNumbering
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.panelNumberLabel
import com.lorlanix.platform.AppPreferences
import com.lorlanix.ui.nav.AppMode
import com.lorlanix.ui.tour.TourFrameStore
import com.lorlanix.ui.tour.TourManager
import com.lorlanix.ui.tour.makeTourSteps
import java.io.File
import java.net.URL
import java.util.prefs.Preferences
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Starts a stand-in of stubs/ on a free loopback port; returns the process and the port. */
private fun startStub(vararg args: String): Pair<Process, Int> {
    // Port 0 lets the script choose any free port, and stderr is merged into stdout, so everything
    // the script prints arrives on the one stream read below.
    val p = ProcessBuilder(listOf("python3") + args + listOf("--port", "0")).redirectErrorStream(true).start()
    // Blocks until the script prints its first line, which must be "listening on <port>"; any
    // other first line makes toInt throw, failing the test before any UI is built.
    return p to p.inputStream.bufferedReader().readLine().removePrefix("listening on ").trim().toInt()
}

/**
 * Passes once any node contains the text as a substring, and fails the test if none appears within
 * ten seconds.
 */
@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.waitForText(text: String) =
    waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Closes the feedback dialog with Done and opens it afresh. */
@OptIn(ExperimentalTestApi::class)
private fun ComposeUiTest.reopen(shell: ShellHarness) {
    onNodeWithText("Done").performClick()
    // Waiting until the flag is false and the dialog's Send Feedback text is gone turns the next
    // assignment into a real change of state, so a new dialog is composed.
    waitUntil { !shell.showFeedback.value && onAllNodesWithText("Send Feedback").fetchSemanticsNodes().isEmpty() }
    shell.showFeedback.value = true
}

/** Forgets the update check's day cache and any installer kept or staged. */
private fun resetUpdates() {
    // Removes the stored update-check results, so the next checkForUpdate asks the server instead
    // of reusing the result kept for the day.
    Preferences.userRoot().node("com/lorlanix/updates").clear()
    UpdateInstaller.clearCache(); UpdateInstaller.clearStaged()
    // Automatic updates start off, so a check offers the update in a banner; the update test turns
    // this on itself when it needs an installer staged.
    AppPreferences.putBoolean("update.automatic", false)
}

@OptIn(ExperimentalTestApi::class)
class HelpTest {

    @Test
    fun `the tour prompt starts the tour over the sidebar, Next, Back and Esc steer it`() = runComposeUiTest {
        val shell = ShellHarness()
        shell.showWelcome.value = false
        shell.tourManager.hasCompletedOnboarding = false
        shell.showTourPrompt.value = true
        setContent { shell.Content() }
        onNodeWithText("Take the Tour").performClick()
        // The click starts the tour asynchronously, so the test waits for the manager to report it
        // active.
        waitUntil(timeoutMillis = 5_000) { shell.tourManager.isActive }
        waitForText("Step 1 of 22")
        assertEquals(1, shell.store.walls.value.size)
        // The sidebar has registered its on-screen frame under tour-sidebar, which lets the first
        // step light it.
        assertNotNull(TourFrameStore.frames["tour-sidebar"])
        onNodeWithText("Next").performClick()
        waitForText("Step 2 of 22")
        onNodeWithText("Back").performClick()
        waitForText("Step 1 of 22")
        // Escape on the root ends the tour, and ending it this way still counts as having
        // completed onboarding.
        onRoot().performKeyInput { pressKey(Key.Escape) }
        waitUntil(timeoutMillis = 5_000) { !shell.tourManager.isActive }
        assertTrue(shell.tourManager.hasCompletedOnboarding)
    }

    @Test
    fun `each step of both tours lights its parts in view, with its callout inside the window`() = runDesktopComposeUiTest(1280, 800) {
        val shell = ShellHarness()
        shell.showWelcome.value = false
        shell.tourManager.hasCompletedOnboarding = true
        setContent { shell.Content() }
        // Both modes run in the same composition, and each pass begins with a new project so the
        // first tour's edits do not carry into the second.
        for (mode in listOf(AppMode.PRODUCER, AppMode.ENGINEER)) {
            shell.appMode.value = mode
            // As Help › Start App Tour… does.
            onNewProject(shell.store, shell.windowState, shell.currentFilePath, shell.showWelcome)
            // The producer tour is started by a suspending helper, hence runBlocking; the engineer
            // mode calls start() with no step list.
            if (mode == AppMode.PRODUCER) runBlocking { startProducerTour(shell.store, shell.tourManager) } else shell.tourManager.start()
            val steps = shell.tourManager.steps
            steps.forEachIndexed { i, step ->
                waitForText("Step ${i + 1} of ${steps.size}")
                // Every part a step names is lit (size and fixtures only once the tour's screen has a
                // product that has them); a part taller than the window fills most of it.
                if (step.anchorIds.isNotEmpty()) waitUntil("$mode step ${i + 1}: ${step.anchorIds} in view", 5_000) {
                    // Pairs each registered part's frame with its full area; parts not currently
                    // in frames are left out of the size check.
                    val lit = step.anchorIds.mapNotNull { id -> TourFrameStore.frames[id]?.let { it to TourFrameStore.areas.getValue(id) } }
                    // Example: a part whose area is 900 px tall must show at least 599 px, one 200
                    // px tall at least 199 px, and in both cases the width must match the area
                    // within 1 px.
                    step.anchorIds.all { it in setOf("tour-dimensions", "tour-special-fixtures") || it in TourFrameStore.frames } &&
                        lit.all { (f, a) -> f.height >= minOf(a.height, 600f) - 1 && abs(f.width - a.width) < 1 }
                }
                // The last step has no Next to check or click, so the loop stops there.
                if (i == steps.lastIndex) return@forEachIndexed
                // The callout's Next button must end above the window's bottom edge, so it stays
                // clickable at every step.
                assertTrue(onNodeWithText("Next").fetchSemanticsNode().boundsInRoot.bottom < 800)
                onNodeWithText("Next").performClick()
            }
            // Ends the tour before the next mode starts one of its own.
            shell.tourManager.end()
        }
    }

    @Test
    fun `a tour started from Help after editing a screen lights no part that has left`() = runDesktopComposeUiTest(1280, 800) {
        val shell = ShellHarness()
        shell.showWelcome.value = false
        shell.tourManager.hasCompletedOnboarding = true
        // The edited wall has a 128×128-pixel product, so its size fields are on screen before the
        // tour starts; the wait below confirms this.
        shell.store.updateWalls(listOf(ScreenWall(name = "Edited", widthPanels = 4, heightRows = 3).withProduct(
            CatalogProduct("led_39", "Panel 3.9", "P3.9", 128, 128, 500.0, 500.0, 16.0, 170.0))))
        setContent { shell.Content() }
        waitUntil(timeoutMillis = 5_000) { TourFrameStore.frames["tour-dimensions"] != null }
        // Help › Start App Tour…: a new project, then the tour; its screen has no product, so no size fields.
        onNewProject(shell.store, shell.windowState, shell.currentFilePath, shell.showWelcome)
        shell.tourManager.start()
        (1..2).forEach { waitForText("Step $it of 22"); onNodeWithText("Next").performClick() }
        waitForText("Step 3 of 22")
        // The new project's screen has no product, so the size frame is gone and the tour cannot
        // light it, while the product picker is still registered.
        assertNull(TourFrameStore.frames["tour-dimensions"])
        assertNotNull(TourFrameStore.frames["tour-product"])
        shell.tourManager.end()
    }

    @Test
    fun `going back to the combine step adds its demo screens again, once`() {
        // Runs the tour manager and the tour actions without any UI, reading and running the
        // pending action IDs by hand.
        val tm = TourManager()
        val store = ProjectStore()
        val steps = makeTourSteps()
        val combine = steps.indexOfFirst { it.action == "create_combine_demo_screens" }
        tm.start(steps)
        // combine + 1 calls to next() leave the tour one step past the combine step, so back()
        // below returns to it.
        repeat(combine + 1) { Thread.sleep(250); tm.next() }
        Thread.sleep(250)
        // Drops whatever action the forward steps left pending, so the ID checked next can only
        // come from back().
        tm.clearPendingAction()
        tm.back()
        assertEquals("create_combine_demo_screens", tm.pendingActionID)
        // Running the action twice must not add the screens twice: the second run leaves the same
        // three walls.
        repeat(2) { runTourAction(store, tm.pendingActionID!!) }
        assertEquals(listOf("Leg 1", "Header", "Leg 2"), store.walls.value.map { it.name })
        // Two 2×5 legs with a 27×1 header between them, in that order.
        assertEquals(listOf(2 to 5, 27 to 1, 2 to 5), store.walls.value.map { it.widthPanels to it.heightRows })
        tm.end()
    }

    @Test
    fun `manual, terms, privacy policy and about show their text`() = runComposeUiTest {
        val shell = ShellHarness()
        shell.showWelcome.value = false
        setContent { shell.Content() }
        shell.showManual.value = true
        onNodeWithText("LorlaNix User Manual").assertExists()
        // Clicks the first node carrying this section title; opening the section shows its picture
        // placeholder text.
        onAllNodesWithText("Edit Tiles: Build a Unique Screen")[0].performClick()
        waitForText("Picture: edit-tiles")
        // Each dialog is closed before the next flag is set, so only one Close button exists when
        // it is clicked.
        onNodeWithText("Close").performClick()
        shell.showTOS.value = true
        waitForText("End User License Agreement")
        onNodeWithText("Close").performClick()
        shell.showPrivacy.value = true
        waitForText("Formspree")
        onNodeWithText("Close").performClick()
        shell.showAbout.value = true
        onNodeWithText("Version ${AppUpdateChecker.APP_VERSION}").assertExists()
        // Pins the version string, which the feedback test also expects to find in what the server
        // receives.
        assertEquals("2.7.0", AppUpdateChecker.APP_VERSION)
    }

    @Test
    fun `preferences keep the theme and the panel numbering for the next start`() = runComposeUiTest {
        // Starting from ROW_COLUMN makes the dropdown's label known, so the test can click it by
        // its text.
        PanelNumbering.set(PanelNumberStyle.ROW_COLUMN)
        val shell = ShellHarness()
        shell.showPreferences.value = true
        setContent { shell.Content() }
        onNodeWithText("Row.Column  (2.3)  ▾").performClick()
        onNodeWithText("Row letter, column number  (B3)").performClick()
        // Choosing an entry stores it at once under panelNumbering.style, as the enum's name.
        assertEquals("ROW_LETTER", AppPreferences.get("panelNumbering.style", ""))
        // With ROW_LETTER, the zero-based 1 and 2 become B and 3: the second row as a letter, the
        // third column as a number.
        assertEquals("B3", panelNumberLabel(ScreenWall(widthPanels = 4, heightRows = 3), 1, 2, emptyList()))
        onNodeWithText("Appearance").performClick()
        onNodeWithText("Same as the system  ▾").performClick()
        onNodeWithText("Dark").performClick()
        assertEquals("dark", shell.themeMode.value)
        assertEquals("dark", appPrefs.get("themeMode", ""))
        // Both settings are put back, so later tests start with row.column numbering and the
        // default theme.
        PanelNumbering.set(PanelNumberStyle.ROW_COLUMN)
        appPrefs.remove("themeMode")
    }

    @Test
    fun `panel names follow their style and count on across a combined group`() {
        // Each style's own example string is what it produces for 2 and 3.
        PanelNumberStyle.entries.forEach { assertEquals(it.example, it.format(2, 3)) }
        // Letters run past Z into two letters, so 27 becomes AA.
        assertEquals("AA1", PanelNumberStyle.COLUMN_LETTER.format(1, 27))
        val left = ScreenWall(widthPanels = 2, heightRows = 5)
        val right = ScreenWall(widthPanels = 27, heightRows = 1)
        PanelNumbering.set(PanelNumberStyle.COLUMN_ROW)
        // In a group, the right wall's first column counts on from the left wall's 2 columns,
        // giving column 3; on its own, the same panel starts again at 1.1.
        assertEquals("3.1", panelNumberLabel(right, 0, 0, listOf(left, right)))
        assertEquals("1.1", panelNumberLabel(right, 0, 0, emptyList()))
        PanelNumbering.set(PanelNumberStyle.ROW_COLUMN)
    }

    @Test
    fun `feedback and a product request reach the endpoint, a stopped endpoint is reported`() = runComposeUiTest {
        // The script is given an output file under target/ and serves what it received at
        // /received.
        val (stub, port) = startStub("stubs/feedback_server.py", "--out", "target/feedback-received.jsonl")
        // Submissions are posted to the local script's /submit on the chosen port.
        System.setProperty("lorlanix.feedbackUrl", "http://127.0.0.1:$port/submit")
        try {
            val shell = ShellHarness()
            shell.showFeedback.value = true
            setContent { shell.Content() }
            onNodeWithTag("feedback-message").performTextInput("Crash on delete")
            // The email field's test tag is its own placeholder text.
            onNodeWithTag("Your email, if you'd like a reply (optional)").performTextInput("me@example.org")
            // No category is chosen, so this first message goes out as a Bug Report, as the
            // received text checks.
            onNodeWithText("Send").performClick()
            waitForText("Thanks! Your feedback was sent.")
            reopen(shell)
            // The tab's label is split over two lines, so it is matched as a substring.
            onNodeWithText("Product\nRequest", substring = true).performClick()
            onNodeWithTag("Product name").performTextInput("Onyx 2.6")
            onNodeWithTag("Pixels wide").performTextInput("192")
            // The height field takes an expression: 250*2 is sent as 500.0 mm.
            onNodeWithTag("Panel height (mm)").performTextInput("250*2")
            onNodeWithText("Send").performClick()
            waitForText("Thanks! Your feedback was sent.")
            // Both submissions are read back from the script at once, after the second send.
            val received = URL("http://127.0.0.1:$port/received").readText()
            listOf("\"category\": \"Bug Report\"", "\"message\": \"Crash on delete\"", "\"email\": \"me@example.org\"",
                "\"appVersion\": \"2.7.0\"", "\"category\": \"Product Request\"", "Product: Onyx 2.6", "Pixels per panel: 192",
                "× 500.0 mm").forEach { assertTrue(it in received, it) }

            // Once waitFor returns, the port is closed, so the next send fails to connect and the
            // dialog shows its error text.
            stub.destroy(); stub.waitFor()
            reopen(shell)
            onNodeWithTag("feedback-message").performTextInput("Still there?")
            onNodeWithText("Send").performClick()
            waitForText("Couldn't send your feedback")
        } finally {
            // Runs even when an assertion fails, so neither the script nor the property outlives
            // the test.
            stub.destroy()
            System.clearProperty("lorlanix.feedbackUrl")
        }
    }

    @Test
    fun `a product request from a custom product sends its specs`() = runComposeUiTest {
        val (stub, port) = startStub("stubs/feedback_server.py", "--out", "target/feedback-received.jsonl")
        System.setProperty("lorlanix.feedbackUrl", "http://127.0.0.1:$port/submit")
        try {
            val shell = ShellHarness()
            // The arguments map to the received specs: 100×50 pixels, 500.0×250.0 mm, 12.5 lbs,
            // 150.0 W and 1500 nits.
            shell.store.addCustomProduct(CustomProduct(spec = CatalogProduct("custom:house", "House Panel", "HP", 100, 50, 500.0, 250.0, 12.5, 150.0, maxNits = 1500)))
            shell.showFeedback.value = true
            setContent { shell.Content() }
            onNodeWithText("Product\nRequest", substring = true).performClick()
            waitForText("Select from my custom products")
            // The radio buttons: the two modes, then the project's custom products.
            onAllNodes(isSelectable() and hasAnyAncestor(isDialog()))[0].performClick()
            onAllNodes(isSelectable() and hasAnyAncestor(isDialog()))[2].performClick()
            onNodeWithText("Send").performClick()
            waitForText("Thanks! Your feedback was sent.")
            val received = URL("http://127.0.0.1:$port/received").readText()
            listOf("Custom product: House Panel", "Pixels per panel: 100 × 50", "Panel size: 500.0 × 250.0 mm", "Power per panel: 150.0 W",
                "Weight per panel: 12.5 lbs", "Max brightness: 1500 nits").forEach { assertTrue(it in received, it) }
        } finally {
            stub.destroy()
            System.clearProperty("lorlanix.feedbackUrl")
        }
    }

    @Test
    fun `a newer version is offered, downloaded with its checksum and staged, the same version is not`() = runComposeUiTest {
        resetUpdates()
        // Declared with var because the second half of the test swaps in a server that reports the
        // running version.
        var (stub, port) = startStub("stubs/update_server.py", "--version", "9.9.0")
        System.setProperty("lorlanix.updateManifestUrl", "http://127.0.0.1:$port/version.json")
        try {
            // The check runs before any UI exists, and !! fails the test at once if no update is
            // reported.
            val update = runBlocking { AppUpdateChecker.checkForUpdate() }!!
            assertEquals("9.9.0", update.version)
            val shell = ShellHarness()
            shell.showWelcome.value = false
            shell.availableUpdate.value = update
            lateinit var scope: CoroutineScope
            // The composition's scope is captured so that checkForUpdates below runs its work
            // inside this UI.
            setContent { scope = rememberCoroutineScope(); shell.Content() }
            onNodeWithText("LorlaNix 9.9.0 is available.").assertExists()
            onNodeWithText("Install Now").performClick()
            waitForText("LorlaNix 9.9.0 downloaded.")
            // The downloaded file's SHA-256 matches the checksum the manifest gave.
            assertEquals(update.sha256, UpdateInstaller.sha256Of(shell.updateDownloadedFile.value!!))

            // Automatic updates stage the installer for quit.
            AppPreferences.putBoolean("update.automatic", true)
            // runOnIdle calls the check on the UI thread once composition is idle; with automatic
            // updates on, the download is staged instead of offered.
            runOnIdle { checkForUpdates(scope, shell.availableUpdate, shell.updateDownloadedFile, shell.updateBannerDismissed, shell.stagedUpdateVersion, shell.updateState, shell.updateProgress, shell.showNoUpdateDialog, true) }
            waitForText("LorlaNix 9.9.0 downloaded — it'll be installed when you quit.")
            assertEquals("9.9.0", UpdateInstaller.stagedVersion())

            stub.destroy(); stub.waitFor()
            // Clears the day's cached 9.9.0 result, which would otherwise be reported again
            // without asking the new server.
            resetUpdates()
            startStub("stubs/update_server.py", "--version", AppUpdateChecker.APP_VERSION).let { stub = it.first; port = it.second }
            System.setProperty("lorlanix.updateManifestUrl", "http://127.0.0.1:$port/version.json")
            runOnIdle { checkForUpdates(scope, shell.availableUpdate, shell.updateDownloadedFile, shell.updateBannerDismissed, shell.stagedUpdateVersion, shell.updateState, shell.updateProgress, shell.showNoUpdateDialog, true) }
            waitForText("No updates available")
        } finally {
            stub.destroy()
            resetUpdates()
            // Deletes the installer that the download left in the temp directory under this name.
            File(System.getProperty("java.io.tmpdir"), "LorlaNix9.9.0.deb").delete()
            System.clearProperty("lorlanix.updateManifestUrl")
        }
    }

    @Test
    fun `a wrong checksum is refused, also from the day's cache, a missing staged file is dropped`() {
        resetUpdates()
        val (stub, port) = startStub("stubs/update_server.py", "--version", "9.9.0", "--wrong-sha")
        System.setProperty("lorlanix.updateManifestUrl", "http://127.0.0.1:$port/version.json")
        try {
            val update = runBlocking { AppUpdateChecker.checkForUpdate() }!!
            // The manifest's checksum does not match the download, so download throws and keeps no
            // file.
            assertThrows<IllegalStateException> { runBlocking { UpdateInstaller.download(update) {} } }
            assertFalse(File(System.getProperty("java.io.tmpdir"), "LorlaNix9.9.0.deb").exists())
            stub.destroy(); stub.waitFor()
            // With the server stopped, the same update still comes back, this time from the result
            // cached for the day.
            assertEquals(update, runBlocking { AppUpdateChecker.checkForUpdate() })

            // Stages a path to a file that does not exist; applying it on quit then returns false
            // and forgets the staged version.
            UpdateInstaller.stage(update, File("target/no-such-installer.deb"))
            assertFalse(UpdateInstaller.applyStagedOnQuit())
            assertNull(UpdateInstaller.stagedVersion())
        } finally {
            stub.destroy()
            resetUpdates()
            System.clearProperty("lorlanix.updateManifestUrl")
        }
    }
}
