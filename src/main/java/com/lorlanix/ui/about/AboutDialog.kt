package com.lorlanix.ui.about

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorlanix.AppUpdateChecker
import com.lorlanix.ui.GlassAlertDialog

/** The program's name, its one version string and its maker. */
@Composable
fun AboutDialog(onDismiss: () -> Unit) {
    // The OK button and any dismiss request both call the same onDismiss.
    GlassAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("About LorlaNix") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("LorlaNix", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
                // No version is written here; the string is read from AppUpdateChecker.APP_VERSION
                // each time the dialog composes.
                Text("Version ${AppUpdateChecker.APP_VERSION}")
                Text("Planning of LED video screens: panels, processors, signal and power wiring, gear lists and exports.")
                Text("© Sample Works LLC", style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = { Button(onClick = onDismiss) { Text("OK") } },
    )
}
