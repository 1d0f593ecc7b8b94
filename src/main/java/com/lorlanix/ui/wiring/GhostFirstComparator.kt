package com.lorlanix.ui.wiring

import com.lorlanix.models.ProcUnitScreen
import java.util.Comparator

/** Card sort order — ghost first, non-ghost last. */
internal class GhostFirstComparator : Comparator<ProcUnitScreen> {
    /**
     * Negating flips the order: ghosts become false and sort first.
     */
    override fun compare(
        a: ProcUnitScreen,
        b: ProcUnitScreen,
    ): Int = compareValues(!a.isGhost, !b.isGhost)
}
