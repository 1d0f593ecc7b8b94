/*
 * Reads a recent project's file, loads the parsed data into the store and merges in the global
 * logos, then reports back on the Swing event thread. On success the project is added to the
 * recent list and its path is passed on. A failure to read or load goes to the error callback
 * instead, with a fallback message that names the file when the exception has none.
 */
package com.lorlanix.ui.welcome

import com.lorlanix.models.ProjectStore
import com.lorlanix.persistence.GlobalLogoStore
import com.lorlanix.persistence.RecentProject
import com.lorlanix.persistence.RecentProjectsStore
import com.lorlanix.persistence.readProjectFileResult
import java.io.File
import javax.swing.SwingUtilities

fun loadRecentProject(
    recent: RecentProject,
    store: ProjectStore,
    onProjectReady: (path: String) -> Unit,
    onLoadError: (message: String) -> Unit,
) {
    val file = File(recent.path)
    readProjectFileResult(file)
        .onSuccess { data ->
            runCatching { store.loadProject(data) }.onFailure { e ->
                SwingUtilities.invokeLater {
                    onLoadError(e.message ?: "Unknown error reading ${file.name}")
                }
                // Leaving early skips the logo merge and the recent-list update, so a failed load
                // only reports an error.
                return@onSuccess
            }
            store.mergeGlobalLogos(GlobalLogoStore.load())
            // Jump back to the Swing EDT before touching UI state: record the project in the
            // recent list and hand its path to the navigation callback.
            SwingUtilities.invokeLater {
                RecentProjectsStore.add(RecentProject(name = data.projectName, path = recent.path))
                onProjectReady(recent.path)
            }
        }
        .onFailure { e ->
            SwingUtilities.invokeLater {
                onLoadError(e.message ?: "Unknown error reading ${file.name}")
            }
        }
}
