package com.lorlanix

import com.lorlanix.models.ProjectStore
import com.lorlanix.ui.tour.TourManager
import com.lorlanix.ui.tour.makeProducerTourSteps

import kotlinx.coroutines.delay

/** Prepares the producer tour screens and starts the producer workflow tour after a short delay. */
internal class ProducerTourStarter(
    private val store:       ProjectStore,
    private val tourManager: TourManager,
) {
    suspend operator fun invoke() {
        // Cancelling the caller during this 100 ms wait skips both the screen setup and the tour
        // start.
        delay(100)
        setupProducerTourScreens(store)
        tourManager.start(makeProducerTourSteps())
    }
}
