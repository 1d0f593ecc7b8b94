package com.lorlanix.ui.exports

import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import com.lorlanix.ui.screenDisplayName
import java.awt.FileDialog
import java.io.File
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ── Layout SVG ───────────────────────────────────────────────────────────────

suspend fun exportLayoutSVG(store: ProjectStore) {
    withContext(Dispatchers.IO) {
        val walls = store.activeWalls.filter { !it.isEmpty }
        // With no non-empty walls, no dialog is shown and no file is written.
        if (walls.isEmpty()) return@withContext
        val projectName = store.projectName.value
        val svg = buildLayoutSVG(walls, projectName, store.walls.value)
        val fd = FileDialog(null as java.awt.Frame?, "Save SVG Layout", FileDialog.SAVE)
        fd.file = "${sanitizeFilename(projectName)}_layout.svg"
        fd.isVisible = true
        // A null file means the dialog was cancelled, and nothing is written.
        if (fd.file != null) {
            val dest = File(fd.directory, fd.file)
            (if (dest.name.endsWith(".svg")) dest else File(dest.parent, "${dest.name}.svg")).writeText(svg)
        }
    }
}

private fun buildLayoutSVG(
    walls: List<ScreenWall>,
    projectName: String,
    allWalls: List<ScreenWall> = emptyList()
): String {
    // Coordinate space: blocks are laid out left→right, each advancing xOffset by its width.
    // Walls in an explicit subgroup: placed by groupPanelCol/Row relative to the subgroup's bounding box.
    // Walls in an explicit group (no subgroup): placed by groupPanelCol/Row offset by xOffset.
    // Auto-placed walls: extend the coordinate space in row 0.
    data class WallSlot(val wall: ScreenWall, val x: Int, val y: Int, val w: Int, val h: Int)
    val seenSIDs = LinkedHashSet<String>()
    val seenGIDs = LinkedHashSet<String>()
    var xOffset  = 0

    val slots = mutableListOf<WallSlot>()

    for (wall in walls) {
        val sid = wall.subgroupID?.toString()
        val gid = wall.processorGroupID?.toString()
        when {
            sid != null -> {
                if (seenSIDs.add(sid)) {
                    val group = walls.filter { it.subgroupID?.toString() == sid && !it.isEmpty }
                    // Marking these processor groups as seen stops a later wall from the same
                    // processor group, outside this subgroup, from being drawn again as a separate
                    // block.
                    group.forEach { w -> w.processorGroupID?.toString()?.let { seenGIDs.add(it) } }
                    val minCol = group.minOfOrNull { it.groupPanelCol } ?: 0
                    val minRow = group.minOfOrNull { it.groupPanelRow } ?: 0
                    // Width is measured from the leftmost column, so columns 1920 and 3840 with
                    // 1920-px walls give 5760 - 1920 = 3840.
                    val bboxW  = (group.maxOfOrNull { it.groupPanelCol + it.pixelWidth } ?: 0) - minCol
                    group.forEach { w ->
                        slots += WallSlot(w, xOffset + (w.groupPanelCol - minCol), w.groupPanelRow - minRow, w.pixelWidth, w.pixelHeight)
                    }
                    xOffset += bboxW
                }
            }
            gid != null -> {
                if (seenGIDs.add(gid)) {
                    val group  = walls.filter { it.processorGroupID?.toString() == gid }
                    // The group always holds the current wall, so maxOf never sees an empty list.
                    // Width counts from column 0 because these positions are not shifted to the
                    // group's minimum.
                    val groupW = group.maxOf { it.groupPanelCol + it.pixelWidth }
                    group.forEach { w ->
                        slots += WallSlot(w, xOffset + w.groupPanelCol, w.groupPanelRow, w.pixelWidth, w.pixelHeight)
                    }
                    xOffset += groupW
                }
            }
            else -> {
                slots += WallSlot(wall, xOffset, 0, wall.pixelWidth, wall.pixelHeight)
                xOffset += wall.pixelWidth
            }
        }
    }

    val totalW = maxOf(1, xOffset)
    // Every run adds a slot for the first wall, so slots is non-empty here. Both sizes stay at
    // least 1 so the SVG never has zero width or height.
    val totalH = slots.maxOf { it.y + it.h }.coerceAtLeast(1)

    val palette = listOf("#5775A3","#4F8F66","#805CA3","#9E5656","#A87A47","#478C94","#A39447","#A8668C")

    return buildString {
        appendLine("""<?xml version="1.0" encoding="UTF-8"?>""")
        appendLine("<!-- LorlaNix, $projectName -->")
        appendLine("""<svg xmlns="http://www.w3.org/2000/svg" width="$totalW" height="$totalH" viewBox="0 0 $totalW $totalH">""")
        appendLine("""  <rect width="$totalW" height="$totalH" fill="#0d0d0d"/>""")
        slots.forEach { slot ->
            val color = palette[slot.wall.colorIndex % palette.size]
            val name  = xmlEsc(screenDisplayName(slot.wall, allWalls))
            appendLine("""  <rect x="${slot.x}" y="${slot.y}" width="${slot.w}" height="${slot.h}" fill="$color" fill-opacity="0.25" stroke="$color" stroke-width="2"/>""")
            // Label size is height/8 clamped to 12..64, so a 1080-px wall gets 64 and a 64-px wall
            // gets 12.
            appendLine("""  <text x="${slot.x + slot.w/2}" y="${slot.y + slot.h/2}" text-anchor="middle" dominant-baseline="middle" font-family="Helvetica Neue,sans-serif" font-size="${(slot.h/8).coerceIn(12,64)}" fill="white">$name</text>""")
            // This line sits below the name by the name's font size plus 4 px, so the two labels
            // do not overlap.
            appendLine("""  <text x="${slot.x + slot.w/2}" y="${slot.y + slot.h/2 + (slot.h/8).coerceIn(12,64) + 4}" text-anchor="middle" font-family="Helvetica Neue,sans-serif" font-size="${(slot.h/12).coerceIn(10,40)}" fill="#aaaaaa">${slot.w}×${slot.h}</text>""")
        }
        appendLine("</svg>")
    }
}

// ── AE .jsx ───────────────────────────────────────────────────────────────────

suspend fun exportProjectJSX(store: ProjectStore) {
    withContext(Dispatchers.IO) {
        val walls = store.activeWalls.filter { !it.isEmpty }
        if (walls.isEmpty()) return@withContext
        val projectName = store.projectName.value
        val jsx   = buildJSX(walls, projectName, store.walls.value)
        val fd = FileDialog(null as java.awt.Frame?, "Export JSX for After Effects", FileDialog.SAVE)
        fd.file = "${sanitizeFilename(projectName)}_AE.jsx"
        fd.isVisible = true
        if (fd.file != null) {
            val dest = File(fd.directory, fd.file)
            (if (dest.name.endsWith(".jsx")) dest else File(dest.parent, "${dest.name}.jsx")).writeText(jsx)
        }
    }
}

/** Stable hundredths-of-mm key used to group walls by pixel size. */
private fun ScreenWall.pixelPitchKey(): Int =
    if (isProjector || pixelsWide <= 0) -1
    else (panelWidthMM / pixelsWide * 100).roundToInt()  // in 0.01 mm — stable for exact grouping

/** Returns true when the walls use more than one distinct pixel pitch. */
private fun List<ScreenWall>.mixesPixelPitch(): Boolean =
    asSequence().filter { !it.isProjector }.map { it.pixelPitchKey() }.distinct().take(2).count() > 1
