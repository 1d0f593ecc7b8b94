package com.lorlanix.color

/** A point of a gamut solid: chromaticity, luminance in cd/m² and its display colour (0xRRGGBB). */
data class CeilingPoint(val x: Double, val y: Double, val nits: Double, val rgb: Int)

/** One quad of a solid's ceiling, with its centre for depth order and colour. */
data class CeilingQuad(val centre: CeilingPoint, val corners: List<CeilingPoint>)

/**
 * The RGB cube of a colour space mapped through its matrix into xyY: the ceiling is the three cube
 * faces where one channel is at full drive (the brightest each chromaticity gets), the walls stand
 * on the triangle's edges, where one channel is off.
 */
object XyYGamutVolume {
    private const val GRID = 8
    private const val EDGE_STEPS = 16

    /** Full-drive corners of the cube: primaries, secondaries and white. */
    private val CORNERS = mapOf(
        "Red" to doubleArrayOf(1.0, 0.0, 0.0),
        "Green" to doubleArrayOf(0.0, 1.0, 0.0),
        "Blue" to doubleArrayOf(0.0, 0.0, 1.0),
        "Cyan" to doubleArrayOf(0.0, 1.0, 1.0),
        "Magenta" to doubleArrayOf(1.0, 0.0, 1.0),
        "Yellow" to doubleArrayOf(1.0, 1.0, 0.0),
        "White" to doubleArrayOf(1.0, 1.0, 1.0),
    )

    fun primaryPeaks(space: ColorSpaceRef, matrix: Mat3): Map<String, CeilingPoint> =
        CORNERS.mapValues { (_, rgb) -> point(space, matrix, rgb) }

    fun ceiling(space: ColorSpaceRef, matrix: Mat3): List<CeilingQuad> = (0..2).flatMap { full ->
        // The two channels that vary across this face, in cube order.
        val (a, b) = (0..2).filter { it != full }
        fun at(i: Double, j: Double) = point(space, matrix, DoubleArray(3).also {
            it[full] = 1.0; it[a] = i / GRID; it[b] = j / GRID
        })
        (0 until GRID).flatMap { i ->
            (0 until GRID).map { j ->
                val (i0, j0) = i.toDouble() to j.toDouble()
                CeilingQuad(at(i0 + 0.5, j0 + 0.5),
                    listOf(at(i0, j0), at(i0 + 1, j0), at(i0 + 1, j0 + 1), at(i0, j0 + 1)))
            }
        }
    }

    /**
     * The walls from the ceiling's edge down to [floorNits], one quad per step along each
     * triangle edge; each quad's first point carries the colour at its top.
     */
    fun walls(space: ColorSpaceRef, matrix: Mat3, floorNits: Double): List<List<CeilingPoint>> =
        listOf(0 to 1, 1 to 2, 2 to 0).flatMap { (p, q) ->
            // Along the top edge from primary p through their mix to primary q.
            val top = (0..EDGE_STEPS).map { s ->
                val t = s.toDouble() / EDGE_STEPS
                point(space, matrix, DoubleArray(3).also {
                    it[p] = minOf(1.0, 2 * (1 - t)); it[q] = minOf(1.0, 2 * t)
                })
            }
            top.zipWithNext { u, v -> listOf(u, v, v.copy(nits = floorNits), u.copy(nits = floorNits)) }
        }

    private fun point(space: ColorSpaceRef, matrix: Mat3, rgb: DoubleArray): CeilingPoint {
        val xyz = matrix * rgb
        val c = Chromaticity.ofXYZ(xyz) ?: space.white
        return CeilingPoint(c.x, c.y, xyz[1], displayRgb(xyz))
    }
}
