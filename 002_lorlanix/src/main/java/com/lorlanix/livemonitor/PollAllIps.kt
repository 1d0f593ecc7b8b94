package com.lorlanix.livemonitor

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/** Refreshes every IP in parallel and waits for all of them. */
internal class PollAllIps(
    private val ips: List<String>,
    private val store: LiveMonitorStore,
) {
    suspend operator fun invoke() {
        coroutineScope {
            // If any refresh throws, sibling refreshes are cancelled and the exception propagates
            // from invoke.
            ips.map { ip -> async { store.refresh(ip) } }.awaitAll()
        }
    }
}
