package com.lorlanix

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.window.MenuScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.lorlanix.livemonitor.LiveMonitorStore
import com.lorlanix.models.ClientInventory
import com.lorlanix.models.ProjectStore
import com.lorlanix.persistence.GlobalLogoStore
import com.lorlanix.ui.nav.NavTab
import java.awt.Desktop
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private fun updateLiveMonitorLog(store: ProjectStore, it: List<String>): Unit {
    store.liveMonitorLog = it
}

private fun DisposableEffectScope.liveMonitorEffect(lmStore: LiveMonitorStore): DisposableEffectResult {
    // Polling runs only while this effect is in composition.
    lmStore.startPolling()
    return onDispose {
        lmStore.stopPolling()
    }
}

private fun DisposableEffectScope.appHandlersEffect(
    showPreferences: MutableState<Boolean>,
    showAbout: MutableState<Boolean>,
): DisposableEffectResult {
    if (Desktop.isDesktopSupported()) {
        val desktop = Desktop.getDesktop()
        // Register the system Preferences and About handlers where supported; failures are ignored.
        runCatching {
            if (desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
                desktop.setPreferencesHandler {
                    SwingUtilities.invokeLater { setShowPreferences(showPreferences, true) }
                }
            }
        }
        // Each action is checked and guarded separately so a failure registering Preferences does
        // not stop About.
        runCatching {
            if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
                desktop.setAboutHandler {
                    SwingUtilities.invokeLater { setShowAbout(showAbout, true) }
                }
            }
        }
    }
    return onDispose {
        if (Desktop.isDesktopSupported()) {
            val desktop = Desktop.getDesktop()
            // Empty handlers replace ours on dispose so menu picks no longer set state that is
            // gone.
            runCatching { desktop.setPreferencesHandler { } }
            runCatching { desktop.setAboutHandler { } }
        }
    }
}

private fun readCanUndo(canUndo: State<Boolean>): Boolean = canUndo.value

private fun readInventories(inventories: State<List<ClientInventory>>): List<ClientInventory> = inventories.value

internal fun readActiveClientId(activeClientID: State<String?>): String? = activeClientID.value

private fun selectTabFromNav(tab: NavTab, selectedTab: MutableState<NavTab>) = selectTab(selectedTab, tab)

private fun selectTabFromToolbar(tab: NavTab, selectedTab: MutableState<NavTab>) = selectTab(selectedTab, tab)

@Composable
private fun MenuScope.menuPreferencesAndAbout(
    showPreferences: MutableState<Boolean>,
    showAbout: MutableState<Boolean>,
) {
    Item("Preferences…", shortcut = hotkey(Key.Comma), onClick = { setShowPreferences(showPreferences, true) })
    Separator()
    Item("About LorlaNix", onClick = { setShowAbout(showAbout, true) })
}
