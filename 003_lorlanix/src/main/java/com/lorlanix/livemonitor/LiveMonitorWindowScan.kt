package com.lorlanix.livemonitor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

/** Starts a processor scan when the monitor screen is first composed. */
@Composable
internal fun ScanOnLaunch(store: LiveMonitorStore) {
    // The Unit key runs the scan once on entry, not on recomposition.
    LaunchedEffect(Unit) {
        store.scan()
    }
}
