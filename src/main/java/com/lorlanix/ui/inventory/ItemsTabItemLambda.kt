/*
 * Draws one row of a lazy inventory list for each index into a fixed list of item names. Each row
 * looks up the name's rule in the profile and its entry in the client inventory. All rows share
 * one selection state, and a click toggles it, so only the row whose name matches is tinted. Tags
 * come from the rule; when none apply, the inventory category is shown instead. Weight is
 * formatted by weightLabel using the metric flag.
 */
package com.lorlanix.ui.inventory

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.lorlanix.gear.rules.InventoryProfile
import com.lorlanix.models.ClientInventory

/**
 * Every row built from this instance reads and writes the same selected state, so choosing one row
 * clears the highlight on the previously chosen one.
 */
internal class ItemsTabItemLambda(
    val items: List<String>,
    val profile: InventoryProfile,
    val selected: MutableState<String?>,
    val inventory: ClientInventory,
    val metric: Boolean
) {

    @Composable
                /**
                 * Builds one compact inventory row: selectable name, rule tags
                 * (fills, rule template, kit of N) or the item's category, and its weight.
                 */
                operator fun invoke(
                    scope: LazyItemScope,
                    index: Int
                ) {
                    // The index must be within the bounds of items.
                    val name = items[index]
                    val rule = profile.rule(name)
                    // Selection is matched by name, so duplicate names in items would highlight
                    // together.
                    val chosen = name == selected.value
                    // Clicking the chosen row sets the selection to null, and clicking any other
                    // row replaces it. For example, with "Tent" selected, tapping "Tent" leaves
                    // nothing selected, while tapping "Stove" selects "Stove".
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                if (chosen) MaterialTheme.colorScheme.primary
                                    .copy(alpha = .12f) else Color.Transparent
                            )
                            .clickable(
                                onClick = {
                                    selected.value = if (selected.value == name) null else name
                                }
                            )
                            .padding(horizontal = 14.dp, vertical = 7.dp)
                    ) {
                        Text(name, style = MaterialTheme.typography.bodySmall)
                        // The fills tag appears only when the rule has no template, so a rule with
                        // both shows just the template label. An empty kit adds no tag. For
                        // example, fills "pack" with no template and a three-item kit shows "fills
                        // pack · kit of 3".
                        val info = listOfNotNull(
                            rule?.fills?.takeIf { rule.rule == null }?.let { "fills $it" },
                            rule?.rule?.let { it.template.label },
                            rule?.kit?.takeIf { it.isNotEmpty() }?.let { "kit of ${it.size}" }
                        )
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // A name missing from the inventory shows an empty category and no
                            // weight.
                            val inv = inventory.items[name]
                            Text(
                                text = if (info.isEmpty()) inv?.category.orEmpty()
                                    else info.joinToString(" · "),
                                modifier = Modifier.weight(1f),
                                color = if (info.isEmpty()) {
                                    MaterialTheme.colorScheme.onSurfaceVariant
                                } else MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.labelSmall
                            )
                            // The tag text fills the space the weight leaves, so the weight keeps
                            // its natural width at the end of the row.
                            inv?.weightLbs?.let {
                                Text(
                                    weightLabel(it, metric),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    }
                }
            }
