package com.lorlanix.color

import com.github.ajalt.colormath.calculate.differenceCIE2000
import com.github.ajalt.colormath.model.LAB
import kotlin.math.cbrt

/** One meter reading: chromaticity and luminance in cd/m². */
data class ColorReading(val x: Double, val y: Double, val nits: Double) {
    val xyz: DoubleArray get() = Chromaticity(x, y).toXYZ(nits)
}

/** What the user believes about the tiles on one processor. */
enum class BatchBelief(val label: String) {
    UNKNOWN("Not sure"),
    SAME_BATCH("One production run"),
    MIXED("Mixed runs"),
}

/** The full-white reading of one screen on a processor. */
data class ScreenSample(val unitKey: String, val screenName: String, val white: ColorReading)

/** Two screens on one processor and how far apart they look (CIEDE2000). */
data class ScreenPair(val a: String, val b: String, val deltaE: Double)

data class CoherenceResult(
    val unitKey: String,
    val unitLabel: String,
    val pairs: List<ScreenPair>,
    /** ΔE past which a pair is flagged. */
    val threshold: Double,
    val capability: ProcessorColorCapability,
) {
    val flagged: List<ScreenPair> get() = pairs.filter { it.deltaE > threshold }

    /** A pair is past what one shared correction can reconcile. */
    val beyondShared: Boolean get() = pairs.any { it.deltaE > BatchCoherence.BEYOND_SHARED }

    /** Flagged screens on a processor that corrects the whole raster at once: someone has to choose. */
    val needsDecision: Boolean get() = flagged.isNotEmpty() && !capability.perPanel
}

object BatchCoherence {
    /** ΔE between abutting screens on one processor that is worth a decision (the ΔE card's 1.0). */
    const val ABUTTING = 1.0

    /** ΔE between screens apart from each other that a careful eye finds. */
    const val APART = 2.0

    /** ΔE past what a shared correction can reconcile (the ΔE card's 2.5). */
    const val BEYOND_SHARED = 2.5

    /**
     * Compares every pair of [samples] in CIELAB against their mean white; [abutting] screens are
     * judged at [ABUTTING], others at [APART].
     */
    fun analyse(
        unitKey: String,
        unitLabel: String,
        samples: List<ScreenSample>,
        capability: ProcessorColorCapability,
        abutting: Boolean,
    ): CoherenceResult {
        val reference = DoubleArray(3) { i -> samples.sumOf { it.white.xyz[i] } / samples.size }
        val labs = samples.map { lab(it.white.xyz, reference) }
        val pairs = samples.indices.flatMap { i ->
            (i + 1 until samples.size).map { j ->
                ScreenPair(samples[i].screenName, samples[j].screenName, labs[i].differenceCIE2000(labs[j]).toDouble())
            }
        }
        return CoherenceResult(unitKey, unitLabel, pairs, if (abutting) ABUTTING else APART, capability)
    }

    /** CIE 1976 L*a*b* of [xyz] against the reference white [white]. */
    private fun lab(xyz: DoubleArray, white: DoubleArray): LAB {
        val f = xyz.indices.map { i ->
            val t = xyz[i] / white[i]
            if (t > 216.0 / 24389) cbrt(t) else (24389.0 / 27 * t + 16) / 116
        }
        return LAB(116 * f[1] - 16, 500 * (f[0] - f[1]), 200 * (f[1] - f[2]))
    }
}
