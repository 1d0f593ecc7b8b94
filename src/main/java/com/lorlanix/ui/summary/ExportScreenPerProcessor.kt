/*
 * Forwards a single wall and the store unchanged to exportScreenPerProcessorPngs, adding no logic
 * of its own.
 */
package com.lorlanix.ui.summary

import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.exports.exportScreenPerProcessorPngs

internal suspend fun exportScreenPerProcessor(wall: ScreenWall, store: ProjectStore) {
    exportScreenPerProcessorPngs(wall, store)
}
