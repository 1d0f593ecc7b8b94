package com.lorlanix.ui.snapshot

import java.util.Comparator

/** Sorts map entries by their [String] keys. */
internal class EntryKeyComparator<T> : Comparator<Map.Entry<String, T>> {
    /**
     * Plain String order, case-sensitive: "Zoom" sorts before "alpha".
     */
    override fun compare(a: Map.Entry<String, T>, b: Map.Entry<String, T>): Int =
        compareValues(a.key, b.key)
}
