/*
 * Holds the product-search text value and its change callback as a key-event function that passes
 * every event on to handleShiftDeleteBackspace.
 */
package com.lorlanix.ui.screen

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.text.input.TextFieldValue

import com.lorlanix.ui.components.handleShiftDeleteBackspace

private class ProdSearchKeyHandler(
    private val prodSearchTfv: TextFieldValue,
    private val onProdSearchTfvChange: (TextFieldValue) -> Unit,
) : (KeyEvent) -> Boolean {
    /**
     * The result comes straight from handleShiftDeleteBackspace and uses the text value captured
     * at construction.
     */
    override fun invoke(it: KeyEvent): Boolean =
        it.handleShiftDeleteBackspace(prodSearchTfv, onProdSearchTfvChange)
}
