/*
 * On each call, reads the active client ID and passes it to the shared store's revealInFinder.
 */
package com.lorlanix

import androidx.compose.runtime.State
import com.lorlanix.persistence.DesktopInventoryStore

internal class RevealInFinderAction(private val activeClientID: State<String>) {
    suspend operator fun invoke() {
        DesktopInventoryStore.shared.revealInFinder(activeClientID.value)
    }
}
