package com.lorlanix.ui.inventory

/** Filters for the "LorlaNix needs" tab. */
internal enum class NeedFilter(val label: String) {
    /**
     * ALL is declared first, giving it ordinal zero among these filters.
     */
    ALL("All"),
    UNMATCHED("Not matched"),
    MATCHED("Matched"),
    CHANGED("Changed"),
}
