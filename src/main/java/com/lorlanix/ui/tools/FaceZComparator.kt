/*
 * Orders faces by ascending z, so sorting puts the smallest z first.
 */
package com.lorlanix.ui.tools

internal class FaceZComparator : Comparator<Face> {
    override fun compare(a: Face, b: Face): Int = compareValues(a.z, b.z)
}
