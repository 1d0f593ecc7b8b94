package com.lorlanix.gear

import com.lorlanix.models.GearItem
import com.lorlanix.models.GearItem.GearCategory
import com.lorlanix.models.ProcessorGroup
import com.lorlanix.models.RiggingMethod
import com.lorlanix.models.ScreenWall
import com.lorlanix.models.deriveProcessorUnits
import com.lorlanix.routing.WiringAutoRouter
import kotlin.math.ceil

/**
 * The gear LorlaNix works out for [walls] (their LED screens with a product): tiles, half tiles
 * and fixtures from the shape, hanging bars or frames and ground-stack bases with sandbag ballast
 * by weight, data and power cables from the wiring of [processorGroups], processors and
 * distribution boxes, and the accessories of a show. Each line has a preset spare and case size.
 * [allWalls] is the whole project; [weightLbs] gives an item's weight when an inventory knows it.
 */
class GearCalculator(
    walls: List<ScreenWall>,
    private val processorGroups: List<ProcessorGroup>,
    private val allWalls: List<ScreenWall> = walls,
    private val weightLbs: (String) -> Double? = { null },
) {
    private val walls = walls.filter { !it.isEmpty && !it.isProjector }

    private class Line(val category: GearCategory, val spareShare: Double, val caseSize: Int) {
        var qty = 0
        val notes = mutableListOf<String>()
    }

    private val lines = LinkedHashMap<String, Line>()

    private fun add(name: String, category: GearCategory, qty: Int, note: String?, spareShare: Double = 0.0, caseSize: Int = 0) {
        if (qty <= 0 || name.isBlank()) return
        val line = lines.getOrPut(name) { Line(category, spareShare, caseSize) }
        line.qty += qty
        if (note != null) line.notes += note
    }

    /** The gear lines, in category order; [stockLookup] gives the pieces in stock of a name. */
    fun calculate(stockLookup: ((String) -> Int?)?): List<GearItem> {
        lines.clear()
        walls.forEach { tilesAndRigging(it) }
        processorGroups.forEach { cablesAndProcessors(it) }
        accessories()
        return lines.entries.mapIndexed { i, (name, l) ->
            val spare = if (l.spareShare > 0) ceil(l.qty * l.spareShare).toInt() else 0
            GearItem(null, name, l.category, l.qty, spare, l.caseSize, l.notes.distinct().joinToString(" · "),
                inStock = stockLookup?.invoke(name)).also { it.insertionOrder = i }
        }.sortedWith(compareBy({ it.category.ordinal }, { it.insertionOrder }))
    }

    private fun tilesAndRigging(w: ScreenWall) {
        val product = w.productDisplayName.ifBlank { w.productShortName.ifBlank { "LED" } }
        val short = w.productShortName.ifBlank { product }
        val label = w.name.ifBlank { "Screen" }
        add("$product Tile", GearCategory.TILES, w.fullTileCount, "$label ${w.widthPanels}×${w.heightRows}", TILE_SPARE, 6)
        add("$product Half Tile", GearCategory.TILES, w.halfTileCount, label, TILE_SPARE, 12)
        add("$short Corner", GearCategory.TILES, w.activeCornerTiles.size, label, caseSize = 8)
        add("$short Triangle", GearCategory.TILES, w.activeTriangleTiles.size, label, caseSize = 8)
        add("$short Big Triangle", GearCategory.TILES, w.activeBigTriangleTiles.size, label, caseSize = 8)

        val hanging = w.rigging == RiggingMethod.HANGING
        val frames = w.customSpec?.brickFrames
        if (frames != null) {
            val c = frames.countsFor(w.widthPanels, w.heightRows)
            add(frames.fullFrameName, GearCategory.RIGGING, c.fullFrames, label, caseSize = 8)
            add(frames.halfFrameName, GearCategory.RIGGING, c.halfFrames, label, caseSize = 8)
            if (hanging) {
                add(frames.barName, GearCategory.RIGGING, c.bars, label, caseSize = 10)
                add(frames.halfBarName, GearCategory.RIGGING, c.halfBars, label, caseSize = 10)
            }
        } else if (hanging) {
            // Neighbouring columns share a 2-wide bar; a lone last column gets a 1-wide bar.
            add("Hanging Bar 2-Wide", GearCategory.RIGGING, w.widthPanels / 2, label, caseSize = 10)
            add("Hanging Bar 1-Wide", GearCategory.RIGGING, w.widthPanels % 2, label, caseSize = 10)
        }
        if (!hanging) {
            add("Ground Stack Base 2-Wide", GearCategory.RIGGING, w.widthPanels / 2, label)
            add("Ground Stack Base 1-Wide", GearCategory.RIGGING, w.widthPanels % 2, label)
            // A stacked screen is held down by sandbags weighing half as much as its panels.
            val ballast = w.weightLbs * BALLAST_SHARE
            val bag = weightLbs(SANDBAG) ?: SANDBAG_LBS
            add(SANDBAG, GearCategory.RIGGING, ceil(ballast / bag).toInt(),
                "$label: ${ballast.toInt()} lbs ballast in ${fmt(bag)} lb bags")
        }
    }

    private fun cablesAndProcessors(group: ProcessorGroup) {
        val ids = walls.map { it.id }.toSet()
        val members = group.walls.filter { it.id in ids }
        if (members.isEmpty()) return
        val label = members.joinToString(", ") { it.name.ifBlank { "Screen" } }

        // Signal: every port runs a home-run cable to its chain; a jumper joins neighbouring panels.
        val chains = WiringAutoRouter.signalWiringFor(group.walls).assignments
            .map { a -> a.portID to a.panelChain.filter { it.wallID in ids } }
            .filter { it.second.isNotEmpty() }
        add("Data Home Run", GearCategory.SIGNAL, chains.size, "$label: ${count(chains.size, "port")}", CABLE_SPARE, 10)
        val jumpers = chains.distinctBy { it.second.toSet() }.sumOf { it.second.size - 1 }
        add("Data Jumper", GearCategory.SIGNAL, jumpers, label, CABLE_SPARE, 50)

        val type = members.first().processorType
        if (type != null) {
            val units = group.walls.deriveProcessorUnits(emptyList())
            val backups = units.count { it.isBackup }
            add(type.displayName, GearCategory.PROCESSING, units.size,
                "$label: ${units.size - backups}" + if (backups > 0) " + $backups backup" else "")
            // A distribution box serves ten outputs of one processor.
            type.distributionBoxName?.let { box ->
                val boxes = chains.groupBy { it.first.processorIndex }.values.sumOf { c -> (c.map { it.first }.distinct().size + 9) / 10 }
                add(box, GearCategory.PROCESSING, boxes, label)
            }
        }

        // Power: a jumper per hop of a circuit, a Y-cable per branch leg, Socapex runs and distros.
        val power = WiringAutoRouter.powerWiringFor(group.walls)
        var powerJumpers = 0
        var yCables = 0
        var outputs = 0
        var distros = 0
        for (d in power.distros) {
            var used = false
            for (o in d.socapexOutputs) {
                val circuits = o.circuits.filter { c -> c.allPanels.any { it.wallID in ids } }
                if (circuits.isEmpty()) continue
                used = true
                outputs++
                for (c in circuits) {
                    powerJumpers += (c.panelChain.size - 1).coerceAtLeast(0)
                    c.yCableBranches.orEmpty().filter { it.isNotEmpty() }.forEach { leg ->
                        yCables++
                        powerJumpers += leg.size - 1
                    }
                }
            }
            if (used) distros++
        }
        add("Power Jumper", GearCategory.POWER, powerJumpers, label, CABLE_SPARE, 50)
        add("Y-Cable", GearCategory.POWER, yCables, label, CABLE_SPARE)
        add("Socapex Cable", GearCategory.POWER, outputs, "$label: ${count(outputs, "output")}", CABLE_SPARE, 10)
        add("Socapex Breakout", GearCategory.POWER, outputs, label, CABLE_SPARE, 10)
        add("Power Distro", GearCategory.POWER, distros, label)
    }

    private fun accessories() {
        if (lines.values.none { it.category == GearCategory.PROCESSING }) return
        val screens = allWalls.count { !it.isEmpty && !it.isProjector }
        add("Network Switch", GearCategory.ACCESSORIES, 1, "processor control for ${count(screens, "screen")}")
        add("Control Laptop", GearCategory.ACCESSORIES, 1, "processor control")
    }

    private fun count(n: Int, noun: String): String = if (n == 1) "1 $noun" else "$n ${noun}s"

    private fun fmt(d: Double): String = if (d % 1.0 == 0.0) d.toInt().toString() else "%.1f".format(d)

    companion object {
        /** Preset spares: a share of the count, rounded up. */
        const val TILE_SPARE = 0.05
        const val CABLE_SPARE = 0.10

        /** Ballast of a ground stack, as a share of the panels' weight. */
        const val BALLAST_SHARE = 0.5
        const val SANDBAG = "Sandbag"
        const val SANDBAG_LBS = 25.0
    }
}
