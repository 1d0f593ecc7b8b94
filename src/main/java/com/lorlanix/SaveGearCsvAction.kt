package com.lorlanix

import com.lorlanix.gear.mergeGearByName
import com.lorlanix.gear.projectGearList
import com.lorlanix.models.GearItem
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.persistence.DesktopInventoryStore

import java.awt.FileDialog
import java.awt.Frame
import java.io.File

internal suspend fun saveGearCsvAction(walls: List<ScreenWall>, store: ProjectStore) {
    // The figures the Gear List shows: the active client's rules, the overrides and the hand
    // additions, one line per item. Zero-total items are dropped; if none remain, no save dialog
    // appears.
    val items = mergeGearByName(projectGearList(store, walls, DesktopInventoryStore.shared)).filter { it.total > 0 }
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
    out.writeText(gearListCsv(items))
}

/** The CSV text of [items]; quotes inside the text fields are doubled. */
internal fun gearListCsv(items: List<GearItem>): String {
    fun q(s: String) = "\"${s.replace("\"", "\"\"")}\""
    val sb = StringBuilder("Item,Category,Calculated,Spare,Total,Cases,Notes\n")
    items.forEach { g ->
        sb.append("${q(g.name)},${q(g.category.rawValue)},${g.calculated},${g.spare},${g.total},${g.casesNeeded},${q(g.notes)}")
            .append('\n')
    }
    return sb.toString()
}
