/*
 * Loads the saved global logos and merges them into the store.
 */
package com.lorlanix

import com.lorlanix.persistence.GlobalLogoStore

internal suspend fun mergeStoredGlobalLogos(store: com.lorlanix.models.ProjectStore) =
    store.mergeGlobalLogos(GlobalLogoStore.load())
