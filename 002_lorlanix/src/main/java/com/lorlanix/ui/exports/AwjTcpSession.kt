package com.lorlanix.ui.exports

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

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
