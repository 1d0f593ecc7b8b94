package com.lorlanix.models

import com.lorlanix.routing.WiringAutoRouter
import java.util.UUID

// Output-canvas placement, overlay positions and fixture spots of a screen, as the exporters read
// them. This build keeps no manual canvas, canvas splits or overlay offsets: each screen's canvas
// is its own raster, and the overlays sit at their default places.

// ── Output canvas ────────────────────────────────────────────────────────────

/** A manual output canvas size; null uses the screen's own raster. */
val ScreenWall.manualCanvasWidth: Int? get() = null
val ScreenWall.manualCanvasHeight: Int? get() = null

/** Pixel of the screen's raster at the manual canvas origin. */
val ScreenWall.manualCanvasOffsetX: Int get() = 0
val ScreenWall.manualCanvasOffsetY: Int get() = 0

val ScreenWall.effectiveCanvasWidth: Int get() = manualCanvasWidth ?: pixelWidth
val ScreenWall.effectiveCanvasHeight: Int get() = manualCanvasHeight ?: pixelHeight

/** False for a column that lies wholly outside the output canvas. */
fun ScreenWall.isColumnWithinCanvas(col: Int): Boolean {
    val x = col * pixelsWide - manualCanvasOffsetX
    return x + pixelsWide > 0 && x < effectiveCanvasWidth
}

/** False for a visual row that lies wholly outside the output canvas. */
fun ScreenWall.isVisualRowWithinCanvas(vRow: Int, col: Int): Boolean {
    var y = -manualCanvasOffsetY
    for (r in 0 until vRow) y += rowPixelHeight(r, col)
    return y + rowPixelHeight(vRow, col) > 0 && y < effectiveCanvasHeight
}

private fun ScreenWall.rowPixelHeight(vRow: Int, col: Int): Int =
    if (isCompanionRow(vRow, col) || isHalfHeightPanel(logicalRow(vRow, col) ?: vRow, col)) pixelsTall / 2 else pixelsTall

/** The screen as its own output raster (no canvas remap in this build: the screen itself). */
fun ScreenWall.localOutputRaster(): ScreenWall = this

/** Origin of the group raster the screen is cut from (no crop: the canvas origin). */
val ScreenWall.groupRasterOriginX: Int get() = 0
val ScreenWall.groupRasterOriginY: Int get() = 0

/** A remapped y on the group canvas; 0 uses [ScreenWall.groupPanelRow]. */
val ScreenWall.groupCanvasY: Int get() = 0

// ── Canvas splits (1 = none) ─────────────────────────────────────────────────
val ScreenWall.canvasSplitRows: Int get() = 1
val ScreenWall.canvasSplitCols: Int get() = 1
val ScreenWall.canvasSplitCol: Int? get() = null
val ScreenWall.canvasSplitOffsetX: Int get() = 0
val ScreenWall.canvasSplitOffsetY: Int get() = 0
val ScreenWall.canvasRowSpacingY: Int get() = 0
val ScreenWall.canvasColSpacingX: Int get() = 0

/** The group's walls are placed by hand on its canvas (remapped y or split rasters). */
val List<ScreenWall>.hasCanvasRemap: Boolean
    get() = any { it.groupCanvasY != 0 || it.canvasSplitRows > 1 || it.canvasSplitCol != null }
val List<ScreenWall>.canvasRemapPixelWidth: Int get() = maxOfOrNull { it.groupPanelCol + it.pixelWidth } ?: 0
val List<ScreenWall>.canvasRemapPixelHeight: Int
    get() = maxOfOrNull { (if (it.groupCanvasY != 0) it.groupCanvasY else it.groupPanelRow) + it.pixelHeight } ?: 0

// ── Producer (composite) position ────────────────────────────────────────────
val ScreenWall.producerPositionInitialized: Boolean get() = producerX != null && producerY != null
val ScreenWall.producerPanelCol: Int get() = producerX ?: groupPanelCol
val ScreenWall.producerPanelRow: Int get() = producerY ?: groupPanelRow

/** This screen placed on the global canvas just right of [previous], level with its top (at the origin without one). */
fun ScreenWall.placedRightOf(previous: ScreenWall?): ScreenWall =
    copy(producerX = previous?.let { it.producerPanelCol + it.pixelWidth } ?: 0, producerY = previous?.producerPanelRow ?: 0)

