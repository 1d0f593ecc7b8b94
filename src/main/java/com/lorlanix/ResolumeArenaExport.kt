/*
 * Runs the Resolume Arena export for the given store.
 */
package com.lorlanix

import com.lorlanix.models.ProjectStore
import com.lorlanix.ui.exports.exportResolumeArena

internal suspend fun runResolumeArenaExport(store: ProjectStore) = exportResolumeArena(store)
