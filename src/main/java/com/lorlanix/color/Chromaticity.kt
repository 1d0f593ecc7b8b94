package com.lorlanix.color

import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt

/** A CIE 1931 2° chromaticity: x = X/(X+Y+Z), y = Y/(X+Y+Z). */
data class Chromaticity(val x: Double, val y: Double) {
    /** Tristimulus values X, Y, Z at luminance [luminance] (cd/m² for measured patches). */
    fun toXYZ(luminance: Double = 1.0): DoubleArray =
        doubleArrayOf(x / y * luminance, luminance, (1 - x - y) / y * luminance)

    /** CIE 1976 u′, v′: the near-uniform plane that gamut areas are compared in. */
    fun toUV(): Pair<Double, Double> {
        val d = -2 * x + 12 * y + 3
        return 4 * x / d to 9 * y / d
    }

    companion object {
        /** The chromaticity of tristimulus values; null for black. */
        fun ofXYZ(v: DoubleArray): Chromaticity? {
            val s = v.sum()
            return if (s <= 0.0) null else Chromaticity(v[0] / s, v[1] / s)
        }
    }
}

/** A 3×3 matrix, row-major. Nine values with value equality, so layers holding one compare equal. */
data class Mat3(val m: List<Double>) {
    operator fun get(r: Int, c: Int): Double = m[r * 3 + c]

    operator fun times(v: DoubleArray): DoubleArray =
        DoubleArray(3) { r -> this[r, 0] * v[0] + this[r, 1] * v[1] + this[r, 2] * v[2] }

    fun inverse(): Mat3 {
        val (a, b, c, d, e) = m
        val f = m[5]; val g = m[6]; val h = m[7]; val i = m[8]
        val det = a * (e * i - f * h) - b * (d * i - f * g) + c * (d * h - e * g)
        return Mat3(listOf(
            e * i - f * h, c * h - b * i, b * f - c * e,
            f * g - d * i, a * i - c * g, c * d - a * f,
            d * h - e * g, b * g - a * h, a * e - b * d,
        ).map { it / det })
    }

    companion object {
        /** The matrix whose columns are [r], [g] and [b]. */
        fun columns(r: DoubleArray, g: DoubleArray, b: DoubleArray): Mat3 =
            Mat3(listOf(r[0], g[0], b[0], r[1], g[1], b[1], r[2], g[2], b[2]))

        /**
         * The normalised primary matrix (SMPTE RP 177): RGB 0..1 to XYZ, with RGB (1, 1, 1) giving
         * [white] at luminance [whiteY].
         */
        fun npm(r: Chromaticity, g: Chromaticity, b: Chromaticity, white: Chromaticity, whiteY: Double = 1.0): Mat3 {
            val s = columns(r.toXYZ(), g.toXYZ(), b.toXYZ()).inverse() * white.toXYZ(whiteY)
            return columns(r.toXYZ(s[0]), g.toXYZ(s[1]), b.toXYZ(s[2]))
        }
    }
}

/**
 * CIE 1931 2° standard observer spectral chromaticities (CIE 015), x and y at 5 nm steps from
 * 380 to 700 nm. Past 700 nm the locus stays at the 700 nm point.
 */
private val LOCUS_5NM = doubleArrayOf(
    0.1741, 0.0050, 0.1740, 0.0050, 0.1738, 0.0049, 0.1736, 0.0049, 0.1733, 0.0048, // 380–400
    0.1730, 0.0048, 0.1726, 0.0048, 0.1721, 0.0048, 0.1714, 0.0051, 0.1703, 0.0058, // 405–425
    0.1689, 0.0069, 0.1669, 0.0086, 0.1644, 0.0109, 0.1611, 0.0138, 0.1566, 0.0177, // 430–450
    0.1510, 0.0227, 0.1440, 0.0297, 0.1355, 0.0399, 0.1241, 0.0578, 0.1096, 0.0868, // 455–475
    0.0913, 0.1327, 0.0687, 0.2007, 0.0454, 0.2950, 0.0235, 0.4127, 0.0082, 0.5384, // 480–500
    0.0039, 0.6548, 0.0139, 0.7502, 0.0389, 0.8120, 0.0743, 0.8338, 0.1142, 0.8262, // 505–525
    0.1547, 0.8059, 0.1929, 0.7816, 0.2296, 0.7543, 0.2658, 0.7243, 0.3016, 0.6923, // 530–550
    0.3373, 0.6589, 0.3731, 0.6245, 0.4087, 0.5896, 0.4441, 0.5547, 0.4788, 0.5202, // 555–575
    0.5125, 0.4866, 0.5448, 0.4544, 0.5752, 0.4242, 0.6029, 0.3965, 0.6270, 0.3725, // 580–600
    0.6482, 0.3514, 0.6658, 0.3340, 0.6801, 0.3197, 0.6915, 0.3083, 0.7006, 0.2993, // 605–625
    0.7079, 0.2920, 0.7140, 0.2859, 0.7190, 0.2809, 0.7230, 0.2770, 0.7260, 0.2740, // 630–650
    0.7283, 0.2717, 0.7300, 0.2700, 0.7311, 0.2689, 0.7320, 0.2680, 0.7327, 0.2673, // 655–675
    0.7334, 0.2666, 0.7340, 0.2660, 0.7344, 0.2656, 0.7346, 0.2654, 0.7347, 0.2653, // 680–700
)

/**
 * The spectral locus from 380 to 700 nm in 1 nm steps (Catmull–Rom through the 5 nm table), open:
 * closing it draws the line of purples.
 */
