package com.lorlanix.ui.exports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorlanix.models.Frequency
import com.lorlanix.models.ProcessorConfig
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.aspectLabel
import com.lorlanix.models.deriveProcessorUnits
import com.lorlanix.ui.GlassAlertDialog
import com.lorlanix.ui.components.FixedOutlinedTextField
import com.lorlanix.models.procNumLabel
import com.lorlanix.ui.wiring.rasterSize
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URL
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

private suspend fun runPush(
    ip: String,
    resolvedAwjPort: Int,
    outputs: List<RasterOutput>,
    assignments: SnapshotStateList<TargetAssignment>,
    capturedOverwrite: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    pushProgress: androidx.compose.runtime.MutableState<PushProgress?>,
    pushState: androidx.compose.runtime.MutableState<PushState>,
    showSuccess: androidx.compose.runtime.MutableState<Boolean>,
) {
    // Copied first so edits to the live list during the push don't change what is sent.
    val assignmentSnapshot = assignments.toList()
    // Progress updates are launched on Main without being awaited, so the push never waits on the
    // UI.
    val result = pushToDevice(
        ip,
        resolvedAwjPort,
        outputs,
        assignmentSnapshot,
        capturedOverwrite,
    ) { current, total, label ->
        scope.launch(Dispatchers.Main) { pushProgress.value = PushProgress(current, total, label) }
    }
    // Success is shown only for PushState.Ok.
    withContext(Dispatchers.Main) {
        pushState.value = result
        if (result is PushState.Ok) showSuccess.value = true
    }
}

private suspend fun connectAndRefresh(
    ip: String,
    restPort: Int,
    assignments: SnapshotStateList<TargetAssignment>,
    connectState: androidx.compose.runtime.MutableState<ConnectState>,
) {
    // Discovery runs in the caller's context; only the state writes switch to Main.
    val result = discoverDevice(ip, restPort)
    withContext(Dispatchers.Main) {
        connectState.value = result
        if (result is ConnectState.Ok) {
            // Reset any assignment whose screen id is beyond the highest id
            // reported by the fresh discovery; it falls back to screen id 1.
            // Without discovered screens the limits default to 24 and 16.
            val maxScreenId = result.info.screens.maxOfOrNull { it.id } ?: 24
            val maxAuxId = result.info.auxScreens.maxOfOrNull { it.id } ?: 16
            for (i in assignments.indices) {
                val a = assignments[i]
                val limit = if (a.isAux) maxAuxId else maxScreenId
                if (a.screenId > limit) {
                    // The slot keeps its port, so it does not overlap the ports of an earlier split.
                    assignments[i] = TargetAssignment(
                        lpPort = a.lpPort,
                        left = false,
                        top = false,
                        compress = false,
                        screenCategory = 0,
                        screenId = 1,
                        aspectRatio = null,
                    )
                }
            }
        }
    }
}

/**
 * Both Ok and Err carry the log, so it stays available after either outcome.
 */
private sealed interface ConnectState {
  object Idle    : ConnectState
  object Working : ConnectState
  data class Ok(val info: DeviceInfo, val log: List<String>) : ConnectState
  data class Err(val message: String, val log: List<String>) : ConnectState
}

/**
 * States of a push; Ok and Err both carry the log.
 */
private sealed interface PushState {
    object Idle : PushState
    object Working : PushState
    data class Ok(val pushed: Int, val log: List<String>, val summaryLines: List<String>) : PushState
    data class Err(val message: String, val log: List<String>) : PushState
}

/**
 * Progress of a push: step out of total, with a label.
 */
private data class PushProgress(val step: Int, val total: Int, val label: String)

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

/**
 * Simple synchronous TCP session to the AWJ controller server.
 *
 * Protocol: JSON messages terminated by ASCII EOT (0x04).
 * Request:  {"op":"get","path":"awj.nestingOffset"}
 */
private class AwjTcpSession(ip: String, port: Int, log: MutableList<String>) : AutoCloseable {

