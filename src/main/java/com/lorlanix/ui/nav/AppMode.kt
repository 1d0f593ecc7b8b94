package com.lorlanix.ui.nav

/**
 * Who the app is set up for. Producer mode offers the Screen Editor and Summary only; Engineer
 * mode adds processing, wiring and gear planning. Stored in appPrefs under "appMode" by name.
 */
enum class AppMode(val label: String) {
    PRODUCER("Producer"),
    ENGINEER("Engineer");

    companion object {
        /** An unknown or empty name falls back to [ENGINEER]. */
        fun fromString(name: String?): AppMode = entries.firstOrNull { it.name == name } ?: ENGINEER
    }
}
