/*
 * Clamps both pan offsets into minus-max to plus-max, e.g. panX 50 with maxPanX 30 becomes 30.
 */
package com.lorlanix.ui.wiring

import androidx.compose.runtime.MutableState

internal fun clampPanOffsets(
    maxPanX: Float, maxPanY: Float,
    panX: MutableState<Float>, panY: MutableState<Float>,
) {
    var p = panX.value.coerceIn(-maxPanX, maxPanX)
    panX.value = p
    var q = panY.value.coerceIn(-maxPanY, maxPanY)
    panY.value = q
}
