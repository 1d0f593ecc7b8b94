/*
 * Holds a wall group, a split pixel value and the store, and run passes them unchanged to the
 * suspending exportGroupPerProcessorPngs, so run needs a coroutine.
 */
package com.lorlanix.ui.summary

import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.exports.exportGroupPerProcessorPngs

private class ScreenGroupPngExport(
    private val group: List<ScreenWall>,
    private val splitPx: Int,
    private val store: ProjectStore,
) {
    suspend fun run() {
        exportGroupPerProcessorPngs(group, splitPx, store)
    }
}
