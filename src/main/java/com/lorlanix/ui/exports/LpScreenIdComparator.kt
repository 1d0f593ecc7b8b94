package com.lorlanix.ui.exports

/** Sorts screens by ascending id. */
internal class LpScreenIdComparator : Comparator<LpScreen> {
    /**
     * Equal ids compare as 0, so a stable sort keeps input order.
     */
    override fun compare(a: LpScreen, b: LpScreen): Int = compareValues(a.id, b.id)
}
