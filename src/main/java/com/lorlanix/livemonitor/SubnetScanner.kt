package com.lorlanix.livemonitor

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Brute-force discovery of processors by sweeping subnets
 * (192.168.0.x for Brompton, 192.168.1.x for Colorlight) and probing each
 * host in parallel.
 */
object SubnetScanner {

    data class Found(val ip: String, val snapshot: ProcessorSnapshot)

    /** Default subnet bases for Brompton and Colorlight processors. */
    const val BROMPTON_DEFAULT_BASE = "192.168.0"
    const val COLORLIGHT_DEFAULT_BASE = "192.168.1"

    /**
     * Hard cap on hosts a single range or CIDR target expression may expand to.
     */
    const val MAX_HOSTS = 4096

    /**
     * Detect the IPv4 base addresses ("x.y.z") of every up, non-loopback,
     * non-virtual interface with a prefix of /24 or longer. Each result is the
     * address with the last octet dropped — feed straight to [scan].
     */
    fun localSubnets(): List<String> = try {
        Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { it.isUp && !it.isLoopback && !it.isVirtual }
            .flatMap { nif ->
                nif.interfaceAddresses.mapNotNull { ia ->
                    val addr = ia.address
                    // Interfaces with prefixes shorter than /24 are skipped. Longer prefixes still
                    // sweep the whole x.y.z.1–254.
                    if (addr is Inet4Address && ia.networkPrefixLength >= 24) {
                        addr.hostAddress.substringBeforeLast('.')
                    } else null
                }
            }
            .distinct()
    } catch (_: Throwable) {
        // Any failure while listing interfaces gives no bases, so a default [scan] probes nothing.
        emptyList()
    }

    /**
     * The hosts of the system property `lorlanix.scanTargets` or the environment variable
     * `LORLANIX_SCAN_TARGETS` (target expressions as [expandTargets] takes them, comma-separated,
     * e.g. "127.0.0.2-3"), which replace a default scan's subnets; null when neither is set.
     */
    fun targetsSetting(): List<String>? =
        (System.getProperty("lorlanix.scanTargets") ?: System.getenv("LORLANIX_SCAN_TARGETS"))
            ?.split(',')?.flatMap { expandTargets(it) }?.distinct()

    /**
     * Expand a free-form target expression into a list of IPv4 hosts. Accepts:
     *  - a single host ("10.0.0.5")
     *  - a 3-octet subnet base ("10.0.0") → .1–.254
     *  - a range ("10.0.0.1-50" or "10.0.0.1-10.0.0.50") → inclusive
     *  - CIDR ("10.0.0.0/24", "/28"…)
     *
     * Ranges and CIDR blocks with more than [MAX_HOSTS] hosts yield an empty list.
     */
    fun expandTargets(input: String): List<String> {
        val s = input.trim()
        if (s.isEmpty()) return emptyList()
        return when {
            // "/" is tested before "-", so input containing both is parsed as CIDR.
            s.contains("/") -> cidrHosts(s)
            s.contains("-") -> rangeHosts(s)
            else -> when (s.count { it == '.' }) {
                3 -> if (ipToLong(s) != null) listOf(s) else emptyList() // single host
                2 -> if (s.split('.').all { (it.toIntOrNull() ?: -1) in 0..255 })
                    (1..254).map { "$s.$it" } else emptyList()           // 3-octet base
                else -> emptyList()
            }
        }
    }

    private fun cidrHosts(cidr: String): List<String> {
        val parts = cidr.split('/')
        if (parts.size != 2) return emptyList()
        val base = ipToLong(parts[0]) ?: return emptyList()
        val prefix = parts[1].toIntOrNull()?.takeIf { it in 0..32 } ?: return emptyList()
        val mask = if (prefix == 0) 0L else ((0xFFFFFFFFL shl (32 - prefix)) and 0xFFFFFFFFL)
        val network = base and mask
        val broadcast = network or (mask.inv() and 0xFFFFFFFFL)
        // For /31 and /32 include the network/broadcast themselves; otherwise
        // skip them (real hosts only).
        val first = if (prefix >= 31) network else network + 1
        val last = if (prefix >= 31) broadcast else broadcast - 1
        val count = last - first + 1
        // A /20 gives 4094 hosts and passes, while a /19 gives 8190 and yields an empty list. /0
        // is always rejected.
        if (count <= 0 || count > MAX_HOSTS) return emptyList()
        return (first..last).map { longToIp(it) }
    }

