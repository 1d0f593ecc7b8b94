/*
 * Clears the desktop quit handler when its Compose effect is disposed, ignoring any exception the
 * platform throws.
 */
package com.lorlanix

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import java.awt.Desktop

internal class QuitHandlerDisposable(private val scope: DisposableEffectScope) : DisposableEffectResult {
    override fun dispose() {
        runCatching { Desktop.getDesktop().setQuitHandler(null) }
    }
}
