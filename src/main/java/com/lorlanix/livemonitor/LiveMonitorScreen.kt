package com.lorlanix.livemonitor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.lorlanix.ui.LorlaNixTheme
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The Live Monitor: the processors found or added, their state and alarms, the controls the
 * store offers for the selected one, black-box stacks, and the status log.
 */
@Composable
fun LiveMonitorScreen(store: LiveMonitorStore, forceDark: Boolean? = null) {
    LorlaNixTheme(forceDark) {
        var tab by remember { mutableStateOf(MonitorTab.PROCESSORS) }
        val polling by store.pollingEnabled.collectAsState()
        val notice by store.controlNotice.collectAsState()
        Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Live Monitor", style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.weight(1f))
                Text("Polling")
                Switch(polling, onCheckedChange = { store.setPolling(it) })
                TextButton(onClick = { openNetworkSettings() }) { Text("Network Settings") }
            }
            TabRow(selectedTabIndex = tab.ordinal) {
                MonitorTab.entries.forEach { t ->
                    Tab(selected = t == tab, onClick = { tab = t },
                        text = { Text(if (t == MonitorTab.PROCESSORS) "Processors" else "Status") })
                }
            }
            notice?.let {
                Row(Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.errorContainer).padding(8.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(it, Modifier.weight(1f), color = MaterialTheme.colorScheme.onErrorContainer)
                    TextButton(onClick = { store.clearControlNotice() }) { Text("Dismiss") }
                }
            }
            when (tab) {
                MonitorTab.PROCESSORS -> ProcessorsTab(store)
                MonitorTab.STATUS -> StatusTab(store)
            }
        }
    }
}

@Composable
private fun ProcessorsTab(store: LiveMonitorStore) {
    val processors by store.processors.collectAsState()
    val stacks by store.stacks.collectAsState()
    val scanning by store.scanning.collectAsState()
    val progress by store.scanProgress.collectAsState()
    val scanError by store.scanError.collectAsState()
    var range by remember { mutableStateOf("") }
    var newIp by remember { mutableStateOf("") }
    var selectedIp by remember { mutableStateOf<String?>(null) }
    var checked by remember { mutableStateOf(setOf<String>()) }

    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(range, { range = it }, Modifier.width(260.dp).testTag("scan-range"), singleLine = true,
            label = { Text("Range (empty: default)") })
        if (scanning) Button(onClick = { store.cancelScan() }) { Text("Cancel") }
        else Button(onClick = { store.scan(range.ifBlank { null }) }) { Text("Scan") }
        if (scanning) LinearProgressIndicator(progress = { progress }, modifier = Modifier.width(160.dp))
        Spacer(Modifier.width(24.dp))
        OutlinedTextField(newIp, { newIp = it }, Modifier.width(200.dp).testTag("add-ip"), singleLine = true,
            label = { Text("Processor address") })
        OutlinedButton(onClick = { store.addManual(newIp); newIp = "" }) { Text("Add") }
    }
    scanError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    if (store.localSubnets.isNotEmpty()) {
        Text("Local subnets: " + store.localSubnets.joinToString { "$it.x" }, style = MaterialTheme.typography.bodySmall)
    }

    // Each stack is one group, leader first; every other processor is a group of its own.
    val byIp = processors.associateBy { it.ip }
    val stacked = stacks.flatten().toSet()
    val groups = (stacks.map { s -> s.mapNotNull { byIp[it] } }.filter { it.isNotEmpty() } +
        processors.filter { it.ip !in stacked }.map { listOf(it) }).sortedWith(ProcessorSortComparator())

    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        Column(Modifier.weight(1f).fillMaxHeight()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${processors.size} processors", Modifier.weight(1f))
                TextButton(enabled = checked.size >= 2, onClick = { store.createStack(checked.toList()); checked = emptySet() }) {
                    Text("Stack selected")
                }
            }
            LazyColumn(Modifier.fillMaxSize()) {
                items(groups, key = { g -> g.first().ip }) { group ->
                    if (group.size > 1) StackHeader(store, group)
                    group.forEach { p ->
                        ProcessorRow(p, selected = p.ip == selectedIp, checked = p.ip in checked,
                            onCheck = { on -> checked = if (on) checked + p.ip else checked - p.ip },
                            onSelect = { selectedIp = p.ip },
                            onRemove = { store.remove(p.ip); if (selectedIp == p.ip) selectedIp = null; checked = checked - p.ip })
                    }
                    HorizontalDivider()
                }
            }
        }
        processors.firstOrNull { it.ip == selectedIp }?.let { p ->
            Surface(Modifier.width(440.dp).fillMaxHeight(), tonalElevation = 2.dp) {
                // Keyed, so the fields and the scroll position start afresh for another processor.
                key(p.ip) { ControlsPanel(store, p, stacks.firstOrNull { p.ip in it }) }
            }
        }
    }
}

