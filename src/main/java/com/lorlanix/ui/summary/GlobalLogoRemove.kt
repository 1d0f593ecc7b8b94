/*
 * Deletes the logo with the given id from the shared GlobalLogoStore.
 */
package com.lorlanix.ui.summary

import com.lorlanix.persistence.GlobalLogoStore
import java.util.UUID

fun removeGlobalLogo(removedId: UUID) {
    GlobalLogoStore.remove(removedId)
}
