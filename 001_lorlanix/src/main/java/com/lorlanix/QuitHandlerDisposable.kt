/*
 * Clears the desktop quit handler when its disposable effect ends; runCatching swallows failures
 * where the platform lacks support.
 */
package com.lorlanix

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import java.awt.Desktop

class QuitHandlerDisposable(private val scope: DisposableEffectScope) : DisposableEffectResult {
    override fun dispose() {
        runCatching { Desktop.getDesktop().setQuitHandler(null) }
    }
}
