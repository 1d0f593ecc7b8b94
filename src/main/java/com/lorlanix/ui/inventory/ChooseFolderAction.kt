/*
 * Wraps a call to the store's chooseFolder as a suspend function of a CoroutineScope, returning
 * once that call completes.
 */
package com.lorlanix.ui.inventory

import com.lorlanix.persistence.DesktopInventoryStore
import kotlinx.coroutines.CoroutineScope

internal class ChooseFolderAction(
    private val invStore: DesktopInventoryStore
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        invStore.chooseFolder()
    }
}
