package com.lorlanix.ui.inventory

/** The rules dialog's three tabs. */
internal enum class RulesTab(val label: String) {
    /**
     * Declaration order sets ordinals, so reordering changes each tab's ordinal.
     */
    NEEDS("LorlaNix needs"),
    ITEMS("Your items"),
    FOLDER("Folder & phone"),
}
