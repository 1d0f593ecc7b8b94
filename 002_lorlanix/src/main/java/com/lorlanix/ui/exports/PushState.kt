package com.lorlanix.ui.exports

/**
 * States of a push; Ok and Err both carry the log.
 */
private sealed interface PushState {
    object Idle : PushState
    object Working : PushState
    data class Ok(val pushed: Int, val log: List<String>, val summaryLines: List<String>) : PushState
    data class Err(val message: String, val log: List<String>) : PushState
}
