package com.lorlanix.persistence

import androidx.compose.runtime.internal.StabilityInferred
import com.lorlanix.gear.rules.InventoryProfile
import com.lorlanix.inventory.InventoryCsvParser
import com.lorlanix.inventory.InventoryStoreInterface
import com.lorlanix.models.ClientInventory
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import java.util.prefs.Preferences
import javax.swing.JFileChooser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Desktop implementation of InventoryStoreInterface using local file storage.
 * Stores inventory CSVs by default in ~/Library/Application Support/LorlaNix/Inventories/
 */
class DesktopInventoryStore : InventoryStoreInterface {
    private val prefs: Preferences =
        Preferences.userRoot().node("com/lorlanix/inventory")

    private val KEY_ACTIVE = "activeClientID"
    private val KEY_FOLDER = "inventoryFolder"

    private val _profiles = MutableStateFlow<Map<String, InventoryProfile>>(emptyMap())
    val profilesFlow: StateFlow<Map<String, InventoryProfile>> = _profiles.asStateFlow()

    private val _inventories = MutableStateFlow<List<ClientInventory>>(emptyList())
    val inventoriesFlow: StateFlow<List<ClientInventory>> = _inventories.asStateFlow()

    private val _activeClientIDFlow = MutableStateFlow(prefs.get(KEY_ACTIVE, ""))
    val activeClientIDFlow: StateFlow<String> = _activeClientIDFlow.asStateFlow()

    /**
     * Starts from the same preference as _activeClientIDFlow; setActiveClient keeps the two in
     * step.
     */
    private var _activeClientID: String = prefs.get(KEY_ACTIVE, "")

    fun profile(id: String): InventoryProfile? = _profiles.value[id]

    override val inventories: List<ClientInventory> get() = _inventories.value
    override val activeClientID: String get() = _activeClientID
    override val activeInventory: ClientInventory?
        get() = _inventories.value.find { it.id == _activeClientID }

    /**
     * Runs before _folderFlow is initialised, so nothing called from here may touch _folderFlow.
     * GENERIC is seeded before refresh() so it is listed on first launch.
     */
    init {
        // Ensure generic inventory always exists
        seedGenericIfNeeded()
        refresh()
        // An empty stored ID falls back to GENERIC. A stored ID with no CSV falls back to the
        // alphabetically first inventory, or "" when the folder has none.
        if (_activeClientID.isEmpty() && _inventories.value.any { it.id == "GENERIC" }) {
            setActiveClient("GENERIC")
        } else if (_activeClientID.isNotEmpty() && _inventories.value.none { it.id == _activeClientID }) {
            setActiveClient(_inventories.value.firstOrNull()?.id ?: "")
        }
    }

    /** Default folder under /Application Support if no custom folder is set. */
    val defaultFolder: File
        get() = File(
            System.getProperty("user.home"),
            "Library/Application Support/LorlaNix/Inventories"
        )

    /** The inventory folder (custom if set & accessible, otherwise the default). */
    val folder: File get() {
        val storedPath = prefs.get(KEY_FOLDER, "").takeIf { it.isNotBlank() }
        val chosen = storedPath?.let { File(it) }
        // A stored folder that is neither a directory nor creatable quietly falls back to the
        // default. The preference is left as it was.
        val dir = if (chosen != null && (chosen.isDirectory || chosen.mkdirs())) chosen else defaultFolder
        if (!dir.exists()) dir.mkdirs()
        return dir
    }

    /**
     * Reflects only the stored preference, so it stays true even when folder has fallen back to
     * the default.
     */
    val usesCustomFolder: Boolean get() = prefs.get(KEY_FOLDER, "").isNotBlank()

    /**
     * Read through the getter, which may create the directory.
     */
    private val _folderFlow = MutableStateFlow(folder.path)
    val folderFlow: StateFlow<String> = _folderFlow.asStateFlow()

    /** The CSV file for a given client ID. */
    fun csvFile(clientID: String): File = File(folder, "$clientID.csv")

    /** The per-inventory rules file for a given client ID. */
    fun rulesFile(clientID: String): File = File(folder, "$clientID.rules.json")

    /** Persist a profile (an empty one clears the file). */
    fun saveProfile(clientID: String, p: InventoryProfile) {
        val f = rulesFile(clientID)
        // The stored profile always carries the ID it is filed under, whatever p held.
        val clean = p.copy(clientID = clientID)
        // The in-memory map still keeps the empty profile. The next refresh() drops it, because no
        // file exists.
        if (clean.items.isEmpty() && clean.builtInEdits.isEmpty()) f.delete()
        else f.writeText(clean.toJson())
        _profiles.value = _profiles.value + (clientID to clean)
    }

