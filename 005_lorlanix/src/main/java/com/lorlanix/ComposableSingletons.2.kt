package com.lorlanix

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.window.MenuScope
import com.lorlanix.models.ProjectStore
import com.lorlanix.ui.nav.AppMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Export entries of the main window's menu. The engineer-only exports are shown only in engineer mode,
// and every entry is disabled while the welcome screen is open.
@Composable
internal fun MenuScope.exportMenuItems(store: ProjectStore, scope: CoroutineScope, appMode: MutableState<AppMode>, showWelcome: MutableState<Boolean>, showBundleOptions: MutableState<Boolean>) {
    if (appMode.value == AppMode.ENGINEER) {
    }
    Item("Export Summary PDF", enabled = !showWelcome.value, shortcut = hotkey(Key.P), onClick = remember(scope, store) {{ scope.launch {
            summaryPdfExport(store)
        }
    } })
    // Remembered with no keys, so this lambda keeps the first showBundleOptions it captured. It
    // only opens the bundle options rather than exporting; it shares Key.P with the PDF entry,
    // told apart by the second hotkey argument.
    Item("Export Media Bundle", enabled = !showWelcome.value, shortcut = hotkey(Key.P, true), onClick = remember {{ showBundleOptions.value = true } })
}
