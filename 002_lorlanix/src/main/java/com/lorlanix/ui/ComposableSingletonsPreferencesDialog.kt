package com.lorlanix.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.lorlanix.models.PanelNumberStyle
import com.lorlanix.models.PanelNumbering
import com.lorlanix.platform.AppPreferences

/**
 * Lambda-memoization class for PreferencesDialog
 */
internal object ComposableSingletonsPreferencesDialogKt {
  val doneButtonLabel: @Composable() RowScope.() -> Unit = @Composable {
    Text("Done")
  }
  val panelNumberingSection: @Composable() ColumnScope.() -> Unit = @Composable {
    // Choosing a style applies it through PanelNumbering right away.
    PrefDropdown<PanelNumberStyle>(
      "Panel number style",
      PanelNumberStyle.entries.toList(),
      PanelNumbering.style,
      { "${it.label}  (${it.example})" },
      { PanelNumbering.set(it) }
    )
    Hint(
      "Examples are the panel in row 2, column 3. Used on every grid, wiring view and export."
    )
  }
  val updatesSection: @Composable() ColumnScope.() -> Unit = @Composable {
    // remember reads the stored flag once and keeps it across recompositions; it defaults to
    // false, so updates are only offered until enabled.
    val auto = remember { mutableStateOf(AppPreferences.getBoolean("update.automatic", false)) }
    PrefCheckbox(
      "Download and install updates automatically",
      auto.value
    ) {
      // Updating local state first makes the checkbox and hint below change at once; the
      // preference write persists it.
      auto.value = it
      AppPreferences.putBoolean("update.automatic", it)
    }
    Hint(
      if (auto.value) "Updates download quietly in the background and are applied when you quit; the running app is never changed under you. You'll see a note when one is ready." else "You'll be offered updates in a banner and choose when to install them."
    )
  }
  val resetButtonLabel: @Composable() RowScope.() -> Unit = @Composable {
    Text(
      "Reset to 0",
      style = MaterialTheme.typography.bodySmall,
    )
  }
}
