package com.lorlanix.livemonitor

/** A processor entry: its IP, latest snapshot, reachability and whether it was added manually. */
data class MonitoredProcessor(
    val ip: String,
    val snapshot: ProcessorSnapshot? = null,
    val reachable: Boolean = false,
    val manual: Boolean = false,
)