    private fun rangeHosts(range: String): List<String> {
        val parts = range.split('-')
        if (parts.size != 2) return emptyList()
        val a = parts[0].trim()
        val bRaw = parts[1].trim()
        val start = ipToLong(a) ?: return emptyList()
        // End may be a full IP or just the last octet ("10.0.0.1-50").
        val end = when {
            bRaw.contains('.') -> ipToLong(bRaw) ?: return emptyList()
            else -> {
                val tail = bRaw.toLongOrNull() ?: return emptyList()
                if (tail !in 0..255) return emptyList()
                (start and 0xFFFFFF00L) or tail
            }
        }
        if (end < start || end - start + 1 > MAX_HOSTS) return emptyList()
        return (start..end).map { longToIp(it) }
    }

    private fun ipToLong(ip: String): Long? {
        val parts = ip.split('.')
        if (parts.size != 4) return null
        var v = 0L
        for (p in parts) {
            val o = p.toIntOrNull() ?: return null
            if (o !in 0..255) return null
            v = (v shl 8) or o.toLong()
        }
        return v
    }

    private fun longToIp(v: Long): String =
        "${(v shr 24) and 0xFF}.${(v shr 16) and 0xFF}.${(v shr 8) and 0xFF}.${v and 0xFF}"

    /**
     * Sweep every host in the given subnet bases. [onFound] fires for each
     * processor as soon as it's discovered; [onProgress] reports
     * (probed, total). Returns all discoveries.
     */
    suspend fun scan(
        bases: List<String> = localSubnets(),
        probeTimeoutMs: Int = 500,
        maxParallel: Int = 64,
        onFound: (Found) -> Unit = {},
        onProgress: (Int, Int) -> Unit = { _, _ -> },
    ): List<Found> {
        // .1–.254 (skip .0 network and .255 broadcast).
        val hosts = bases.flatMap { base -> (1..254).map { "$base.$it" } }
        return scanHosts(hosts, probeTimeoutMs, maxParallel, onFound, onProgress)
    }

    /**
     * Probe an explicit list of host IPs in parallel. Same callbacks/return as
     * [scan]. Use this for user-entered ranges, CIDR, or single hosts.
     */
    suspend fun scanHosts(
        hosts: List<String>,
        probeTimeoutMs: Int = 500,
        maxParallel: Int = 64,
        onFound: (Found) -> Unit = {},
        onProgress: (Int, Int) -> Unit = { _, _ -> },
    ): List<Found> = withContext(Dispatchers.IO) {
        if (hosts.isEmpty()) return@withContext emptyList()
        val total = hosts.size
        // Every host gets a coroutine, but only maxParallel probes hold a permit at once.
        // maxParallel must be at least 1.
        val sem = Semaphore(maxParallel)
        var done = 0
        val results = coroutineScope {
            hosts.map { ip ->
                async {
                    sem.withPermit {
                        val snap = ProcessorClient.probe(ip, probeTimeoutMs)
                        // Async bodies run concurrently on IO threads. The lock keeps the counter
                        // exact and progress counts increasing.
                        synchronized(SubnetScanner) {
                            done += 1
                            onProgress(done, total)
                        }
                        if (snap != null) {
                            val f = Found(ip, snap)
                            // This call sits outside the lock and may run from several threads at
                            // once.
                            onFound(f)
                            f
                        } else null
                    }
                }
            }.awaitAll()
        }
        // awaitAll keeps input order, so discoveries come back in host-list order.
        results.filterNotNull()
    }
}
