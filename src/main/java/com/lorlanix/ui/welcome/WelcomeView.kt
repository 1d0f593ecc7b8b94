/*
 * Builds the start screen as one composable that owns no project data itself: it reads the
 * recent-project list once when first composed and holds it in mutable state, while mode, new,
 * open and load actions go out through the callbacks it is given. Mode selection comes only from
 * the appMode parameter, so the caller must pass the chosen mode back in for a chip to appear
 * selected. Loading a recent project runs in a coroutine on the IO dispatcher.
 */
package com.lorlanix.ui.welcome

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorlanix.models.ProjectStore
import com.lorlanix.persistence.RecentProjectsStore
import com.lorlanix.ui.nav.AppMode
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Shown at every start: choose the mode, start a new project, open one, or pick one of the
 * recent projects. [onProjectReady] gets the path of the project now open, or null for a new one.
 */
@Composable
fun WelcomeView(
    store: ProjectStore,
    onProjectReady: (String?) -> Unit,
    onOpenProject: () -> Unit,
    onLoadError: (String) -> Unit,
    appMode: AppMode,
    onModeChange: (AppMode) -> Unit,
) {
    // Most recent first, at most ten; files that are gone are pruned by the store.
    val recentProjects = remember { mutableStateOf(RecentProjectsStore.load()) }
    // This scope is tied to the composition, so a load still running when this screen leaves
    // composition is cancelled.
    val scope = rememberCoroutineScope()
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    ) {
        Text("LorlaNix", style = MaterialTheme.typography.displaySmall, fontWeight = FontWeight.Bold)
        Text("Plan LED video screens: panels, processors, wiring, gear and exports.",
            style = MaterialTheme.typography.bodyLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Mode:", style = MaterialTheme.typography.labelLarge)
            // One chip per enum constant, in declaration order; clicking only reports the mode and
            // does not change the selection locally.
            AppMode.entries.forEach { mode ->
                FilterChip(
                    selected = mode == appMode,
                    onClick = { onModeChange(mode) },
                    label = { Text(mode.label) },
                )
            }
        }
        // The store is reset before the callback runs, so the receiver sees the fresh project;
        // null tells it there is no file path yet.
        Button(
            onClick = {
                store.newProject()
                onProjectReady(null)
            },
            modifier = Modifier.width(220.dp),
        ) { Text("New Project") }
        OutlinedButton(onClick = onOpenProject, modifier = Modifier.width(220.dp)) { Text("Open…") }
        // The section is omitted when the list is empty, and because the state is read here,
        // replacing its value recomposes the list.
        if (recentProjects.value.isNotEmpty()) {
            Text("Recent Projects", style = MaterialTheme.typography.titleSmall)
            Column(modifier = Modifier.width(420.dp)) {
                recentProjects.value.forEach { recent ->
                    TextButton(
                        onClick = {
                            scope.launch(Dispatchers.IO) {
                                // Each tap starts its own load off the main thread, handing over
                                // both callbacks and the state holder itself rather than a copy of
                                // the list.
                                loadRecentProject(recent, store, onProjectReady, onLoadError, recentProjects)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Column(modifier = Modifier.fillMaxWidth()) {
                            // An empty stored name falls back to the file name without its
                            // extension, so "/shows/Arena.proj" shows as "Arena".
                            Text(recent.name.ifEmpty { File(recent.path).nameWithoutExtension })
                            Text(recent.path, style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
            }
        }
    }
}
