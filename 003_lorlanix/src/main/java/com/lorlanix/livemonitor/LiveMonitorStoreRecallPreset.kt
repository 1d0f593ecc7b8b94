package com.lorlanix.livemonitor

// --- Remote preset recall ------------------------------------------------------------------

/**
 * Recalls a preset on the processor by writing its [number] to the
 * active-preset path ([BromptonApi.Path.activePreset]).
 */
internal suspend fun recallPresetOnProcessor(ip: String, number: Int) {
    // Sent as a decimal string, e.g. preset 3 becomes "3".
    ProcessorClient.setValue(ip, BromptonApi.Path.activePreset, number.toString())
}
