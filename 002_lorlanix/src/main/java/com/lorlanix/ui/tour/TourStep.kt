package com.lorlanix.ui.tour

import com.lorlanix.ui.nav.NavTab

/**
 * A single step in the guided tour.
 */
internal data class TourStep(
    /** Anchor IDs to spotlight. */
    val anchorIDs: List<String>,
    val title: String,
    val body: String,
    /** Navigate to this tab before the step is shown (null = stay on current tab). */
    val navigateTab: NavTab?,
    /** When non-null, the wiring mode to switch to before this step. */
    val navigateWiringMode: String?,
    /**
     * When non-null, the panel to scroll before showing the step.  null = no scroll.
     */
    val scrollTarget: String?,
    /**
     * When true, the step advances when the anchor's name changes.
     */
    val advanceOnNameChange: Boolean,
    /**
     * Where to place the callout relative to the spotlight hole.
     */
    val calloutPosition: CalloutPosition,
    /**
     * Optional action ID attached to this step.
     */
    val actionID: String? = null,
    /**
     * Optional popover text attached to this step.
     */
    val popover: String? = null,
)