/** A combined processor group is fed as one stitched raster; a mirror group is not. */
val ScreenWall.isSingleRasterGroup: Boolean get() = processorGroupID != null && !groupMirrorMode

/** The screen puts pixels out. */
val ScreenWall.hasVisibleOutput: Boolean get() = pixelWidth > 0 && pixelHeight > 0

val ScreenWall.widthCm: Float get() = (widthMm / 10).toFloat()
val ScreenWall.derivedHeightCm: Float get() = (heightMm / 10).toFloat()

// ── Overlay placement (offsets are fractions of the canvas, scales multipliers) ──
val ScreenWall.smpteOffsetFX: Double get() = 0.0
val ScreenWall.smpteOffsetFY: Double get() = 0.0
val ScreenWall.smpteScale: Double get() = 1.0
val ScreenWall.logoOffsetFX: Double get() = 0.0
val ScreenWall.logoOffsetFY: Double get() = 0.0
val ScreenWall.logoScale: Double get() = 1.0
val ScreenWall.pillOffsetFX: Double get() = 0.0
val ScreenWall.pillOffsetFY: Double get() = 0.0
val ScreenWall.pillScale: Double get() = 1.0

// ── Processor splits ─────────────────────────────────────────────────────────

/**
 * Panel columns where another processor takes over the screen's signal, from the group's
 * wiring (left to right; a processor that starts at column 0 adds none).
 */
fun ScreenWall.displayProcessorSplits(): List<Int> =
    WiringAutoRouter.signalWiringFor(listOf(this)).assignments
        .groupBy { it.portID.processorIndex }
        .mapNotNull { (_, chains) -> chains.flatMap { a -> a.panelChain.filter { it.wallID == id }.map { it.col } }.minOrNull() }
        .filter { it > 0 }
        .distinct()
        .sorted()

// ── Fixtures and tile gaps ───────────────────────────────────────────────────

/** A fixture piece in the cell at [col], visual row [vRow]; [pos] is its corner/triangle position. */
data class FixtureSpot(val kind: FixtureKind, val pos: Enum<*>, val col: Int, val vRow: Int)

/** A removed (or structural, blank) cell, placed in panel-height units from the top. */
data class TileGap(val cell: PanelCoord, val topUnits: Float, val heightUnits: Float, val structural: Boolean)

/** The corner cell a fixture position sits in. */
private fun ScreenWall.spotAt(kind: FixtureKind, pos: Enum<*>, left: Boolean, top: Boolean): FixtureSpot {
    val col = if (left) 0 else widthPanels - 1
    return FixtureSpot(kind, pos, col, if (top) 0 else visualRowCount(col) - 1)
}

val ScreenWall.cornerSpots: List<FixtureSpot>
    get() = activeCornerTiles.map { spotAt(FixtureKind.ROUND_CORNER, it, it.isLeft, it.isTop) }
val ScreenWall.triangleSpots: List<FixtureSpot>
    get() = activeTriangleTiles.map { spotAt(FixtureKind.TRIANGLE, it, it == TrianglePosition.TL || it == TrianglePosition.BL, it.isTop) }
val ScreenWall.bigTriangleSpots: List<FixtureSpot>
    get() = activeBigTriangleTiles.map {
        spotAt(FixtureKind.BIG_TRIANGLE, it, it == BigTrianglePosition.TL || it == BigTrianglePosition.BL,
            it == BigTrianglePosition.TL || it == BigTrianglePosition.TR)
    }

/** Every fixture piece of the screen (none without a product that takes fixtures). */
val ScreenWall.activeFixtures: List<FixtureSpot>
    get() = if (isEmpty || !productHasFixtures) emptyList() else cornerSpots + triangleSpots + bigTriangleSpots

/** No cells are removed in this build. */
val ScreenWall.tileGaps: List<TileGap> get() = emptyList()
val ScreenWall.hasTileGaps: Boolean get() = tileGaps.isNotEmpty()

// ── Labels ───────────────────────────────────────────────────────────────────

/** "P" numbers: a whole number without ".0", else as is (2.0 → "2", 2.5 → "2.5"). */
fun procNumLabel(n: Double): String = if (n % 1.0 == 0.0) n.toLong().toString() else n.toString()

/** Which processor group a config belongs to: its unit key without the "#index". */
val ProcessorConfig.groupKey: String get() = unitKey.substringBeforeLast('#')

