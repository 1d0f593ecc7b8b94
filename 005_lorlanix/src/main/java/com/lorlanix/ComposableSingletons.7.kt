/*
 * Renders the main window's content. A theme mode string is read from shared mutable state and
 * turned into a dark-mode flag by forceDarkFor, and that flag wraps lorlaNixContent.
 * lorlaNixContent receives the project store and the colour-lab visibility state.
 */
package com.lorlanix

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.lorlanix.livemonitor.LiveMonitorScreen
import com.lorlanix.livemonitor.LiveMonitorStore
import com.lorlanix.models.ProjectStore
import com.lorlanix.ui.LorlaNixTheme
import com.lorlanix.ui.forceDarkFor
import java.awt.KeyboardFocusManager
import java.awt.Window
import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal object ComposableSingletons {

    @Composable
    private fun FrameWindowScope.mainWindowContent(
        themeModeDelegate: MutableState<String>,
        store: ProjectStore,
        showColorLabDelegate: MutableState<Boolean>,
    ) {
        val themeMode = readThemeMode(themeModeDelegate)
        LorlaNixTheme(forceDarkFor(themeMode)) {
            // The colour-lab state is passed as the MutableState itself rather than its current
            // value, so lorlaNixContent can both read it and change it.
            lorlaNixContent(
                store = store,
                showColorLabDelegate = showColorLabDelegate,
            )
        }
    }

}
