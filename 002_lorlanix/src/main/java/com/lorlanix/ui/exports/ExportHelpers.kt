package com.lorlanix.ui.exports

import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Name of the default logo resource. */
fun defaultLogoResourceName(): String = "primary_logo.png"

/**
 * Aspect ratio (width / height) of the canvas that holds every non-empty wall.
 * Falls back to 1 when there are no such walls or the height is zero.
 */
fun producerCanvasAspectRatio(walls: List<ScreenWall>): Float {
    val active = walls.filter { !it.isEmpty }
    if (active.isEmpty()) return 1f
    val maxX = active.maxOf { effCol(it) + it.pixelWidth }
    val maxY = active.maxOf { effRow(it) + it.pixelHeight }
    // Guards against dividing by zero when every wall has zero height.
    if (maxY <= 0) return 1f
    return maxX.toFloat() / maxY.toFloat()
}

suspend fun exportResolumeArena(store: ProjectStore) {
    withContext(Dispatchers.IO) {
        val active = store.activeWalls.filter { !it.isEmpty }
        if (active.isEmpty()) return@withContext
        val projectName = store.projectName.value

        val xml = buildArenaXML(active, projectName, store.walls.value)

        val dialog = FileDialog(null as Frame?, "Save Resolume Arena Output", FileDialog.SAVE)
        dialog.file = "${sanitizeFilename(projectName)}_ArenaOutput.xml"
        // The save dialog is modal, so this blocks the IO thread until the user closes it.
        dialog.isVisible = true
        // A cancelled dialog leaves file null, so nothing is written.
        val filename = dialog.file ?: return@withContext
        val target = File(dialog.directory, filename)
        // The suffix check is case-sensitive, so "out.XML" becomes "out.XML.xml".
        val finalTarget = if (target.name.endsWith(".xml")) target else File(target.parent, "${target.name}.xml")
        finalTarget.writeText(xml)
    }
}
