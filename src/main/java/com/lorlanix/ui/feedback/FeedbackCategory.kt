/*
 * Four feedback kinds, each with a display label, an icon and a button label split onto two lines
 * by a newline.
 */
package com.lorlanix.ui.feedback

internal enum class FeedbackCategory(val label: String, val icon: String, val buttonLabel: String) {
    BUG("Bug Report", "\uD83D\uDC1B", "Bug\nReport"),
    FEATURE("Feature Request", "\uD83D\uDCA1", "Feature\nRequest"),
    PRODUCT_REQUEST("Product Request", "\uD83D\uDCE6", "Product\nRequest"),
    FEEDBACK("General Feedback", "\uD83D\uDCAC", "General\nFeedback")
}
