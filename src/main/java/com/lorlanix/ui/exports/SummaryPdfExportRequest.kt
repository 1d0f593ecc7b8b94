package com.lorlanix.ui.exports

import com.lorlanix.models.SummaryBreakout

import java.util.UUID

/**
 * Describes how a summary PDF should be laid out.
 */
sealed class SummaryPdfExportRequest {
    /** A single summary, optionally with a per-screen gear list. */
    data class Single(
        val gearListByScreen: Boolean,
    ) : SummaryPdfExportRequest()

    /** Breakout-driven PDF(s). */
    data class Breakouts(
        val breakouts: List<SummaryBreakout>,
        val assignments: Map<UUID, UUID>,
    ) : SummaryPdfExportRequest()
}
