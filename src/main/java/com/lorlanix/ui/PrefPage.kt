package com.lorlanix.ui

/** The pages of the preferences dialog. */
enum class PrefPage(val title: String, val blurb: String) {
    /**
     * Each blurb lists the settings its page holds.
     */
    SCREEN_DEFAULTS("Screen Defaults", "New screens, power, panel numbering"),
    APPEARANCE("Appearance", "Theme"),
    PROJECT("Project Settings", "Updates, version numbers"),
}
