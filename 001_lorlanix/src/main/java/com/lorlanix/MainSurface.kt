/*
 * Fills the window with a Material3 surface in the theme's background and onBackground colors,
 * then hands every piece of window state to MainWindowContent unchanged. It acts purely as a
 * pass-through: the MutableState holders are created by the caller and shared, so writes made
 * inside the content, such as opening dialogs, switching tabs or recording the file path, are seen
 * by the caller and by any other composable holding the same states.
 */
package com.lorlanix

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowState
import com.lorlanix.models.ProjectStore
import com.lorlanix.ui.nav.AppMode
import com.lorlanix.ui.nav.NavTab
import com.lorlanix.ui.tour.TourManager
import kotlinx.coroutines.CoroutineScope

/**
 * Takes no decisions of its own; each parameter is forwarded under the same name, so adding a
 * piece of state means adding it here, in the call below and in MainWindowContent.
 */
@Composable
private fun MainSurface(
    scope: CoroutineScope,
    store: ProjectStore,
    tourManager: TourManager,
    application: ApplicationScope,
    windowState: WindowState,
    fileLoadError: MutableState<String?>,
    showTourPrompt: MutableState<Boolean>,
    appMode: MutableState<AppMode>,
    showManual: MutableState<Boolean>,
    showAbout: MutableState<Boolean>,
    showLivePremierPush: MutableState<Boolean>,
    showBundleOptions: MutableState<Boolean>,
    showFeedback: MutableState<Boolean>,
    showTOS: MutableState<Boolean>,
    showPrivacy: MutableState<Boolean>,
    showProducts: MutableState<Boolean>,
    showExpertConfirm: MutableState<Boolean>,
    pendingInventorySwitch: MutableState<String?>,
    showCloseConfirm: MutableState<Boolean>,
    currentFilePath: MutableState<String?>,
    showWelcome: MutableState<Boolean>,
    selectedTab: MutableState<NavTab>,
    wiringSignalTab: MutableState<Boolean>,
    wiringSelectedWallId: MutableState<String?>,
    availableUpdate: MutableState<AppUpdateChecker.UpdateInfo?>,
    updateBannerDismissed: MutableState<Boolean>,
) {
    // Surface supplies the content color, so text and icons inside default to onBackground without
    // each child setting it.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) {
        // Named arguments keep the long run of same-typed Boolean and String states from being
        // swapped by position.
        MainWindowContent(
            scope = scope,
            store = store,
            tourManager = tourManager,
            application = application,
            windowState = windowState,
            fileLoadError = fileLoadError,
            showTourPrompt = showTourPrompt,
            appMode = appMode,
            showManual = showManual,
            showAbout = showAbout,
            showLivePremierPush = showLivePremierPush,
            showBundleOptions = showBundleOptions,
            showFeedback = showFeedback,
            showTOS = showTOS,
            showPrivacy = showPrivacy,
            showProducts = showProducts,
            showExpertConfirm = showExpertConfirm,
            pendingInventorySwitch = pendingInventorySwitch,
            showCloseConfirm = showCloseConfirm,
            currentFilePath = currentFilePath,
            showWelcome = showWelcome,
            selectedTab = selectedTab,
            wiringSignalTab = wiringSignalTab,
            wiringSelectedWallId = wiringSelectedWallId,
            availableUpdate = availableUpdate,
            updateBannerDismissed = updateBannerDismissed,
        )
    }
}
