package com.lorlanix.livemonitor

/**
 * Sets the processor's colour temperature in Kelvin, clamped to 2000–11000.
 * The local snapshot is patched with the new value first, then the value is
 * written to the processor.
 */
internal suspend fun LiveMonitorStore.setColourTemperatureOnProcessor(ip: String, kelvin: Int) {
    // Out-of-range values clamp, e.g. 12000 becomes 11000.
    val k = kelvin.coerceIn(2000, 11000)
    // Patched before the write, so the snapshot holds k even if it fails.
    patchSnapshot(ip) { it.copy(colourTemperature = k.toDouble()) }
    ProcessorClient.setValue(ip, BromptonApi.Path.colourTemperature, k.toString())
}