  companion object {
    const val EOT: Int = 0x04
    const val CONNECT_TIMEOUT_MS = 8_000
    const val READ_TIMEOUT_MS    = 5_000
    /** Short read timeout used when we only need to check for an early error after a replace. */
    const val WRITE_TIMEOUT_MS   = 500
  }

  /**
   * The socket is created unconnected so that connect can take a timeout.
   */
  private val socket = Socket()
  private val input: InputStream
  private val output: OutputStream

  init {
    socket.connect(InetSocketAddress(ip, port), CONNECT_TIMEOUT_MS)
    // The timeout is set before the first read, because a read without one can block indefinitely.
    socket.soTimeout = READ_TIMEOUT_MS
    log += "→ AWJ TCP connected to $ip:$port"
    input  = socket.getInputStream()
    output = socket.getOutputStream()
  }

  /**
   * Reads the current AWJ config value at [path].
   * Returns the raw reply received before EOT or end of stream, or null if the reply is blank
   * or the read timed out.
   */
  fun get(path: String): String? {
    send("get", path, null)
    // It is reset here because replace lowers the timeout to 500 ms.
    socket.soTimeout = READ_TIMEOUT_MS
    return readUntilEot()
  }

  /**
   * Sends `replace path=[path] value=[value]` to the AWJ controller.
   *
   * Reads briefly after writing: a reply containing `"error"` means the replacement failed;
   * any other reply, an immediate EOF (−1) or a timeout counts as accepted.
   *
   * @param delayMs How long to wait after reading the reply before returning, in milliseconds.
   */
  fun replace(path: String, value: String, delayMs: Long = 0L): Boolean {
    send("replace", path, value)
    // A successful replace may send no reply, so a silent server costs at most about 500 ms.
    socket.soTimeout = WRITE_TIMEOUT_MS
    val resp = readUntilEot()   // null = timeout, EOF or blank reply — all mean success
    if (delayMs > 0) Thread.sleep(delayMs)
    return resp == null || !resp.contains("\"error\"")
  }

  private fun send(op: String, path: String, value: String?) {
    // The value is inserted without quotes, so callers pass a JSON literal such as 12.5 or a
    // string with its own quotes.
    val msg = if (value != null)
      """{"op":"$op","path":"$path","value":$value}"""
    else
      """{"op":"$op","path":"$path"}"""
    output.write(msg.toByteArray(Charsets.UTF_8))
    output.write(EOT)
    output.flush()
  }

  private fun readUntilEot(): String? {
    val buf = ByteArrayOutputStream()
    return try {
      while (true) {
        // Reading one byte at a time consumes nothing past EOT, so the next reply starts cleanly.
        val b = input.read()
        // -1 = stream closed; EOT = normal message terminator. Both end the message.
        if (b == -1 || b == EOT) break
        buf.write(b)
      }
      // Decoding happens after the full message is collected, so multibyte characters are not
      // split.
      buf.toString(Charsets.UTF_8.name()).ifBlank { null }
    } catch (e: SocketTimeoutException) {
      // read timed out waiting for data — treat as no response
      null
    }
  }

  /**
   * Errors during close are ignored.
   */
  override fun close() { runCatching { socket.close() } }
}

// ── Device read and push ─────────────────────────────────────────────────────

/** The device answers its description with the field names of [DeviceInfo]. */
private val deviceJson = Json { ignoreUnknownKeys = true }

/**
 * Reads the device at [ip]: `GET /api/device` on [restPort] answers its screens, aux screens,
 * outputs, output groups, units and AWJ port as JSON.
 */
