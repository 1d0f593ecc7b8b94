package com.lorlanix.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.lorlanix.platform.AppPreferences

/**
 * Reads "update.automatic" once when this section enters composition, defaulting to off when
 * unset; changes made elsewhere while it stays composed are not picked up.
 */
@Composable
internal fun ColumnScope.PrefsSection(
) {
    // Local state so the checkbox reacts instantly; each change is written through to AppPreferences.
    var autoUpdate by remember { mutableStateOf(AppPreferences.getBoolean("update.automatic", false)) }
    PrefCheckbox(
        label = "Download and install updates automatically",
        checked = autoUpdate,
        onCheckedChange = { autoUpdate = it; AppPreferences.putBoolean("update.automatic", it) },
    )
    // The hint follows the local state, so its text switches together with the checkbox.
    Hint(
        if (autoUpdate) {
            "Updates download quietly in the background and are applied when you quit — the running app is never changed under you. You'll see a note when one is ready."
        } else {
            "You'll be offered updates in a banner and choose when to install them."
        },
    )
}

/**
 * The RowScope receiver means these labels can only be called from Row content.
 */
@Composable
internal fun RowScope.EnableForAllLabel() {
    Text(
        "Enable for all screens",
        style = MaterialTheme.typography.bodySmall
    )
}

@Composable
internal fun RowScope.DoneLabel() {
    Text("Done")
}

@Composable
internal fun RowScope.ResetLabel() {
    Text(
        "Reset to 0",
        style = MaterialTheme.typography.bodySmall
    )
}
