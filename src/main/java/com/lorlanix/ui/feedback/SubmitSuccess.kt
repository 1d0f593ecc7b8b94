/*
 * Sends feedback with the current category's label, the app version and an "osName osVersion"
 * string. The reply email is trimmed and sent as null when blank, and sendFeedback's result is
 * returned.
 */
package com.lorlanix.ui.feedback

internal suspend fun submitSuccess(
    body: String,
    osName: String,
    osVersion: String,
    categoryDelegate: androidx.compose.runtime.MutableState<FeedbackCategory>,
    replyEmailDelegate: androidx.compose.runtime.MutableState<String>
): Boolean {
    return sendFeedback(
        categoryDelegate.value.label,
        body,
        com.lorlanix.AppUpdateChecker.APP_VERSION,
        "$osName $osVersion",
        replyEmailDelegate.value.trim().ifBlank { null }
    )
}
