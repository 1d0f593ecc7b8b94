/*
 * Loads a project picked from the recent-projects list into the given ProjectStore and reports the
 * outcome through callbacks. On a successful read the data goes into the store, global logos are
 * merged in, and the recent entry is re-added before onProjectReady. Every callback and
 * recent-list change is queued with SwingUtilities.invokeLater.
 */
package com.lorlanix.ui.welcome

import androidx.compose.runtime.MutableState

import com.lorlanix.models.ProjectStore
import com.lorlanix.persistence.GlobalLogoStore
import com.lorlanix.persistence.RecentProject
import com.lorlanix.persistence.RecentProjectsStore
import com.lorlanix.persistence.readProjectFileResult

import java.io.File

import javax.swing.SwingUtilities

internal fun loadRecentProject(
    recent: RecentProject,
    store: ProjectStore,
    onProjectReady: (String) -> Unit,
    onLoadError: (String) -> Unit,
    recentProjects: MutableState<List<RecentProject>>,
) {
    val recentFile = File(recent.path)
    readProjectFileResult(recentFile)
        .onSuccess { data ->
            runCatching { store.loadProject(data) }.onFailure { e ->
                SwingUtilities.invokeLater {
                    onLoadError(e.message ?: "Unknown error reading ${recentFile.name}")
                }
                // Leaving here skips the logo merge and the recent-list update when the store
                // rejects the data.
                return@onSuccess
            }
            store.mergeGlobalLogos(GlobalLogoStore.load())
            SwingUtilities.invokeLater {
                // Stores the project name read from the file under the same path.
                RecentProjectsStore.add(RecentProject(data.projectName, recent.path))
                onProjectReady(recent.path)
            }
        }
        .onFailure { e ->
            SwingUtilities.invokeLater {
                // Drop entries whose file no longer exists from the recent list
                val fileMissing = !recentFile.exists()
                if (fileMissing) {
                    RecentProjectsStore.remove(recent.path)
                    // Reloads from the store so the UI state shows the removal.
                    recentProjects.value = RecentProjectsStore.load()
                }
                onLoadError(e.message ?: "Unknown error reading ${recentFile.name}")
            }
        }
}
