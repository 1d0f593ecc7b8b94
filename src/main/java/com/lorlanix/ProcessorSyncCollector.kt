/*
 * Reconciles the live monitor store's processors with each emitted IP list by set difference,
 * adding missing addresses manually and removing absent ones.
 */
package com.lorlanix

import com.lorlanix.livemonitor.LiveMonitorStore
import kotlinx.coroutines.flow.FlowCollector

internal class ProcessorSyncCollector(
    private val lmStore: LiveMonitorStore,
) : FlowCollector<List<String>> {
    override suspend fun emit(ips: List<String>) {
        val current = lmStore.processors.value.map { it.ip }.toSet()
        val target = ips.toSet()
        (target - current).forEach { lmStore.addManual(it) }
        (current - target).forEach { lmStore.remove(it) }
    }
}