private suspend fun discoverDevice(ip: String, restPort: Int): ConnectState = withContext(Dispatchers.IO) {
    val log = mutableListOf<String>()
    val url = "http://$ip:$restPort/api/device"
    log += "→ GET $url"
    try {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = AwjTcpSession.CONNECT_TIMEOUT_MS
            readTimeout = AwjTcpSession.READ_TIMEOUT_MS
        }
        try {
            if (conn.responseCode != 200) return@withContext ConnectState.Err("The device answered HTTP ${conn.responseCode}", log)
            val info = deviceJson.decodeFromString<DeviceInfo>(conn.inputStream.bufferedReader().readText())
            log += "← ${info.type} ${info.label}, firmware ${info.firmware}: ${info.screens.size} screens, " +
                "${info.auxScreens.size} aux screens, ${info.outputs.size} outputs, AWJ port ${info.awjPort}"
            ConnectState.Ok(info, log)
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        log += "✕ ${e.javaClass.simpleName}: ${e.message}"
        ConnectState.Err("No device answered at $ip:$restPort (${e.message ?: e.javaClass.simpleName})", log)
    }
}

/** AWJ path prefix of the screen an assignment goes to. */
private val TargetAssignment.screenKey: String get() = if (isAux) "auxScreen.$screenId" else "screen.$screenId"

/** "16:9", "2.37:1" or "1.78" as width over height; null when it doesn't parse. */
private fun aspectValue(text: String): Double? {
    val parts = text.split(':').map { it.trim().toDoubleOrNull() }
    val ratio = if (parts.size == 2 && parts[1] != 0.0) parts[1]?.let { d -> parts[0]?.div(d) } else parts.singleOrNull()
    return ratio?.takeIf { it > 0 && it.isFinite() }
}

/**
 * Layer 1's place on the screen's canvas (the raster): the raster's height at the assignment's
 * aspect ratio (the raster's own when none), with [TargetAssignment.compress] scaled down to fit
 * the canvas; against the left/top edge, else centred. Returns x, y, width, height.
 */
private fun layerRect(out: RasterOutput, a: TargetAssignment): List<Int> {
    val ratio = a.aspectRatio?.let(::aspectValue) ?: (out.width.toDouble() / out.height)
    var w = out.height * ratio
    var h = out.height.toDouble()
    if (a.compress && w > out.width) {
        h *= out.width / w
        w = out.width.toDouble()
    }
    val x = if (a.left) 0 else ((out.width - w) / 2).roundToInt()
    val y = if (a.top) 0 else ((out.height - h) / 2).roundToInt()
    return listOf(x, y, w.roundToInt(), h.roundToInt())
}

/**
 * Writes [outputs] to the device over AWJ; slot i of [assignments] takes outputs[i]. Each cell of
 * a raster's split goes to LP output `lpPort + cell`: its format (the split's format size and the
 * rate), AOI (0 = none), the screen it shows and its area on that screen's canvas. The screen's
 * canvas then takes the raster's size and its layer 1 the place [layerRect] gives. Without
 * [overwrite], an LP output that already shows another screen stops the push before anything is
 * written.
 */
