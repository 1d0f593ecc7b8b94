/*
 * Sends a single wall and the store straight to exportScreenGridPng, suspending while it runs.
 */
package com.lorlanix.ui.summary

import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.exports.exportScreenGridPng

internal suspend fun exportScreenGrid(wall: ScreenWall, store: ProjectStore) {
    exportScreenGridPng(wall, store)
}
