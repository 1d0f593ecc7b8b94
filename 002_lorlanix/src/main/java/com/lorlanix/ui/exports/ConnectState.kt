package com.lorlanix.ui.exports

/**
 * Both Ok and Err carry the log, so it stays available after either outcome.
 */
private sealed interface ConnectState {
  object Idle    : ConnectState
  object Working : ConnectState
  data class Ok(val info: DeviceInfo, val log: List<String>) : ConnectState
  data class Err(val message: String, val log: List<String>) : ConnectState
}
