package com.lorlanix.ui.wiring

import com.lorlanix.models.ProcUnitScreen

/**
 * Ghost screens first, then real screens; screens of the same kind compare
 * equal, so a stable sort keeps their order.
 */
class GhostFirstComparator : Comparator<ProcUnitScreen> {
    /**
     * false sorts before true, so a ghost (negated to false) comes first.
     */
    override fun compare(a: ProcUnitScreen, b: ProcUnitScreen): Int =
        compareValues(!a.isGhost, !b.isGhost)
}
