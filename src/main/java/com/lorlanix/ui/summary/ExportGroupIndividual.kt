/*
 * Delegates one wall group and the store directly to exportGroupIndividualPngs, adding no logic of
 * its own.
 */
package com.lorlanix.ui.summary

import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.exports.exportGroupIndividualPngs

internal suspend fun exportGroupIndividual(group: List<ScreenWall>, store: ProjectStore) {
    exportGroupIndividualPngs(group, store)
}
