/*
 * Returns the global logo entries loaded from GlobalLogoStore, unchanged.
 */
package com.lorlanix

import com.lorlanix.persistence.GlobalLogoStore

internal suspend fun loadGlobalLogos(): List<com.lorlanix.models.LogoEntry> =
    GlobalLogoStore.load()
