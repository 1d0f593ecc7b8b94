package com.lorlanix.ui.screen

import androidx.compose.ui.focus.FocusRequester

// Move focus into the processor search field once composed. Errors are
// swallowed: requestFocus can throw if the requester isn't attached.
private class ProcessorSectionFocusRequest(private val procSearchFocus: FocusRequester) : () -> Unit {
    override fun invoke() {
        // A failed request is dropped silently and focus is not moved.
        runCatching { procSearchFocus.requestFocus() }
    }
}
