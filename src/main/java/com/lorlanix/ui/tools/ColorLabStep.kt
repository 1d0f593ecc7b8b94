/*
 * Steps of the color lab flow. Each step has a long title and a short label, and the order of the
 * entries sets the sequence.
 */
package com.lorlanix.ui.tools

enum class ColorLabStep(val title: String, val short: String) {
    SIGNAL("How the walls are being fed", "Signal"),
    SCOPE("Which walls have to match", "Walls"),
    COHERENCE("Do the screens on each processor agree?", "Batches"),
    TARGET("What they should all be", "Target"),
    MEASURE("Measure each wall", "Measure"),
    RESULT("What it costs", "Result");

    companion object {
        /**
         * A list copy of the entries in declaration order.
         */
        val ordered: List<ColorLabStep> = entries.toList()
    }
}
