package com.lorlanix.ui.screen

import androidx.compose.runtime.MutableState
import com.lorlanix.models.ProjectStore

// Commit a fitted curve as mm positions and sync the sweep slider to it.
private fun curveSectionSketchCommit(
    manual: MutableState<List<Double>>, sliderSweep: MutableState<Float>,
    store: ProjectStore, wallId: String,
): (List<Double>) -> Unit = { finalCurve: List<Double> ->
    setCurveSectionManual(manual, store, wallId, sectionMmFromCurvePreserve(finalCurve))
    if (!isNearFlatSweep(finalCurve)) sliderSweep.value = curveShapeAmountFromCurve(finalCurve)
}