private suspend fun pushToDevice(
    ip: String,
    port: Int,
    outputs: List<RasterOutput>,
    assignments: List<TargetAssignment>,
    overwrite: Boolean,
    onProgress: (Int, Int, String) -> Unit,
): PushState = withContext(Dispatchers.IO) {
    val log = mutableListOf<String>()
    val slots = outputs.zip(assignments)
    try {
        AwjTcpSession(ip, port, log).use { awj ->
            if (!overwrite) {
                for ((out, a) in slots) for (cell in 0 until out.splitCount) {
                    val reply = awj.get("output.${a.lpPort + cell}.screen") ?: continue
                    val shown = runCatching { Json.parseToJsonElement(reply).jsonPrimitive.contentOrNull }.getOrNull()
                    if (!shown.isNullOrEmpty() && shown != a.screenKey) return@withContext PushState.Err(
                        "LP output ${a.lpPort + cell} already shows $shown; tick Overwrite to replace it", log)
                }
            }
            val total = slots.sumOf { (out, _) -> out.splitCount + 1 }
            var step = 0
            val summary = mutableListOf<String>()
            fun write(path: String, value: Any): Boolean {
                val json = if (value is String) "\"$value\"" else value.toString()
                val ok = awj.replace(path, json)
                log += (if (ok) "replace " else "✕ refused: replace ") + "$path = $json"
                return ok
            }
            for ((out, a) in slots) {
                for (cell in 0 until out.splitCount) {
                    val col = cell % out.groupCols
                    val row = cell / out.groupCols
                    val lp = a.lpPort + cell
                    onProgress(++step, total, "${out.label}: LP output $lp")
                    val values = listOf(
                        "format.width" to out.formatWidth, "format.height" to out.formatHeight, "format.rate" to out.frameRate,
                        "aoi.width" to out.aoiWidth(col), "aoi.height" to out.aoiHeight(row),
                        "area.x" to out.colWidths.take(col).sum(), "area.y" to out.rowHeights.take(row).sum(),
                        "screen" to a.screenKey,
                    )
                    for ((key, value) in values) if (!write("output.$lp.$key", value))
                        return@withContext PushState.Err("The device refused output.$lp.$key", log)
                }
                onProgress(++step, total, "${out.label}: ${a.screenKey}")
                val (x, y, w, h) = layerRect(out, a)
                val values = listOf("canvas.width" to out.width, "canvas.height" to out.height,
                    "layer.1.x" to x, "layer.1.y" to y, "layer.1.width" to w, "layer.1.height" to h)
                for ((key, value) in values) if (!write("${a.screenKey}.$key", value))
                    return@withContext PushState.Err("The device refused ${a.screenKey}.$key", log)
                val ports = if (out.isSplit) "LP outputs ${a.lpPort}–${a.lpPort + out.splitCount - 1}" else "LP output ${a.lpPort}"
                summary += "${out.label}: ${out.width}×${out.height} @ ${out.hzLabel} → ${if (a.isAux) "aux screen" else "screen"} ${a.screenId} via $ports"
            }
            PushState.Ok(slots.size, log, summary)
        }
    } catch (e: Exception) {
        log += "✕ ${e.javaClass.simpleName}: ${e.message}"
        PushState.Err("The push to $ip:$port failed (${e.message ?: e.javaClass.simpleName})", log)
    }
}

/**
 * The project's raster outputs: one per processor group, in the order of its first unit's
 * number, from the primary units that show screens. A group spread over several units is a
 * processor split, one column per unit.
 */
private fun rasterOutputs(walls: List<ScreenWall>, configs: List<ProcessorConfig>): List<RasterOutput> =
    walls.deriveProcessorUnits(configs).filter { !it.isBackup && it.screens.isNotEmpty() }.groupBy { it.groupKey }.values
        .sortedWith(FirstUnitNumberComparator()).map { units ->
            val sizes = units.map { rasterSize(it) }
            val frequency = walls.firstOrNull { it.id == units.first().screens.first().wallID }?.frequency ?: Frequency.HZ_60
            val label = "Processor " + units.joinToString("+") { procNumLabel(it.number) } + " · " +
                units.flatMap { u -> u.screens.map { it.displayName } }.distinct().joinToString(", ")
            if (units.size == 1) RasterOutput(label, sizes[0].first, sizes[0].second, frequency)
            else RasterOutput(label, sizes.sumOf { it.first }, sizes.maxOf { it.second }, frequency,
                groupCols = units.size, colWidths = sizes.map { it.first }, rowHeights = listOf(sizes.maxOf { it.second }),
                isProcessorSplit = true)
        }

// ── The dialog ───────────────────────────────────────────────────────────────

/**
 * Live › LivePremierLab…: reads a LivePremier device (Connect) and pushes the project's raster
 * outputs to the screens chosen for them (Push).
 */
