/*
 * Compose disposal handle that, when its effect leaves composition or restarts, detaches the held
 * KeyEventDispatcher from its KeyboardFocusManager so it stops receiving key events, then resets
 * the shared shift-held state.
 */
package com.lorlanix.ui.wiring

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager

internal class ShiftWatcherDisposable(
    private val kfm: KeyboardFocusManager,
    private val watcher: KeyEventDispatcher,
    private val shiftHeldDelegate: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        kfm.removeKeyEventDispatcher(watcher)
        // Clear the held-Shift flag once the watcher is removed.
        shiftHeldDelegate.value = false
    }
}
