/*
 * Builds the View menu inside a desktop MenuScope from shared state holders for mode, selected
 * tab, welcome screen and expert confirmation. It adds one item per tab visible in the current
 * mode, then a mode-switch item, and in Engineer mode an expert toggle. Clicks write back into
 * those holders and save the chosen mode through appPrefs.
 */
package com.lorlanix

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.window.MenuScope
import com.lorlanix.models.PowerStandard
import com.lorlanix.models.ProjectStore
import com.lorlanix.ui.nav.AppMode
import com.lorlanix.ui.nav.NavTab
import kotlin.collections.getOrNull
import kotlin.collections.listOf
import kotlin.collections.toList

// Compose lambdas of Main.kt: the View and Live menu entries and state readers.
object `ComposableSingletons$MainKt` {
    @Composable
    fun MenuScope.modeMenuItems(
        expertMode: State<Boolean>,
        store: ProjectStore,
        appMode: MutableState<AppMode>,
        showWelcome: MutableState<Boolean>,
        selectedTab: MutableState<NavTab>,
        showExpertConfirm: MutableState<Boolean>) {
        // Only four shortcut keys exist, so getOrNull gives null for the tab at index four or
        // later, and that tab gets an item with no shortcut.
        val tabShortcutKeys = listOf(Key.One, Key.Two, Key.Three, Key.Four)

        // Producer mode only shows the Screen Editor and Summary tabs;
        // Engineer mode shows every tab. The shortcuts 1..4 follow the
        // visible list.
        val viewMenuTabs = if (appMode.value == AppMode.PRODUCER) {
            listOf(NavTab.SCREEN_EDITOR, NavTab.SUMMARY)
        } else {
            NavTab.entries.toList()
        }
        viewMenuTabs.forEachIndexed { idx, tab ->
            val shortcut = tabShortcutKeys.getOrNull(idx)
            if (shortcut != null) {
                val shortcutUi = hotkey(shortcut)
                // Every tab item stays disabled while the welcome screen is showing.
                Item(tab.label, enabled = !showWelcome.value,
                    shortcut = shortcutUi,
                    onClick = remember(tab.ordinal) { { selectTabShortcut(tab, selectedTab) } })
            } else {
                Item(tab.label, enabled = !showWelcome.value,
                    onClick = remember(tab.ordinal) { { selectTabItem(tab, selectedTab) } })
            }
        }
        Separator()
        val modeLabel = if (appMode.value == AppMode.PRODUCER)
            "Switch to Engineer Mode" else "Switch to Producer(AC) Mode"
        Item(modeLabel, enabled = !showWelcome.value,
            onClick = remember {
                {
                    // Toggle between Producer and Engineer.
                    appMode.value = if (appMode.value == AppMode.PRODUCER) AppMode.ENGINEER else AppMode.PRODUCER
                    // The mode is saved by its enum name under the "appMode" key.
                    appPrefs.put("appMode", appMode.value.name)
                    // Entering Producer mode from a tab it hides lands on
                    // the Screen Editor.
                    val producerTabs = listOf(NavTab.SCREEN_EDITOR, NavTab.SUMMARY)
                    // For example, switching from Engineer to Producer while on a tab outside the
                    // two visible ones selects SCREEN_EDITOR. Switching to Engineer never changes
                    // the selected tab.
                    if (appMode.value == AppMode.PRODUCER && selectedTab.value !in producerTabs)
                        selectedTab.value = NavTab.SCREEN_EDITOR
                }
            })
        // Expert toggle, Engineer mode only.
        if (appMode.value == AppMode.ENGINEER) {
            Separator()
            val expertLabel = if (expertMode.value) "Disable Expert Mode" else "Enable Expert Mode"
            // This item sets no enabled flag, unlike the items above, so it stays usable while the
            // welcome screen is showing.
            Item(expertLabel, shortcut = hotkey(Key.E, true),
                onClick = remember(expertMode, store) { { toggleExpertConfirm(store, expertMode, showExpertConfirm) } })
        }
    }

    /**
     * Reading value during composition makes the caller recompose when the setting changes.
     */
    private fun useMetricOf(useMetric: State<Boolean>): Boolean = useMetric.value

    private fun powerStdOf(powerStd: State<PowerStandard>): PowerStandard = powerStd.value

}
