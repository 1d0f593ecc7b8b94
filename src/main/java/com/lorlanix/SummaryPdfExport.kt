/*
 * Runs the summary PDF export for the given store.
 */
package com.lorlanix

import com.lorlanix.models.ProjectStore
import com.lorlanix.ui.exports.exportSummaryPdf

internal suspend fun runSummaryPdfExport(store: ProjectStore) = exportSummaryPdf(store)
