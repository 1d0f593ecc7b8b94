package com.lorlanix.ui.exports

import com.lorlanix.models.ProjectStore
import com.lorlanix.models.ScreenWall
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Surface

suspend fun exportParentChildGroupPngs(
    parentGroup: List<ScreenWall>,
    store: ProjectStore
) {
    withContext(Dispatchers.IO) {
        val active = parentGroup.filter { !it.isEmpty }
        // Returning before the folder picker means no dialog appears when there is nothing to
        // export.
        if (active.isEmpty()) return@withContext

        // Collect unique child groups in first-seen processorGroupID order
        val childGroups = mutableListOf<List<ScreenWall>>()
        val seenGids = mutableSetOf<UUID>()
        for (w in active) {
            val gid = w.processorGroupID ?: continue
            if (seenGids.add(gid)) {
                // Each child group holds every active wall with that ID, in the order of the
                // parent list. Walls without an ID get no child PNG.
                childGroups += active.filter { it.processorGroupID == gid }
            }
        }
        if (childGroups.isEmpty()) return@withContext

        val parentName = active.firstOrNull { it.subgroupName.isNotEmpty() }?.subgroupName
            ?: active.firstOrNull()?.groupName ?: "Group"

        val dir = chooseOutputDirectory(
            title       = "Select Output Folder for Child Group PNGs",
            defaultName = parentName
        ) ?: return@withContext
        dir.mkdirs()

        val logoPng = store.exportLogoPng()
        val flags   = store.pngOverlayFlags()

        for (childGroup in childGroups) {
            val bytes = renderGroupCombinedPngBytes(
                childGroup, logoPng, flags, store.walls.value, store.processorConfigs.value
            ) ?: continue
            val name = childGroup.firstOrNull { it.groupName.isNotEmpty() }?.groupName
                ?: childGroup.joinToString("_") { it.name.ifEmpty { "Screen" } }
            val safeName = name.replace(Regex("[/\\\\:*?\"<>|]"), "_")
            // writeBytes replaces any existing file with the same name.
            File(dir, "$safeName.png").writeBytes(bytes)
        }
    }
}

// ── All-grids export ──────────────────────────────────────────────────────────

/**
 * Exports every individual wall grid, every multi-wall combined grid, and one
 * composite PNG of all groups into a folder chosen by the user.
 *
 * Output file naming:
 *   • Per-wall   – "ScreenName_Grid.png"
 *   • Combined   – "GroupName_Combined.png"
 *   • Composite  – "ProjectName_All_Grids.png"
 */
suspend fun exportAllGrids(
    groups: List<List<ScreenWall>>,
    store: ProjectStore
) {
    withContext(Dispatchers.IO) {
        val activeGroups = groups.map { g -> g.filter { !it.isEmpty } }
            .filter { it.isNotEmpty() }
        if (activeGroups.isEmpty()) return@withContext

        // If the project name is empty or only whitespace after sanitising, "Project" is used
        // instead.
        val rawName  = store.projectName.value.replace(Regex("[/\\\\:*?\"<>|]"), "_").trim()
        val projName = rawName.ifEmpty { "Project" }

        val dir = chooseOutputDirectory(
            title       = "Export All Grids, choose output folder",
            defaultName = "${projName}_Grids"
        ) ?: return@withContext
        dir.mkdirs()

        val logoPng = store.exportLogoPng()
        val flags   = store.pngOverlayFlags()

        // 1. Individual per-screen PNGs
        for (group in activeGroups) {
            for (wall in group) {
                val bytes = renderSingleWallPng(wall, logoPng, flags, store.walls.value) ?: continue
                val baseName = (wall.name.ifEmpty { "Screen" }).replace(Regex("[/\\\\:*?\"<>|]"), "_")
                File(dir, "${baseName}_Grid.png").writeBytes(bytes)
            }
        }

        // 2. Combined per-group PNGs (groups with 2+ walls)
        for (group in activeGroups) {
            // Single-wall groups are skipped here because step 1 has already written their
            // per-screen PNG.
            if (group.size < 2) continue
            val bytes = renderGroupCombinedPngBytes(
                group, logoPng, flags, store.walls.value, store.processorConfigs.value
            ) ?: continue
            val rawGroupName = group.firstOrNull { it.groupName.isNotEmpty() }?.groupName
                ?: group.joinToString("_") { it.name.ifEmpty { "Screen" } }
            val safeGroupName = rawGroupName.replace(Regex("[/\\\\:*?\"<>|]"), "_")
            File(dir, "${safeGroupName}_Combined.png").writeBytes(bytes)
        }

        // 3. Composite of all groups
        val composite = renderCompositeAllGroupsPng(
            activeGroups, logoPng, flags, store.walls.value, store.processorConfigs.value
        )
        if (composite != null) {
            File(dir, "${projName}_All_Grids.png").writeBytes(composite)
        }
    }
}

