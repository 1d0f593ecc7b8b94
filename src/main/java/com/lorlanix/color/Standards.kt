package com.lorlanix.color

import kotlin.math.abs
import kotlin.math.sign

/** An RGB colour space: its three primaries and its white, as chromaticities. */
data class ColorSpaceRef(
    val name: String,
    val red: Chromaticity,
    val green: Chromaticity,
    val blue: Chromaticity,
    val white: Chromaticity,
) {
    val primaries: List<Chromaticity> get() = listOf(red, green, blue)

    val polygon: GamutPolygon get() = GamutPolygon(primaries)

    /** RGB 0..1 to XYZ, with full white at [whiteNits]. */
    fun matrix(whiteNits: Double = 1.0): Mat3 = Mat3.npm(red, green, blue, white, whiteNits)
}

/** Standard white points and colour spaces. */
object Standards {
    val D65 = Chromaticity(0.3127, 0.3290)
    val DCI_WHITE = Chromaticity(0.314, 0.351)
    val D60 = Chromaticity(0.32168, 0.33767)
    val D50 = Chromaticity(0.3457, 0.3585)

    /** ITU-R BT.709 (sRGB primaries). */
    val REC709 = ColorSpaceRef("Rec.709", Chromaticity(0.640, 0.330), Chromaticity(0.300, 0.600), Chromaticity(0.150, 0.060), D65)

    /** SMPTE RP 431-2, with the DCI white. */
    val DCI_P3 = ColorSpaceRef("DCI-P3", Chromaticity(0.680, 0.320), Chromaticity(0.265, 0.690), Chromaticity(0.150, 0.060), DCI_WHITE)

    /** ITU-R BT.2020. */
    val REC2020 = ColorSpaceRef("Rec.2020", Chromaticity(0.708, 0.292), Chromaticity(0.170, 0.797), Chromaticity(0.131, 0.046), D65)
}

/** The gamut the walls should share: a standard one, or the native gamut all walls reach. */
enum class GamutOption(val label: String, val space: ColorSpaceRef?) {
    NATIVE("Native (shared)", null),
    REC709("Rec.709", Standards.REC709),
    DCI_P3("DCI-P3", Standards.DCI_P3),
    REC2020("Rec.2020", Standards.REC2020);

    val isNative: Boolean get() = space == null
}

enum class WhitePointOption(val label: String, val chromaticity: Chromaticity) {
    D65("D65", Standards.D65),
    DCI("DCI", Standards.DCI_WHITE),
    D60("D60", Standards.D60),
    D50("D50", Standards.D50),
}

object Targets {
    val defaultGamut: GamutOption = GamutOption.REC709
    val defaultWhitePoint: WhitePointOption = WhitePointOption.D65

    /** Spaces that can be drawn for comparison; names are unique. */
    val referenceSpaces: List<ColorSpaceRef> = listOf(Standards.REC709, Standards.DCI_P3, Standards.REC2020)

    /**
     * The [gamut]'s primaries with the chosen [white]: its own name where the white is its own,
     * else e.g. "P3-D65".
     */
    fun resolve(gamut: GamutOption, white: WhitePointOption): ColorSpaceRef {
        val space = requireNotNull(gamut.space) { "The native gamut has no fixed primaries" }
        if (space.white == white.chromaticity) return space
        val base = if (gamut == GamutOption.DCI_P3) "P3" else space.name
        return space.copy(name = "$base-${white.label}", white = white.chromaticity)
    }
}

/** A convex polygon of chromaticities, vertices in order around it. */
data class GamutPolygon(val points: List<Chromaticity>) {
    /** Area in the CIE 1976 u′v′ plane (straight xy edges stay straight there). */
    val area: Double
        get() {
            val uv = points.map { it.toUV() }
            return abs(uv.indices.sumOf { i ->
                val (u1, v1) = uv[i]
                val (u2, v2) = uv[(i + 1) % uv.size]
                u1 * v2 - u2 * v1
            }) / 2
        }

    /** +1 for counter-clockwise vertices, −1 for clockwise. */
    private val turn: Double
        get() = points.indices.sumOf { i -> cross(points[i], points[(i + 1) % points.size], points[(i + 2) % points.size]) }.sign

    fun contains(c: Chromaticity): Boolean =
        points.size >= 3 && points.indices.all { i -> turn * cross(points[i], points[(i + 1) % points.size], c) >= -1e-12 }

    /** The part of this polygon inside the convex [clip] (Sutherland–Hodgman). */
    fun intersect(clip: GamutPolygon): GamutPolygon {
        val t = clip.turn
        var out = points
        for (i in clip.points.indices) {
            if (out.isEmpty()) break
            val a = clip.points[i]
            val b = clip.points[(i + 1) % clip.points.size]
            val input = out
            out = buildList {
                for (j in input.indices) {
                    val p = input[j]
                    val q = input[(j + 1) % input.size]
                    val sp = t * cross(a, b, p)
                    val sq = t * cross(a, b, q)
                    if (sp >= 0) add(p)
                    if ((sp >= 0) != (sq >= 0)) {
                        val k = sp / (sp - sq)
                        add(Chromaticity(p.x + k * (q.x - p.x), p.y + k * (q.y - p.y)))
                    }
                }
            }
        }
        return GamutPolygon(out)
    }
}

/** Twice the signed area of the triangle a, b, p: positive when p lies left of a → b. */
private fun cross(a: Chromaticity, b: Chromaticity, p: Chromaticity): Double =
    (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x)
