/*
 * Loads the saved global logos and merges them into the given project store.
 */
package com.lorlanix

import com.lorlanix.models.ProjectStore
import com.lorlanix.persistence.GlobalLogoStore

private suspend fun loadGlobalLogos(store: ProjectStore) {
    val logos = GlobalLogoStore.load()
    store.mergeGlobalLogos(logos)
}
