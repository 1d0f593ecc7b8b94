package com.lorlanix

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lorlanix.ui.GlassAlertDialog
import com.lorlanix.ui.nav.AppMode

/**
 * Offers the guided tour of the current [mode] to a user who has not finished onboarding.
 * The button labels are white, so both buttons have a dark fill in either theme.
 */
@Composable
internal fun TourPromptDialog(mode: AppMode, onStart: () -> Unit, onSkip: () -> Unit) {
    val producer = mode == AppMode.PRODUCER
    GlassAlertDialog(
        onDismissRequest = onSkip,
        title = { Text("Take a quick tour?") },
        text = {
            Text(
                if (producer) "The Producer(AC) Mode tour walks you through the canvas layout and media planning view. It takes about two minutes."
                else "The tour walks you through your first project: screens, wiring, gear and exports. It takes about three minutes."
            )
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onSkip, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF546E7A)), content = { maybeLater() })
                Button(onClick = onStart, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1565C0)), content = { takeTheTour() })
            }
        },
    )
}
