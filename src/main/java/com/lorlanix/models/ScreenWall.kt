package com.lorlanix.models

import java.util.UUID
import kotlinx.serialization.Serializable

/** The spec of a custom product a screen uses: its brick-frame rigging, if any. */
@Serializable
data class CustomSpec(val brickFrames: BrickFrameSystem? = null)

/**
 * One screen of the project: an LED wall of [widthPanels] × [heightRows] panels, a projection
 * surface, or an empty slot that has no product yet. The product's spec is copied in when the
 * product is chosen, so a project file stands on its own.
 */
@Serializable
data class ScreenWall(
    @Serializable(with = UUIDSerializer::class)
    val id: UUID = UUID.randomUUID(),
    val name: String = "",
    val groupName: String = "",
    val subgroupName: String = "",
    @Serializable(with = UUIDSerializer::class)
    val processorGroupID: UUID? = null,
    @Serializable(with = UUIDSerializer::class)
    val subgroupID: UUID? = null,
    val colorIndex: Int = 0,
    // ── Product ──
    val product: ProductType = ProductType.CUSTOM,
    val productId: String = "",
    /** The product's full name; custom products are matched by it. */
    val productDisplayName: String = "",
    val productShortName: String = "",
    val pixelsWide: Int = 0,
    val pixelsTall: Int = 0,
    val panelWidthMM: Double = 0.0,
    val panelHeightMM: Double = 0.0,
    val panelWeightLbs: Double = 0.0,
    val panelWatts: Double = 0.0,
    val productHasHalfHeight: Boolean = false,
    val productHasFixtures: Boolean = false,
    val maxCurveDeg: Double = 0.0,
    val customSpec: CustomSpec? = null,
    // ── Size and build ──
    val widthPanels: Int = 0,
    val heightRows: Int = 0,
    /** Logical rows built from half-height panels. */
    val halfHeightRows: Set<Int> = emptySet(),
    val cornerTiles: Set<CornerPosition> = emptySet(),
    val triangleTiles: Set<TrianglePosition> = emptySet(),
    val bigTriangleTiles: Set<BigTrianglePosition> = emptySet(),
    val rigging: RiggingMethod = RiggingMethod.HANGING,
    val brightnessPercent: Double = 100.0,
    /** A screen height given by hand (mm); null follows the panels. */
    val screenHeightMm: Double? = null,
    // ── Processing and signal ──
    val processorType: ProcessorType? = null,
    /** A backup processor for every primary of the group. */
    val processorRedundancy: Boolean = false,
    /** A second, backup signal path to every panel; one setting for a whole processor group. */
    val signalRedundant: Boolean = false,
    val bitDepth: BitDepth = BitDepth.EIGHT,
    val frequency: Frequency = Frequency.HZ_60,
    val videoStandard: VideoStandard = VideoStandard.HD_1080P60,
    /** Custom backup routing of an MX processor, kept on every screen of the group. */
    val mxBackupPairs: List<MXBackupPair> = emptyList(),
    /** Signal cabling of the group; edited and kept on the group's primary (first) screen. */
    val signalWiring: SignalWiringData? = null,
    /** Power cabling of the group; kept on the primary screen like [signalWiring]. */
    val powerWiring: PowerWiringData? = null,
    /** Y-cables may split a power circuit into legs. */
    val powerYCableEnabled: Boolean = false,
    // ── Curve ──
    /** Bend at each seam (or panel edge in [CurveMode.INTRA_PANEL]), degrees. */
    val curveAngles: List<Double> = emptyList(),
    val curveMode: CurveMode = CurveMode.SEAMS,
    // ── Place in its group's canvas (pixels) ──
    val groupPanelCol: Int = 0,
    val groupPanelRow: Int = 0,
    val groupMirrorMode: Boolean = false,
    // ── Place on Producer mode's global canvas (pixels); null until the screen is placed ──
    val producerX: Int? = null,
    val producerY: Int? = null,
) {
    val isProjector: Boolean get() = product == ProductType.PROJECTOR

    /** A slot without panels: no product, or no size yet. */
    val isEmpty: Boolean get() = !isProjector && (pixelsWide <= 0 || widthPanels <= 0 || heightRows <= 0)

    val isCurved: Boolean get() = curveAngles.any { it != 0.0 }
    val curveModeResolved: CurveMode get() = curveMode

    fun isHalfHeightRow(row: Int): Boolean = productHasHalfHeight && row in halfHeightRows

    /** Visual rows of a column: every column has the wall's rows. */
    fun visualRowCount(col: Int): Int = heightRows

    /** The logical row shown at visual row [vRow] of a column. */
    fun logicalRow(vRow: Int, col: Int): Int? = vRow.takeIf { it in 0 until heightRows }

    /** No column carries extra companion rows. */
    fun isCompanionRow(vRow: Int, col: Int): Boolean = false

    fun isHalfHeightPanel(row: Int, col: Int): Boolean = isHalfHeightRow(row)

    /** Raster width = widthPanels × pixelsWide. */
    val pixelWidth: Int get() = widthPanels * pixelsWide

    /** Raster height over all rows; a half-height row is half a panel tall. */
    val pixelHeight: Int get() = (0 until heightRows).sumOf { if (isHalfHeightRow(it)) pixelsTall / 2 else pixelsTall }

    /** Panel height / width. */
    val panelAspect: Double get() = if (panelWidthMM > 0) panelHeightMM / panelWidthMM else 1.0

    val widthMm: Double get() = widthPanels * panelWidthMM
    val heightMm: Double get() = (0 until heightRows).sumOf { if (isHalfHeightRow(it)) panelHeightMM / 2 else panelHeightMM }

    /** Vertical units per millimetre of the curve sketch pad, which works in millimetres. */
    val hm: Double get() = 1.0

    /** Panels in use (a half-height panel counts as one). */
    val totalPanelCount: Int get() = widthPanels * heightRows
    val halfTileCount: Int get() = widthPanels * halfHeightRows.count { it in 0 until heightRows && productHasHalfHeight }
    val fullTileCount: Int get() = totalPanelCount - halfTileCount

    val activeCornerTiles: List<CornerPosition> get() = cornerTiles.sortedBy { it.ordinal }
    val activeTriangleTiles: List<TrianglePosition> get() = triangleTiles.sortedBy { it.ordinal }
    val activeBigTriangleTiles: List<BigTrianglePosition> get() = bigTriangleTiles.sortedBy { it.ordinal }

    /** Weight of the panels, lbs (a half panel weighs half). */
    val weightLbs: Double get() = (fullTileCount + halfTileCount * 0.5) * panelWeightLbs

    /** Power at full brightness, W. */
    val powerWatts: Double get() = (fullTileCount + halfTileCount * 0.5) * panelWatts

    /** Power at the set brightness, W. */
    val adjustedPowerWatts: Double get() = powerWatts * brightnessPercent / 100.0

    /** "W × H m" or "W × H ft". */
    fun dimensions(metric: Boolean): String =
        if (metric) "%.2f × %.2f m".format(widthMm / 1000, heightMm / 1000)
        else "%.1f × %.1f ft".format(widthMm / 304.8, heightMm / 304.8)

    /** This screen with [product]'s spec; size, curve and fixtures the product can't do are dropped. */
    fun withProduct(product: CatalogProduct): ScreenWall = copy(
        product = ProductType.of(product.id),
        productId = product.id,
        productDisplayName = product.displayName,
        productShortName = product.shortName,
        pixelsWide = product.pixelsWide,
        pixelsTall = product.pixelsTall,
        panelWidthMM = product.panelWidthMM,
        panelHeightMM = product.panelHeightMM,
        panelWeightLbs = product.weightLbs,
        panelWatts = product.maxWatts,
        productHasHalfHeight = product.halfHeight,
        productHasFixtures = product.fixtures,
        maxCurveDeg = product.maxCurveDeg,
        customSpec = product.brickFrames?.let { CustomSpec(it) },
        halfHeightRows = if (product.halfHeight) halfHeightRows else emptySet(),
        cornerTiles = if (product.fixtures) cornerTiles else emptySet(),
        triangleTiles = if (product.fixtures) triangleTiles else emptySet(),
        bigTriangleTiles = if (product.fixtures) bigTriangleTiles else emptySet(),
        curveAngles = if (product.maxCurveDeg > 0) curveAngles else emptyList(),
    )
}

/**
 * Makes the signal settings the same inside each processor group: every member takes those of
 * the group's first screen. Returns an equal list when they already agree.
 */
fun harmonizeGroupSignalSettings(walls: List<ScreenWall>): List<ScreenWall> {
    val primaryOf = walls.filter { it.processorGroupID != null }
        .groupBy { it.processorGroupID }
        .mapValues { (_, members) -> members.first() }
    return walls.map { wall ->
        val p = primaryOf[wall.processorGroupID] ?: return@map wall
        val same = wall.signalRedundant == p.signalRedundant && wall.bitDepth == p.bitDepth &&
            wall.frequency == p.frequency && wall.videoStandard == p.videoStandard &&
            wall.processorType == p.processorType && wall.processorRedundancy == p.processorRedundancy
        if (same) wall
        else wall.copy(
            signalRedundant = p.signalRedundant, bitDepth = p.bitDepth, frequency = p.frequency,
            videoStandard = p.videoStandard, processorType = p.processorType,
            processorRedundancy = p.processorRedundancy,
        )
    }
}
