package com.lorlanix.ui.inventory

/** Filters for the "Your items" tab. */
internal enum class ItemFilter(val label: String) {
    /**
     * ALL is declared first, so it has ordinal zero.
     */
    ALL("All"),
    RULED("With a rule"),
    FILLS("Fills a need"),
    KITS("Kits"),
    NONE("No rule"),
}
