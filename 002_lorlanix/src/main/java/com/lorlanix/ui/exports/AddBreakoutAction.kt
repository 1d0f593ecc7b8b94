package com.lorlanix.ui.exports

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.lorlanix.models.SummaryBreakout

/** Adds a breakout for the current name to the breakout list. */
private class AddBreakoutAction(
    private val breakouts: SnapshotStateList<SummaryBreakout>,
    private val newBreakoutName: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Calls addBreakout without the blank-name check that the Enter key handler applies.
        addBreakout(breakouts, newBreakoutName)
    }
}
