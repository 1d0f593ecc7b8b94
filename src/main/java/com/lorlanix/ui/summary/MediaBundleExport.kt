/*
 * Runs the media bundle export with a progress label that is set before the export starts and
 * cleared once it ends.
 */
package com.lorlanix.ui.summary

import com.lorlanix.models.ProjectStore
import com.lorlanix.ui.exports.ContentLayoutExportMode
import com.lorlanix.ui.exports.exportMediaBundle

internal suspend fun generateMediaBundleExport(
    store: ProjectStore,
    includeBreakoutGapNote: Boolean,
    mode: ContentLayoutExportMode,
    onGeneratingLabelChange: (String?) -> Unit
) {
    onGeneratingLabelChange("Generating Media Bundle…")
    try {
        exportMediaBundle(store, includeBreakoutGapNote, mode)
    } finally {
        // Sits in finally, so the label is cleared even when the export throws or is cancelled.
        onGeneratingLabelChange(null)
    }
}
