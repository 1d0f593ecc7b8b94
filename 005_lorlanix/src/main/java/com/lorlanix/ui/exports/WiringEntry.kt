/*
 * Associates a display name with a list of ScreenWall objects as its group.
 */
package com.lorlanix.ui.exports

import com.lorlanix.models.ScreenWall

data class WiringEntry(val displayName: String, val group: List<ScreenWall>)
