package com.lorlanix

import com.lorlanix.ui.tour.TourManager

import kotlinx.coroutines.delay

/** Starts the default tour after a short delay. */
internal class TourStarter(private val tourManager: TourManager) {
    suspend operator fun invoke() {
        // Cancelling the caller during this 100 ms wait skips the tour start.
        delay(100)
        tourManager.start()
    }
}
