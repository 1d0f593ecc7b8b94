package com.lorlanix.ui.tour

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Rect

/** Shared store of on-screen frames, keyed by anchor ID, used by the tour. */
object TourFrameStore {
    /**
     * Snapshot state map, so composables reading a frame recompose when it changes.
     */
    val frames = mutableStateMapOf<String, Rect>()

    /** The same frames unclipped: where an anchor lies even while scrolled out of view. */
    val areas = mutableMapOf<String, Rect>()
}
