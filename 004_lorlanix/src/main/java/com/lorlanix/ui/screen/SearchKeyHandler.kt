/*
 * Holds the search text value and its change callback as a key-event function that passes each
 * event on to handleShiftDeleteBackspace.
 */
package com.lorlanix.ui.screen

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.text.input.TextFieldValue

import com.lorlanix.ui.components.handleShiftDeleteBackspace

private class SearchKeyHandler(
    private val searchTfv: TextFieldValue,
    private val onSearchTfvChange: (TextFieldValue) -> Unit,
) : (KeyEvent) -> Boolean {
    /**
     * The text value used here is the one captured at construction, so a later edit needs a new
     * handler.
     */
    override fun invoke(it: KeyEvent): Boolean =
        it.handleShiftDeleteBackspace(searchTfv, onSearchTfvChange)
}
