package com.lorlanix.gear

import com.lorlanix.gear.rules.GearRulesInput
import com.lorlanix.gear.rules.InventoryProfile
import com.lorlanix.gear.rules.RuleTemplate
import com.lorlanix.gear.rules.filledBy
import com.lorlanix.gear.rules.fillersOf
import com.lorlanix.models.GearItem
import com.lorlanix.models.GearItem.GearCategory
import com.lorlanix.models.GearOverride
import com.lorlanix.models.ManualAddition
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.deriveProcessorUnits
import com.lorlanix.persistence.DesktopInventoryStore
import com.lorlanix.routing.WiringAutoRouter
import kotlin.math.ceil

/** A titled part of a per-screen gear list: one processor group ([key]), or the project-wide lines (null). */
class GearSection(val key: String?, val title: String, val items: List<GearItem>)

/** The title of the per-screen section that holds the project's accessories. */
const val PROJECT_WIDE = "Project-wide"

/**
 * Lines with the same name joined into one: counts added up, the first line's category, case
 * size and order, every different note kept.
 */
fun mergeGearByName(items: List<GearItem>): List<GearItem> =
    items.groupBy { it.name }.values.map { same ->
        val first = same.first()
        if (same.size == 1) first
        else first.copy(
            calculated = same.sumOf { it.calculated },
            spare = same.sumOf { it.spare },
            caseSize = same.firstOrNull { it.caseSize > 0 }?.caseSize ?: 0,
            notes = same.map { it.notes }.filter { it.isNotEmpty() }.distinct().joinToString(" · "),
            inStock = same.firstNotNullOfOrNull { it.inStock },
            userNote = same.map { it.userNote }.filter { it.isNotEmpty() }.distinct().joinToString(" · "),
        ).also { it.insertionOrder = same.minOf { s -> s.insertionOrder } }
    }

/**
 * The gear list as the user sees it: the calculator's lines, changed by the active client's gear
 * rules, the user's overrides (project and per screen), wiring deltas and hand additions.
 */
object GearAssembler {
    /**
     * The project's gear: one line per item. A per-screen override moves the project line by the
     * change it makes on its screen; a project override then sets the line outright. Hand
     * additions follow the calculated lines.
     */
    fun projectCalculatedGear(
        walls: List<ScreenWall>,
        processorGroups: List<ProcessorGroup>,
        stockQty: ((String) -> Int?)?,
        gearOverrides: Map<String, GearOverride>,
        perScreenOverrides: Map<String, Map<String, GearOverride>>,
        manualAdditions: List<ManualAddition>,
        handAssignmentGearDeltas: Map<String, Int> = emptyMap(),
        manualProcessorGear: List<GearItem> = emptyList(),
        gearRulesInput: GearRulesInput? = null,
    ): List<GearItem> {
        var items = assemble(null, walls, processorGroups, walls, stockQty, gearRulesInput)
        if (perScreenOverrides.isNotEmpty()) {
            val moved = mutableMapOf<String, Pair<Int, Int>>()
            for (s in screenSections(walls, processorGroups, stockQty, emptyMap(), gearRulesInput)) {
                val ov = perScreenOverrides[s.key] ?: continue
                for (line in s.items) {
                    val o = ov[line.name] ?: continue
                    val (q, sp) = moved[line.name] ?: (0 to 0)
                    moved[line.name] = (q + (o.qty ?: line.calculated) - line.calculated) to (sp + (o.spare ?: line.spare) - line.spare)
                }
            }
            items = items.map { l ->
                moved[l.name]?.let { (q, sp) -> l.copy(calculated = (l.calculated + q).coerceAtLeast(0), spare = (l.spare + sp).coerceAtLeast(0)) } ?: l
            }
        }
        items = items.map { l -> handAssignmentGearDeltas[l.name]?.let { l.copy(calculated = (l.calculated + it).coerceAtLeast(0)) } ?: l }
        items = (items + manualProcessorGear).map { applyOverride(it, gearOverrides[it.name]) }
        return items + manualGear(manualAdditions, stockQty, gearOverrides, gearRulesInput)
    }

