package com.lorlanix.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import com.lorlanix.ui.TourPopoverHost

// Report the popover closed to the tour host on dispose. Constructed inside
// the DisposableEffect effect lambda.
private class TourHostDisposer(
    private val tourHost: TourPopoverHost,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() = tourHost.reportShown(false)
}
