package com.lorlanix.livemonitor

import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Discovers HELIOS devices (or any mDNS responder advertising a `_http._tcp` service) on the
 * local network by sending PTR queries directly to the mDNS multicast group 224.0.0.251:5353
 * from each usable IPv4 interface and collecting the IPv4 source addresses of matching replies.
 */
object HeliosDiscovery {
    @JvmField
    internal val MDNS_GROUP: InetAddress = InetAddress.getByName("224.0.0.251")

    @JvmField
    internal val QUERY: ByteArray = run {
        val out = ByteArrayOutputStream()
        // id, flags (standard query), qd/an/ns/ar counts
        out.write(byteArrayOf(0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0))
        "_http._tcp.local".split('.').forEach { label ->
            out.write(label.length)
            out.write(label.toByteArray())
        }
        out.write(0)  // root
        // PTR, class IN + QU (unicast-response requested)
        out.write(byteArrayOf(0, 12, 0x80.toByte(), 1))
        out.toByteArray()
    }

    data class Advert(val ip: String, val name: String?, val serial: String?, val role: String?)

    /**
     * Send `_http._tcp` PTR queries on every usable IPv4 network interface and gather the replies.
     * Other mDNS services reply at the same time and are filtered out by checking the reply
     * for "Megapixel" or "HELIOS".
     */
    suspend fun browse(timeoutMs: Long = 2500): List<Advert> = withContext(Dispatchers.IO) {
        val found = LinkedHashMap<String, Advert>()

        // One MulticastSocket per usable IPv4 interface; replies come back to the same socket the
        // query was sent from, so we can multiplex by polling them all from a single thread.
        val sockets = runCatching {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback && !it.isVirtual && it.supportsMulticast() }
                .flatMap { nif -> nif.inetAddresses.toList().filterIsInstance<Inet4Address>().map { nif to it } }
        }.getOrDefault(emptyList()).mapNotNull { (nif, addr) ->
            runCatching {
                // Port 0 binds an ephemeral port on this interface's address, so replies to the
                // query's source reach this socket.
                MulticastSocket(InetSocketAddress(addr, 0)).apply {
                    try {
                        networkInterface = nif
                        timeToLive = 255
                        soTimeout = 200
                        send(DatagramPacket(QUERY, QUERY.size, MDNS_GROUP, 5353))
                    } catch (e: Throwable) {
                        runCatching { close() }
                        throw e
                    }
                }
            }.getOrNull()
        }

        try {
            val deadline = System.currentTimeMillis() + timeoutMs
            val buf = ByteArray(9000)
            // With no usable interface this returns an empty list at once.
            while (System.currentTimeMillis() < deadline && sockets.isNotEmpty()) {
                for (sock in sockets) {
                    val pkt = DatagramPacket(buf, buf.size)
                    // Each receive blocks for up to 200 ms, so one pass over n sockets can take n
                    // × 200 ms and the loop can run past the deadline by up to one pass.
                    try { sock.receive(pkt) } catch (_: SocketTimeoutException) { continue } catch (_: Exception) { continue }
                    val ip = (pkt.address as? Inet4Address)?.hostAddress ?: continue
                    // ISO-8859-1 maps each byte to one char, so any payload converts without error
                    // and offsets match bytes.
                    val s = String(buf, 0, pkt.length, Charsets.ISO_8859_1)
                    if (!s.contains("Megapixel", true) && !s.contains("HELIOS", true)) continue
                    // Keyed by source address, so a later reply from the same device replaces the
                    // earlier one, while first-seen order is kept.
                    found[ip] = Advert(ip, txt(s, "description"), txt(s, "serial"), txt(s, "role"))
                }
            }
        } finally {
            sockets.forEach { runCatching { it.close() } }
        }
        found.values.toList()
    }

    /**
     * The value stops at the first byte below 0x20, and the first match anywhere in the packet
     * wins.
     */
    private fun txt(s: String, key: String): String? =
        Regex("$key=([^\\x00-\\x1f]+)").find(s)?.groupValues?.get(1)
}
