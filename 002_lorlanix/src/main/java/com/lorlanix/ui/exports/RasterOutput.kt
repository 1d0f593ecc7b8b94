package com.lorlanix.ui.exports

import com.lorlanix.models.Frequency

/**
 * A raster output, optionally split into a grid of columns and rows.
 */
private data class RasterOutput(
    val label: String,
    val width: Int,
    val height: Int,
    val frequency: Frequency,
    val groupCols: Int = 1,
    val groupRows: Int = 1,
    val colWidths: List<Int> = emptyList(),
    val rowHeights: List<Int> = emptyList(),
    val isProcessorSplit: Boolean = false,
) {
    val frameRate: Double get() = frequency.hzValue
    val hzLabel: String get() = frequency.hzLabel
    val splitCount: Int get() = groupCols * groupRows
    /**
     * The default 1x1 grid counts as unsplit.
     */
    val isSplit: Boolean get() = splitCount > 1
    val groupLayout: String get() = "${groupCols}X${groupRows}"
    /** Bounding-box format width — max width across all columns. */
    val formatWidth: Int get() = if (colWidths.isNotEmpty()) colWidths.max() else width
    /** Bounding-box format height — max height across all rows. */
    val formatHeight: Int get() = if (rowHeights.isNotEmpty()) rowHeights.max() else height

    /** AOI width for one column — 0 means no AOI. */
    fun aoiWidth(col: Int): Int {
        // An index past colWidths, or an empty list, yields 0.
        val w = colWidths.getOrNull(col) ?: return 0
        // Only columns narrower than the widest get an AOI; colWidths [1920, 1280] give 0 and
        // 1280.
        return if (w < formatWidth) w else 0
    }

    /** AOI height for one row — 0 means no AOI. */
    fun aoiHeight(row: Int): Int {
        val h = rowHeights.getOrNull(row) ?: return 0
        // Same rule as aoiWidth, measured against the tallest row.
        return if (h < formatHeight) h else 0
    }
}
