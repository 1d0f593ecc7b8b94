/*
 * Sends feedback using the selected category's label, a fixed version string, and the OS name and
 * version joined by one space.
 */
package com.lorlanix.ui.feedback

import androidx.compose.runtime.MutableState

private suspend fun feedbackDialogSubmitSuccess(body: String, osName: String, osVersion: String, categoryDelegate: MutableState<FeedbackCategory>): Boolean {
    return sendFeedback(
        category = categoryDelegate.value.label,
        body = body,
        version = "2.3.0",
        osInfo = "$osName $osVersion",
    )
}
