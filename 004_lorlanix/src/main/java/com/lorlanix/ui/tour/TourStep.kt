package com.lorlanix.ui.tour

import com.lorlanix.ui.nav.NavTab

/**
 * One tour page. In both shown tour lists, every step with an empty anchorIDs list uses CENTER
 * placement. Only actionID has a default.
 */
data class TourStep(
    val anchorIDs: List<String>,
    val title: String,
    val body: String,
    /** If non-null, the tab to show when this step becomes active. */
    val navigateTab: NavTab?,
    /** If non-null, the wiring view mode ("Signal"/"Power") to show for this step. */
    val navigateWiringMode: String?,
    /** If non-null, the ID of the element to scroll into view for this step. */
    val scrollTarget: String?,
    /** Whether this step advances when the name is changed. */
    val advanceOnNameChange: Boolean,
    /** Where the callout is placed relative to its anchors. */
    val calloutPosition: CalloutPosition,
    /** Optional action ID for this step, e.g. "create_combine_demo_screens". */
    val actionID: String? = null,
)
