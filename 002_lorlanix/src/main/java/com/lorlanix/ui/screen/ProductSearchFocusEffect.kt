package com.lorlanix.ui.screen

import androidx.compose.ui.focus.FocusRequester

import kotlinx.coroutines.CoroutineScope

private class ProductSearchFocusEffect(
    private val searchFocus: FocusRequester,
) {
    /**
     * requestFocus can throw while the requester is not yet attached to a node.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        // Request focus on the search field; any failure is ignored.
        runCatching { searchFocus.requestFocus() }
    }
}