/**
 * Renders a single wall's grid to PNG bytes.
 * Uses manual canvas dimensions when set; otherwise the wall's pixel width and height.
 */
private fun renderSingleWallPng(
    wall: ScreenWall,
    logoPng: ByteArray?,
    flags: PngOverlayFlags,
    allWalls: List<ScreenWall> = emptyList()
): ByteArray? {
    if (wall.isEmpty) return null
    val px   = wall.pixelsWide.toFloat()
    // The panel height follows from its width and aspect. For example, 128 × 0.5 = 64, with a half
    // height of 32.
    val ph   = (px * wall.panelAspect).toFloat()
    val phSm = ph / 2f

    val gridW      = wall.manualCanvasWidth  ?: wall.pixelWidth
    val gridH      = wall.manualCanvasHeight ?: wall.pixelHeight
    val cOriginX   = wall.manualCanvasOffsetX
    val cOriginY   = wall.manualCanvasOffsetY

    val surface = Surface.makeRasterN32Premul(gridW, gridH)
    val canvas  = surface.canvas

    canvas.save()
    // Shifting by the negative canvas offset makes the wall point at (offsetX, offsetY) land on
    // the image's top-left corner; for example, an offset of 100 draws wall x = 100 at pixel 0.
    canvas.translate(-cOriginX.toFloat(), -cOriginY.toFloat())
    drawPanelsPng(canvas, wall, px, ph, phSm)
    drawGridLinesPng(canvas, wall, px, ph, phSm)
    if (flags.labels) drawLabelsPng(canvas, wall, px, ph, phSm)
    if (flags.arMarkers) drawArMarkersPng(canvas, wall, px)
    canvas.restore()

    // These overlays are drawn after restore(), so they are placed in output-image coordinates and
    // ignore the canvas offset.
    if (flags.guides) drawGuideLinesPng(canvas, gridW, gridH)

    // The offsets are fractions of the output size; for example, 0.5 × 1920 wide places it at x =
    // 960.
    if (flags.smpte) drawSmptePng(canvas, gridW.toFloat(), gridH.toFloat(), wall.smpteOffsetFX.toFloat() * gridW, wall.smpteOffsetFY.toFloat() * gridH, wall.smpteScale.toFloat(), wall.overlayModulePx)
    if (flags.logo && logoPng != null) drawLogoPng(canvas, logoPng, gridW.toFloat(), gridH.toFloat(), wall.logoOffsetFX.toFloat() * gridW, wall.logoOffsetFY.toFloat() * gridH, wall.logoScale.toFloat(), wall.overlayModulePx)
    if (flags.titles) drawTitlePillPng(canvas, wall, gridW.toFloat(), gridH.toFloat(), allWalls)

    val outImg = surface.makeImageSnapshot()
    // The result is null if encoding fails, and callers then skip this file.
    val result = outImg.encodeToData(EncodedImageFormat.PNG)?.use { it.bytes }
    // The snapshot and the surface hold native memory, so they are closed explicitly.
    outImg.close()
    surface.close()
    return result
}
