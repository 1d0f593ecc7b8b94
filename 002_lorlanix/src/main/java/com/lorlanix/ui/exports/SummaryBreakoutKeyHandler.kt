package com.lorlanix.ui.exports

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType

import com.lorlanix.models.SummaryBreakout

/** What the Enter key does in the breakout name field: commit the row when the name is non-blank. */
private class SummaryBreakoutKeyHandler(
    private val newBreakoutName: MutableState<String>,
    private val breakouts: SnapshotStateList<SummaryBreakout>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val handled = event.type == KeyEventType.KeyDown &&
            (event.key == Key.Enter || event.key == Key.NumPadEnter)
        if (handled && newBreakoutName.value.isNotBlank()) {
            addBreakout(breakouts, newBreakoutName)
        }
        // Returns true for any Enter or NumPadEnter key-down, even with a blank name, so Enter is
        // consumed; key-up and other keys pass on.
        return handled
    }
}
