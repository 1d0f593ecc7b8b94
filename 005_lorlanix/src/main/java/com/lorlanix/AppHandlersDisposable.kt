/*
 * Clears the desktop Preferences and About handlers when its Compose effect is disposed; each is
 * cleared in its own runCatching, so one failure does not skip the other.
 */
package com.lorlanix

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import java.awt.Desktop

internal class AppHandlersDisposable(private val scope: DisposableEffectScope) : DisposableEffectResult {
	override fun dispose() {
		runCatching { Desktop.getDesktop().setPreferencesHandler(null) }
		runCatching { Desktop.getDesktop().setAboutHandler(null) }
	}
}
