package com.lorlanix.gear

import com.lorlanix.models.GearItem
import com.lorlanix.models.GearItem.GearCategory
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.processorGroupsOf
import com.lorlanix.persistence.DesktopInventoryStore
import com.lorlanix.ui.screenDisplayName

/**
 * The gear lists and weights the exports print: the project list, the list per screen, the list
 * of a breakout, and each screen's weight. [stockQty] gives the pieces in stock of a name (the
 * active client's inventory); the gear rules of that client apply.
 */
object GearExportLists {
    private const val KG_TO_LBS = 2.20462

    /** Height up to which the summary's ground-stack ballast rule holds, mm. */
    private const val STACK_RULE_MM = 4000.0

    /**
     * One screen's weight, lbs: its panels, rigging (frames, bars, bases), cables and ballast.
     * [requiredBallast] is what a ground stack needs; [underBallasted] when the ballast falls
     * short of it.
     */
    class UnitWeight(
        val title: String,
        val panels: Double,
        val rigging: Double,
        val cables: Double,
        val ballast: Double,
        val requiredBallast: Double,
        /** Notes on how the screen must be held up. */
        val supportWarnings: List<String>,
    ) {
        val total: Double get() = panels + rigging + cables + ballast
        val underBallasted: Boolean get() = requiredBallast > 0 && ballast < requiredBallast
    }

    /** The project's gear for [walls], one line per item, empty lines left out. */
    fun project(store: ProjectStore, walls: List<ScreenWall>, stockQty: ((String) -> Int?)?): List<GearItem> =
        mergeGearByName(
            GearAssembler.projectCalculatedGear(
                walls, store.processorGroups, stockQty, store.gearOverrides.value, store.perScreenOverrides.value,
                store.manualAdditions.value, gearRulesInput = activeGearRules(DesktopInventoryStore.shared),
            )
        ).filter { it.total > 0 }

    /** The gear per processor group of [walls] (with its overrides), then the project-wide accessories. */
    fun perScreen(store: ProjectStore, walls: List<ScreenWall>, stockQty: ((String) -> Int?)?, allWalls: List<ScreenWall>): List<GearSection> =
        GearAssembler.perScreen(
            walls, processorGroupsOf(allWalls), stockQty, store.gearOverrides.value, store.perScreenOverrides.value,
            activeGearRules(DesktopInventoryStore.shared),
        ).map { s -> GearSection(s.key, s.title, s.items.filter { it.total > 0 }) }.filter { it.items.isNotEmpty() }

    /**
     * The gear of a breakout's [walls]: the per-screen changes of their groups and the hand
     * additions made on them; the project-wide overrides set whole-show counts and stay out.
     */
    fun breakout(store: ProjectStore, walls: List<ScreenWall>, processorGroups: List<ProcessorGroup>, stockQty: ((String) -> Int?)?): List<GearItem> {
        val ids = walls.map { it.id.toString() }.toSet()
        return mergeGearByName(
            GearAssembler.projectCalculatedGear(
                walls, processorGroups, stockQty, emptyMap(), store.perScreenOverrides.value,
                store.manualAdditions.value.filter { it.screenUnitID in ids },
                gearRulesInput = activeGearRules(DesktopInventoryStore.shared),
            )
        ).filter { it.total > 0 }
    }

    /**
     * The weight of each LED screen of [walls]. Rigging and cables are the screen's gear lines
     * times the piece weight the client's inventory gives (brick frames and bars: the catalog's
     * weights); ballast is the sandbags of a ground stack.
     */
    fun unitWeights(store: ProjectStore, walls: List<ScreenWall>, allWalls: List<ScreenWall>, stockQty: ((String) -> Int?)?): List<UnitWeight> {
        val rules = activeGearRules(DesktopInventoryStore.shared)
        val groups = processorGroupsOf(allWalls)
        return walls.filter { !it.isEmpty && !it.isProjector }.map { w ->
            val frames = w.customSpec?.brickFrames
            val stacked = w.rigging == RiggingMethod.GROUND_STACK
            val pieceLbs: (String) -> Double? = { name ->
                rules?.inventory?.item(name)?.weightLbs ?: when (name) {
                    GearCalculator.SANDBAG -> GearCalculator.SANDBAG_LBS
                    frames?.fullFrameName -> frames.fullFrameKg * KG_TO_LBS
                    frames?.halfFrameName -> frames.halfFrameKg * KG_TO_LBS
                    frames?.barName -> frames.barKg * KG_TO_LBS
                    frames?.halfBarName -> frames.halfBarKg * KG_TO_LBS
                    else -> null
                }
            }
            val lines = GearCalculator(listOf(w), groups.filter { g -> g.walls.any { it.id == w.id } }, allWalls, pieceLbs).calculate(stockQty)
            fun lbs(filter: (GearItem) -> Boolean) = lines.filter(filter).sumOf { it.calculated * (pieceLbs(it.name) ?: 0.0) }
            UnitWeight(
                title = screenDisplayName(w, allWalls),
                panels = w.weightLbs,
                rigging = lbs { it.category == GearCategory.RIGGING && it.name != GearCalculator.SANDBAG },
                cables = lbs { it.category == GearCategory.SIGNAL || it.category == GearCategory.POWER },
                ballast = lbs { it.name == GearCalculator.SANDBAG },
                requiredBallast = if (stacked) w.weightLbs * GearCalculator.BALLAST_SHARE else 0.0,
                // The ballast rule holds sideways up to 4 m; a taller stack needs its bracing worked out.
                supportWarnings = if (stacked && w.heightMm > STACK_RULE_MM) listOf("${screenDisplayName(w, allWalls)}: ground stack over 4 m, have the bracing checked") else emptyList(),
            )
        }
    }
}
