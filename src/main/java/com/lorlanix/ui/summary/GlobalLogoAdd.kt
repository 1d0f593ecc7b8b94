package com.lorlanix.ui.summary

import com.lorlanix.models.LogoEntry
import com.lorlanix.persistence.GlobalLogoStore

/**
 * Adds a newly-imported logo to [GlobalLogoStore].
 */
fun addGlobalLogo(newEntry: LogoEntry) {
    // Passes the entry straight through, with no duplicate check here.
    GlobalLogoStore.add(newEntry)
}
