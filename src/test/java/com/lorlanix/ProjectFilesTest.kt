/*
 * Tests the project-file lifecycle end to end: New Project, save with backups, open, damaged
 * files, the unsaved-changes prompt, autosave, the recent list, launch files with change-on-disk
 * detection, snapshots and global logos. The test calls the same top-level functions the window
 * uses and passes them the MutableState fields below. It then reads back what those functions
 * wrote. Work that runs off the calling thread goes through settle, which joins every coroutine
 * the call launched and then drains the Swing event queue, so the asserts see final state.
 * filledStore supplies a project whose fields are mostly not defaults, so a save and reopen round
 * trip compares something meaningful.
 */
package com.lorlanix

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.window.WindowState
import com.lorlanix.models.CornerPosition
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.MXBackupPair
import com.lorlanix.models.ProcessorType
import com.lorlanix.models.ProductType
import com.lorlanix.models.LogoEntry
import com.lorlanix.models.PowerStandard
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.persistence.DesktopSnapshotStore
import com.lorlanix.persistence.GlobalLogoStore
import com.lorlanix.persistence.ProjectBackups
import com.lorlanix.persistence.ProjectData
import com.lorlanix.persistence.RecentProject
import com.lorlanix.persistence.RecentProjectsStore
import com.lorlanix.persistence.ScreenSnapshot
import com.lorlanix.persistence.encodeProject
import com.lorlanix.persistence.writeProjectFile
import com.lorlanix.ui.snapshot.recallSnapshot
import com.lorlanix.ui.welcome.loadRecentProject
import java.io.File
import java.nio.file.Files
import java.util.UUID
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class ProjectFilesTest {
    /**
     * JUnit Jupiter makes a new instance of the class for each test method by default, so each
     * test writes its files into its own temporary folder.
     */
    private val dir: File = Files.createTempDirectory("ledproject").toFile()
    /**
     * These states are handed to saveToPath, save, openProjectFromFile and onNewProject, which
     * write the current path, the hash baseline of the file on disk, the labels and the errors
     * into them for the asserts to read.
     */
    private val path = mutableStateOf<String?>(null)
    private val loadedHash = mutableStateOf<Int?>(null)
    private val changeHash = mutableStateOf<Int?>(null)
    private val label = mutableStateOf<String?>(null)
    private val candidates = mutableStateOf<List<CustomProduct>>(emptyList())
    private val showWelcome = mutableStateOf(true)
    private val loadError = mutableStateOf<String?>(null)

    /** Runs [block] with a scope, waits for everything it launched, then for the UI thread. */
    private fun settle(block: (CoroutineScope) -> Unit) = runBlocking {
        // Coroutines that the block launches on this scope become children of this Job, which is
        // what the wait loop below inspects.
        val scope = CoroutineScope(Dispatchers.IO + Job())
        block(scope)
        // The loop repeats until no child is active, so coroutines added to the scope while
        // earlier ones were being joined are waited for too.
        while (scope.coroutineContext.job.children.any { it.isActive }) {
            scope.coroutineContext.job.children.forEach { it.join() }
        }
        // An empty invokeAndWait returns only after every event already queued on the Swing thread
        // has run, so state posted there by the finished coroutines is visible.
        SwingUtilities.invokeAndWait {}
    }

    /**
     * The first wall sets nearly every optional field (group, color, half-height row, corner tile,
     * processor, MX backup pair, curve, producer offsets), and the second wall uses a different
     * product type, so a lossy encode shows up as a mismatch.
     */
    private fun filledStore() = ProjectStore().apply {
        updateWalls(listOf(
            ScreenWall(name = "Main", groupName = "Stage", processorGroupID = UUID.randomUUID(), colorIndex = 3,
                widthPanels = 12, heightRows = 6, pixelsWide = 128, pixelsTall = 128, productDisplayName = "Panel X",
                signalRedundant = true, halfHeightRows = setOf(5), cornerTiles = setOf(CornerPosition.TL),
                processorType = ProcessorType.NOVASTAR_MX40, mxBackupPairs = listOf(MXBackupPair(2, 1)), curveAngles = listOf(2.0, -1.5),
                producerX = 640, producerY = 200),
            ScreenWall(name = "Side", product = ProductType.PROJECTOR),
        ))
        // The unit and power setters are toggled back and forth and end on metric with USA power;
        // defaultUnits resets them after each test.
        setUseMetric(true)
        setPowerStandard(PowerStandard.EURO_LIGHT)
        // The logo goes through the global-logo merge path, not updateWalls, so it ends up in
        // store.logos.
        mergeGlobalLogos(listOf(LogoEntry(name = "Client", imageData = byteArrayOf(1, 2, 3))))
        setUseMetric(false); setPowerStandard(PowerStandard.USA)
        setUseMetric(true)
    }

    /** Units are app preferences: the ones filledStore chose go back to the defaults for the other tests. */
    @AfterEach
    fun defaultUnits() = ProjectStore().run { setUseMetric(false); setPowerStandard(PowerStandard.USA) }

    @Test
    fun `New Project clears the screens and the file path`() {
        val store = filledStore()
        path.value = "/tmp/x.ledproject"
        // Starting a new project empties the walls, forgets the file path and hides the welcome
        // screen.
        onNewProject(store, WindowState(), path, showWelcome)
        assertTrue(store.walls.value.isEmpty())
        assertNull(path.value)
        assertFalse(showWelcome.value)
    }

    @Test
    fun `save writes the file, each save leaves a backup, and open reads every field back`() {
        val store = filledStore()
        val file = File(dir, "Show.ledproject")
        // The first save names the file explicitly and records its path in path.value. The second
        // save, after addWall makes the store dirty, reuses that recorded path.
        settle { saveToPath(it, store, path, loadedHash, changeHash, label, file.path) }
        store.addWall()
        settle { save(path, it, store, loadedHash, changeHash, label) }
        assertEquals(file.path, path.value)
        assertFalse(store.isDirtyState().value)
        // Two saves give two files in the backup folder, one per save.
        assertEquals(2, ProjectBackups.folderFor(file).listFiles()!!.size)
        // The baseline hash is Arrays.hashCode of the file's bytes as written, so later on-disk
        // edits can be detected by comparing hashes.
        assertEquals(java.util.Arrays.hashCode(file.readBytes()), loadedHash.value)

        val opened = ProjectStore()
        settle { openProjectFromFile(it, opened, WindowState(), path, loadedHash, changeHash, candidates, showWelcome, loadError, file) }
        // Global logos are merged on open, so the project's own must be among the opened ones.
        assertEquals(store.toProjectData().copy(logos = emptyList()), opened.toProjectData().copy(logos = emptyList()))
        assertTrue(opened.logos.value.containsAll(store.logos.value))
        assertEquals("Show", opened.projectName.value)
        // The opened file goes to the front of the recent list, stored under its absolute path and
        // its name without extension.
        assertEquals(RecentProject("Show", file.absolutePath), RecentProjectsStore.load().first())
    }

    @Test
    fun `a damaged file shows the load error and leaves the open project alone`() {
        val store = filledStore()
        val before = store.toProjectData()
        // The text is not a valid project encoding, so decoding fails.
        val bad = File(dir, "bad.ledproject").apply { writeText("{ not a project") }
        settle { openProjectFromFile(it, store, WindowState(), path, loadedHash, changeHash, candidates, showWelcome, loadError, bad) }
        assertNotNull(loadError.value)
        // The failed open must leave the already loaded project unchanged and must not adopt the
        // bad file's path.
        assertEquals(before, store.toProjectData())
        assertNull(path.value)
    }

    @Test
    fun `Save in the unsaved-changes prompt writes the file before the project is closed`() = runComposeUiTest {
        val shell = ShellHarness(filledStore())
        val file = File(dir, "Close.ledproject")
        shell.showWelcome.value = false
        shell.currentFilePath.value = file.path
        setContent { shell.Content() }
        // A pending CLOSE_PROJECT action raises the unsaved-changes prompt, whose Save button is
        // clicked next.
        shell.pendingExitAction.value = PendingExitAction.CLOSE_PROJECT
        onNodeWithText("Save").performClick()
        // The welcome screen coming back marks the close as complete, so the file must already
        // have been written at this point.
        waitUntil(timeoutMillis = 5_000) { shell.showWelcome.value }
        // The encoded file holds the wall name as a quoted string, and the store is emptied
        // afterwards.
        assertTrue(file.readText().contains("\"Main\""))
        assertTrue(shell.store.walls.value.isEmpty())
    }

    @Test
    fun `an autosave shows the Auto-saved label`() {
        val store = filledStore()
        // With isAutoSave set, the label gets the "Auto-saved " prefix in place of the label used
        // for a manual save.
        settle { saveToPath(it, store, path, loadedHash, changeHash, label, File(dir, "Auto.ledproject").path, isAutoSave = true) }
        assertTrue(label.value!!.startsWith("Auto-saved "))
    }

    @Test
    fun `recent projects keep the newest ten, and a recent file that is gone is reported and dropped`() {
        // The recent list persists between tests, so it starts empty here.
        RecentProjectsStore.clear()
        // Each file holds a valid encoded project, so only the cap of ten decides which entries
        // remain.
        val files = (1..12).map { i -> File(dir, "p$i.ledproject").apply { writeText(encodeProject(ProjectData("p$i"))) } }
        files.forEach { RecentProjectsStore.add(RecentProject(it.nameWithoutExtension, it.path)) }
        val recent = RecentProjectsStore.load()
        // Twelve entries are added and ten are kept, newest first: p12 leads and p1 and p2 are
        // dropped.
        assertEquals(10, recent.size)
        assertEquals("p12", recent.first().name)

        // This file is never written, so opening it from the list must fail.
        val gone = RecentProject("gone", File(dir, "gone.ledproject").path)
        RecentProjectsStore.add(gone)
        var error: String? = null
        val list = mutableStateOf(listOf(gone))
        // The error callback stores the message, and the list state is expected to lose the
        // missing entry.
        loadRecentProject(gone, ProjectStore(), {}, { error = it }, list)
        SwingUtilities.invokeAndWait {}
        assertNotNull(error)
        assertTrue(list.value.none { it.path == gone.path })
    }

    @Test
    fun `a file given at launch opens, and a change on disk brings the prompt`() = runComposeUiTest {
        val file = File(dir, "Launch.ledproject")
        // The file is written directly and not through a save, so no loaded hash exists for it
        // yet.
        writeProjectFile(filledStore().toProjectData(), file)
        val shell = ShellHarness()
        setContent { shell.Content() }
        runBlocking {
            // Emitting a file on LaunchFileCollector is how a path given at launch reaches the
            // open logic; the collector writes into the harness's states.
            LaunchFileCollector(CoroutineScope(Dispatchers.IO), shell.store, shell.windowState, shell.currentFilePath,
                shell.loadedFileHash, shell.externalChangeHash, shell.candidates, shell.showWelcome, shell.fileLoadError,
            ).emit(file)
        }
        waitUntil(timeoutMillis = 5_000) { shell.currentFilePath.value != null }
        SwingUtilities.invokeAndWait {}
        assertEquals(listOf("Main", "Side"), shell.store.walls.value.map { it.name })

        // Adding one byte changes Arrays.hashCode of the content, so the fresh hash differs from
        // the loaded baseline.
        file.appendText("\n")
        val fresh = runBlocking { currentFileHash(file.path) }
        // Setting the change hash is what raises the "File changed on disk" prompt.
        shell.externalChangeHash.value = fresh
        onNodeWithText("File changed on disk").assertExists()
        // "Use Mine" keeps the in-memory project, takes the disk hash as the new baseline and
        // clears the pending change, so the same content does not prompt again.
        onNodeWithText("Use Mine").performClick()
        assertEquals(fresh, shell.loadedFileHash.value)
        assertNull(shell.externalChangeHash.value)
    }

    @Test
    fun `a project opened from the recent list takes the hash of its file as the baseline`() = runComposeUiTest {
        val file = File(dir, "Recent.ledproject")
        writeProjectFile(ProjectStore().toProjectData(), file)
        RecentProjectsStore.clear()
        RecentProjectsStore.add(RecentProject("Recent", file.path))
        val shell = ShellHarness()
        // The hash a project closed earlier left behind.
        shell.loadedFileHash.value = 1
        setContent { shell.Content() }
        onNodeWithText("Recent").performClick()
        waitUntil(timeoutMillis = 5_000) { shell.currentFilePath.value != null }
        SwingUtilities.invokeAndWait {}
        // After the open, the baseline is the hash of the file just opened and not the leftover 1,
        // and no change on disk is reported.
        assertEquals(runBlocking { currentFileHash(file.path) }, shell.loadedFileHash.value)
        assertNull(shell.externalChangeHash.value)
    }

    @Test
    fun `a snapshot stores the screens under a name and recall brings them back`() {
        val store = filledStore()
        val saved = store.walls.value
        // The snapshot has id "s1", name "Before", timestamp 0 and the current walls.
        DesktopSnapshotStore.shared.save(ScreenSnapshot("s1", "Before", 0L, saved))
        store.updateWalls(listOf(saved[0].copy(name = "Changed")))
        // The snapshot is looked up by name in the shared store, which may also hold snapshots
        // from other runs.
        val snap = DesktopSnapshotStore.shared.snapshots.value.first { it.name == "Before" }
        recallSnapshot(store, snap)
        // Recall restores the saved wall list exactly, undoing the rename to "Changed".
        assertEquals(saved, store.walls.value)
    }

    @Test
    fun `global logos saved earlier are merged into the project at start`() = runBlocking {
        val logo = LogoEntry(name = "House", imageData = byteArrayOf(9))
        GlobalLogoStore.save(listOf(logo))
        val store = ProjectStore()
        // The same saved logos are merged twice, and the store must still hold the logo only once.
        store.mergeGlobalLogos(loadGlobalLogos())
        store.mergeGlobalLogos(loadGlobalLogos())
        // The global store is emptied again so later tests start without this logo.
        GlobalLogoStore.save(emptyList())
        assertEquals(listOf(logo), store.logos.value)
    }
}
