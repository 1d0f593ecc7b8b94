/*
 * Builds the feedback fields from the chosen category and OS details, then returns the Boolean
 * result of sendFeedback.
 */
package com.lorlanix.ui.feedback

import androidx.compose.runtime.MutableState

internal suspend fun sendFeedbackSuccess(
    body: String,
    osName: String,
    osVersion: String,
    categoryState: MutableState<FeedbackCategory>,
): Boolean {
    val categoryLabel = categoryState.value.label
    // For example, "Android" and "14" become "Android 14".
    val os = "$osName $osVersion"
    return sendFeedback(
        category = categoryLabel,
        body = body,
        appVersion = "2.4.0",
        os = os,
    )
}