@Composable
fun LivePremierPushDialog(store: ProjectStore, onDismiss: () -> Unit) {
    val walls by store.walls.collectAsState()
    val configs by store.processorConfigs.collectAsState()
    val outputs = remember(walls, configs) { rasterOutputs(walls, configs) }
    // Slot i starts at the LP port after the ports of the slots before it, and goes to screen i + 1.
    val assignments = remember(outputs) {
        var next = 1
        mutableStateListOf(*outputs.mapIndexed { i, out -> TargetAssignment(lpPort = next, screenId = i + 1).also { next += out.splitCount } }.toTypedArray())
    }
    val scope = rememberCoroutineScope()
    var ip by remember { mutableStateOf("") }
    var restPort by remember { mutableStateOf(80) }
    var awjPort by remember { mutableStateOf(10606) }
    var overwrite by remember { mutableStateOf(false) }
    val connectState = remember { mutableStateOf<ConnectState>(ConnectState.Idle) }
    val pushState = remember { mutableStateOf<PushState>(PushState.Idle) }
    val pushProgress = remember { mutableStateOf<PushProgress?>(null) }
    val showSuccess = remember { mutableStateOf(false) }
    val connect = connectState.value
    // The device tells its AWJ port; it replaces the typed one.
    LaunchedEffect(connect) { if (connect is ConnectState.Ok) awjPort = connect.info.awjPort }

    GlassAlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("LivePremier Push") },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Close") } },
        text = {
            Column(Modifier.heightIn(max = 640.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    FixedOutlinedTextField(ip, { ip = it.trim() }, Modifier.width(150.dp).testTag("lp-ip"), label = { Text("Device IP") })
                    IntField("REST port", restPort, "lp-rest-port") { restPort = it }
                    IntField("AWJ port", awjPort, "lp-awj-port") { awjPort = it }
                    Button(
                        onClick = {
                            connectState.value = ConnectState.Working
                            scope.launch(Dispatchers.IO) { connectAndRefresh(ip, restPort, assignments, connectState) }
                        },
                        enabled = ip.isNotEmpty() && connect != ConnectState.Working,
                    ) { Text("Connect") }
                }
                when (connect) {
                    ConnectState.Idle -> Text("Type the device's address and Connect to read its screens and outputs.")
                    ConnectState.Working -> Text("Connecting to $ip…")
                    is ConnectState.Err -> {
                        Text("Connect failed: ${connect.message}", color = MaterialTheme.colorScheme.error)
                        LogLines(connect.log)
                    }
                    is ConnectState.Ok -> DeviceSummary(connect.info)
                }
                HorizontalDivider()
                if (outputs.isEmpty()) Text("The project has no processor rasters: choose a processor for a screen in the Screen Editor.")
                outputs.forEachIndexed { i, out -> if (i < assignments.size) AssignmentRow(i, out, assignments) }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(overwrite, { overwrite = it }, Modifier.testTag("lp-overwrite"))
                    Text("Overwrite outputs that show another screen")
                    Spacer(Modifier.weight(1f))
                    Button(
                        onClick = {
                            pushState.value = PushState.Working
                            pushProgress.value = null
                            showSuccess.value = false
                            val capturedOverwrite = overwrite
                            scope.launch(Dispatchers.IO) {
                                runPush(ip, awjPort, outputs, assignments, capturedOverwrite, scope, pushProgress, pushState, showSuccess)
                            }
                        },
                        enabled = ip.isNotEmpty() && outputs.isNotEmpty() && pushState.value != PushState.Working,
                    ) { Text("Push") }
                }
                when (val push = pushState.value) {
                    PushState.Idle -> {}
                    PushState.Working -> {
                        val p = pushProgress.value
                        LinearProgressIndicator(progress = { if (p == null || p.total == 0) 0f else p.step.toFloat() / p.total }, Modifier.fillMaxWidth())
                        Text(p?.let { "${it.step}/${it.total} ${it.label}" } ?: "Connecting to $ip:$awjPort…")
                    }
                    is PushState.Ok -> {
                        if (showSuccess.value) Text("Ok — pushed ${push.pushed} raster output(s)", color = Color(0xFF2E7D32), fontWeight = FontWeight.SemiBold)
                        push.summaryLines.forEach { Text(it) }
                        LogLines(push.log)
                    }
                    is PushState.Err -> {
                        Text("Err — ${push.message}", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold)
                        LogLines(push.log)
                    }
                }
            }
        },
    )
}

