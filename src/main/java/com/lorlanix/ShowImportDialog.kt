package com.lorlanix

import com.lorlanix.persistence.DesktopInventoryStore

/**
 * Delegates to showImportDialog on the shared desktop inventory store.
 */
internal fun showImportDialog() = DesktopInventoryStore.shared.showImportDialog()
