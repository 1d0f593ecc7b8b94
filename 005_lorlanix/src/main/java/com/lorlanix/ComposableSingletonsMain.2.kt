/*
 * Builds the menu that lets the user choose a unit system and a power standard. Each item's label
 * gets a "✓ " prefix when it matches the value read from the two State delegates, and clicking an
 * item passes the new choice to the ProjectStore setters. Click lambdas are wrapped in remember,
 * so an item keeps the same lambda across recompositions.
 */
package com.lorlanix

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.window.MenuScope
import com.lorlanix.models.PowerStandard
import com.lorlanix.models.ProjectStore

// This file shows part of the ComposableSingletons.MainKt class: the menu content that lets the user
// pick between imperial and metric units and between the power standards. The other parts of the class
// declare the members listed below, which this code uses:
//   private fun isMetric(useMetricDelegate: State<Boolean>): Boolean
//   private fun selectedStandard(powerStdDelegate: State<PowerStandard>): PowerStandard
@Suppress("unused")
internal object ComposableSingletonsMainKt {

    @Composable
    private fun MenuScope.MenuContent(
        store: ProjectStore,
        useMetricDelegate: State<Boolean>,
        powerStdDelegate: State<PowerStandard>
    ) {
        // Exactly one of the two unit items is checked, because the two prefixes test opposite
        // results of isMetric. For example, when isMetric returns false, this item reads "✓
        // Imperial (ft / lbs)".
        val metricLabelPrefix = if (!isMetric(useMetricDelegate)) "✓ " else ""
        val metricLabelSuffix = "Imperial (ft / lbs)"
        val metricLabel = metricLabelPrefix + metricLabelSuffix
        // Keying remember on store keeps one click lambda until a different store is passed in.
        Item(
            metricLabel,
            onClick = remember(store) { { store.setUseMetric(false) } },
        )
        val metricItemPrefix = if (isMetric(useMetricDelegate)) "✓ " else ""
        val metricItemSuffix = "Metric (m / kg)"
        val metricItemLabel = metricItemPrefix + metricItemSuffix
        Item(
            metricItemLabel,
            onClick = remember(store) { { store.setUseMetric(true) } },
        )
        // Splits the unit choices from the power standard choices.
        Separator()
        // Section header; clicking it does nothing
        Item(
            "— 3-Phase ————————————————",
            onClick = {},
        )
        // selectedStandard returns a single value, so at most one of the six standard items can
        // carry the check mark.
        listOf(
            Pair(
                PowerStandard.USA,
                "USA / Canada — 20A · 208V 3φ",
            ),
            Pair(
                PowerStandard.EURO_LIGHT,
                "Europe 16A — 230V · 16A · 400V 3φ",
            ),
            Pair(
                PowerStandard.EURO_HEAVY,
                "Europe 32A — 230V · 32A · 400V 3φ",
            )
        ).forEach { (std, label) ->
            val prefix = if (selectedStandard(powerStdDelegate) == std) "✓ " else ""
            // The key includes std, so each item keeps a lambda that sets its own standard.
            Item(
                prefix + label,
                onClick = remember(store, std) { { store.setPowerStandard(std) } },
            )
        }
        // Another inert header, like the three-phase header.
        Item(
            "— Single-Phase ————————————",
            onClick = {},
        )
        // Lists the single-phase counterparts of the three standards above.
        listOf(
            Pair(
                PowerStandard.USA_1P,
                "USA / Canada — 120V · 20A · 1φ",
            ),
            Pair(
                PowerStandard.EURO_LIGHT_1P,
                "Europe 16A — 230V · 16A · 1φ",
            ),
            Pair(
                PowerStandard.EURO_HEAVY_1P,
                "Europe 32A — 230V · 32A · 1φ",
            )
        ).forEach { (std, label) ->
            val prefix = if (selectedStandard(powerStdDelegate) == std) "✓ " else ""
            Item(
                prefix + label,
                onClick = remember(store, std) { { store.setPowerStandard(std) } },
            )
        }
    }
}
