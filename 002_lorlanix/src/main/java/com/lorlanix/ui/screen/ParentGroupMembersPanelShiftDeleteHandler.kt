package com.lorlanix.ui.screen

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.text.input.TextFieldValue
import com.lorlanix.ui.components.handleShiftDeleteBackspace

// Shift+Delete/Backspace handling for the child-name field on the parent
// panel; delegates to the shared key handler.
private class ParentGroupMembersPanelShiftDeleteHandler(
    private val childNameTfv: TextFieldValue,
    private val onChildNameTfvChange: (TextFieldValue) -> Unit,
) : (KeyEvent) -> Boolean {
    /**
     * Holds childNameTfv as captured at construction; rebuild after each text change or edits
     * apply to stale text.
     */
    override fun invoke(event: KeyEvent): Boolean =
        handleShiftDeleteBackspace(event, childNameTfv, onChildNameTfvChange)
}