    /** The project's accessories, once for the whole show, with the project overrides and deltas. */
    fun projectAccessories(
        walls: List<ScreenWall>,
        processorGroups: List<ProcessorGroup>,
        stockLookup: ((String) -> Int?)?,
        gearOverrides: Map<String, GearOverride>,
        handAssignmentGearDeltas: Map<String, Int> = emptyMap(),
        gearRulesInput: GearRulesInput? = null,
    ): List<GearItem> =
        assemble(null, walls, processorGroups, walls, stockLookup, gearRulesInput)
            .filter { it.category == GearCategory.ACCESSORIES }
            .map { l -> handAssignmentGearDeltas[l.name]?.let { l.copy(calculated = (l.calculated + it).coerceAtLeast(0)) } ?: l }
            .map { applyOverride(it, gearOverrides[it.name]) }

    /**
     * The gear broken out by screen: a section per processor group (its lines keyed by the
     * group, with that group's overrides), then the [PROJECT_WIDE] accessories.
     */
    fun perScreen(
        walls: List<ScreenWall>,
        processorGroups: List<ProcessorGroup>,
        stockQty: ((String) -> Int?)?,
        gearOverrides: Map<String, GearOverride>,
        perScreenOverrides: Map<String, Map<String, GearOverride>>,
        gearRulesInput: GearRulesInput? = null,
    ): List<GearSection> {
        val accessories = projectAccessories(walls, processorGroups, stockQty, gearOverrides, gearRulesInput = gearRulesInput)
        return screenSections(walls, processorGroups, stockQty, perScreenOverrides, gearRulesInput) +
            listOfNotNull(GearSection(null, PROJECT_WIDE, accessories).takeIf { accessories.isNotEmpty() })
    }

    private fun screenSections(
        walls: List<ScreenWall>,
        processorGroups: List<ProcessorGroup>,
        stockQty: ((String) -> Int?)?,
        perScreenOverrides: Map<String, Map<String, GearOverride>>,
        rules: GearRulesInput?,
    ): List<GearSection> {
        val ids = walls.map { it.id }.toSet()
        return processorGroups.filter { g -> g.walls.any { it.id in ids } }.map { g ->
            val members = g.walls.filter { it.id in ids }
            val items = assemble(g.key, members, listOf(g), walls, stockQty, rules)
                .filter { it.category != GearCategory.ACCESSORIES }
                .map { applyOverride(it, perScreenOverrides[g.key]?.get(it.name)) }
            val first = members.first()
            val title = if (members.size > 1 && first.groupName.isNotBlank()) first.groupName else members.joinToString(", ") { it.name }
            GearSection(g.key, title, items)
        }
    }

    /** [item] with the user's changes: quantity, spare, description and note. */
    fun applyOverride(item: GearItem, o: GearOverride?): GearItem =
        if (o == null) item
        else item.copy(
            calculated = o.qty ?: item.calculated,
            spare = o.spare ?: item.spare,
            notes = o.description ?: item.notes,
            userNote = o.userNote ?: item.userNote,
        )

    /** Hand additions as gear lines, after every calculated line. */
    fun manualGear(
        additions: List<ManualAddition>,
        stockQty: ((String) -> Int?)?,
        gearOverrides: Map<String, GearOverride>,
        rules: GearRulesInput?,
    ): List<GearItem> = additions.mapIndexed { i, a ->
        GearItem(null, a.itemName, a.category, a.qty, a.spare, rules?.inventory?.item(a.itemName)?.caseSize ?: 0,
            "From ${a.clientID} inventory", inStock = stockQty?.invoke(a.itemName),
            userNote = gearOverrides[a.itemName]?.userNote.orEmpty(), clientID = a.id).also { it.insertionOrder = 20_000 + i }
    }

    /** The calculator's lines for [walls], changed by [rules], keyed by [screenID]. */
    private fun assemble(
        screenID: String?,
        walls: List<ScreenWall>,
        groups: List<ProcessorGroup>,
        allWalls: List<ScreenWall>,
        stockQty: ((String) -> Int?)?,
        rules: GearRulesInput?,
    ): List<GearItem> {
        val weight: (String) -> Double? = { need ->
            rules?.let { r -> r.inventory.item(filledBy(fillersOf(r.profile), r.inventory, need).firstOrNull() ?: need)?.weightLbs }
        }
        val lines = GearCalculator(walls, groups, allWalls, weight).calculate(null)
        val ruled = if (rules == null) lines else applyRules(lines, rules, walls, groups)
        return ruled.map { it.copy(screenID = screenID, inStock = stockQty?.invoke(it.name)) }
    }

