package com.lorlanix.ui.exports

/**
 * What the user set up for one capture target: the screen it uses and its output options.
 */
data class TargetAssignment(
    val screenId: Int = 0,
    val isAux: Boolean = false,
    val useHdmiSplit: Boolean = false,
    val useCapFour: Boolean = false,
    val overrideOut: Int = 0,
)
