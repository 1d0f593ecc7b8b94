package com.lorlanix.ui.exports

/** Sorts mix entries by panel count, descending. */
class PanelsDescendingComparator<T> : Comparator<T> {
    /**
     * Arguments are swapped, b before a, so larger panel counts come first.
     */
    override fun compare(a: T, b: T): Int = compareValues((b as MixEntry).panels, (a as MixEntry).panels)
}
