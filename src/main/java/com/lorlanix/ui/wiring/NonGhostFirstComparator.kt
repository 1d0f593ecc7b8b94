package com.lorlanix.ui.wiring

import com.lorlanix.models.ProcUnitScreen
import java.util.Comparator

/** Card sort order — non-ghost first, ghost last. */
internal class NonGhostFirstComparator : Comparator<ProcUnitScreen> {
    /**
     * false sorts before true, so non-ghost cards come first.
     */
    override fun compare(
        a: ProcUnitScreen,
        b: ProcUnitScreen,
    ): Int = compareValues(a.isGhost, b.isGhost)
}
