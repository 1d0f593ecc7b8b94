package com.lorlanix.ui.nav

/** The main window's tabs, in the order the tab bar and the View menu (⌘1–⌘4) show them. */
enum class NavTab(val label: String) {
    SCREEN_EDITOR("Screen Editor"),
    WIRING("Wiring"),
    SUMMARY("Summary"),
    GEAR_LIST("Gear List"),
}
