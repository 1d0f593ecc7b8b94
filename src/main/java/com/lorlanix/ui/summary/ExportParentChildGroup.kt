/*
 * Passes one wall group and the store unchanged to exportParentChildGroupPngs, suspending until it
 * returns.
 */
package com.lorlanix.ui.summary

import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.exports.exportParentChildGroupPngs

internal suspend fun exportParentChildGroup(group: List<ScreenWall>, store: ProjectStore) {
    exportParentChildGroupPngs(group, store)
}
