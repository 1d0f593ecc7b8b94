/*
 * Disposes the given live monitor store when the owning disposable effect is disposed.
 */
package com.lorlanix

import androidx.compose.runtime.DisposableEffectResult
import com.lorlanix.livemonitor.LiveMonitorStore

private class DisposeLiveMonitor(
    private val lmStore: LiveMonitorStore,
) : DisposableEffectResult {
    override fun dispose() = lmStore.dispose()
}
