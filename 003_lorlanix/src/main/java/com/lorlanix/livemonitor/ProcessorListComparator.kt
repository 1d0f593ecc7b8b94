package com.lorlanix.livemonitor

/**
 * Orders processor groups (each a `List<MonitoredProcessor>`) by the sort
 * number of the first processor's name, so `SCR2`, `SCR3` … `SCR10` come out
 * in numeric order. Empty groups sort last.
 */
internal class ProcessorListComparator : Comparator<List<MonitoredProcessor>> {
    override fun compare(
        a: List<MonitoredProcessor>,
        b: List<MonitoredProcessor>,
    ): Int {
        // The Int.MAX_VALUE fallback puts empty groups after every numbered one.
        val na = a.firstOrNull()?.let { it.snapshot?.name.pSortNum() } ?: Int.MAX_VALUE
        val nb = b.firstOrNull()?.let { it.snapshot?.name.pSortNum() } ?: Int.MAX_VALUE
        // compareTo, not subtraction, so Int.MAX_VALUE cannot overflow.
        return na.compareTo(nb)
    }
}
