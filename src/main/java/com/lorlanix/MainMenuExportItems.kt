package com.lorlanix

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.MenuScope
import com.lorlanix.models.ProjectStore
import com.lorlanix.ui.nav.AppMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Export menu items. Engineer-only items are gated by [appMode].
 */
internal class MainMenuExportItems(
    private val store: ProjectStore,
    private val scope: CoroutineScope,
    private val appMode: MutableState<AppMode>,
) {
    /**
     * Reading appMode.value during composition makes a mode change recompose the menu, adding or
     * dropping the engineer items.
     */
    @Composable
    operator fun invoke(menu: MenuScope) {
        // Engineer-only exports
        if (appMode.value == AppMode.ENGINEER) {
            menu.Item("Export Gear List CSV…") {
                // Empty walls and projector walls are left out of the gear list; if none remain,
                // the click does nothing.
                val walls = store.walls.value.filter { !it.isEmpty && !it.isProjector }
                // This export runs on the IO dispatcher, unlike the other exports, which use the
                // scope's own dispatcher.
                if (walls.isNotEmpty()) scope.launch(Dispatchers.IO) { saveGearCsvAction(walls, store) }
            }
        }
    }
}
