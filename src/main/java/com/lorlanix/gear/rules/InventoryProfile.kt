package com.lorlanix.gear.rules

import com.lorlanix.models.ClientInventory
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** What an item's own rule counts. */
@Serializable
enum class RuleTemplate(val label: String) {
    PER_TILE("per tile"),
    PER_COLUMN("per column"),
    PER_CIRCUIT("per circuit"),
    PER_PROCESSOR("per processor"),
    PER_SCREEN("per screen"),
    /** One piece per [CustomRule.amount] lbs of screen. */
    BY_LOAD("by load"),
}

/** An item's own rule: [amount] pieces for each unit [template] counts (by load: one per [amount] lbs). */
@Serializable
data class CustomRule(val template: RuleTemplate, val amount: Double = 1.0)

/** One component of a kit: [qty] pieces of [itemName] per kit. */
@Serializable
data class KitPart(val itemName: String, val qty: Int = 1)

/**
 * How client item [itemName] takes part in the gear list: it [fills] one of LorlaNix's needs (by
 * key), has its own [rule], is a [kit] of other items, and its [spare] and [caseSize].
 */
@Serializable
data class ItemRule(
    val itemName: String,
    val fills: String? = null,
    val rule: CustomRule? = null,
    val kit: List<KitPart> = emptyList(),
    val spare: Int? = null,
    val caseSize: Int? = null,
)

/** A change to one of LorlaNix's built-in needs: another spare or case size. */
@Serializable
data class BuiltInEdit(val spare: Int? = null, val caseSize: Int? = null)

/** A client's gear rules, kept beside its CSV as `<client>.rules.json`. */
@Serializable
data class InventoryProfile(
    val clientID: String = "",
    val items: List<ItemRule> = emptyList(),
    val builtInEdits: Map<String, BuiltInEdit> = emptyMap(),
) {
    fun rule(name: String): ItemRule? = items.firstOrNull { it.itemName == name }

    /** This profile with [r] in place of any rule for the same item. */
    fun withRule(r: ItemRule): InventoryProfile = copy(items = items.filterNot { it.itemName == r.itemName } + r)

    fun withoutRule(name: String): InventoryProfile = copy(items = items.filterNot { it.itemName == name })

    /** This profile with [edit] for need [key]; null removes the edit. */
    fun withEdit(key: String, edit: BuiltInEdit?): InventoryProfile =
        copy(builtInEdits = if (edit == null) builtInEdits - key else builtInEdits + (key to edit))

    fun toJson(): String = json.encodeToString(serializer(), this)

    companion object {
        private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

        /** Null for text that is not a profile. */
        fun fromJson(text: String): InventoryProfile? = runCatching { json.decodeFromString(serializer(), text) }.getOrNull()
    }
}

/** A client's rules with the inventory they belong to: what the gear list needs to follow them. */
data class GearRulesInput(val profile: InventoryProfile, val inventory: ClientInventory)

/** The client items that fill each need, by need key. */
fun fillersOf(profile: InventoryProfile): Map<String, List<String>> =
    profile.items.filter { it.fills != null }.groupBy({ it.fills!! }, { it.itemName })

/** The items filling need [key]: those ruled so, else an inventory item of the same name. */
fun filledBy(fillers: Map<String, List<String>>, inv: ClientInventory, key: String): List<String> =
    fillers[key] ?: listOfNotNull(inv.items.keys.firstOrNull { it.trim().equals(key, true) })

private fun words(s: String): Set<String> = s.lowercase().split(Regex("[^a-z0-9]+")).filter { it.isNotEmpty() }.toSet()

/** How alike two names are, 0–1: the share of words they have in common. */
fun nameScore(a: String, b: String): Double {
    val wa = words(a)
    val wb = words(b)
    if (wa.isEmpty() || wb.isEmpty()) return 0.0
    return (wa intersect wb).size.toDouble() / (wa union wb).size
}

/**
 * For each of [needs] that nothing fills yet, the inventory item most like it by name (a score of
 * at least 0.3), among the items that fill nothing: need key to item name and score.
 */
fun suggestMatches(needs: List<String>, inv: ClientInventory, profile: InventoryProfile): Map<String, Pair<String, Double>> {
    val fillers = fillersOf(profile)
    // Items that fill a need already, by a rule or by its very name, are not offered again.
    val free = inv.items.keys.filter { item -> profile.rule(item)?.fills == null && needs.none { it.equals(item.trim(), true) } }
    return needs.filter { filledBy(fillers, inv, it).isEmpty() }.mapNotNull { need ->
        free.map { it to nameScore(need, it) }.maxByOrNull { it.second }?.takeIf { it.second >= 0.3 }?.let { need to it }
    }.toMap()
}
