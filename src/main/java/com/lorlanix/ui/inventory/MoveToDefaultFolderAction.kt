/*
 * Calls the store's moveFolder with the store's own defaultFolder, packaged as a suspend function
 * of a CoroutineScope.
 */
package com.lorlanix.ui.inventory

import com.lorlanix.persistence.DesktopInventoryStore
import kotlinx.coroutines.CoroutineScope

internal class MoveToDefaultFolderAction(
    private val invStore: DesktopInventoryStore
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        invStore.moveFolder(invStore.defaultFolder)
    }
}
