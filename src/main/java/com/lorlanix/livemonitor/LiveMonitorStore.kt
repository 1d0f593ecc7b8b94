package com.lorlanix.livemonitor

import com.lorlanix.platform.currentEpochMillis
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Holds the set of monitored processors, runs polling, and executes control
 * commands.
 */
class LiveMonitorStore(
    seedIps: List<String> = emptyList(),
    seedStacks: List<List<String>> = emptyList(),
    seedLog: List<MonitorLogEntry> = emptyList(),
    private val onManualIpsChanged: (List<String>) -> Unit = {},
    private val onStacksChanged: (List<List<String>>) -> Unit = {},
    private val onLogChanged: (List<MonitorLogEntry>) -> Unit = {},
    val bitDepthImpact: (context: String, targetBits: Int) -> List<BitDepthScreenImpact> = { _, _ -> emptyList() },
) {
    // SupervisorJob keeps one failed poll, scan or command from cancelling the scope and every
    // other job.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Seeded IPs are treated as manually added.
    private val _processors = MutableStateFlow(seedIps.map { MonitoredProcessor(it, manual = true) })
    val processors: StateFlow<List<MonitoredProcessor>> = _processors.asStateFlow()

    private val _scanning = MutableStateFlow(false)
    val scanning: StateFlow<Boolean> = _scanning.asStateFlow()
    private val _scanProgress = MutableStateFlow(0f)
    val scanProgress: StateFlow<Float> = _scanProgress.asStateFlow()

    // Reason shown when a scan can't run (e.g. bad CIDR / over the host cap).
    private val _scanError = MutableStateFlow<String?>(null)
    val scanError: StateFlow<String?> = _scanError.asStateFlow()

    // Alarm history: reachability changes and alarms raised/cleared across all
    // processors, oldest first. Capped so it doesn't grow without bound.
    private val _log = MutableStateFlow(seedLog)
    val log: StateFlow<List<MonitorLogEntry>> = _log.asStateFlow()
    private val lastAlarmsByIp = ConcurrentHashMap<String, Set<String>>()
    // Last known reachability per IP, to record online/offline transitions.
    private val lastReachableByIp = ConcurrentHashMap<String, Boolean>()
    private val logCap = 1000

    /** Persist the (already-updated) log. */
    private fun persistLog() = onLogChanged(_log.value)

    /** Clear the alarm history. */
    fun clearLog() {
        _log.value = emptyList()
        persistLog()
    }

    /**
     * Detect reachability transitions (online/offline) and alarm changes for a
     * poll result. [snap] is null when the processor is unreachable, [prevName]
     * the name to attribute the event to (last known, else the IP).
     */
    private fun recordReachabilityAndAlarms(ip: String, snap: ProcessorSnapshot?, prevName: String?) {
        val reachable = snap != null
        val name = snap?.name ?: prevName
        // put returns the previous value. On the first poll of an IP it is null, so that poll logs
        // no online/offline event.
        val prev = lastReachableByIp.put(ip, reachable)
        if (prev != null && prev != reachable) {
            val entry = if (reachable) MonitorLogEntry(
                currentEpochMillis(), ip, name, AlarmLevel.INFO, "Processor came online", true
            ) else MonitorLogEntry(
                currentEpochMillis(), ip, name, AlarmLevel.CRITICAL, "Processor went offline / unreachable", false
            )
            // takeLast keeps the newest logCap entries and drops the oldest.
            _log.update { (it + entry).takeLast(logCap) }
            persistLog()
        }
        if (snap != null) recordAlarms(ip, snap)
    }

    // Master on/off for background polling. Off => no requests.
    private val _pollingEnabled = MutableStateFlow(true)
    val pollingEnabled: StateFlow<Boolean> = _pollingEnabled.asStateFlow()

    /** Turn background polling on or off. */
    fun setPolling(on: Boolean) {
        _pollingEnabled.value = on
        if (on) startPolling() else stopPolling()
    }

    /** IP groups forming black-box stacks; the first IP is the leader. */
    private val _stacks = MutableStateFlow(seedStacks)
    val stacks: StateFlow<List<List<String>>> = _stacks.asStateFlow()

    /** Local subnet bases scanned by default. */
    val localSubnets: List<String> = SubnetScanner.localSubnets()

    private var pollJob: Job? = null
    private var scanJob: Job? = null
    @Volatile private var scanGeneration = 0

    // Every tracked IP is persisted, whether scanned or added by hand.
    private fun persistProcessors() = onManualIpsChanged(_processors.value.map { it.ip })
    private fun persistStacks() = onStacksChanged(_stacks.value)

    /**
     * Diff a processor's current alarm set against the last poll and append
     * raised / cleared entries to the log. Debounce is implicit: only state
     * *changes* are logged, never repeats.
     */
    private fun recordAlarms(ip: String, snap: ProcessorSnapshot) {
        val name = snap.name ?: ip
        // Alarms are compared by message text only. INFO-level alarms are never tracked, and two
        // alarms with the same message count as one.
        val current = snap.alarms.filter { it.level != AlarmLevel.INFO }
        val currentMsgs = current.map { it.message }.toSet()
        // On an IP's first poll the previous set is empty, so every non-INFO alarm is logged as
        // raised.
        val prev = lastAlarmsByIp.put(ip, currentMsgs) ?: emptySet()
        val now = currentEpochMillis()
        val entries = buildList {
            current.filter { it.message !in prev }.distinctBy { it.message }.forEach {
                add(MonitorLogEntry(now, ip, name, it.level, it.message, resolved = false))
            }
            (prev - currentMsgs).forEach {
                // Cleared alarms are logged at INFO with resolved = true.
                add(MonitorLogEntry(now, ip, name, AlarmLevel.INFO, it, resolved = true))
            }
        }
        if (entries.isNotEmpty()) {
            _log.update { (it + entries).takeLast(logCap) }
            persistLog()
        }
    }

    /**
     * Create (or merge into) a black-box stack from [ips]. If [ips] spans
     * processors already in stacks A and B, both dissolve and one new stack is
     * formed. Stacks left with fewer than two members are dropped.
     */
    fun createStack(ips: List<String>) {
        // Order is kept after de-duplication, so the first IP given becomes the leader.
        val clean = ips.distinct().filter { it.isNotBlank() }
        if (clean.size < 2) return
        // Members being regrouped are removed from their old stacks, and any stack left with fewer
        // than two members is dropped.
        val remaining = _stacks.value
            .map { it - clean.toSet() }
            .filter { it.size >= 2 }
        _stacks.value = remaining + listOf(clean)
        persistStacks()
    }

    /** Replace the stack topology with what a project derives (project = authority). */
    fun followProjectStacks(stacks: List<List<String>>) {
        // StateFlow already skips equal values. Project-derived stacks are not passed to
        // persistStacks.
        if (stacks != _stacks.value) {
            _stacks.value = stacks
        }
    }

    /** Remove the stack containing [ip]. */
    fun dissolveStack(ip: String) {
        _stacks.value = _stacks.value.filterNot { ip in it }
        persistStacks()
    }

    /**
     * Scan the local subnet(s) (or a custom range) to discover processors.
     * Ignored while a scan is already running.
     */
    fun scan(customRange: String? = null) {
        // Taken before the launch, so a second call made before the first scan starts is ignored too.
        if (!_scanning.compareAndSet(false, true)) return
        val gen = ++scanGeneration
        scanJob = scope.launch {
            _scanProgress.value = 0f
            _scanError.value = null
            try {
                val targetsSetting = SubnetScanner.targetsSetting()
                val hosts = if (!customRange.isNullOrBlank()) {
                    val expanded = SubnetScanner.expandTargets(customRange)
                    if (expanded.isEmpty()) {
                        _scanError.value = "Invalid range, or over 4096 hosts. Try a CIDR like 192.168.1.0/24."
                        // return@launch still runs the finally block, which clears scanning, sets
                        // progress to 1 and persists.
                        return@launch
                    }
                    expanded
                } else if (targetsSetting != null) {
                    targetsSetting
                } else {
                    // Default: local subnets plus common static ranges.
                    val bases = (localSubnets + listOf("192.168.0", "192.168.1")).distinct()
                    // Each base yields 254 hosts (.1 to .254). For example, two distinct bases
                    // give 508 targets.
                    bases.flatMap { base -> (1..254).map { "$base.$it" } }
                }
                // Without a custom range, add Helios controllers found by
                // discovery before the sweep. Discovery asks every LAN interface, so a scan held to
                // the targets of the setting leaves it out.
                if (customRange.isNullOrBlank() && targetsSetting == null) {
                    HeliosDiscovery.browse().forEach { ad ->
                        HeliosClient.fetchState(ad.ip)?.let { snap ->
                            upsert(ad.ip) { existing ->
                                (existing ?: MonitoredProcessor(ip = ad.ip))
                                    .copy(snapshot = snap, reachable = true)
                            }
                        }
                    }
                }
                SubnetScanner.scanHosts(
                    hosts = hosts,
                    onFound = { found ->
                        upsert(found.ip) { existing ->
                            (existing ?: MonitoredProcessor(ip = found.ip))
                                .copy(snapshot = found.snapshot, reachable = true)
                        }
                    },
                    onProgress = { done, total -> _scanProgress.value = if (total == 0) 1f else done / total.toFloat() },
                )
            } finally {
                // This runs on cancellation too, so an aborted scan still persists whatever it
                // found.
                if (gen == scanGeneration) {
                    _scanning.value = false
                    _scanProgress.value = 1f
                }
                // Persist targets discovered by the scan too.
                persistProcessors()
            }
        }
    }

    // This resets the flag immediately rather than waiting for the cancelled job's finally block.
    fun cancelScan() { scanJob?.cancel(); _scanning.value = false }

    /** Add a processor by IP and refresh it immediately. */
    fun addManual(ip: String) {
        val clean = ip.trim()
        // Blank or already-tracked IPs are ignored.
        if (clean.isEmpty() || _processors.value.any { it.ip == clean }) return
        upsert(clean) { existing ->
            (existing ?: MonitoredProcessor(ip = clean)).copy(manual = true)
        }
        persistProcessors()
        scope.launch { refresh(clean) }
    }

    fun remove(ip: String) {
        synchronized(this) { _processors.value = _processors.value.filterNot { it.ip == ip } }
        // Also pull it out of any stack so the stack isn't left pointing at a
        // processor that no longer exists.
        _stacks.value = _stacks.value.map { it - ip }.filter { it.size >= 2 }
        persistProcessors()
        persistStacks()
    }

    fun startPolling(intervalMs: Long = 1000) {
        // setPolling sets the flag before calling here, so this check sees the new value.
        if (!_pollingEnabled.value) return
        // Prevents a second loop. After stopPolling the old job is inactive, so polling can
        // restart.
        if (pollJob?.isActive == true) return
        pollJob = scope.launch {
            while (isActive) {
                pollAll()
                // The delay starts after every refresh has finished. The real period is therefore
                // intervalMs plus the slowest refresh, and polls never overlap.
                delay(intervalMs)
            }
        }
    }

    fun stopPolling() { pollJob?.cancel() }

    private suspend fun pollAll() {
        val ips = _processors.value.map { it.ip }
        if (ips.isEmpty()) return
        // coroutineScope waits for all refreshes to finish before returning.
        coroutineScope {
            ips.forEach { ip -> launch { refresh(ip) } }
        }
    }

    /** Fetch one processor's state and fold it into [processors]. */
    internal suspend fun refresh(ip: String) {
        // The brand is null until the first successful fetch.
        val known = _processors.value.firstOrNull { it.ip == ip }?.snapshot?.brand
        val snap = ProcessorClient.fetchState(ip, knownBrand = known)
        // The name is read before the upsert, so events are attributed to the last known name, or
        // to the IP if none is known.
        val prevName = _processors.value.firstOrNull { it.ip == ip }?.snapshot?.name ?: ip
        upsert(ip) { existing ->
            val base = existing ?: MonitoredProcessor(ip = ip)
            if (snap != null) base.copy(snapshot = snap, reachable = true)
            else base.copy(reachable = false)
        }
        recordReachabilityAndAlarms(ip, snap, prevName)
    }

    /** Brand of the processor at [ip], defaulting to Brompton for unknown/null. */
    internal fun brandOf(ip: String): ProcessorBrand =
        _processors.value.firstOrNull { it.ip == ip }?.snapshot?.brand
            ?: ProcessorBrand.BROMPTON

    // --- Control commands (optimistic update + refresh) ---

    fun setBrightness(ip: String, value: Int) = control(ip) {
        // patchSnapshot does nothing until the processor has a snapshot.
        patchSnapshot(ip) { it.copy(brightness = value.toDouble()) }
        when (brandOf(ip)) {
            ProcessorBrand.BROMPTON ->
                ProcessorClient.setValue(ip, BromptonApi.Path.brightness, value.toString())
            ProcessorBrand.HELIOS ->
                HeliosClient.setValue(ip, HeliosApi.Path.brightness, JsonPrimitive(value))
        }
    }
    fun setColorTemperature(ip: String, kelvin: Int) = control(ip) {
        // Out-of-range input is clamped, not rejected: 1500 becomes 2000, 12000 becomes 11000.
        val k = kelvin.coerceIn(2000, 11000)
        patchSnapshot(ip) { it.copy(colorTemperature = k.toDouble()) }
        when (brandOf(ip)) {
            ProcessorBrand.BROMPTON ->
                ProcessorClient.setValue(ip, BromptonApi.Path.colorTemperature, k.toString())
            ProcessorBrand.HELIOS ->
                HeliosClient.setValue(ip, HeliosApi.Path.colorTemperatureK, JsonPrimitive(k))
        }
    }
    fun setBlackout(ip: String, on: Boolean) = control(ip) {
        patchSnapshot(ip) { it.copy(blackout = on) }
        when (brandOf(ip)) {
            ProcessorBrand.BROMPTON ->
                ProcessorClient.setValue(ip, BromptonApi.Path.blackout, BromptonApi.boolValue(on))
            ProcessorBrand.HELIOS ->
                HeliosClient.setValue(ip, HeliosApi.Path.blackout, JsonPrimitive(on))
        }
    }
    fun setFreeze(ip: String, on: Boolean) = control(ip) {
        patchSnapshot(ip) { it.copy(freeze = on) }
        when (brandOf(ip)) {
            ProcessorBrand.BROMPTON ->
                ProcessorClient.setValue(ip, BromptonApi.Path.freeze, BromptonApi.boolValue(on))
            ProcessorBrand.HELIOS ->
                HeliosClient.setValue(ip, HeliosApi.Path.freeze, JsonPrimitive(on))
        }
    }
    fun recallPreset(ip: String, number: Int) = control(ip) {
        // Presets are only sent to Brompton processors.
        if (brandOf(ip) == ProcessorBrand.BROMPTON)
            ProcessorClient.setValue(ip, BromptonApi.Path.activePreset, number.toString())
    }
    fun setTestPattern(ip: String, on: Boolean) = control(ip) {
        patchSnapshot(ip) { it.copy(testPattern = on) }
        when (brandOf(ip)) {
            ProcessorBrand.BROMPTON ->
                ProcessorClient.setValue(ip, BromptonApi.Path.testPattern, BromptonApi.boolValue(on))
            ProcessorBrand.HELIOS ->
                HeliosClient.setValue(ip, HeliosApi.Path.testPattern, JsonPrimitive(on))
        }
    }
    fun setTestPatternType(ip: String, type: String) = control(ip) {
        patchSnapshot(ip) { it.copy(testPatternType = type) }
        when (brandOf(ip)) {
            ProcessorBrand.BROMPTON ->
                ProcessorClient.setValue(ip, BromptonApi.Path.testPatternType, type)
            ProcessorBrand.HELIOS ->
                HeliosClient.setValue(ip, HeliosApi.Path.testPatternType, JsonPrimitive(type))
        }
    }
    fun setGamma(ip: String, gamma: Double) = control(ip) {
        patchSnapshot(ip) { it.copy(gamma = gamma) }
        when (brandOf(ip)) {
            ProcessorBrand.BROMPTON ->
                ProcessorClient.setValue(ip, BromptonApi.Path.gamma, gamma.toString())
            ProcessorBrand.HELIOS ->
                HeliosClient.setValue(ip, HeliosApi.Path.gamma, JsonPrimitive(gamma))
        }
    }
    fun setGain(ip: String, channel: String, value: Int) = control(ip) {
        // Gains are only written through the Brompton API.
        patchSnapshot(ip) {
            when (channel) {
                "red" -> it.copy(gainRed = value.toDouble())
                "green" -> it.copy(gainGreen = value.toDouble())
                "intensity" -> it.copy(gainIntensity = value.toDouble())
                else -> it.copy(gainBlue = value.toDouble())
            }
        }
        val path = when (channel) {
            "red" -> BromptonApi.Path.gainRed
            "green" -> BromptonApi.Path.gainGreen
            "intensity" -> BromptonApi.Path.gainIntensity
            else -> BromptonApi.Path.gainBlue
        }
        ProcessorClient.setValue(ip, path, value.toString())
    }

    /**
     * Set the Brompton network output bit depth. After writing, [refresh] reads
     * the value back and a notice is raised only when the processor *didn't*
     * accept the change or didn't reply.
     */
    fun setNetworkBitDepth(ip: String, bits: Int) {
        // Non-Brompton processors are ignored, and no notice is raised.
        if (brandOf(ip) != ProcessorBrand.BROMPTON) return
        scope.launch {
            patchSnapshot(ip) { it.copy(networkBitDepth = bits) }
            val sent = runCatching {
                ProcessorClient.setValue(ip, BromptonApi.Path.networkBitDepth, bits.toString())
            }.getOrDefault(false)
            // Refresh before reading back. If the processor is unreachable during the refresh, the
            // snapshot keeps the patched value, so no mismatch is reported.
            refresh(ip)
            val now = _processors.value.firstOrNull { it.ip == ip }?.snapshot?.networkBitDepth
            // This overwrites any earlier notice. A successful write sets it back to null.
            _controlNotice.value = when {
                !sent -> "Network bit depth: no reply from $ip"
                now != null && now != bits -> "Network bit depth: processor kept $now-bit (didn't accept $bits-bit)"
                else -> null
            }
        }
    }

    /**
     * Set one Helios control at [path]. After the write, the value the
     * processor actually stored is compared with [value]; a mismatch or a
     * missing reply raises a [controlNotice] naming [label].
     */
    fun setHelios(ip: String, label: String, path: List<String>, value: JsonElement) {
        scope.launch {
            // Optimistic local patch so the control flips immediately.
            patchSnapshot(ip) { snap ->
                val raw = snap.heliosRaw
                if (raw != null) snap.copy(heliosRaw = jsonWithValue(raw, path, value)) else snap
            }
            // applyValue returns the value the processor actually stored. A
            // difference means it didn't accept the setting; null means the
            // processor didn't answer at all.
            val applied = kotlin.runCatching { HeliosClient.applyValue(ip, path, value) }.getOrNull()
            _controlNotice.value = when {
                applied == null -> "$label: no reply from $ip"
                !sameJson(applied, value) -> {
                    // JsonNull has no meaningful kept value, so the "(kept …)" suffix is omitted.
                    val kept = if (applied != JsonNull) " (kept ${applied.displayText()})" else ""
                    "$label: processor didn't accept ${value.displayText()}$kept"
                }
                else -> null
            }
            refresh(ip)
        }
    }

    private fun JsonElement.displayText(): String = (this as? JsonPrimitive)?.content ?: toString()

    /** Value equality that tolerates JSON number formatting (1.0 == 1.0000). */
    private fun sameJson(a: JsonElement, b: JsonElement): Boolean {
        val pa = a as? JsonPrimitive
        val pb = b as? JsonPrimitive
        if (pa != null && pb != null) {
            val na = pa.content.toDoubleOrNull()
            val nb = pb.content.toDoubleOrNull()
            // Numbers are compared within 1e-6, so 1 and 1.0000 match. If either side is a quoted
            // string, the text is compared instead, so "1" (string) and 1 (number) still match.
            if (na != null && nb != null && !pa.isString && !pb.isString) {
                return abs(na - nb) < 1e-6
            }
            return pa.content == pb.content
        }
        // Objects and arrays use structural equality.
        return a == b
    }

    /**
     * Write [value] at nested [path] inside a (possibly deeply nested) JSON
     * object, preserving every other field.
     */
    private fun jsonWithValue(root: JsonObject, path: List<String>, value: JsonElement): JsonObject {
        // An empty path leaves the object unchanged, and [value] is not written.
        if (path.isEmpty()) return root
        val head = path.first()
        val newValue = if (path.size == 1) value else {
            // A missing or non-object intermediate becomes an empty object, so whatever was there
            // is dropped. For example, writing path [a, b] over {"a": 5} gives {"a": {"b":
            // value}}.
            val child = (root[head] as? JsonObject) ?: JsonObject(emptyMap())
            jsonWithValue(child, path.drop(1), value)
        }
        // Adding the pair replaces any existing value under [head].
        return JsonObject(root + (head to newValue))
    }

    fun setStackLeader(ip: String) {
        // Moves [ip] to the front and keeps the others in order. For example, [A, B, C] with
        // leader C becomes [C, A, B].
        _stacks.value = _stacks.value.map { if (ip in it) listOf(ip) + (it - ip) else it }
        persistStacks()
    }

    /**
     * Last write that the processor didn't accept (or that got no reply), or
     * null. Writes are read back and mismatches reported here for the
     * dashboard to show.
     */
    private val _controlNotice = MutableStateFlow<String?>(null)
    val controlNotice: StateFlow<String?> = _controlNotice.asStateFlow()

    fun clearControlNotice() { _controlNotice.value = null }

    // --- helpers ---

    private fun control(ip: String, block: suspend () -> Unit) {
        // A failing command is swallowed by runCatching. The refresh still runs afterwards, so the
        // optimistic patch is replaced by what the processor reports.
        scope.launch { kotlin.runCatching { block() }.also { refresh(ip) } }
    }

    internal fun patchSnapshot(ip: String, f: (ProcessorSnapshot) -> ProcessorSnapshot) {
        upsert(ip) { existing ->
            val snap = existing?.snapshot
            // Returning [existing] unchanged, or null when the IP is absent, means a patch never
            // creates a processor or a snapshot.
            if (existing != null && snap != null) existing.copy(snapshot = f(snap)) else existing
        }
    }

    // The lock serialises the read-modify-write of the list, because refreshes, scans and control
    // commands call this concurrently on Dispatchers.Default. Without it, one update could
    // overwrite another. [f] runs under the lock.
    @Synchronized
    private fun upsert(ip: String, f: (MonitoredProcessor?) -> MonitoredProcessor?) {
        val list = _processors.value
        val idx = list.indexOfFirst { it.ip == ip }
        val existing = if (idx >= 0) list[idx] else null
        // If [f] returns null, the list is left as is, so no entry is created.
        val updated = f(existing) ?: return
        _processors.value = if (idx >= 0) {
            // An existing entry keeps its position. Only a new entry triggers a re-sort of the
            // whole list.
            list.toMutableList().also { it[idx] = updated }
        } else {
            (list + updated).sortedBy { ipSortKey(it.ip) }
        }
    }

    private fun ipSortKey(ip: String): Long =
        ip.split('.').fold(0L) { acc, oct -> acc * 256 + (oct.toLongOrNull() ?: 0) }


    // After cancellation, further launches on this scope do not run, so the store cannot be
    // reused.
    fun dispose() { scope.cancel() }
}
