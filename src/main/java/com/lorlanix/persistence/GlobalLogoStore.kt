package com.lorlanix.persistence

import com.lorlanix.models.LogoEntry
import java.io.File
import java.util.UUID
import kotlinx.serialization.json.Json

/**
 * Disk-backed persistent store for the custom logos library.
 *
 * Saves to global_logos.json in the app's data directory.
 */
object GlobalLogoStore {
    private val json = Json {
        ignoreUnknownKeys = true
    }

    private fun getStorageFile(): File {
        val os = System.getProperty("os.name") ?: ""
        val home = System.getProperty("user.home")
        val dir = when {
            os.startsWith("Mac", true) -> File(home, "Library/Application Support/LorlaNix")
            os.startsWith("Win", true) -> File(System.getenv("APPDATA") ?: "$home/AppData/Roaming", "LorlaNix")
            else -> File(home, ".lorlanix")
        }.apply { mkdirs() }
        return File(dir, "global_logos.json")
    }

    /**
     * Any read or parse failure returns an empty list; loading may also rewrite the file when
     * duplicates are found.
     */
    fun load(): List<LogoEntry> = runCatching {
        val f = getStorageFile()
        if (!f.exists()) return@runCatching emptyList()
        // Example: entries named x, y, x load as y and the second x.
        val raw: List<LogoEntry> = json.decodeFromString(f.readText())
        // Dedup by name on load — keep the LAST occurrence
        val deduped = raw.reversed().distinctBy { it.name }.reversed()
        // Persist deduped list back to clean up any existing duplicates on disk
        if (deduped.size != raw.size) save(deduped)
        deduped
    }.getOrElse { emptyList() }

    /**
     * Returns null if the write fails, Unit otherwise.
     */
    fun save(logos: List<LogoEntry>): Unit? = runCatching {
        getStorageFile().writeText(json.encodeToString(logos))
    }.getOrNull()

    fun add(logo: LogoEntry) {
        // Reads from disk on every call; there is no in-memory copy.
        val current = load()
        // Only add if no entry shares this id or name
        if (current.none { it.id == logo.id || it.name == logo.name }) {
            save(current + logo)
        }
    }

    fun remove(id: UUID?) {
        if (id == null) return
        val remaining = load().filter { it.id != id }
        save(remaining)
    }
}
