package com.lorlanix.color

import kotlin.math.hypot

/** One wall's meter readings at full drive: its primaries and its white. [wallId] is the processor key. */
data class WallMeasurement(
    val wallId: String,
    val red: ColorReading,
    val green: ColorReading,
    val blue: ColorReading,
    val white: ColorReading,
) {
    val primaries: List<Chromaticity> get() = listOf(red, green, blue).map { Chromaticity(it.x, it.y) }

    /** RGB drive 0..1 to XYZ in cd/m², from the measured primaries. */
    val matrix: Mat3 get() = Mat3.columns(red.xyz, green.xyz, blue.xyz)

    val polygon: GamutPolygon get() = GamutPolygon(primaries)
}

/** The wall that limits the shared gamut on one primary ("red", "green" or "blue"). */
data class GamutLimit(val hue: String, val wallId: String)

/** What one wall keeps when it joins the shared target. */
data class WallOutcome(
    val wallId: String,
    /** Its own measured white. */
    val ownPeakNits: Double,
    /** The brightest it gets at the target white with no channel past full drive. */
    val peakAtTarget: Double,
    /** The share of its own gamut (u′v′ area) inside the shared one. */
    val gamutKept: Double,
)

data class MatchResult(
    val targetName: String,
    /** The gamut every wall reaches (and, for a standard target, inside it). */
    val shared: GamutPolygon,
    val white: Chromaticity,
    /** The brightest white every wall can show. */
    val peakNits: Double,
    val brightnessLimitedBy: String,
    val gamutLimits: List<GamutLimit>,
    val walls: List<WallOutcome>,
    /** The share of the requested gamut every wall reaches; null for the native target. */
    val requestedCoverage: Double?,
)

object MatchSolver {
    private val HUES = listOf("red", "green", "blue")

    /**
     * The target all [measurements] can meet: the requested gamut (or, when null, their native
     * common gamut) cut to what every wall reaches, at [white] and the peak the dimmest wall gives.
     */
    fun solve(measurements: List<WallMeasurement>, requested: ColorSpaceRef?, white: Chromaticity): MatchResult {
        val shared = measurements.fold(requested?.polygon ?: measurements.first().polygon) { acc, m -> acc.intersect(m.polygon) }
        val target = white.toXYZ()
        val walls = measurements.map { m ->
            val drive = m.matrix.inverse() * target
            // A white outside the wall's gamut can't be shown at all.
            val peak = if (drive.any { it <= 0.0 }) 0.0 else 1.0 / drive.max()
            WallOutcome(m.wallId, m.white.nits, peak, shared.area / m.polygon.area)
        }
        val dimmest = walls.minBy { it.peakAtTarget }
        // On each primary the limit is the wall whose primary lies nearest the white (u′v′), for a
        // standard target only where the target's primary is out of shared reach.
        val (wu, wv) = white.toUV()
        val limits = HUES.indices.mapNotNull { h ->
            if (requested != null && shared.contains(requested.primaries[h])) return@mapNotNull null
            val m = measurements.minBy { val (u, v) = it.primaries[h].toUV(); hypot(u - wu, v - wv) }
            GamutLimit(HUES[h], m.wallId)
        }
        return MatchResult(
            targetName = requested?.name ?: "Native shared gamut",
            shared = shared,
            white = white,
            peakNits = dimmest.peakAtTarget,
            brightnessLimitedBy = dimmest.wallId,
            gamutLimits = limits,
            walls = walls,
            requestedCoverage = requested?.let { shared.area / it.polygon.area },
        )
    }
}
