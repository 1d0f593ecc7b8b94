package com.lorlanix.ui.summary

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.SummaryBreakout
import com.lorlanix.ui.exports.MediaBundleOptionsDialog
import com.lorlanix.ui.exports.SummaryBreakoutEditor
import com.lorlanix.ui.exports.SummaryPdfExportRequest
import com.lorlanix.ui.exports.exportSummaryHTML
import com.lorlanix.ui.tour.tourAnchor
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The Summary tab's document exports: the summary PDF (with the gear list per screen or for the
 * whole project), the HTML summary, the media bundle, and one PDF per breakout. A label shows
 * while an export runs; a failure is shown until dismissed.
 */
@Composable
internal fun SummaryExports(store: ProjectStore, scope: CoroutineScope, walls: List<ScreenWall>) {
    val gearListByScreen = remember { mutableStateOf(false) }
    val generatingLabel = remember { mutableStateOf<String?>(null) }
    val exportError = remember { mutableStateOf<String?>(null) }
    val showBundleOptions = remember { mutableStateOf(false) }
    val breakouts = remember(store) { mutableStateListOf<SummaryBreakout>() }
    val assignments = remember(store) { mutableStateMapOf<UUID, UUID>() }
    val runPdf: (SummaryPdfExportRequest) -> Unit = { request ->
        scope.launch { exportSummaryPdfRequest(request, store, { generatingLabel.value = it }, { exportError.value = it }) }
    }
    val empty = walls.none { !it.isEmpty && !it.isProjector }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Summary documents", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        FlowRow(Modifier.tourAnchor("tour-summary-exports"), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.Center) {
            OutlinedButton(
                onClick = { runPdf(SummaryPdfExportRequest.Single(gearListByScreen.value)) },
                enabled = !empty && generatingLabel.value == null,
                modifier = Modifier.testTag("summary-pdf"),
            ) { Text("Export Summary PDF…") }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(gearListByScreen.value, { gearListByScreen.value = it }, Modifier.testTag("gear-by-screen"))
                Text("Gear list per screen")
            }
            OutlinedButton(
                onClick = { scope.launch { exportSummaryHTML(store) } },
                enabled = !empty,
                modifier = Modifier.testTag("summary-html"),
            ) { Text("Export HTML Summary…") }
            OutlinedButton(
                onClick = { showBundleOptions.value = true },
                enabled = !empty && generatingLabel.value == null,
                modifier = Modifier.testTag("media-bundle"),
            ) { Text("Export Media Bundle…") }
        }
        generatingLabel.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        exportError.value?.let { msg ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(msg, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("export-error"))
                TextButton(onClick = { exportError.value = null }) { Text("Dismiss") }
            }
        }
        Text("Breakouts", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
        SummaryBreakoutEditor(walls, breakouts, assignments, runPdf)
    }
    if (showBundleOptions.value) {
        MediaBundleOptionsDialog(store, { showBundleOptions.value = false }) { gapNote, mode ->
            scope.launch {
                runCatching { generateMediaBundleExport(store, gapNote, mode) { generatingLabel.value = it } }
                    .onFailure { exportError.value = "Media bundle export failed: ${it.message ?: it::class.simpleName}" }
            }
        }
    }
}
