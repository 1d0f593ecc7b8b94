/*
 * Turns each non-null file arriving from a flow into an open prompt by storing it in the given
 * state.
 */
package com.lorlanix

import androidx.compose.runtime.MutableState

import java.io.File

import kotlinx.coroutines.flow.FlowCollector

private class ExternalOpenCollector(
    private val externalOpenRequest: MutableState<File?>
) : FlowCollector<File?> {
    override suspend fun emit(value: File?) {
        if (value != null) {
            // The shared pending slot is cleared before the prompt is set; null values change
            // nothing.
            ExternalFileOpens.pending.value = null
            System.err.println("LorlaNix: prompting to open ${value.name}")
            externalOpenRequest.value = value
        }
    }
}
