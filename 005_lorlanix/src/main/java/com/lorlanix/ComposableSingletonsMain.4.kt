/*
 * Opens the Live Monitor as a separate window while showLiveMonitor is true, backed by a
 * LiveMonitorStore seeded from the shared store, whose callbacks write its changes back. Closing
 * the window clears the flag, which removes this branch from composition, cancels its effects and
 * runs the disposal that stops mouse polling.
 */
package com.lorlanix

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState

internal object ComposableSingletonsMain {

    // Application Scope function
    @Composable
    fun ApplicationScope.`function`() {
        // ── Live Monitor (separate window) ────────────────────────
        if (showLiveMonitor.value) {
            // remember keeps one monitor store while the branch stays composed, so the initial
            // values are read only when it is created or the window reopens.
            val lmStore = remember {
                com.lorlanix.livemonitor.LiveMonitorStore(
                    initialIps    = store.liveMonitorIps.value,
                    initialStacks = store.liveMonitorStacks.value,
                    initialLog    = store.liveMonitorLog.value,
                    onIpsChanged    = { ips    -> store.updateLiveMonitorIps(ips)       },
                    onStacksChanged = { stacks -> store.updateLiveMonitorStacks(stacks) },
                    onLogChanged    = { log    -> store.updateLiveMonitorLog(log)       },
                )
            }
            // Disposal runs when showLiveMonitor turns false, so polling stops once the window
            // closes.
            androidx.compose.runtime.DisposableEffect(Unit) {
                onDispose { lmStore.stopCtrlMousePolling() }
            }
            // Auto-scan once on first open so users don't have to click "Scan" manually.
            androidx.compose.runtime.LaunchedEffect(lmStore) {
                // The flag sits on the outer store, so it survives closing and reopening and the
                // automatic scan happens only once.
                if (!store.hasAutoScannedLiveMonitor) {
                    store.hasAutoScannedLiveMonitor = true
                    lmStore.scan()
                }
            }
            // Forward IP list changes to the monitor store.
            androidx.compose.runtime.LaunchedEffect(lmStore) {
                // collect never returns by itself; it ends only when this effect is cancelled as
                // the branch leaves composition.
                store.liveMonitorIps.collect { ips -> lmStore.updateIps(ips) }
            }
            val lmWindowState = rememberWindowState(
                position = WindowPosition(Alignment.Center),
                size = DpSize(1100.dp, 760.dp)
            )
            Window(
                onCloseRequest = { showLiveMonitor.value = false },
                state = lmWindowState,
                title = "LorlaNix — Live Monitor"
            ) {
                val lmDarkIcon = rememberLorlaNixIcon(mode = themeMode.value)
                // The icon is reassigned on every recomposition, so it follows themeMode changes.
                window.iconImage = lmDarkIcon
                LorlaNixAppTheme(darkTheme = resolveIsDark(themeMode.value)) {
                    LiveMonitorScreen(store = lmStore)
                }
            }
        }
    }
}
