/*
 * Orders aux screens by ascending id, so the device summary lists them in id order.
 */
package com.lorlanix.ui.exports

internal class LpAuxScreenIdComparator : Comparator<LpAuxScreen> {
    override fun compare(a: LpAuxScreen, b: LpAuxScreen): Int = compareValues(a.id, b.id)
}
