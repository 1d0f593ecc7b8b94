package com.lorlanix.ui.exports

import com.lorlanix.models.ProcessorUnit

/** Sorts processor units by their unit number, ascending. */
class ProcessorUnitNumberLambdaComparator<T> : Comparator<T> {
    /**
     * Any argument that is not a ProcessorUnit throws ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as ProcessorUnit).number, (b as ProcessorUnit).number)
}
