/*
 * Sorts ghost screens before non-ghost ones, since the negated isGhost values compare false below
 * true.
 */
package com.lorlanix.ui.wiring

import com.lorlanix.models.ProcUnitScreen

class RasterCanvasGhostComparator<T> : Comparator<ProcUnitScreen> {
    override fun compare(a: ProcUnitScreen, b: ProcUnitScreen): Int =
        compareValues(!a.isGhost, !b.isGhost)
}
