/*
 * Opens the active client's inventory CSV for editing, reading the client ID from Compose state at
 * call time.
 */
package com.lorlanix

import androidx.compose.runtime.State
import com.lorlanix.persistence.DesktopInventoryStore

// ─────────────────────────────────────────────────────────────────────────
//  Inventory CSV
// ─────────────────────────────────────────────────────────────────────────

internal fun openInventoryCsv(activeClientID: State<String>) {
    DesktopInventoryStore.shared.openCSVForEditing(activeClientID.value)
}
