/*
 * Shows a two-pane preferences dialog. The left column lists every PrefPage and the right column
 * shows the section for the chosen one, kept in remembered state. Each setting takes effect
 * through its own callback the moment it changes: the theme goes out through onThemeModeChange,
 * panel numbering through PanelNumbering.set, and the update choice straight into AppPreferences.
 * PrefDropdown, PrefCheckbox and Hint are internal building blocks that the sections share. Both
 * an outside dismissal and the Done button call onDismiss, and neither one applies or discards
 * anything.
 */
package com.lorlanix.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorlanix.models.PanelNumberStyle
import com.lorlanix.models.PanelNumbering
import com.lorlanix.models.ProjectStore
import com.lorlanix.platform.AppPreferences

/** The theme choices stored as "themeMode", with their labels. */
private val themeModes = listOf("system" to "Same as the system", "light" to "Light", "dark" to "Dark")

/**
 * The app's preferences, one [PrefPage] at a time: panel numbering on Screen Defaults, the theme
 * on Appearance and automatic updates on Project Settings. Each choice applies at once.
 */
@Composable
fun PreferencesDialog(
    store: ProjectStore,
    currentThemeMode: String,
    onThemeModeChange: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Starts on Screen Defaults each time the dialog enters composition. A click in the left
    // column only changes this state, and the when below then recomposes the right column to
    // match.
    var page by remember { mutableStateOf(PrefPage.SCREEN_DEFAULTS) }
    // Nothing waits for the dialog to close: every setting below has already been applied by the
    // time onDismiss runs.
    GlassAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Preferences") },
        text = {
            Row(Modifier.heightIn(min = 260.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // Fixed-width navigation column; the settings column beside it takes the remaining
                // width through weight(1f).
                Column(Modifier.width(170.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // One entry per PrefPage constant, in declaration order. Only the selected
                    // entry gets the primary container colour; the others stay transparent, so the
                    // highlight alone marks the current page.
                    PrefPage.entries.forEach { p ->
                        Surface(
                            shape = RoundedCornerShape(8.dp),
                            color = if (p == page) MaterialTheme.colorScheme.primaryContainer else Color.Transparent,
                            modifier = Modifier.fillMaxWidth().clickable { page = p },
                        ) {
                            Column(Modifier.padding(8.dp)) {
                                // The title and blurb come from the enum constant itself, so
                                // renaming a page means changing PrefPage, not this layout.
                                Text(p.title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                                Text(p.blurb, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                            }
                        }
                    }
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Exhaustive over PrefPage, so a new page constant will not compile until it
                    // gets a branch here.
                    when (page) {
                        PrefPage.SCREEN_DEFAULTS -> PanelNumberingSection()
                        PrefPage.APPEARANCE -> {
                            // The options are the stored keys, not their labels. labelOf maps a
                            // key to its label and shows an unknown stored key unchanged: "system"
                            // appears as "Same as the system", while a stray "auto" would appear
                            // as "auto".
                            PrefDropdown(
                                "Theme",
                                themeModes.map { it.first },
                                currentThemeMode,
                                { mode -> themeModes.firstOrNull { it.first == mode }?.second ?: mode },
                                onThemeModeChange,
                            )
                            Hint("Kept for the next start.")
                        }
                        PrefPage.PROJECT -> UpdatesSection()
                    }
                }
            }
        },
        confirmButton = { Button(onClick = onDismiss) { DoneLabel() } },
    )
}

@Composable
private fun ColumnScope.PanelNumberingSection() {
    // Shows the current PanelNumbering.style, each entry labelled as its label followed by its
    // example in parentheses. A choice goes straight to PanelNumbering.set, with no confirmation
    // step.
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

@Composable
private fun ColumnScope.UpdatesSection() {
    // Local state so the checkbox reacts instantly; each change is written through to AppPreferences.
    var autoUpdate by remember { mutableStateOf(AppPreferences.getBoolean("update.automatic", false)) }
    // A click on the row and a click on the box both end in this lambda, so the local state and
    // the stored value change together. The false default above decides what is shown while
    // nothing has been stored yet.
    PrefCheckbox(
        label = "Download and install updates automatically",
        checked = autoUpdate,
        onCheckedChange = { autoUpdate = it; AppPreferences.putBoolean("update.automatic", it) },
    )
    // The text follows the local state, so it switches the moment the box is ticked or cleared.
    Hint(
        if (autoUpdate) {
            "Updates download quietly in the background and are applied when you quit; the running app is never changed under you. You'll see a note when one is ready."
        } else {
            "You'll be offered updates in a banner and choose when to install them."
        },
    )
}

/** A checkbox with its label; a click on the label toggles it too. */
@Composable
internal fun PrefCheckbox(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // A click anywhere on the row sends the negation of checked, so the caller must feed the
    // current value back in through checked, or repeated clicks would send the same value each
    // time.
    Row(
        Modifier.fillMaxWidth().clickable { onCheckedChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The checkbox reports its own new value through the same callback as the row.
        Checkbox(checked = checked, onCheckedChange = onCheckedChange)
        Text(label, style = MaterialTheme.typography.bodyMedium)
    }
}

/** A line of explanation under a setting. */
@Composable
internal fun Hint(text: String) {
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
}

/** A labelled choice of one of [options], shown by [labelOf]. */
@Composable
internal fun <T> PrefDropdown(label: String, options: List<T>, selected: T, labelOf: (T) -> String, onSelect: (T) -> Unit) {
    // Open state is remembered separately for each dropdown and starts closed.
    var expanded by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label, style = MaterialTheme.typography.labelMedium)
        Box {
            // The Box anchors the menu to this button. The button text is labelOf(selected), so it
            // changes only when the caller passes a new selected value.
            OutlinedButton(onClick = { expanded = true }) { Text(labelOf(selected) + "  ▾") }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // One item per option, in list order. Picking one closes the menu first and then
                // calls onSelect; selected itself is not changed here.
                options.forEach { option ->
                    DropdownMenuItem(
                        text = { Text(labelOf(option)) },
                        onClick = { expanded = false; onSelect(option) },
                    )
                }
            }
        }
    }
}

/**
 * The RowScope receiver means these labels can only be called from Row content.
 * "Enable for all screens" and "Reset to 0" label buttons of Screen Defaults settings whose code
 * stands in no part.
 */
@Composable
internal fun RowScope.EnableForAllLabel() {
    Text(
        "Enable for all screens",
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * Label for the confirm Button, whose content lambda has a RowScope receiver.
 */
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
