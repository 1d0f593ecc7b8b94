/*
 * Invoking it calls showImportDialog on the shared desktop inventory store.
 */
package com.lorlanix

import com.lorlanix.persistence.DesktopInventoryStore

internal class ImportDialogAction {
    suspend operator fun invoke() {
        DesktopInventoryStore.shared.showImportDialog()
    }
}
