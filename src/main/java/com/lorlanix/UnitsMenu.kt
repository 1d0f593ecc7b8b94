/*
 * Builds the units menu: two items switch between imperial and metric through the store, then two
 * headed groups list the three-phase and single-phase power standards. A checkmark prefix marks
 * the current choice, read from the State values on each composition.
 */
package com.lorlanix

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.window.MenuScope

import com.lorlanix.models.PowerStandard
import com.lorlanix.models.ProjectStore

internal class UnitsMenu(
    private val store:    ProjectStore,
    private val useMetric: State<Boolean>,
    private val powerStd:  State<PowerStandard>,
) {
    /**
     * The items and their remember calls run in the same fixed order every time, since both lists
     * are constant.
     */
    @Composable operator fun invoke(menu: MenuScope) {
        menu.Item(
            (if (!useMetric.value) "✓ " else "") + "Imperial (ft / lbs)",
            onClick = remember(store) { { store.setUseMetric(false) } })
        menu.Item(
            (if (useMetric.value)  "✓ " else "") + "Metric (m / kg)",
            onClick = remember(store) { { store.setUseMetric(true) } })
        menu.Separator()
        // Headings use a no-op click, so they only label the groups.
        menu.Item("— 3-Phase ————————————————", onClick = remember { {} })
        // Only the standard equal to powerStd gets "✓ ". For example, EURO_LIGHT marks just
        // "Europe 16A — 230V · 16A · 400V 3φ".
        listOf(
            PowerStandard.USA          to "USA / Canada — 120V · 20A · 208V 3φ",
            PowerStandard.EURO_LIGHT   to "Europe 16A — 230V · 16A · 400V 3φ",
            PowerStandard.EURO_HEAVY   to "Europe 32A — 230V · 32A · 400V 3φ",
        ).forEach { (std, label) ->
            menu.Item((if (powerStd.value == std) "✓ " else "") + label,
                onClick = remember(store, std) { { store.setPowerStandard(std) } })
        }
        menu.Item("— Single-Phase ————————————", onClick = remember { {} })
        listOf(
            PowerStandard.USA_1P          to "USA / Canada — 120V · 20A · 1φ",
            PowerStandard.EURO_LIGHT_1P   to "Europe 16A — 230V · 16A · 1φ",
            PowerStandard.EURO_HEAVY_1P   to "Europe 32A — 230V · 32A · 1φ",
        ).forEach { (std, label) ->
            menu.Item((if (powerStd.value == std) "✓ " else "") + label,
                onClick = remember(store, std) { { store.setPowerStandard(std) } })
        }
    }
}