/** A whole-number field; an entry that isn't one is shown but not taken. */
@Composable
private fun IntField(label: String, value: Int, tag: String, onValue: (Int) -> Unit) {
    var text by remember(value) { mutableStateOf(value.toString()) }
    FixedOutlinedTextField(text, { t -> text = t; t.trim().toIntOrNull()?.let(onValue) }, Modifier.width(96.dp).testTag(tag), label = { Text(label) })
}

@Composable
private fun LogLines(log: List<String>) {
    Column(Modifier.fillMaxWidth().heightIn(max = 160.dp).verticalScroll(rememberScrollState())) {
        log.forEach { Text(it, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall) }
    }
}

/** The device as read: its name, screens, aux screens, outputs, output groups and units. */
@Composable
private fun DeviceSummary(info: DeviceInfo) {
    Text("${info.type} · ${info.label} · firmware ${info.firmware} · AWJ port ${info.awjPort}", fontWeight = FontWeight.SemiBold)
    Text("Screens: " + info.screens.sortedWith(LpScreenIdComparator()).joinToString(", ") { "${it.id} ${it.label}" + if (it.isEnabled) "" else " (off)" })
    Text("Aux screens: " + info.auxScreens.sortedWith(LpAuxScreenIdComparator()).joinToString(", ") { "${it.id} ${it.label}" + if (it.isEnabled) "" else " (off)" })
    Text("Outputs:")
    info.outputs.forEach { o ->
        Text("${o.id} ${o.label} · ${o.connectorType} · ${o.currentFormat}" + if (o.assignedTo.isEmpty()) "" else " → ${o.assignedTo}",
            style = MaterialTheme.typography.bodySmall)
    }
    if (info.outputGroups.isNotEmpty()) Text("Output groups: " + info.outputGroups.joinToString(", ") { "${it.id} ${it.cardType}" }, style = MaterialTheme.typography.bodySmall)
    if (info.units.isNotEmpty()) Text("Units: " + info.units.joinToString(", ") { "${it.unitId} ${it.type} ${it.serial}" + if (it.isMaster) " (master)" else "" },
        style = MaterialTheme.typography.bodySmall)
}

/** One raster output and where it goes: LP port, screen or aux screen, position, compress, aspect. */
@Composable
private fun AssignmentRow(i: Int, out: RasterOutput, assignments: SnapshotStateList<TargetAssignment>) {
    val a = assignments[i]
    val split = if (out.isSplit) " · ${out.groupLayout} split, format ${out.formatWidth}×${out.formatHeight}" else ""
    Text("${out.label}: ${out.width}×${out.height} @ ${out.hzLabel}$split", fontWeight = FontWeight.SemiBold)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        IntField("LP port", a.lpPort, "lp-port-$i") { assignments[i] = assignments[i].copy(lpPort = it) }
        IntField(if (a.isAux) "Aux screen" else "Screen", a.screenId, "lp-screen-$i") { assignments[i] = assignments[i].copy(screenId = it) }
        Checkbox(a.isAux, { assignments[i] = assignments[i].copy(screenCategory = if (it) 1 else 0) }, Modifier.testTag("lp-aux-$i"))
        Text("Aux")
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(a.left, { assignments[i] = assignments[i].copy(left = it) }, Modifier.testTag("lp-left-$i"))
        Text("Left")
        Checkbox(a.top, { assignments[i] = assignments[i].copy(top = it) }, Modifier.testTag("lp-top-$i"))
        Text("Top")
        Checkbox(a.compress, { assignments[i] = assignments[i].copy(compress = it) }, Modifier.testTag("lp-compress-$i"))
        Text("Compress")
        FixedOutlinedTextField(a.aspectRatio ?: "", { t -> assignments[i] = assignments[i].copy(aspectRatio = t.trim().ifEmpty { null }) },
            Modifier.width(110.dp).testTag("lp-aspect-$i"), label = { Text("Aspect") }, placeholder = { Text(aspectLabel(out.width, out.height)) })
    }
}
