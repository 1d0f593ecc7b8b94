/*
 * Asks the shared desktop inventory store to reveal the active client's inventory file.
 */
package com.lorlanix

import androidx.compose.runtime.State

import com.lorlanix.persistence.DesktopInventoryStore

internal suspend fun revealInFinderAction(activeClientID: State<String>) {
    DesktopInventoryStore.shared.revealInventory(activeClientID.value)
}
