/*
 * Adds an About entry to a given menu scope; clicking it sets the shared showAbout flag that the
 * caller observes.
 */
package com.lorlanix

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.MenuScope

// Menu entry that opens the "About" dialog.
internal class AboutMenuItem(
    private val showAbout: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(menu: MenuScope) {
        // The click only sets the flag to true and never clears it.
        menu.Item("About LorlaNix", onClick = { showAbout.value = true })
    }
}
