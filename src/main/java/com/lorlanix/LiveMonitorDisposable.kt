/*
 * Disposes the live monitor store when its Compose effect leaves composition.
 */
package com.lorlanix

import androidx.compose.runtime.DisposableEffectResult
import com.lorlanix.livemonitor.LiveMonitorStore

internal class LiveMonitorDisposable(private val lmStore: LiveMonitorStore) : DisposableEffectResult {
    override fun dispose() { lmStore.dispose() }
}
