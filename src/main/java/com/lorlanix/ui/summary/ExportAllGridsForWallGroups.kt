/*
 * Passes the wall groups and project store straight to exportAllGrids, suspending until that call
 * returns.
 */
package com.lorlanix.ui.summary

import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.exports.exportAllGrids

internal suspend fun exportAllGridsForWallGroups(wallGroups: List<List<ScreenWall>>, store: ProjectStore) {
    exportAllGrids(wallGroups, store)
}
