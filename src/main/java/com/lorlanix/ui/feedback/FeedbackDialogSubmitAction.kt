/*
 * Wraps a feedback-dialog submit as a no-argument callable, so it can be passed wherever a `() ->
 * Unit` is expected. The constructor captures the dialog's inputs, and each call forwards all of
 * them, in constructor order, to the top-level submit function.
 */
package com.lorlanix.ui.feedback

import com.lorlanix.models.CustomProduct

/**
 * canSubmit and isProductRequest are plain values fixed when this object is built. The other
 * parameters are state holders, most of them mutable, so submit reads, and can update, their
 * values as they stand when it runs.
 */
internal class FeedbackDialogSubmitAction(
    private val canSubmit: Boolean,
    private val isProductRequest: Boolean,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val productModeDelegate: androidx.compose.runtime.MutableState<ProductRequestMode>,
    private val selectedCustomIDDelegate: androidx.compose.runtime.MutableState<String>,
    private val customProductsDelegate: androidx.compose.runtime.State<List<CustomProduct>>,
    private val draftDelegate: androidx.compose.runtime.MutableState<ProductRequestDraft>,
    private val datasheetURLDelegate: androidx.compose.runtime.MutableState<String>,
    private val messageDelegate: androidx.compose.runtime.MutableState<String>,
    private val useMetricDelegate: androidx.compose.runtime.State<Boolean>,
    private val submitStateDelegate: androidx.compose.runtime.MutableState<SubmitState>,
    private val osName: String,
    private val osVersion: String,
    private val categoryDelegate: androidx.compose.runtime.MutableState<FeedbackCategory>,
    private val replyEmailDelegate: androidx.compose.runtime.MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        submit(
            canSubmit, isProductRequest, scope, productModeDelegate,
            selectedCustomIDDelegate, customProductsDelegate, draftDelegate, datasheetURLDelegate,
            messageDelegate, useMetricDelegate, submitStateDelegate, osName, osVersion, categoryDelegate,
            replyEmailDelegate
        )
    }
}
