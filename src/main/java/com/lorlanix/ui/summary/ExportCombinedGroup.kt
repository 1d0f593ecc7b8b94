/*
 * Hands one wall group and the store unchanged to exportCombinedGroupPng, suspending while it
 * runs.
 */
package com.lorlanix.ui.summary

import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.exports.exportCombinedGroupPng

internal suspend fun exportCombinedGroup(group: List<ScreenWall>, store: ProjectStore) {
    exportCombinedGroupPng(group, store)
}
