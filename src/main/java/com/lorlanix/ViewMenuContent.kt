/*
 * Builds the entries of a desktop Compose View menu from state holders owned by the caller, so
 * each click changes shared state rather than local fields. Producer mode offers two tabs and
 * every other mode offers all tabs, and choosing one writes selectedTab. Engineer mode adds an
 * expert-mode toggle that is handed to toggleExpertMode. A theme item switches themeMode and saves
 * it through appPrefs.
 */
package com.lorlanix

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.window.MenuScope
import com.lorlanix.models.ProjectStore
import com.lorlanix.ui.nav.AppMode
import com.lorlanix.ui.nav.NavTab

@Suppress("AssignedValueIsNeverRead")
internal class ViewMenuContent(
    private val expertMode: State<Boolean>,
    private val store: ProjectStore,
    private val appMode: MutableState<AppMode>,
    private val selectedTab: MutableState<NavTab>,
    private val showExpertConfirm: MutableState<Boolean>,
    private val themeMode: MutableState<String>,
    private val showWelcome: MutableState<Boolean>,
) {
    @Composable
    fun MenuScope.invoke() {
        val isExpert  = expertMode.value
        // Outside producer mode, tabs appear in NavTab declaration order, which also decides their
        // shortcuts.
        val viewTabs  = if (appMode.value == AppMode.PRODUCER)
            listOf(NavTab.SCREEN_EDITOR, NavTab.SUMMARY)
        else
            NavTab.entries.toList()

        val viewShortcutKeys = listOf(Key.One, Key.Two, Key.Three, Key.Four)
        // Shortcuts go by position, so only the first four tabs get one, and getOrNull leaves a
        // fifth or later tab without a shortcut rather than throwing.
        viewTabs.forEachIndexed { i, tab ->
            Item(
                text           = tab.label,
                enabled        = !showWelcome.value,
                shortcut       = viewShortcutKeys.getOrNull(i)?.let { hotkey(it) },
                onClick        = remember(tab) { { selectedTab.value = tab } },
            )
        }

        if (appMode.value == AppMode.ENGINEER) {
            Separator()
            Item(
                text           = if (isExpert) "Disable Expert Mode" else "Enable Expert Mode",
                shortcut       = hotkey(Key.E, true),
                onClick        = remember(expertMode, store) { { toggleExpertMode(store, expertMode, showExpertConfirm) } },
            )
        }

        Separator()
        // Only "dark" gets the checkmark, and a click alternates between "dark" and "system", so
        // any other stored value such as "light" becomes "dark".
        Item(
            text    = if (themeMode.value == "dark") "✓ Force Dark Mode" else "Force Dark Mode",
            onClick = remember {
                {
                    // Flip first, so the stored preference receives the new value rather than the
                    // old one. The theme reads "themeMode", so that is the key written.
                    themeMode.value = if (themeMode.value == "dark") "system" else "dark"
                    appPrefs.put("themeMode", themeMode.value)
                }
            },
        )
    }
}
