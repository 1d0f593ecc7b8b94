/*
 * Forwards one wall group with the store to exportGroupPerProcessorPngs and suspends until it
 * completes.
 */
package com.lorlanix.ui.summary

import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.exports.exportGroupPerProcessorPngs

internal suspend fun exportGroupPerProcessor(group: List<ScreenWall>, store: ProjectStore) {
    exportGroupPerProcessorPngs(group, store)
}
