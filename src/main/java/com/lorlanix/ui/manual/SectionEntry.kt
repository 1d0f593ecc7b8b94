package com.lorlanix.ui.manual

/** A section of the manual: its title, the index of its block and its heading level. */
internal data class SectionEntry(val title: String, val blockIndex: Int, val level: Int)
