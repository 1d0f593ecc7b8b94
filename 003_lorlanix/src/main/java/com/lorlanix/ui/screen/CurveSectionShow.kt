package com.lorlanix.ui.screen

import androidx.compose.runtime.MutableState

/** Marks the curve section as shown. */
private fun showCurveSection(shown: MutableState<Boolean>) {
    // Writing true when it is already true leaves the state unchanged.
    shown.value = true
}
