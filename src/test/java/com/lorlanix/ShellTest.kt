/*
 * Drives the application shell through ShellHarness under Compose UI tests, and checks
 * ProjectStore directly where no UI is needed. Most tests build a harness, may skip the welcome
 * screen by setting showWelcome before setContent, act through visible text and test tags, then
 * read results back from the harness's store and state holders. The sidebar tests share
 * fourScreens, which adds four screens before composing. Some choices outlive a test: the app mode
 * preference and the unit and power settings are stored outside any single store, so those tests
 * write the values back at their end.
 */
package com.lorlanix

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runComposeUiTest
import com.lorlanix.ui.LorlaNixTheme
import com.lorlanix.ui.forceDarkFor
import com.lorlanix.ui.nav.AppMode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class ShellTest {

    @Test
    fun `New Project on the welcome screen opens the four tabs`() = runComposeUiTest {
        // The harness starts on the welcome screen, so the tabs appear only after New Project is
        // clicked and showWelcome turns false.
        val shell = ShellHarness()
        setContent { shell.Content() }
        onNodeWithText("New Project").performClick()
        listOf("Screen Editor", "Wiring", "Summary", "Gear List").forEach { onNodeWithText(it).assertExists() }
        assertFalse(shell.showWelcome.value)
    }

    /** The main view of a new project with four screens, as Edit › Add Screen adds them. */
    private fun ComposeUiTest.fourScreens() = ShellHarness().also { shell ->
        shell.showWelcome.value = false
        // Each addWall names its screen by position, giving Screen 1 to Screen 4, the names the
        // sidebar tests assert on.
        repeat(4) { shell.store.addWall() }
        // Screens are added before setContent, so the first composition already shows four rows.
        setContent { shell.Content() }
    }

    @Test
    fun `sidebar reorders by drag, selects and deletes`() = runComposeUiTest {
        val shell = fourScreens()
        // A lambda, so each call reads the store's list as it stands after the drag or delete.
        val ids = { shell.store.walls.value.map { it.name } }

        // Drag Screen 1 by its handle past the top of Screen 2.
        onAllNodesWithText("⠿")[0].performTouchInput { down(center); repeat(10) { moveBy(Offset(0f, 14f)) }; up() }
        // Ten moves of 14 px carry the handle 140 px down, past Screen 2's top but not Screen 3's.
        // waitForIdle lets the drop reach the store before it is read.
        waitForIdle()
        assertEquals(listOf("Screen 2", "Screen 1", "Screen 3", "Screen 4"), ids())

        // A plain click selects Screen 2; its × deletes it.
        onNodeWithTag("wall-row-0").performClick()
        // Tags follow position, not name. After the reorder Screen 2 sits at index 0, so
        // wall-row-0 and delete-0 both refer to it.
        onNodeWithTag("delete-0").performClick()
        waitForIdle()
        assertEquals(listOf("Screen 1", "Screen 3", "Screen 4"), ids())
    }

    @Test
    fun `one drag in the sidebar is one Undo step`() = runComposeUiTest {
        val shell = fourScreens()
        val names = { shell.store.walls.value.map { it.name } }

        // Drag Screen 1 by its handle below Screen 4.
        onAllNodesWithText("⠿")[0].performTouchInput { down(center); repeat(40) { moveBy(Offset(0f, 14f)) }; up() }
        // Forty moves of 14 px, 560 px in all, carry the row past the last one.
        waitForIdle()
        assertEquals(listOf("Screen 2", "Screen 3", "Screen 4", "Screen 1"), names())
        // The drag passes through many intermediate positions, yet a single undo restores the
        // first order, so it was recorded as one history step.
        shell.store.undo()
        assertEquals(listOf("Screen 1", "Screen 2", "Screen 3", "Screen 4"), names())
    }

    @Test
    fun `× on a row of a multi-selection deletes every selected screen, and one Undo brings them back`() = runComposeUiTest {
        val shell = fourScreens()
        val names = { shell.store.walls.value.map { it.name } }

        // Ctrl-click Screen 2 and Screen 4, then × on Screen 2.
        onNodeWithTag("sidebar").performKeyInput { keyDown(Key.CtrlLeft) }
        // Ctrl stays held on the sidebar from keyDown to keyUp. These clicks therefore add
        // zero-based rows 1 and 3, Screen 2 and Screen 4, to the selection instead of replacing
        // it.
        onNodeWithTag("wall-row-1").performClick()
        onNodeWithTag("wall-row-3").performClick()
        onNodeWithTag("sidebar").performKeyInput { keyUp(Key.CtrlLeft) }
        // × on a row that belongs to the selection deletes the whole selection.
        onNodeWithTag("delete-1").performClick()
        waitForIdle()
        assertEquals(listOf("Screen 1", "Screen 3"), names())
        // One undo restores both deleted screens in their former places.
        shell.store.undo()
        assertEquals(listOf("Screen 1", "Screen 2", "Screen 3", "Screen 4"), names())
    }

    @Test
    fun `undo reverts the last change to the screens`() {
        // Runs on a bare store with no UI. Each addWall and each deleteWall counts as one undo
        // step.
        val store = com.lorlanix.models.ProjectStore()
        store.addWall(); store.addWall()
        val before = store.walls.value
        store.deleteWall(before[0].id.toString())
        store.undo()
        assertEquals(before, store.walls.value)
        // There are three steps in all. The first undo reverses the delete, giving a list equal to
        // before, and the next two remove the two added screens, after which nothing is left to
        // undo.
        store.undo(); store.undo()
        assertTrue(store.walls.value.isEmpty())
        assertFalse(store.canUndo.value)
    }

    @Test
    fun `Producer mode chosen on the welcome screen offers two tabs and is kept for the next start`() = runComposeUiTest {
        val shell = ShellHarness()
        setContent { shell.Content() }
        // Choosing Producer writes the mode to appPrefs at once, before any project opens. The get
        // falls back to ENGINEER only when no value is stored.
        onNodeWithText("Producer").performClick()
        assertEquals(AppMode.PRODUCER, AppMode.fromString(appPrefs.get("appMode", "ENGINEER")))
        onNodeWithText("New Project").performClick()
        onNodeWithText("Summary").assertExists()
        onAllNodesWithText("Wiring").assertCountEquals(0)
        onAllNodesWithText("Gear List").assertCountEquals(0)
        // Removing the key lets later runs fall back to ENGINEER again.
        appPrefs.remove("appMode")
    }

    @Test
    fun `expert mode is enabled only after confirming and disabled at once`() = runComposeUiTest {
        val shell = ShellHarness()
        shell.showWelcome.value = false
        // The caller's own record of the current mode, passed to toggleExpertMode and set by hand
        // below.
        val expert = mutableStateOf(false)
        setContent { shell.Content() }
        // With the flag false, the toggle only opens the confirmation through showExpertConfirm.
        // The store stays off until Enable is clicked.
        toggleExpertMode(shell.store, expert, shell.showExpertConfirm)
        assertFalse(shell.store.expertMode.value)
        onNodeWithText("Enable").performClick()
        assertTrue(shell.store.expertMode.value)
        expert.value = true
        // With the flag true, the toggle turns expert mode off at once and leaves no dialog open.
        toggleExpertMode(shell.store, expert, shell.showExpertConfirm)
        assertFalse(shell.store.expertMode.value)
        assertFalse(shell.showExpertConfirm.value)
    }

    @Test
    fun `theme mode decides dark, light or the system setting`() = runComposeUiTest {
        // forceDarkFor returns three outcomes: true forces dark, false forces light, and null, for
        // system, leaves the choice to the system setting.
        assertEquals(true, forceDarkFor("dark"))
        assertEquals(false, forceDarkFor("light"))
        assertNull(forceDarkFor("system"))
        var background = 0f
        // The lambda captures the red channel of the dark scheme's background during composition.
        // A value below 0.5 counts as dark.
        setContent { LorlaNixTheme(forceDarkFor("dark")) { background = androidx.compose.material3.MaterialTheme.colorScheme.background.red } }
        waitForIdle()
        assertTrue(background < 0.5f)
    }

    @Test
    fun `units chosen are kept for the next project`() {
        val store = com.lorlanix.models.ProjectStore()
        store.setUseMetric(true)
        store.setPowerStandard(com.lorlanix.models.PowerStandard.EURO_HEAVY_1P)
        // A second, fresh store reads back the values set on the first, so the choices persist
        // beyond one store.
        val next = com.lorlanix.models.ProjectStore()
        assertTrue(next.useMetric.value)
        assertEquals(com.lorlanix.models.PowerStandard.EURO_HEAVY_1P, next.powerStandard.value)
        // Writes imperial and USA back, so stores made later don't inherit this test's choices.
        store.setUseMetric(false); store.setPowerStandard(com.lorlanix.models.PowerStandard.USA)
    }

    @Test
    fun `quit with unsaved changes asks first, Cancel keeps the program and Don't Save quits`() = runComposeUiTest {
        val shell = ShellHarness()
        shell.showWelcome.value = false
        setContent { shell.Content() }
        // Adding a screen after composing makes the project dirty.
        shell.store.addWall()
        // A snapshot taken once, holding true, and passed to all three requests below.
        val isDirty = mutableStateOf(shell.store.isDirtyState().value)
        // The request File > Quit and Ctrl+Q make.
        requestQuitApp(isDirty, shell.app, shell.pendingExitOwner, shell.pendingExitAction)
        // With unsaved changes, the quit request shows the save prompt instead of quitting.
        onNodeWithText("Save changes before quitting?").assertExists()
        onNodeWithText("Cancel").performClick()
        // Cancel clears the pending action, and the harness records no exit.
        assertNull(shell.pendingExitAction.value)
        assertFalse(shell.exited)
        requestQuitApp(isDirty, shell.app, shell.pendingExitOwner, shell.pendingExitAction)
        // Don't Save leads to the exit call. The call is refused here so the JVM keeps running,
        // and the harness still records exited.
        exitRefused { onNodeWithText("Don't Save").performClick() }
        assertTrue(shell.exited)

        // Close Project asks the same way and, unsaved, goes back to the welcome screen.
        requestCloseProject(isDirty, shell.app, shell.pendingExitOwner, shell.pendingExitAction,
            shell.store, shell.windowState, shell.currentFilePath, shell.showWelcome)
        // Close Project shows the same prompt. Don't Save then empties the store and shows the
        // welcome screen again.
        onNodeWithText("Don't Save").performClick()
        assertTrue(shell.showWelcome.value)
        assertTrue(shell.store.walls.value.isEmpty())
    }

    /** Runs [block] with System.exit refused, so the quit's exitProcess leaves the test JVM running. */
    private fun exitRefused(block: () -> Unit) {
        // The manager allows every permission check except exit, which throws a SecurityException
        // instead of stopping the JVM.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: java.security.Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        try {
            // runCatching swallows the refused exit and also any other exception the block throws,
            // so checks belong after the call.
            runCatching(block)
        } finally {
            // Cleared in finally, so code after this call runs without the manager.
            System.setSecurityManager(null)
        }
    }
}