/** A stack's leader, its cable links to the other members, and Dissolve. */
@Composable
private fun StackHeader(store: LiveMonitorStore, group: List<MonitoredProcessor>) {
    val leader = group.first()
    val links = group.drop(1).map { CableLink(leader.ip, it.ip, leader.reachable && it.reachable) }
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.padding(top = 6.dp)) {
        Column(Modifier.weight(1f)) {
            Text("Stack led by ${leader.snapshot?.name ?: leader.ip}", style = MaterialTheme.typography.labelLarge)
            links.forEach { Text("${it.from} → ${it.to}  ${if (it.ok) "link ok" else "link down"}", style = MaterialTheme.typography.bodySmall) }
        }
        TextButton(onClick = { store.dissolveStack(leader.ip) }) { Text("Dissolve") }
    }
}

@Composable
private fun ProcessorRow(
    p: MonitoredProcessor,
    selected: Boolean,
    checked: Boolean,
    onCheck: (Boolean) -> Unit,
    onSelect: () -> Unit,
    onRemove: () -> Unit,
) {
    val s = p.snapshot
    val bg = if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent
    Row(Modifier.fillMaxWidth().background(bg).clickable(onClick = onSelect).padding(4.dp).testTag("row-${p.ip}"),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Checkbox(checked, onCheckedChange = onCheck)
        OnlineDot(p.reachable)
        Column(Modifier.weight(1f)) {
            Text("${s?.name ?: "—"}  ${p.ip}  ${s?.brand?.name?.lowercase() ?: ""}${if (p.manual) "  (added)" else ""}")
            Text(if (p.reachable) "online" else "offline", style = MaterialTheme.typography.bodySmall)
            if (s != null) Text(stateLine(s), style = MaterialTheme.typography.bodySmall)
            s?.alarms?.forEach { AlarmText(it.level, it.message) }
        }
        TextButton(onClick = onRemove) { Text("Remove") }
    }
}

private fun stateLine(s: ProcessorSnapshot): String = listOfNotNull(
    s.brightness?.let { "brightness ${fmt(it)}" },
    s.colorTemperature?.let { "${fmt(it)} K" },
    s.gamma?.let { "gamma ${fmt(it)}" },
    s.networkBitDepth?.let { "$it-bit" },
    "blackout".takeIf { s.blackout },
    "frozen".takeIf { s.freeze },
    "test pattern ${s.testPatternType}".takeIf { s.testPattern },
).joinToString(" · ")

private fun fmt(v: Double): String = if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()

@Composable
private fun OnlineDot(online: Boolean) {
    Box(Modifier.size(12.dp).background(if (online) Color(0xFF2E7D32) else Color(0xFFC62828), CircleShape))
}

@Composable
private fun AlarmText(level: AlarmLevel, message: String) {
    val color = when (level) {
        AlarmLevel.CRITICAL -> MaterialTheme.colorScheme.error
        AlarmLevel.WARNING -> Color(0xFFE65100)
        AlarmLevel.INFO -> MaterialTheme.colorScheme.onSurfaceVariant
    }
    Text("${level.name}: $message", color = color, style = MaterialTheme.typography.bodySmall)
}

/** The selected processor's controls; greyed out and blocked while it is offline. */
@Composable
private fun ControlsPanel(store: LiveMonitorStore, p: MonitoredProcessor, stack: List<String>?) {
    val s = p.snapshot
    val ip = p.ip
    Column(Modifier.fillMaxSize().padding(10.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(s?.name ?: ip, style = MaterialTheme.typography.titleMedium)
        Text("$ip · ${s?.brand?.name?.lowercase() ?: "unknown"} · ${if (p.reachable) "online" else "offline"}")
        if (stack != null && stack.first() != ip) {
            TextButton(onClick = { store.setStackLeader(ip) }) { Text("Make stack leader") }
        }
        val blocked = if (p.reachable) Modifier else Modifier.alpha(0.4f).pointerInput(Unit, ControlsDisabled)
        Column(blocked, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (!p.reachable) Text("Offline: controls disabled", color = MaterialTheme.colorScheme.error)
            NumberSetting("Brightness", s?.brightness) { store.setBrightness(ip, it.toInt()) }
            NumberSetting("Colour temp (K)", s?.colorTemperature) { store.setColorTemperature(ip, it.toInt()) }
            NumberSetting("Gamma", s?.gamma) { store.setGamma(ip, it) }
            SwitchSetting("Blackout", s?.blackout == true) { store.setBlackout(ip, it) }
            SwitchSetting("Freeze", s?.freeze == true) { store.setFreeze(ip, it) }
            SwitchSetting("Test pattern", s?.testPattern == true) { store.setTestPattern(ip, it) }
            TextSetting("Pattern type", s?.testPatternType.orEmpty()) { store.setTestPatternType(ip, it) }
            if (s?.brand != ProcessorBrand.HELIOS) {
                listOf("red" to s?.gainRed, "green" to s?.gainGreen, "blue" to s?.gainBlue, "intensity" to s?.gainIntensity)
                    .forEach { (ch, v) -> NumberSetting("Gain $ch", v) { store.setGain(ip, ch, it.toInt()) } }
                NumberSetting("Preset", null, action = "Recall") { store.recallPreset(ip, it.toInt()) }
                BitDepthSetting(store, ip, s)
            }
            s?.heliosRaw?.let { HeliosSettings(store, ip, it) }
        }
    }
}

/** A number shown as read back, with a field and a button that sends a new one. */
@Composable
private fun NumberSetting(label: String, current: Double?, action: String = "Set", onSet: (Double) -> Unit) {
    TextSetting(label, current?.let { fmt(it) } ?: "", action) { text -> text.trim().toDoubleOrNull()?.let(onSet) }
}

@Composable
private fun TextSetting(label: String, current: String, action: String = "Set", onSet: (String) -> Unit) {
    var text by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(label, Modifier.width(130.dp))
        Text(current, Modifier.width(56.dp).testTag("value-$label"))
        OutlinedTextField(text, { text = it }, Modifier.width(100.dp).testTag("field-$label"), singleLine = true)
        Button(onClick = { onSet(text); text = "" }, Modifier.testTag("set-$label"),
            contentPadding = PaddingValues(horizontal = 12.dp)) { Text(action) }
    }
}

