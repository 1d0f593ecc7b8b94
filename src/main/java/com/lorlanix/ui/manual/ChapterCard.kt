/*
 * Data class holding a title, a block index and String–Int pairs.
 */
package com.lorlanix.ui.manual

internal data class ChapterCard(val title: String, val blockIndex: Int, val topics: List<Pair<String, Int>>)
