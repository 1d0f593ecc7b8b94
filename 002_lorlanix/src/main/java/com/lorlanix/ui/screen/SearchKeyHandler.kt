package com.lorlanix.ui.screen

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.text.input.TextFieldValue

import com.lorlanix.ui.components.handleShiftDeleteBackspace

/** Key handler for the product search field. */
private class SearchKeyHandler(
    private val searchTfv: TextFieldValue,
    private val onSearchTfvChange: (TextFieldValue) -> Unit,
) : (KeyEvent) -> Boolean {
    /**
     * Works on the searchTfv captured at construction, so a newer field value needs a new handler.
     */
    override fun invoke(event: KeyEvent) =
        handleShiftDeleteBackspace(event, searchTfv, onSearchTfvChange)
}
