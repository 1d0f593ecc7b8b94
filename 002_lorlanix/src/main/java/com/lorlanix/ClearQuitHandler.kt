/*
 * Clears the desktop quit handler when the owning disposable effect is disposed, discarding any
 * exception the desktop call throws.
 */
package com.lorlanix

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import java.awt.Desktop

private class ClearQuitHandler(
    private val scope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        scope.runCatching { Desktop.getDesktop().setQuitHandler(null) }
    }
}
