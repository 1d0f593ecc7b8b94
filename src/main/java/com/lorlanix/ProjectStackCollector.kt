/*
 * Passes each emitted list of string lists to the live monitor store's followProjectStacks,
 * unchanged and unfiltered.
 */
package com.lorlanix

import com.lorlanix.livemonitor.LiveMonitorStore
import kotlinx.coroutines.flow.FlowCollector

internal class ProjectStackCollector(
    private val lmStore: LiveMonitorStore,
) : FlowCollector<List<List<String>>> {
    override suspend fun emit(value: List<List<String>>) {
        lmStore.followProjectStacks(value)
    }
}
