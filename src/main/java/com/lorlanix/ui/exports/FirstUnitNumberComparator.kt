package com.lorlanix.ui.exports

import com.lorlanix.models.ProcessorUnit

/** Orders lists of processor units by the number of each list's first unit. */
class FirstUnitNumberComparator<T> : Comparator<T> {
    /**
     * An empty list throws NoSuchElementException, and only first units are compared.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((a as List<ProcessorUnit>).first().number, (b as List<ProcessorUnit>).first().number)
}
