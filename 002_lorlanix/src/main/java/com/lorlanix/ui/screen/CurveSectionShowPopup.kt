package com.lorlanix.ui.screen

import androidx.compose.runtime.MutableState

// Mark the popover as shown once it enters composition.
private fun curveSectionShowPopup(shown: MutableState<Boolean>) {
    // Only ever set true here; this function never resets it.
    shown.value = true
}