    /**
     * Move the whole inventory folder to [target]: the CSVs and
     * rules get **copied** over (never overwriting anything already there), then the
     * app writes future changes directly to the new location.
     */
    fun moveFolder(target: File) {
        target.mkdirs()
        folder.listFiles { f -> f.name.endsWith(".csv") || f.name.endsWith(".rules.json") }
            ?.forEach { f ->
                val dest = File(target, f.name)
                // Files already at the target win, and the source files are left in place.
                if (!dest.exists()) f.copyTo(dest)
            }
        // Compared canonically so choosing the default folder clears the preference instead of
        // storing an equivalent path.
        if (target.canonicalPath == defaultFolder.canonicalPath) prefs.remove(KEY_FOLDER)
        else prefs.put(KEY_FOLDER, target.path)
        // Read back through folder so the flow shows any fallback to the default.
        _folderFlow.value = folder.path
        seedGenericIfNeeded()
        refresh()
        // The active client is kept when the new folder has a CSV with the same ID.
        if (_inventories.value.none { it.id == _activeClientID }) {
            setActiveClient(_inventories.value.firstOrNull()?.id ?: "")
        }
    }

    /**
     * Let the user pick a new inventory folder and move to it. macOS uses the native
     * AWT FileDialog; other platforms use a Swing JFileChooser.
     * Returns true if a folder was chosen.
     */
    fun chooseFolder(): Boolean {
        val os = System.getProperty("os.name").lowercase()
        val chosen: File = if (os.contains("mac")) {
            // Puts the native dialog into folder-picking mode while it is open.
            System.setProperty("apple.awt.fileDialogForDirectories", "true")
            // finally restores file mode even if showing the dialog throws.
            try {
                val d = FileDialog(null as Frame?, "Choose a folder for your inventories", FileDialog.LOAD)
                d.directory = folder.parent
                d.isVisible = true
                // file is null when the dialog is cancelled.
                d.file?.let { File(d.directory, it) }
            } finally {
                System.setProperty("apple.awt.fileDialogForDirectories", "false")
            }
        } else {
            val chooser = JFileChooser(folder)
            chooser.fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            chooser.dialogTitle = "Choose a folder for your inventories"
            if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
        } ?: return false
        moveFolder(chosen)
        return true
    }

    /** Raw CSV text for a client. */
    fun csvText(clientID: String): String? {
        val f = csvFile(clientID)
        return if (f.exists()) f.readText() else null
    }

    // MARK: - Refresh

    override fun refresh() {
        // listFiles() is null for an unreadable folder, which gives an empty list. The name sort
        // fixes which inventory the fallbacks pick as first.
        val items = folder.listFiles()
            ?.filter { it.extension.lowercase() == "csv" }
            ?.filter { it.nameWithoutExtension != "ETS" } // the ETS sheet is not listed as a client inventory
            ?.sortedBy { it.name }
            ?.map { file ->
                val clientID = file.nameWithoutExtension
                ClientInventory(
                    id = clientID,
                    clientName = clientID,
                    items = InventoryCsvParser.parseCSV(file.readText()),
                )
            } ?: emptyList()
        _inventories.value = items
        // Load per-inventory rule profiles from their .rules.json files.
        _profiles.value = _inventories.value.mapNotNull { inv ->
            val rf = rulesFile(inv.id)
            // A missing rules file, or JSON that fromJson returns null for, leaves no profile
            // entry.
            rf.takeIf { it.exists() }?.readText()?.let { InventoryProfile.fromJson(it) }?.let {
                inv.id to it
            }
        }.toMap()
    }

    // MARK: - Import

    override fun performImport(content: String, clientID: String) {
        csvFile(clientID).writeText(content)
        refresh()
        setActiveClient(clientID)
    }

    fun showImportDialog() {
        val dialog = FileDialog(null as Frame?, "Import Client Inventory", FileDialog.LOAD)
        dialog.file = "*.csv"
        dialog.isVisible = true
        // A null directory or file means the dialog was cancelled.
        val dir = dialog.directory ?: return
        val name = dialog.file ?: return
        val src = File(dir, name)
        val clientID = src.nameWithoutExtension
        // Replaces any existing inventory with the same file name.
        if (src.canonicalPath != csvFile(clientID).canonicalPath) src.copyTo(csvFile(clientID), overwrite = true)
        refresh()
        setActiveClient(clientID)
    }

    // MARK: - Active client

    fun setActiveClient(id: String) {
        _activeClientID = id
        _activeClientIDFlow.value = id
        // Persisted so the next launch restores the same client.
        prefs.put(KEY_ACTIVE, id)
    }

