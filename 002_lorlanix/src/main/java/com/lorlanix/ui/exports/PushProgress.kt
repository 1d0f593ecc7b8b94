package com.lorlanix.ui.exports

/**
 * Progress of a push: step out of total, with a label.
 */
private data class PushProgress(val step: Int, val total: Int, val label: String)