@Composable
private fun SwitchSetting(label: String, on: Boolean, onSet: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.width(130.dp))
        Switch(on, onCheckedChange = onSet, modifier = Modifier.testTag("switch-$label"))
    }
}

/** Network bit depth, with what the project says the change would do to its screens. */
@Composable
private fun BitDepthSetting(store: LiveMonitorStore, ip: String, s: ProcessorSnapshot?) {
    var target by remember { mutableStateOf<Int?>(null) }
    TextSetting("Bit depth", s?.networkBitDepth?.toString() ?: "", "Set") { text ->
        text.trim().toIntOrNull()?.let { target = it; store.setNetworkBitDepth(ip, it) }
    }
    target?.let { bits ->
        store.bitDepthImpact(s?.name ?: ip, bits).forEach {
            Text("${it.screen}: ${it.detail}", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Every plain value of a Helios unit's state tree, each writable on its own. */
@Composable
private fun HeliosSettings(store: LiveMonitorStore, ip: String, raw: JsonObject) {
    Text("Helios settings", style = MaterialTheme.typography.labelLarge)
    leaves(raw, emptyList()).forEach { (path, value) ->
        val label = path.joinToString(".")
        TextSetting(label, value.content) { text ->
            val v = text.trim()
            val json = v.toBooleanStrictOrNull()?.let { JsonPrimitive(it) }
                ?: v.toLongOrNull()?.let { JsonPrimitive(it) }
                ?: v.toDoubleOrNull()?.let { JsonPrimitive(it) } ?: JsonPrimitive(v)
            store.setHelios(ip, label, path, json)
        }
    }
}

private fun leaves(node: JsonElement, path: List<String>): List<Pair<List<String>, JsonPrimitive>> = when (node) {
    is JsonObject -> node.entries.flatMap { (k, v) -> leaves(v, path + k) }
    is JsonPrimitive -> listOf(path to node)
    else -> emptyList()
}

@Composable
private fun StatusTab(store: LiveMonitorStore) {
    val processors by store.processors.collectAsState()
    val log by store.log.collectAsState()
    val logHeight = remember { mutableStateOf(240.dp) }
    val online = processors.count { it.reachable }
    val alarms = processors.sumOf { p -> p.snapshot?.alarms?.count { it.level != AlarmLevel.INFO } ?: 0 }
    Column(Modifier.fillMaxSize()) {
        Text("${processors.size} processors · $online online · $alarms alarms")
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            items(processors, key = { it.ip }) { p ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp),
                    modifier = Modifier.padding(vertical = 2.dp)) {
                    OnlineDot(p.reachable)
                    Text("${p.snapshot?.name ?: "—"}  ${p.ip}", Modifier.width(260.dp))
                    Column { p.snapshot?.alarms?.forEach { AlarmText(it.level, it.message) } }
                }
            }
        }
        // Drag the bar up to give the log more room.
        Box(Modifier.fillMaxWidth().height(8.dp).background(MaterialTheme.colorScheme.outlineVariant)
            .pointerInput(Unit, StatusDragHandler(80.dp, 600.dp, logHeight)))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Status log", Modifier.weight(1f), style = MaterialTheme.typography.labelLarge)
            TextButton(onClick = { store.clearLog() }) { Text("Clear log") }
        }
        val timeFormat = remember { DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault()) }
        LazyColumn(Modifier.fillMaxWidth().height(logHeight.value).testTag("status-log")) {
            items(log.asReversed()) { e ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(timeFormat.format(Instant.ofEpochMilli(e.time)), style = MaterialTheme.typography.bodySmall)
                    AlarmText(e.level, "${e.name ?: e.ip} (${e.ip}): ${e.message}${if (e.resolved) " · resolved" else ""}")
                }
            }
        }
    }
}
