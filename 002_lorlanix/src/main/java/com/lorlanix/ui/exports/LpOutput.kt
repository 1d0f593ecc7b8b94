package com.lorlanix.ui.exports

/**
 * connectorType and assignedTo are optional and default to empty strings.
 */
data class LpOutput(val id: Int, val label: String, val currentFormat: String, val connectorType: String = "", val assignedTo: String = "")
