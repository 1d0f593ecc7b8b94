/*
 * Edits summary breakouts and the mapping from screen groups to breakouts, then hands a snapshot
 * of both to onExport. The breakout list and the assignment map are snapshot collections owned by
 * the caller, so every change made here is visible there; only the draft name lives in local
 * state. A breakout is added through addBreakout, either from the button (AddBreakoutAction) or
 * from Enter in the name field (SummaryBreakoutKeyHandler). Both paths skip blank names, and both
 * trim the name and clear the field. Groups come from buildSummaryGroups and are keyed by the id
 * of their first wall, so an assignment follows that wall. Removing a breakout also removes its
 * assignments.
 */
package com.lorlanix.ui.exports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SummaryBreakout
import java.util.UUID

/** Adds a breakout for the current name to the breakout list. */
private class AddBreakoutAction(
    private val breakouts: SnapshotStateList<SummaryBreakout>,
    private val newBreakoutName: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // A blank name adds nothing, as with the Enter key.
        if (newBreakoutName.value.isNotBlank()) addBreakout(breakouts, newBreakoutName)
    }
}

/** What the Enter key does in the breakout name field: commit the row when the name is non-blank. */
private class SummaryBreakoutKeyHandler(
    private val newBreakoutName: MutableState<String>,
    private val breakouts: SnapshotStateList<SummaryBreakout>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Because the handler is installed with onPreviewKeyEvent, returning true stops the text
        // field from receiving the Enter key.
        val handled = event.type == KeyEventType.KeyDown &&
            (event.key == Key.Enter || event.key == Key.NumPadEnter)
        if (handled && newBreakoutName.value.isNotBlank()) {
            addBreakout(breakouts, newBreakoutName)
        }
        // Returns true for any Enter or NumPadEnter key-down, even with a blank name, so Enter is
        // consumed; key-up and other keys pass on.
        return handled
    }
}

/** Adds a breakout named by the trimmed text of [newBreakoutName] and empties the field. */
internal fun addBreakout(breakouts: SnapshotStateList<SummaryBreakout>, newBreakoutName: MutableState<String>) {
    // The name is not checked for blankness here, so callers must do it; duplicate names are not
    // rejected either.
    breakouts += SummaryBreakout(name = newBreakoutName.value.trim())
    // The field is cleared only after the add, so the trimmed text has already been read.
    newBreakoutName.value = ""
}

/**
 * The breakout editor of the Summary tab: name and add breakouts, assign each screen group (by
 * its first screen) to one, and export one PDF per breakout through [onExport].
 */
@Composable
fun SummaryBreakoutEditor(
    walls: List<ScreenWall>,
    breakouts: SnapshotStateList<SummaryBreakout>,
    assignments: SnapshotStateMap<UUID, UUID>,
    onExport: (SummaryPdfExportRequest) -> Unit,
) {
    // This draft name is local to the composition and is lost when the editor leaves it.
    val newBreakoutName = remember { mutableStateOf("") }
    // Keyed on the list instance: if the caller passes a new list, the action is rebuilt to point
    // at it, while it still shares the same draft name state.
    val addAction = remember(breakouts) { AddBreakoutAction(breakouts, newBreakoutName) }
    val keyHandler = remember(breakouts) { SummaryBreakoutKeyHandler(newBreakoutName, breakouts) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                value = newBreakoutName.value,
                onValueChange = { newBreakoutName.value = it },
                label = { Text("Breakout name") },
                singleLine = true,
                modifier = Modifier.width(260.dp).onPreviewKeyEvent(keyHandler).testTag("breakout-name"),
            )
            OutlinedButton(onClick = addAction, modifier = Modifier.testTag("add-breakout")) { Text("Add Breakout") }
        }
        // Iterates over a copy of the list taken at composition time.
        breakouts.toList().forEach { bo ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(bo.name, fontWeight = FontWeight.SemiBold)
                // Removing a breakout also drops every assignment that points at it, so no group
                // is left mapped to an id that no longer exists.
                TextButton(onClick = {
                    breakouts.remove(bo)
                    assignments.entries.removeAll { it.value == bo.id }
                }, modifier = Modifier.testTag("remove-breakout-${bo.name}")) { Text("Remove") }
            }
        }
        // The assignment rows and the export button appear only once at least one breakout exists.
        if (breakouts.isNotEmpty()) {
            // The index i only feeds the test tags. Groups keep wall order, so the tags shift if
            // walls are reordered.
            buildSummaryGroups(walls).forEachIndexed { i, group ->
                val key = group.first().id
                FlowRow(verticalArrangement = Arrangement.Center, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(groupDisplayName(group, walls), Modifier.width(180.dp).align(Alignment.CenterVertically))
                    breakouts.forEach { bo ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Selected when the group's first wall id maps to this breakout, so an
                            // unassigned group shows no selection. A click overwrites any earlier
                            // choice, because the map holds one breakout per key.
                            RadioButton(
                                selected = assignments[key] == bo.id,
                                onClick = { assignments[key] = bo.id },
                                modifier = Modifier.testTag("assign-$i-${bo.name}"),
                            )
                            Text(bo.name)
                        }
                    }
                }
            }
            // The request carries copies made at click time, so later edits in the editor do not
            // change it. The button is enabled only while some assignment names a breakout that
            // still exists.
            OutlinedButton(
                onClick = { onExport(SummaryPdfExportRequest.Breakouts(breakouts.toList(), assignments.toMap())) },
                enabled = assignments.values.any { id -> breakouts.any { it.id == id } },
                modifier = Modifier.testTag("export-breakouts"),
            ) { Text("Export Breakout PDFs…") }
        }
    }
}
