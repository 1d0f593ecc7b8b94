package com.lorlanix

import com.lorlanix.gear.GearCalculator
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.persistence.DesktopInventoryStore

import java.awt.FileDialog
import java.awt.Frame
import java.io.File

private suspend fun saveGearCsvAction(walls: List<ScreenWall>, store: ProjectStore) {
    val calc = GearCalculator(walls, store.processorGroups)
    // Stock quantities come from the active client's inventory, if one is loaded.
    val stockLookup = DesktopInventoryStore.shared.activeInventory?.let { inv ->
        { name: String -> inv.qty(name) }
    }
    // Zero-total items are dropped; if none remain, no save dialog appears.
    val items = calc.calculate(stockLookup).filter { it.total > 0 }
    if (items.isEmpty()) return
    val fd = FileDialog(null as Frame?, "Save Gear CSV", FileDialog.SAVE)
    // Spaces become underscores, e.g. "Main Stage" suggests "Main_Stage_gear_list.csv".
    fd.file = "${store.projectName.value.replace(" ", "_")}_gear_list.csv"
    fd.isVisible = true
    // A cancelled dialog leaves the file null, so nothing is written.
    val filename = fd.file ?: return
    val out = File(fd.directory, filename).let {
        // Appends the extension when missing: "list" becomes "list.csv".
        if (it.name.endsWith(".csv")) it else File(it.parent, "${it.name}.csv")
    }
    val sb = StringBuilder("Item,Category,Calculated,Spare,Total,Cases,Notes\n")
    items.forEach { g ->
        sb.append("\"${g.name}\",\"${g.category.rawValue}\",${g.calculated},${g.spare},${g.total},${g.casesNeeded},\"${g.notes}\"")
            .append('\n')
    }
    out.writeText(sb.toString())
}
