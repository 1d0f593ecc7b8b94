package com.lorlanix

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.lorlanix.ui.GlassAlertDialog
import java.awt.Window

/** Asks before expert mode lifts the editors' safety limits. */
@Composable
internal fun ExpertModeConfirmDialog(onDismiss: () -> Unit, onConfirm: () -> Unit) {
    GlassAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Enable Expert Mode?") },
        text = {
            Text(
                "Expert Mode removes the safety limits on panels per port and per circuit. " +
                    "Only use it if you know the limits of your hardware."
            )
        },
        confirmButton = { Button(onClick = onConfirm) { Text("Enable") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
    )
}

/**
 * Raised by Close Project or Quit while the project has unsaved changes. [ownerWindow] is the
 * window that asked; the dialog shows over the main window either way.
 */
@Composable
internal fun UnsavedChangesDialog(
    isCloseProject: Boolean,
    ownerWindow: Window?,
    onCancel: () -> Unit,
    onSave: () -> Unit,
    onDiscard: () -> Unit,
) {
    GlassAlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Save changes before ${if (isCloseProject) "closing" else "quitting"}?") },
        text = { Text("Your project has unsaved changes. If you don't save, they will be lost.") },
        confirmButton = { Button(onClick = onSave) { Text("Save") } },
        dismissButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onDiscard) { Text("Don't Save") }
                TextButton(onClick = onCancel) { Text("Cancel") }
            }
        },
    )
}

/** Shows why a project file could not be opened or saved. */
@Composable
internal fun FileLoadErrorDialog(message: String, onDismiss: () -> Unit) {
    GlassAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Couldn't open the project") },
        text = { Text(message) },
        confirmButton = { Button(onClick = onDismiss) { Text("OK") } },
    )
}
