package com.lorlanix.persistence

import com.lorlanix.models.harmonizeGroupSignalSettings
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Simple JSON-file-backed snapshot store.
 *
 * Snapshots are persisted to:
 *  - macOS:   ~/Library/Application Support/LorlaNix/snapshots.json
 *  - Windows: %APPDATA%\RasterLab\snapshots.json
 *  - other:   ~/.lorlanix/snapshots.json
 */
class DesktopSnapshotStore {

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * Recomputed on each access, so mkdirs runs before every read and write.
     */
    private val storageFile: File get() {
        val os   = System.getProperty("os.name") ?: ""
        val home = System.getProperty("user.home")
        val dir  = when {
            os.startsWith("Mac", true)  -> File(home, "Library/Application Support/LorlaNix")
            os.startsWith("Win", true)  -> File(System.getenv("APPDATA") ?: "$home/AppData/Roaming", "LorlaNix")
            else                        -> File(home, ".lorlanix")
        }.also { it.mkdirs() }
        return File(dir, "snapshots.json")
    }

    private val _snapshots = MutableStateFlow<List<ScreenSnapshot>>(emptyList())
    val snapshots: StateFlow<List<ScreenSnapshot>> = _snapshots.asStateFlow()

    init { load() }

    fun save(snapshot: ScreenSnapshot) {
        val updated = _snapshots.value.toMutableList()
        val existingIdx = updated.indexOfFirst { it.id == snapshot.id }
        // Replacing keeps an existing snapshot's position; new ids go to the front, so the list
        // stays newest-first.
        if (existingIdx >= 0) updated[existingIdx] = snapshot else updated.add(0, snapshot)
        _snapshots.value = updated
        persist()
    }

    fun delete(id: String) {
        _snapshots.value = _snapshots.value.filter { it.id != id }
        persist()
    }

    fun clear() {
        _snapshots.value = emptyList()
        persist()
    }

    private fun load() {
        // A read or parse failure yields an empty list, as a missing file does; the unreadable
        // file is first copied aside so the next persist does not lose its contents.
        val stored = runCatching {
            val f = storageFile
            if (!f.exists()) return@runCatching emptyList()
            json.decodeFromString(ListSerializer(ScreenSnapshot.serializer()), f.readText())
        }.onFailure { backupStorageFile() }.getOrDefault(emptyList())
        val repaired = stored.map { snap ->
            val fixed = harmonizeGroupSignalSettings(snap.wallConfigs)
            // Returning the same object when nothing changed keeps repaired equal to stored, so
            // the backup and rewrite below happen only when some snapshot was changed.
            if (fixed == snap.wallConfigs) snap else snap.copy(wallConfigs = fixed)
        }
        _snapshots.value = repaired
        if (repaired != stored) {
            // Keep a backup of the original file before overwriting it with the repaired data
            backupStorageFile()
            persist()
        }
    }

    private fun backupStorageFile() {
        runCatching {
            val f = storageFile
            if (f.exists()) {
                // The millisecond timestamp gives each backup its own file; a failed
                // copy is ignored and persist still runs.
                f.copyTo(File(f.parentFile, "snapshots.backup-${System.currentTimeMillis()}.json"), overwrite = true)
            }
        }
    }

    private fun persist() {
        runCatching {
            storageFile.writeText(json.encodeToString(ListSerializer(ScreenSnapshot.serializer()), _snapshots.value))
        }
    }

    companion object {
        /** Shared instance. */
        val shared: DesktopSnapshotStore = DesktopSnapshotStore()
    }
}