    // MARK: - Edit

    /** Open the CSV in the system default application (e.g. Excel/Numbers) for editing. */
    fun openCSVForEditing(clientID: String) {
        val file = csvFile(clientID)
        if (!file.exists()) return
        try {
            Desktop.getDesktop().open(file)
        } catch (_: Exception) {
            // Desktop.open can fail on some platforms; silently ignore
        }
    }

    /** Reveal the inventory CSV in the file manager (Finder/Explorer), or its folder if it doesn't exist yet. */
    fun revealInventory(clientID: String) {
        val file = csvFile(clientID)
        val target = if (file.exists()) file else file.parentFile ?: return
        revealInFileManager(target)
    }

    /**
     * Appends one item line to a client's CSV. No-op if the name is blank or already
     * on the sheet (compared trimmed and ignoring case); creates the CSV with a header
     * when absent.
     */
    override fun addOrUpdateItem(name: String, clientID: String, category: String, notes: String) {
        val item = name.trim()
        if (item.isEmpty()) return
        val file = csvFile(clientID)
        val csv = if (file.exists()) file.readText()
            else "Canonical Name,In Stock,Category,Notes,Cases\n"
        val lines = csv.split("\n").toMutableList()
        val itemLower = item.lowercase()
        val alreadyThere = lines.drop(1).any { line ->
            com.lorlanix.inventory.InventoryCsvParser.parseCSVLine(line)
                .firstOrNull()?.trim()?.lowercase() == itemLower
        }
        if (alreadyThere) return
        // For example, Bolt, M4 with category C and empty notes gives "Bolt, M4",0,C,, which fills
        // the five header columns with In Stock at 0 and Cases empty.
        val newLine = listOf(item, "0", category, notes, "").joinToString(",", transform = InventoryCsvParser::csvField)
        // Trailing blank lines are dropped so the new row follows the last one directly.
        while (lines.isNotEmpty() && lines.last().isBlank()) lines.removeAt(lines.lastIndex)
        lines.add(newLine)
        file.writeText(lines.joinToString("\n") + "\n")
        refresh()
    }

    /**
     * Set an item's weight (lbs) on a client's sheet, passing null when the value is
     * missing, non-positive or NaN. Rewrites the CSV and refreshes only when its text changed.
     */
    fun setItemWeight(clientID: String, name: String, lbs: Double?) {
        val file = csvFile(clientID)
        if (!file.exists()) return
        val before = file.readText()
        // Zero, negative and NaN weights are all passed as null.
        val normalized = lbs?.takeIf { it > 0.0 && !it.isNaN() }
        val after = com.lorlanix.inventory.InventoryCsvParser.withWeight(before, name, normalized)
        if (after != before) {
            file.writeText(after)
            refresh()
        }
    }

    /** Writes the bundled generic CSV when the GENERIC inventory file is missing. */
    private fun seedGenericIfNeeded() {
        val file = csvFile("GENERIC")
        if (!file.exists()) {
            file.writeText(InventoryCsvParser.genericDefaultCSV)
        }
    }

    /**
     * Removes an item, matched by trimmed name ignoring case, from every inventory
     * CSV that lists it.
     */
    fun removeItemByName(name: String) {
        val needle = name.trim().lowercase()
        if (needle.isEmpty()) return
        // The parent of any csvFile is the inventory folder.
        val dir = csvFile("_").parentFile ?: return   // inventory folder
        // Every CSV is scanned, including GENERIC and ETS.
        dir.listFiles { f -> f.name.endsWith(".csv") }?.forEach { file ->
            val lines = file.readLines().toMutableList()
            val before = lines.size
            lines.removeAll { line ->
                line.isNotBlank() &&
                    com.lorlanix.inventory.InventoryCsvParser.parseCSVLine(line)
                        .firstOrNull()?.trim()?.lowercase() == needle
            }
            // Rewritten only when a row was removed. Trailing blank lines collapse to one newline.
            if (lines.size != before) file.writeText(lines.joinToString("\n").trimEnd() + "\n")
        }
        refresh()
    }

    /** Writes the bundled ETS CSV when it is missing. */
    private fun seedETSIfNeeded() {
        val f = csvFile("ETS")
        if (!f.exists()) {
            f.writeText(InventoryCsvParser.etsDefaultCSV)
        }
    }

    /**
     * Created on first access, which runs init and its file reads and writes.
     */
    companion object {
        /** App-wide shared instance. */
        val shared: DesktopInventoryStore = DesktopInventoryStore()
    }
}