val SMOOTH_LOCUS: List<Chromaticity> = buildList {
    val n = LOCUS_5NM.size / 2
    fun p(i: Int) = i.coerceIn(0, n - 1).let { Chromaticity(LOCUS_5NM[2 * it], LOCUS_5NM[2 * it + 1]) }
    fun spline(a: Double, b: Double, c: Double, d: Double, t: Double) =
        0.5 * (2 * b + (c - a) * t + (2 * a - 5 * b + 4 * c - d) * t * t + (3 * b - a - 3 * c + d) * t * t * t)
    for (i in 0 until n - 1) for (s in 0 until 5) {
        val t = s / 5.0
        val (a, b, c, d) = listOf(p(i - 1), p(i), p(i + 1), p(i + 2))
        add(Chromaticity(spline(a.x, b.x, c.x, d.x, t), spline(a.y, b.y, c.y, d.y, t)))
    }
    add(p(n - 1))
}

/** The Planckian (blackbody) locus in CIE 1931 xy. */
object Planckian {
    private const val MIN_K = 1667.0
    private const val MAX_K = 25_000.0

    /** Colour temperatures marked along the drawn locus. */
    val LABELLED_KELVIN: List<Int> = listOf(2000, 3200, 5600, 10000)

    /**
     * The cubic approximation of Kim et al. (2002), valid from 1667 K to 25 000 K; null outside.
     */
    fun xyOf(k: Int): Chromaticity? = xyOfKelvin(k.toDouble())

    private fun xyOfKelvin(t: Double): Chromaticity? {
        if (t < MIN_K || t > MAX_K) return null
        val t1 = 1e3 / t
        val t2 = t1 * t1
        val t3 = t2 * t1
        val x = if (t <= 4000) -0.2661239 * t3 - 0.2343589 * t2 + 0.8776956 * t1 + 0.179910
        else -3.0258469 * t3 + 2.1070379 * t2 + 0.2226347 * t1 + 0.240390
        val y = when {
            t <= 2222 -> -1.1063814 * x * x * x - 1.34811020 * x * x + 2.18555832 * x - 0.20219683
            t <= 4000 -> -0.9549476 * x * x * x - 1.37418593 * x * x + 2.09137015 * x - 0.16748867
            else -> 3.0817580 * x * x * x - 5.87338670 * x * x + 3.75112997 * x - 0.37001483
        }
        return Chromaticity(x, y)
    }

    /** [n] points of the locus from 1667 K to 25 000 K, evenly spaced in mired (1e6 / K). */
    fun curve(n: Int): List<Chromaticity> = (0 until n).mapNotNull { i ->
        val mired = 1e6 / MIN_K + (1e6 / MAX_K - 1e6 / MIN_K) * i / (n - 1)
        xyOfKelvin((1e6 / mired).coerceIn(MIN_K, MAX_K))
    }
}

/** XYZ to linear sRGB (Rec.709 primaries, D65). */
private val XYZ_TO_SRGB: Mat3 by lazy { Standards.REC709.matrix().inverse() }

/**
 * A displayable colour for tristimulus values: linear sRGB with negatives clipped, scaled so the
 * largest channel is full, sRGB-encoded and packed as 0xRRGGBB.
 */
internal fun displayRgb(xyz: DoubleArray): Int {
    val lin = (XYZ_TO_SRGB * xyz).map { maxOf(0.0, it) }
    val peak = lin.max().takeIf { it > 0.0 } ?: 1.0
    return lin.fold(0) { acc, v ->
        val c = v / peak
        val encoded = if (c <= 0.0031308) 12.92 * c else 1.055 * c.pow(1 / 2.4) - 0.055
        (acc shl 8) or (encoded * 255).roundToInt()
    }
}

/**
 * The xy chromaticity diagram as RGBA bytes, row-major: columns span x 0..0.8 left to right, rows
 * y 0.9 (top) to 0 (bottom). Inside the spectral locus each pixel shows its chromaticity at full
 * brightness; outside it is transparent.
 */
fun chromaticityImageRgba(width: Int, height: Int): ByteArray {
    val out = ByteArray(width * height * 4)
    val edges = SMOOTH_LOCUS.zip(SMOOTH_LOCUS.drop(1) + SMOOTH_LOCUS.first())
    for (row in 0 until height) {
        val y = 0.9 * (1 - (row + 0.5) / height)
        // Where this row crosses the closed locus; a pixel is inside past an odd number of them.
        val crossings = edges.mapNotNull { (a, b) ->
            if ((a.y > y) != (b.y > y)) a.x + (y - a.y) / (b.y - a.y) * (b.x - a.x) else null
        }
        for (col in 0 until width) {
            val x = 0.8 * (col + 0.5) / width
            if (crossings.count { it < x } % 2 == 0) continue
            val rgb = displayRgb(Chromaticity(x, y).toXYZ())
            val o = (row * width + col) * 4
            out[o] = (rgb shr 16).toByte()
            out[o + 1] = (rgb shr 8).toByte()
            out[o + 2] = rgb.toByte()
            out[o + 3] = 0xFF.toByte()
        }
    }
    return out
}

/**
 * Height on a log-luminance axis: 0 at [floorNits], 1 at [capNits], clamped between them.
 */
fun logLuminancePosition(nits: Double, floorNits: Double, capNits: Double): Double {
    if (nits <= 0.0 || capNits <= floorNits) return 0.0
    return ((log10(nits) - log10(floorNits)) / (log10(capNits) - log10(floorNits))).coerceIn(0.0, 1.0)
}
