/*
 * Shows a dialog that lists candidate custom products with one checkbox each and lets the user
 * import a chosen subset or cancel. Selection lives in a state map keyed by each product's id
 * string, which the rows and checkboxes write and the confirm button reads. The callbacks only
 * report the choice, so the caller must close the dialog.
 */
package com.lorlanix.ui.products

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lorlanix.models.CustomProduct
import com.lorlanix.ui.GlassAlertDialog

/**
 * Lists the custom products a project uses that aren't in the product library
 * yet, each checked by default. Two actions:
 *  - Import the checked ones into the library (default);
 *  - Cancel — dismiss the dialog.
 */
@Composable
fun ProductImportDialog(
    candidates: List<CustomProduct>,
    onDismiss: () -> Unit,
    onImport: (List<CustomProduct>) -> Unit
) {
    // Keyed on candidates, so passing a new list rebuilds the map and resets every entry to
    // checked; products sharing an id share one entry.
    val checked = remember(candidates) {
        mutableStateMapOf<String, Boolean>().apply {
            candidates.forEach { this[it.id.toString()] = true }
        }
    }
    // Confirm passes only candidates whose entry is exactly true, in list order; with everything
    // unchecked it still calls onImport, with an empty list.
    GlassAlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = {
                onImport(candidates.filter { checked[it.id.toString()] == true })
            }) { Text("Import selected") }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text("Cancel") }
        },
        title = { Text("Import custom products?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    "This project uses custom products that aren't in your product library yet.",
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(8.dp))
                // The whole row toggles the same entry as its checkbox, and a missing entry counts
                // as checked, so the first tap on it unchecks it.
                candidates.forEach { p ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { checked[p.id.toString()] = !(checked[p.id.toString()] ?: true) },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Uses the same true default as the row toggle, so the box shown and the
                        // row click agree.
                        val isChecked = checked[p.id.toString()] ?: true
                        Checkbox(
                            checked = isChecked,
                            onCheckedChange = { checked[p.id.toString()] = it }
                        )
                        Text(p.displayName, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }
    )
}
