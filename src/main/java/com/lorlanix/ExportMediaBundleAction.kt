/*
 * Forwards a media bundle export, with its gapNote flag and layout mode, to exportMediaBundle and
 * suspends until it returns.
 */
package com.lorlanix

import com.lorlanix.models.ProjectStore
import com.lorlanix.ui.exports.ContentLayoutExportMode
import com.lorlanix.ui.exports.exportMediaBundle

internal suspend fun exportMediaBundleAction(
    store: ProjectStore,
    gapNote: Boolean,
    layoutMode: ContentLayoutExportMode,
) {
    exportMediaBundle(store, gapNote, layoutMode)
}
