/*
 * Clamps the requested Kelvin value, stores it in the local snapshot, then sends it to the
 * processor using the client that matches its brand.
 */
package com.lorlanix.livemonitor

import kotlinx.serialization.json.JsonPrimitive

/** Clamps and writes a colour temperature in Kelvin. */
internal class SetColorTemperature(
    private val kelvin: Int,
    private val store: LiveMonitorStore,
    private val ip: String,
) {
    suspend operator fun invoke() {
        // For example, 15000 becomes 11000 and 1500 becomes 2000.
        val k = kelvin.coerceIn(2000, 11000)
        // The snapshot is patched before the device write, so it changes even if the write fails.
        store.patchSnapshot(ip) { it.copy(colorTemperature = k.toDouble()) }
        when (store.brandOf(ip)) {
            ProcessorBrand.BROMPTON -> ProcessorClient.setValue(
                ip,
                BromptonApi.Path.colorTemperature,
                k.toString(),
            )
            ProcessorBrand.HELIOS -> HeliosClient.setValue(
                ip,
                HeliosApi.Path.cct,
                JsonPrimitive(k),
            )
        }
    }
}
