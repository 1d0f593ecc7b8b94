package com.lorlanix.ui.screen

import androidx.compose.runtime.MutableState
import com.lorlanix.ui.TourPopoverHost

// Keep the curve popover open while a tour host is present; once it goes
// away, close the popover only if the tour was what opened it.
private fun curveSectionTourSync(
    tourHost: TourPopoverHost?, showPopup: MutableState<Boolean>, openedByTour: MutableState<Boolean>,
) {
    if (tourHost != null) {
        showPopup.value = true
        // Recorded so the else branch closes only a popover the tour opened.
        openedByTour.value = true
    } else if (openedByTour.value) {
        showPopup.value = false
        // Reset so a popover the user opens later isn't closed here.
        openedByTour.value = false
    }
}
