package com.lorlanix.models

import com.lorlanix.gear.GearExportLists
import com.lorlanix.gear.activeGearRules
import com.lorlanix.gear.rules.GearRulesInput
import com.lorlanix.persistence.DesktopInventoryStore
import com.lorlanix.routing.WiringAutoRouter

// Project totals the summary exports print, over the LED screens with a product.

private val ProjectStore.ledWalls: List<ScreenWall> get() = walls.value.filter { !it.isEmpty && !it.isProjector }

/** Power at each screen's brightness, W. */
val ProjectStore.totalPowerWattsAdjusted: Double get() = ledWalls.sumOf { it.adjustedPowerWatts }

/** Weight of the screens with their rigging, cables and ballast, lbs (as the summary PDF adds it up). */
val ProjectStore.totalWeightLbs: Double
    get() = GearExportLists.unitWeights(this, walls.value, walls.value, DesktopInventoryStore.shared.activeInventory?.let { inv -> { name: String -> inv.qty(name) } })
        .sumOf { it.total }

val ProjectStore.totalPanels: Int get() = ledWalls.sumOf { it.totalPanelCount }

/** Processor units, backups included. */
val ProjectStore.totalProcessors: Int get() = ledWalls.deriveProcessorUnits(processorConfigs.value).size

/** Output ports in use over every processor group's signal wiring. */
val ProjectStore.totalSignalPorts: Int get() = signalPortsInUse(processorGroups)

/** Output ports in use over the signal wiring of [groups]. */
fun signalPortsInUse(groups: List<ProcessorGroup>): Int =
    groups.sumOf { g -> WiringAutoRouter.signalWiringFor(g.walls).assignments.map { it.portID }.distinct().size }

/** Gear changes from hand-assigned ports: this build assigns none by hand. */
val ProjectStore.handAssignmentGearDeltas: Map<String, Int> get() = emptyMap()

/** Processors added by hand: none in this build (processors come from the screens). */
val ProjectStore.manualProcessorGear: List<GearItem> get() = emptyList()

/** The active client's gear rules; null without an active inventory. */
val ProjectStore.gearRulesInput: GearRulesInput? get() = activeGearRules(DesktopInventoryStore.shared)
