package com.lorlanix.ui.screen

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.text.input.TextFieldValue

import com.lorlanix.ui.components.handleShiftDeleteBackspace

/** Key handler for the processor search field (mirrors [SearchKeyHandler]). */
private class ProcSearchKeyHandler(
    private val procSearchTfv: TextFieldValue,
    private val onProcSearchTfvChange: (TextFieldValue) -> Unit,
) : (KeyEvent) -> Boolean {
    /**
     * Returns whatever handleShiftDeleteBackspace reports; edits start from the procSearchTfv
     * captured when this handler was built.
     */
    override fun invoke(event: KeyEvent) =
        handleShiftDeleteBackspace(event, procSearchTfv, onProcSearchTfvChange)
}
