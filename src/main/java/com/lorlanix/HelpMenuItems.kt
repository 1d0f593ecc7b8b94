package com.lorlanix

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.window.MenuScope
import androidx.compose.ui.window.WindowState
import com.lorlanix.models.ProjectStore
import com.lorlanix.ui.nav.AppMode
import com.lorlanix.ui.tour.TourManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// "Help" — open the manual, start the app tour, send feedback and show
// the Terms of Service and Privacy Policy dialogs.
internal class HelpMenuItems(
    private val tourManager: TourManager,
    private val store: ProjectStore,
    private val scope: CoroutineScope,
    private val showManual: MutableState<Boolean>,
    private val appMode: MutableState<AppMode>,
    private val showFeedback: MutableState<Boolean>,
    private val showTOS: MutableState<Boolean>,
    private val showPrivacy: MutableState<Boolean>,
    private val windowState: WindowState,
    private val currentFilePath: MutableState<String?>,
    private val showWelcome: MutableState<Boolean>,
) {
    /**
     * Each item only sets a flag or launches coroutines.
     */
    @Composable
    operator fun invoke(menu: MenuScope) {
        menu.Item(
            "User Manual",
            shortcut = hotkey(Key.Slash),
            onClick = { showManual.value = true },
        )
        menu.Separator()
        // Any running tour is ended and the store reset before either tour launches, so a new tour
        // does not start on top of an old one.
        menu.Item(
            "Start App Tour…",
            onClick = {
                // End any running tour and start from a new project, as File > New Project does.
                if (tourManager.isActive) tourManager.end()
                onNewProject(store, windowState, currentFilePath, showWelcome)
                scope.launch(Dispatchers.IO) { store.mergeGlobalLogos(loadGlobalLogos()) }
                // Start the tour that matches the current mode.
                if (appMode.value == AppMode.PRODUCER) {
                    // This coroutine is launched separately from the logo merge on the scope's own
                    // dispatcher, so the tour may begin before that IO work finishes.
                    scope.launch { startProducerTour(store, tourManager) }
                } else {
                    scope.launch { startTourAfterDelay(tourManager) }
                }
            },
        )
        menu.Separator()
        menu.Item("Send Feedback…", onClick = { showFeedback.value = true })
        menu.Separator()
        menu.Item("Terms of Service", onClick = { showTOS.value = true })
        menu.Item("Privacy Policy", onClick = { showPrivacy.value = true })
    }
}
