package com.lorlanix.ui

import androidx.compose.runtime.compositionLocalOf

/**
 * A tour step that points at a popover (such as the curve card) hosts it: the view opens the
 * popover while a host is present and reports whether it is shown.
 */
interface TourPopoverHost {
    fun reportShown(shown: Boolean)
}

/** The host of the running tour step, or null when no step asks for a popover. */
val LocalTourPopoverHost = compositionLocalOf<TourPopoverHost?> { null }
