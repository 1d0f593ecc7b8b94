package com.lorlanix

import com.lorlanix.models.ProjectStore
import com.lorlanix.persistence.GlobalLogoStore

/** Loads globally-saved logos into the project state. */
internal class GlobalLogosLoader(private val store: ProjectStore) {
    /**
     * Suspends until the load returns, then passes the whole result to mergeGlobalLogos.
     */
    suspend operator fun invoke() {
        store.mergeGlobalLogos(GlobalLogoStore.load())
    }
}
