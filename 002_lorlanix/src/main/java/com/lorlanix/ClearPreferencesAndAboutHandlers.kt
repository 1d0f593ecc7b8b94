/*
 * Clears the desktop Preferences and About handlers when the owning disposable effect is disposed.
 */
package com.lorlanix

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import java.awt.Desktop

private class ClearPreferencesAndAboutHandlers(
    private val scope: DisposableEffectScope,
) : DisposableEffectResult {
    override fun dispose() {
        // Separate runCatching calls, so a failure here still lets the About reset run.
        scope.runCatching { Desktop.getDesktop().setPreferencesHandler(null) }
        scope.runCatching { Desktop.getDesktop().setAboutHandler(null) }
    }
}
