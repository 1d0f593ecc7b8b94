/*
 * Bundles a processor unit with its labels, screen names and color capability.
 */
package com.lorlanix.ui.tools

import com.lorlanix.color.ProcessorColorCapability
import com.lorlanix.models.ProcessorUnit

data class ColorLabUnit(
    val key: String,
    val label: String,
    val processorLabel: String,
    val screenNames: List<String>,
    val capability: ProcessorColorCapability,
    val unit: ProcessorUnit
)
