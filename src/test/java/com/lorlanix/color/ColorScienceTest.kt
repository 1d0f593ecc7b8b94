/*
 * Checks the color code against fixed reference values: the Planckian locus and standard gamuts,
 * target resolution, the rendered chromaticity diagram, gamut polygons, peak luminance per
 * primary, the logarithmic luminance axis, the signal path audit and batch coherence. Each test
 * builds its inputs inline and compares within tolerances.
 */
package com.lorlanix.color

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ColorScienceTest {

    @Test
    fun `Planckian locus and standard spaces give the published values`() {
        // CIE illuminant A (2856 K) and the ends of the approximation's range.
        val a = Planckian.xyOf(2856)!!
        assertEquals(0.4476, a.x, 0.001)
        assertEquals(0.4074, a.y, 0.001)
        // 1500 K lies outside the approximation's range, so xyOf returns null.
        assertNull(Planckian.xyOf(1500))
        // D65 sits just off the blackbody locus at its 6504 K.
        val d65 = Planckian.xyOf(6504)!!
        assertEquals(Standards.D65.x, d65.x, 0.002)
        assertEquals(Standards.D65.y, d65.y, 0.006)
        // BT.709 normalised primary matrix (IEC 61966-2-1), white to Y = 1.
        val m = Standards.REC709.matrix()
        // Compared as the first six entries of the matrix's array, its first two rows.
        listOf(0.4124, 0.3576, 0.1805, 0.2126, 0.7152, 0.0722).forEachIndexed { i, v -> assertEquals(v, m.m[i], 0.0005) }
        assertEquals("P3-D65", Targets.resolve(GamutOption.DCI_P3, WhitePointOption.D65).name)
        // Rec.709 with D65 resolves to the shared standard object itself, checked by identity.
        assertSame(Standards.REC709, Targets.resolve(GamutOption.REC709, WhitePointOption.D65))
    }

    @Test
    fun `chromaticity image, polygons, volumes and the luminance axis`() {
        val w = 320
        val px = chromaticityImageRgba(w, 360)
        // Maps a chromaticity to a byte offset. x spans 0 to 0.8 across the width, y runs from 0.9
        // on the top row down to 0, and each pixel is four RGBA bytes, masked to 0..255. Worked:
        // D65 lands at column 125, row 228, offset 292340.
        fun at(x: Double, y: Double) = ((((0.9 - y) / 0.9 * 360).toInt() * w + (x / 0.8 * w).toInt()) * 4).let { o ->
            (0..3).map { px[o + it].toInt() and 0xFF }
        }
        val white = at(0.3127, 0.329)
        assertEquals(255, white[3])
        assertTrue(white.take(3).all { it > 230 }, "D65 shows near white: $white")
        assertEquals(0, at(0.75, 0.85)[3])
        // Rec.709 lies inside Rec.2020, so their intersection is Rec.709.
        val p709 = Standards.REC709.polygon
        // The intersection's area equals Rec.709's own area only if its triangle lies wholly
        // inside Rec.2020.
        assertEquals(p709.area, p709.intersect(Standards.REC2020.polygon).area, 1e-9)
        assertTrue(p709.contains(Standards.D65))
        assertFalse(p709.contains(Standards.REC2020.green))
        val peaks = XyYGamutVolume.primaryPeaks(Standards.REC709, Standards.REC709.matrix(1000.0))
        assertEquals(1000.0, peaks.getValue("White").nits, 1e-6)
        // Red's peak is 1000 × 0.2126, the red Y coefficient scaled to a 1000-nit white.
        assertEquals(212.6, peaks.getValue("Red").nits, 0.1)
        // Worked: log10(10/1) / log10(100/1) = 1/2. Values beyond either end clamp to 1 or 0, zero
        // included.
        assertEquals(0.5, logLuminancePosition(10.0, 1.0, 100.0), 1e-12)
        assertEquals(1.0, logLuminancePosition(500.0, 1.0, 100.0))
        assertEquals(0.0, logLuminancePosition(0.0, 1.0, 100.0))
    }

    private fun path(label: String, source: String = "Server", output: Int? = null, levels: VideoLevels = VideoLevels.FULL) =
        SignalPath(label, label, source, output, levels)

    @Test
    fun `signal audit blocks on mismatched levels and warns on shared outputs`() {
        val mixed = SignalPathAudit.audit(listOf(path("P1"), path("P2", levels = VideoLevels.LIMITED)))
        assertTrue(mixed.blockers.single().message.startsWith("Video levels differ"))
        // "server " differs from "Server" in case and a trailing space, yet counts as the same
        // source. The shared output is reported as a finding, not a blocker.
        val shared = SignalPathAudit.audit(listOf(path("P1", output = 1), path("P2", "server ", 1)))
        assertTrue(shared.blockers.isEmpty())
        assertTrue(shared.findings.single().message.contains("share Server output 1"))
        assertTrue(SignalPathAudit.audit(listOf(path("P1", output = 1), path("P2", output = 2))).findings.isEmpty())
    }

    @Test
    fun `coherence flags screens apart by delta E and asks only where the raster is corrected whole`() {
        // The samples share y = 0.329 and differ only in x and nits.
        fun s(name: String, x: Double, nits: Double) = ScreenSample("u", name, ColorReading(x, 0.329, nits))
        val lut = ProcessorColorCapability(CorrectionMethod.LUT_3D, "3D LUT")
        val same = BatchCoherence.analyse("u", "P", listOf(s("A", 0.3127, 800.0), s("B", 0.3127, 800.0)), lut, true)
        assertEquals(0.0, same.pairs.single().deltaE, 1e-6)
        assertFalse(same.needsDecision)
        val apart = listOf(s("A", 0.3127, 800.0), s("B", 0.3180, 760.0))
        val split = BatchCoherence.analyse("u", "P", apart, lut, true)
        assertTrue(split.pairs.single().deltaE > BatchCoherence.ABUTTING)
        // With a 3D LUT correcting the raster as a whole, screens further apart than ABUTTING need
        // a decision.
        assertTrue(split.needsDecision)
        val native = ProcessorColorCapability(CorrectionMethod.NATIVE_TARGET, "DynaCal")
        // With correction to a native target, the same readings need no decision.
        assertFalse(BatchCoherence.analyse("u", "P", apart, native, true).needsDecision)
    }
}
