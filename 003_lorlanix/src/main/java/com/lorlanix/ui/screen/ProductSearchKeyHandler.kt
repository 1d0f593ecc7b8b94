package com.lorlanix.ui.screen

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.text.input.TextFieldValue
import com.lorlanix.ui.components.handleShiftDeleteBackspace

/**
 * Key event handler for the product-search text field; forwards the
 * event to [handleShiftDeleteBackspace] with the current field value.
 */
private class ProductSearchKeyHandler(
    private val searchTfv: TextFieldValue,
    private val onSearchTfvChange: (TextFieldValue) -> Unit
) : (KeyEvent) -> Boolean {
    /**
     * The field value is fixed when the handler is built, so a new handler is needed whenever the
     * text changes.
     */
    override fun invoke(event: KeyEvent): Boolean =
        handleShiftDeleteBackspace(event, searchTfv, onSearchTfvChange)
}
