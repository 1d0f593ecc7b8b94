package com.lorlanix.livemonitor

/** Orders processor groups by the `pSortNum` of their first member's name. */
class ProcessorSortComparator : Comparator<List<MonitoredProcessor>> {
    override fun compare(a: List<MonitoredProcessor>, b: List<MonitoredProcessor>): Int {
        fun sortNumOf(group: List<MonitoredProcessor>): Int {
            // An empty group gets Int.MAX_VALUE, so it sorts after every non-empty group.
            val processor = group.firstOrNull() ?: return Int.MAX_VALUE
            return pSortNum(processor.snapshot?.name)
        }
        return sortNumOf(a).compareTo(sortNumOf(b))
    }
}
