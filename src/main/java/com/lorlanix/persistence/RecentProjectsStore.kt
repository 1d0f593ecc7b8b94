package com.lorlanix.persistence

import java.io.File
import java.util.prefs.Preferences
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

object RecentProjectsStore {
    private const val KEY = "recentProjects"
    private const val MAX = 10

    /**
     * Stored entries with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val prefs = Preferences.userNodeForPackage(RecentProjectsStore::class.java)

    fun load(): List<RecentProject> {
        // Unreadable or malformed stored JSON yields an empty list instead of throwing; a missing
        // key decodes as "[]".
        val all = runCatching {
            json.decodeFromString(ListSerializer(RecentProject.serializer()), prefs.get(KEY, "[]"))
        }.getOrDefault(emptyList())
        // Prune entries whose files are gone; the stored list is only rewritten
        // when something was actually removed.
        val live = all.filter { File(it.path).exists() }
        if (live.size != all.size) save(live)
        return live
    }

    /**
     * Records [newPath] under [newName] at the position of the entry for [oldPath],
     * dropping any existing entry for [newPath] first. If [oldPath] isn't listed, the
     * new entry goes to the top.
     */
    fun rename(oldPath: String, newPath: String, newName: String) {
        val current = load().toMutableList()
        // Index is taken before the removal below, e.g. [A, B, C] renaming B keeps the new entry
        // at index 1.
        val oldIndex = current.indexOfFirst { it.path == oldPath }
        current.removeAll { it.path == newPath || it.path == oldPath }
        val entry = RecentProject(newName, newPath)
        if (oldIndex < 0 || oldIndex > current.size) {
            current.add(0, entry)
        } else {
            // The removal above may have shortened the list, so clamp to its size.
            current.add(minOf(oldIndex, current.size), entry)
        }
        // Keeps at most MAX entries; the oldest, at the end, fall off.
        save(current.take(MAX))
    }

    /** Drops every entry. */
    fun clear() {
        save(emptyList())
    }

    fun remove(path: String) {
        val current = load().filterNot { it.path == path }
        save(current)
    }

    /**
     * An existing entry for the same path moves to the top instead of being duplicated.
     */
    fun add(project: RecentProject) {
        val current = load().toMutableList()
        current.removeAll { it.path == project.path }
        current.add(0, project)
        save(current.take(MAX))
    }

    private fun save(list: List<RecentProject>) {
        prefs.put(KEY, json.encodeToString(ListSerializer(RecentProject.serializer()), list))
    }
}
