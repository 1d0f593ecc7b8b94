/*
 * Sets the tour prompt flag after a 600 ms pause when the welcome screen is off and onboarding is
 * unfinished; both are checked before the pause.
 */
package com.lorlanix

import androidx.compose.runtime.MutableState
import com.lorlanix.ui.tour.TourManager
import kotlinx.coroutines.delay

private suspend fun checkTourPrompt(
    tourManager: TourManager,
    showWelcome: MutableState<Boolean>,
    showTourPrompt: MutableState<Boolean>,
) {
    if (!showWelcome.value && !tourManager.hasCompletedOnboarding) {
        delay(600)
        showTourPrompt.value = true
    }
}
