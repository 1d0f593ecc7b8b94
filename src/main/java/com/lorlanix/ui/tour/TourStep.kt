package com.lorlanix.ui.tour

import com.lorlanix.ui.nav.NavTab

/**
 * A single step in the guided tour.
 */
data class TourStep(
    /** Anchor IDs to spotlight. */
    val anchorIds: List<String>,
    val title: String,
    val body: String,
    /** Navigate to this tab before the step is shown (null = stay on current tab). */
    val navTab: NavTab?,
    /** When non-null, the wiring sub-tab ("Signal"/"Power"/"Processing") to switch to before this step. */
    val wiringSubTab: String?,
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
     * Optional action ID attached to this step, e.g. "create_combine_demo_screens".
     */
    val action: String? = null,
    /**
     * Optional anchor of the view the action opens (e.g. "edit-tiles", "curve").
     */
    val actionAnchorId: String? = null,
    /**
     * Optional popover text attached to this step.
     */
    val popover: String? = null,
)
