/*
 * Serializable output record; connector type and assignee decode as empty strings when missing.
 */
package com.lorlanix.ui.exports

import kotlinx.serialization.Serializable

@Serializable
data class LpOutput(val id: Int, val label: String, val currentFormat: String, val connectorType: String = "", val assignedTo: String = "")
