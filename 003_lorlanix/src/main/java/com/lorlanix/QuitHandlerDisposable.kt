/*
 * Compose effect cleanup that removes the desktop quit handler when disposed.
 */
package com.lorlanix

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

import java.awt.Desktop

private class QuitHandlerDisposable(
    private val scope: DisposableEffectScope
) : DisposableEffectResult {
    override fun dispose() {
        // runCatching swallows the exception thrown where the desktop API or quit handling is
        // unsupported.
        runCatching { Desktop.getDesktop().setQuitHandler(null) }
    }
}
