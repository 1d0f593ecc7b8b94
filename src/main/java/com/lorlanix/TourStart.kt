/*
 * Waits 100 ms, then calls start on the tour manager without steps.
 */
package com.lorlanix

import kotlinx.coroutines.delay

internal suspend fun startTourAfterDelay(tourManager: com.lorlanix.ui.tour.TourManager) {
    delay(100)
    tourManager.start()
}
