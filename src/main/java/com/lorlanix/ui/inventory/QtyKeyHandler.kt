/*
 * Wraps a quantity field's text value and change callback as a key-event function that hands each
 * event to the shared shift-delete/backspace helper and returns its result.
 */
package com.lorlanix.ui.inventory

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.text.input.TextFieldValue
import com.lorlanix.ui.components.handleShiftDeleteBackspace

/**
 * The field value is fixed at construction, so a new handler is needed to see later edits.
 */
class QtyKeyHandler(
    private val qtyTfv: TextFieldValue,
    private val onQtyTfvChange: (TextFieldValue) -> Unit
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        return handleShiftDeleteBackspace(keyEvent, qtyTfv, onQtyTfvChange)
    }
}
