/*
 * Shows a modal dialog that collects two media-bundle export choices, a content layout mode and a
 * gap-note flag. Both choices are held in remembered states, so they survive recomposition but
 * reset to their defaults whenever the dialog enters composition again. The walls are collected
 * from the store, so the gap checkbox appears or disappears as walls gain or lose a processor
 * group while the dialog is open. Export calls onExport before onDismiss, so the callback runs
 * while the dialog is still composed.
 */
package com.lorlanix.ui.exports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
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
import com.lorlanix.ui.GlassAlertDialog

/**
 * Options of the media bundle: how the content layout is cut ([ContentLayoutExportMode]) and
 * whether the guide notes the gaps between the screens of a group. Export hands both to
 * [onExport] and closes the dialog.
 */
@Composable
fun MediaBundleOptionsDialog(
    store: ProjectStore,
    onDismiss: () -> Unit,
    onExport: (Boolean, ContentLayoutExportMode) -> Unit,
) {
    // collectAsState recomposes the dialog on every change to the store's walls, which keeps the
    // checkbox condition below current.
    val walls by store.walls.collectAsState()
    // Starts at PER_SCREEN each time the dialog opens; the radio rows write straight into this
    // state.
    val mode = remember { mutableStateOf(ContentLayoutExportMode.PER_SCREEN) }
    // Starts at true, and the value is passed to onExport even when the checkbox is hidden, so
    // with no grouped screens the callback receives true.
    val gapNote = remember { mutableStateOf(true) }
    GlassAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Export Media Bundle") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.width(460.dp)) {
                Text("Content layout", style = MaterialTheme.typography.titleSmall)
                // One radio row per enum entry in declaration order, so a new mode gets a row once
                // it has a label and desc.
                ContentLayoutExportMode.entries.forEach { m ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The tag uses the enum name, so tests can pick each mode without
                        // depending on its label text.
                        RadioButton(mode.value == m, { mode.value = m }, Modifier.testTag("bundle-mode-${m.name}"))
                        Column {
                            Text(m.label)
                            Text(m.desc, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                // The note only matters where screens share a group canvas.
                if (walls.any { it.processorGroupID != null }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(gapNote.value, { gapNote.value = it }, Modifier.testTag("bundle-gap-note"))
                        Text("Note the gaps between grouped screens in the guide")
                    }
                }
            }
        },
        confirmButton = {
            Button(onClick = {
                onExport(gapNote.value, mode.value)
                onDismiss()
            }, modifier = Modifier.testTag("bundle-export")) { Text("Export…") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}
