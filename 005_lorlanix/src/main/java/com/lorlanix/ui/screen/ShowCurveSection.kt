/*
 * Sets the given Compose state flag to true, so any composable reading it recomposes.
 */
package com.lorlanix.ui.screen

import androidx.compose.runtime.MutableState

private suspend fun showCurveSection(shown: MutableState<Boolean>) {
    shown.value = true
}
