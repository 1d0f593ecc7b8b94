package com.lorlanix.ui.screen

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.text.input.TextFieldValue
import com.lorlanix.ui.components.handleShiftDeleteBackspace

// Shift+Delete/Backspace handling for the product search field; delegates
// to the shared key handler.
private class GroupMemberCardShiftDeleteHandler(
    private val prodSearchTfv: TextFieldValue,
    private val onProdSearchTfvChange: (TextFieldValue) -> Unit,
) : (KeyEvent) -> Boolean {
    /**
     * Holds prodSearchTfv as captured at construction; rebuild after each text change or edits
     * apply to stale text.
     */
    override fun invoke(event: KeyEvent): Boolean =
        handleShiftDeleteBackspace(event, prodSearchTfv, onProdSearchTfvChange)
}
