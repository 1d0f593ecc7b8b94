/*
 * A no-argument action that hands its held selection, text states, minDim and apply and close
 * callbacks unchanged to customResolutionPopoverApplyAndClose.
 */
package com.lorlanix.ui.wiring

import androidx.compose.runtime.MutableState

internal class CustomResolutionApplyAction2(private val sel: InputSelection, private val onApply: (Int?, Int?, Int?) -> Unit, private val onClose: () -> Unit, private val wTextDelegate: MutableState<String>, private val minDim: Int?, private val hTextDelegate: MutableState<String>, private val fTextDelegate: MutableState<String>) : () -> Unit {
    override fun invoke() {
        // Passing the MutableState objects rather than their current strings lets the callee see
        // the text as it stands when the action runs.
        customResolutionPopoverApplyAndClose(
            sel = sel,
            onApply = onApply,
            onClose = onClose,
            wText = wTextDelegate,
            minDim = minDim,
            hText = hTextDelegate,
            fText = fTextDelegate,
        )
    }

}
