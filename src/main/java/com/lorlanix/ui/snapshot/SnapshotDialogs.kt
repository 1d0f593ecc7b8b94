/*
 * Two dialogs for saving the project's screens as a named snapshot and for bringing saved
 * snapshots back. Saving builds a ScreenSnapshot with a random UUID, the trimmed name, the current
 * time and the given walls, and hands it to DesktopSnapshotStore.shared. The recall dialog reads
 * that store's snapshots flow, lists each entry with Recall and Delete buttons, and Recall merges
 * the snapshot into the ProjectStore through recallSnapshot.
 */
package com.lorlanix.ui.snapshot

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.persistence.DesktopSnapshotStore
import com.lorlanix.persistence.ScreenSnapshot
import com.lorlanix.ui.GlassAlertDialog
import java.text.DateFormat
import java.util.Date
import java.util.UUID

/** Saves [walls] under a name the user types. */
@Composable
fun SaveSnapshotDialog(walls: List<ScreenWall>, store: ProjectStore, onDismiss: () -> Unit) {
    val projectName by store.projectName.collectAsState()
    // remember has no key, so the default is taken once and later project-name changes never
    // overwrite what the user typed; an empty project name falls back to "Snapshot".
    val name = remember { mutableStateOf(projectName.ifEmpty { "Snapshot" }) }
    GlassAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Save Snapshot") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Saves the ${walls.size} screen(s) of this project so you can bring them back later.")
                OutlinedTextField(
                    value = name.value,
                    onValueChange = { name.value = it },
                    label = { Text("Name") },
                    singleLine = true,
                    modifier = Modifier.testTag("snapshot-name"),
                )
            }
        },
        confirmButton = {
            Button(
                enabled = name.value.isNotBlank(),
                onClick = {
                    DesktopSnapshotStore.shared.save(
                        ScreenSnapshot(UUID.randomUUID().toString(), name.value.trim(), System.currentTimeMillis(), walls)
                    )
                    onDismiss()
                },
            ) { Text("Save") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/** Screens of [snapshot] put back into the project: same ids are replaced, the others added. */
internal fun recallSnapshot(store: ProjectStore, snapshot: ScreenSnapshot) {
    // associateBy keeps the last snapshot wall when an id repeats.
    val saved = snapshot.wallConfigs.associateBy { it.id }
    val current = store.walls.value
    // Current order is kept and matching walls are swapped in place, e.g. current [A, B] and
    // snapshot [B', C] give [A, B'] here.
    val replaced = current.map { saved[it.id] ?: it }
    // Walls whose id is not in the project are appended in snapshot order, completing the example
    // as [A, B', C].
    val added = snapshot.wallConfigs.filter { w -> current.none { it.id == w.id } }
    // The merged list goes to the store in a single updateWalls call.
    store.updateWalls(replaced + added)
}

/** Lists the saved snapshots by name; Recall brings one back into the project. */
@Composable
fun RecallSnapshotDialog(store: ProjectStore, onDismiss: () -> Unit) {
    // Collecting the flow recomposes the dialog whenever the store emits, so a Delete refreshes
    // the list in place.
    val snapshots by DesktopSnapshotStore.shared.snapshots.collectAsState()
    // Snapshots sharing a name are grouped, keeping their store order inside a group, and the
    // groups are ordered by EntryKeyComparator.
    val byName = snapshots.groupBy { it.name }.entries.sortedWith(EntryKeyComparator())
    GlassAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Recall Snapshot") },
        text = {
            if (byName.isEmpty()) {
                Text("No snapshots saved yet. Use Edit › Save Snapshot first.")
            } else {
                // The list is capped at 360dp and scrolls past that.
                Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    // The group key is unused; every snapshot still gets its own row, so a shared
                    // name repeats.
                    byName.forEach { (_, group) ->
                        group.forEach { snap ->
                            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                // Weight 1f lets the text take the spare width and pushes the
                                // buttons to the right edge.
                                Column(Modifier.weight(1f)) {
                                    Text(snap.name, style = MaterialTheme.typography.bodyMedium)
                                    // The date uses the default locale's short date and time form
                                    // of the createdAt milliseconds.
                                    Text(
                                        "${snap.wallConfigs.size} screen(s) · " +
                                            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(snap.createdAt)),
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                                TextButton(onClick = { recallSnapshot(store, snap); onDismiss() }) { Text("Recall") }
                                // Delete leaves the dialog open; the row disappears once the
                                // store's flow emits.
                                TextButton(onClick = { DesktopSnapshotStore.shared.delete(snap.id) }) { Text("Delete") }
                            }
                        }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
    )
}
