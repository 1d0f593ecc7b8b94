package com.lorlanix.ui.screen

import androidx.compose.ui.focus.FocusRequester

// Move focus into the product search field once composed. Errors are
// swallowed: requestFocus can throw if the requester isn't attached.
private class GroupMemberCardFocusRequest(
    private val prodSearchFocus: FocusRequester,
) : () -> Unit {
    override fun invoke() {
        // A failed request is dropped silently and focus is not moved.
        runCatching { prodSearchFocus.requestFocus() }
    }
}
