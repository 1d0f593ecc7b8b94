/*
 * Waits 100 ms, sets up the producer tour screens in the store, then starts the tour with the
 * producer steps.
 */
package com.lorlanix

import com.lorlanix.ui.tour.makeProducerTourSteps
import kotlinx.coroutines.delay

internal suspend fun startProducerTour(
    store: com.lorlanix.models.ProjectStore,
    tourManager: com.lorlanix.ui.tour.TourManager,
) {
    delay(100)
    setupProducerTourScreens(store)
    tourManager.start(makeProducerTourSteps())
}
