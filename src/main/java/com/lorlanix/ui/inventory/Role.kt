package com.lorlanix.ui.inventory

/** How an item takes part in the rules. */
internal enum class Role(val label: String) {
    /**
     * A when expression over Role must handle all three constants.
     */
    FILLS("Fills a LorlaNix need"),
    OWN("Has its own rule"),
    LISTED("Listed only"),
}