    /**
     * The client's rules on [lines]: a built-in need takes its edited spare and case size, and the
     * name of the client item that fills it; items with their own rule add their lines; a kit adds
     * its parts.
     */
    private fun applyRules(lines: List<GearItem>, rules: GearRulesInput, walls: List<ScreenWall>, groups: List<ProcessorGroup>): List<GearItem> {
        val profile = rules.profile
        val inv = rules.inventory
        val fillers = fillersOf(profile)
        val needs = lines.map { line ->
            val edit = profile.builtInEdits[line.name]
            val l = line.copy(spare = edit?.spare ?: line.spare, caseSize = edit?.caseSize ?: line.caseSize)
            val filler = filledBy(fillers, inv, line.name).firstOrNull() ?: return@map l
            val r = profile.rule(filler)
            l.copy(name = filler, spare = r?.spare ?: l.spare, caseSize = r?.caseSize ?: inv.item(filler)?.caseSize ?: l.caseSize,
                notes = if (filler == line.name) l.notes else "${line.name}: ${l.notes}")
        }
        val own = profile.items.mapNotNull { r ->
            val rule = r.rule ?: return@mapNotNull null
            val units = ruleUnits(rule.template, walls, groups)
            val qty = if (rule.template == RuleTemplate.BY_LOAD) ceil(units / rule.amount.coerceAtLeast(1.0)).toInt() else ceil(units * rule.amount).toInt()
            if (qty <= 0) null
            else GearItem(null, r.itemName, GearCategory.from(inv.item(r.itemName)?.category.orEmpty()), qty, r.spare ?: 0,
                r.caseSize ?: inv.item(r.itemName)?.caseSize ?: 0, "${fmt(rule.amount)} ${rule.template.label}")
                .also { it.insertionOrder = 10_000 }
        }
        val kitParts = (needs + own).flatMap { line ->
            profile.rule(line.name)?.kit.orEmpty().map { part ->
                GearItem(null, part.itemName, line.category, part.qty * line.total, 0, inv.item(part.itemName)?.caseSize ?: 0,
                    "in ${line.name}").also { it.insertionOrder = line.insertionOrder }
            }
        }
        return mergeGearByName(needs + own + kitParts).sortedWith(compareBy({ it.category.ordinal }, { it.insertionOrder }))
    }

    /** What a rule template counts on [walls]: tiles, columns, circuits, processors, screens or lbs. */
    private fun ruleUnits(template: RuleTemplate, walls: List<ScreenWall>, groups: List<ProcessorGroup>): Double {
        val led = walls.filter { !it.isEmpty && !it.isProjector }
        val ids = led.map { it.id }.toSet()
        return when (template) {
            RuleTemplate.PER_TILE -> led.sumOf { it.totalPanelCount }.toDouble()
            RuleTemplate.PER_COLUMN -> led.sumOf { it.widthPanels }.toDouble()
            RuleTemplate.PER_CIRCUIT -> groups.sumOf { g ->
                WiringAutoRouter.powerWiringFor(g.walls).circuits.count { c -> c.allPanels.any { it.wallID in ids } }
            }.toDouble()
            RuleTemplate.PER_PROCESSOR -> groups.filter { g -> g.walls.any { it.id in ids } }
                .sumOf { it.walls.deriveProcessorUnits(emptyList()).size }.toDouble()
            RuleTemplate.PER_SCREEN -> led.size.toDouble()
            RuleTemplate.BY_LOAD -> led.sumOf { it.weightLbs }
        }
    }

    private fun fmt(d: Double): String = if (d % 1.0 == 0.0) d.toInt().toString() else d.toString()
}

/** The active client's inventory with its gear rules; null without an active inventory. */
fun activeGearRules(invStore: DesktopInventoryStore): GearRulesInput? =
    invStore.activeInventory?.let { GearRulesInput(invStore.profile(it.id) ?: InventoryProfile(it.id), it) }

/**
 * The project's gear for [walls] as the Gear List's Entire Project view shows it: the active
 * client's rules and stock, the overrides, then the hand additions.
 */
fun projectGearList(store: ProjectStore, walls: List<ScreenWall>, invStore: DesktopInventoryStore): List<GearItem> {
    val rules = activeGearRules(invStore)
    return GearAssembler.projectCalculatedGear(
        walls, store.processorGroups, rules?.inventory?.let { inv -> { name: String -> inv.qty(name) } },
        store.gearOverrides.value, store.perScreenOverrides.value, store.manualAdditions.value,
        gearRulesInput = rules,
    )
}
