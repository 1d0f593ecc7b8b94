/*
 * Runs a summary PDF export, either a single PDF or one per breakout, under a progress label, and
 * turns ordinary failures into a user-facing error message instead of throwing.
 */
package com.lorlanix.ui.summary

import com.lorlanix.models.ProjectStore
import com.lorlanix.ui.exports.SummaryPdfExportRequest
import com.lorlanix.ui.exports.exportSummaryPdf
import com.lorlanix.ui.exports.exportSummaryPdfBreakouts
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun exportSummaryPdfRequest(
    request: SummaryPdfExportRequest,
    store: ProjectStore,
    onGeneratingLabelChange: (String?) -> Unit,
    setExportError: (String) -> Unit
) {
    onGeneratingLabelChange("Generating PDF(s)…")
    try {
        when (request) {
            is SummaryPdfExportRequest.Single ->
                exportSummaryPdf(store, gearListByScreen = request.gearListByScreen)
            is SummaryPdfExportRequest.Breakouts -> {
                // The returned names are listed in the error message; an empty list reports
                // nothing.
                val failedNames = exportSummaryPdfBreakouts(
                    store,
                    request.breakouts,
                    request.assignments
                )
                if (failedNames.isNotEmpty()) {
                    setExportError(
                        "Could not generate a PDF for: ${failedNames.joinToString(", ")}. " +
                            "The other breakout PDFs were generated successfully."
                    )
                }
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so that coroutine cancellation still propagates and is not reported as an
        // export failure.
        throw e
    } catch (e: Exception) {
        // Falls back to the exception's class name when the exception carries no message.
        setExportError(
            "PDF export failed: ${e.message ?: e::class.simpleName}"
        )
    } finally {
        onGeneratingLabelChange(null)
    }
}
