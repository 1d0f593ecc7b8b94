package com.lorlanix.ui.inventory

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lorlanix.gear.rules.InventoryProfile
import com.lorlanix.gear.rules.ItemRule
import com.lorlanix.gear.rules.filledBy
import com.lorlanix.models.ClientInventory
import com.lorlanix.models.GearItem

/**
 * Draws one needs-tab row and a divider; every callback saves a whole new profile.
 */
internal class NeedsTabItemContent(
    private val items: List<Pair<String, GearItem>>,
    private val suggestions: Map<String, Pair<String, Double>>,
    private val profile: InventoryProfile,
    private val save: (InventoryProfile) -> Unit,
    private val fillers: Map<String, List<String>>,
    private val inv: ClientInventory,
    private val picking: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val (key, line) = items[index]
        // Picking records this key. Suggesting makes the item fill this need and clears its
        // spare, starting from a bare ItemRule when the item has none.
        NeedRow(
            key = key,
            line = line,
            fillers = filledBy(fillers, inv, key),
            suggested = suggestions[key]?.first,
            edit = profile.builtInEdits[key],
            onPick = { picking.value = key },
            onClear = { item ->
                val existing = profile.rule(item)
                save(
                    when {
                        // There is nothing to clear, so the profile is saved unchanged.
                        existing == null -> profile
                        // An entry holding only the fill is removed outright; one with its own
                        // rule, a kit or a spare keeps them and loses just the fill.
                        existing.rule == null && existing.kit.isEmpty() && existing.spare == null ->
                            profile.withoutRule(item)
                        else -> profile.withRule(existing.copy(fills = null))
                    },
                )
            },
            onSuggest = { item ->
                val existing = profile.rule(item) ?: ItemRule(item)
                save(profile.withRule(existing.copy(fills = key, spare = null)))
            },
            onEditChange = { edit ->
                save(profile.withEdit(key, edit))
            },
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.1f))
    }
}
