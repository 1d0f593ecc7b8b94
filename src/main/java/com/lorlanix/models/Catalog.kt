package com.lorlanix.models

import com.lorlanix.platform.AppPreferences
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** The kinds of product a screen can be built from; [rawValue] is the product's catalog id. */
@Serializable
enum class ProductType(val rawValue: String, val family: String) {
    GRAPHITE_HALF("graphite_half", "Graphite"),
    GP_CORNER("gp_corner", "Graphite"),
    CUSTOM("custom", "Custom"),
    PROJECTOR("projector", "Projector");

    companion object {
        /** The built-in type of a catalog id; any other product is [CUSTOM]. */
        fun of(catalogId: String): ProductType = entries.firstOrNull { it.rawValue == catalogId } ?: CUSTOM
    }
}

/**
 * A rigging system of brick frames: frames two panel rows tall, [fullFrameName] two panels wide
 * and [halfFrameName] one wide, hung from bars ([barName], two panels long; [halfBarName] one).
 */
@Serializable
data class BrickFrameSystem(
    val barName: String,
    val fullFrameName: String,
    val halfFrameName: String,
    val halfBarName: String = "",
    /** Weight of one piece of each kind, kg (0 when the catalog does not give it). */
    val fullFrameKg: Double = 0.0,
    val halfFrameKg: Double = 0.0,
    val barKg: Double = 0.0,
    val halfBarKg: Double = 0.0,
) {
    val hasHalfBar: Boolean get() = halfBarName.isNotEmpty()

    /** Weight of the frames of a [widthPanels] × [heightRows] wall, kg. */
    fun frameWeightKg(widthPanels: Int, heightRows: Int): Double =
        countsFor(widthPanels, heightRows).let { it.fullFrames * fullFrameKg + it.halfFrames * halfFrameKg }

    /** Weight of the hanging bars of a [widthPanels] × [heightRows] wall, kg. */
    fun barWeightKg(widthPanels: Int, heightRows: Int): Double =
        countsFor(widthPanels, heightRows).let { it.bars * barKg + it.halfBars * halfBarKg }

    /** A frame at panel [row]/[col], [widthPanels] (1 or 2) wide and two rows tall. */
    class Placement(val row: Int, val col: Int, val widthPanels: Int)

    class Counts(val bars: Int, val halfBars: Int, val fullFrames: Int, val halfFrames: Int)

    /**
     * Frames covering the wall: full frames from the left, a half frame for an odd last column.
     * Hanging walls are laid from the top row down, stacked ones from the bottom up.
     */
    fun layoutFor(widthPanels: Int, heightRows: Int, hanging: Boolean): List<Placement> {
        val frameRows = (heightRows + 1) / 2
        return (0 until frameRows).flatMap { fr ->
            val row = if (hanging) fr * 2 else maxOf(0, heightRows - 2 - fr * 2)
            (0 until widthPanels step 2).map { col -> Placement(row, col, minOf(2, widthPanels - col)) }
        }
    }

    fun countsFor(widthPanels: Int, heightRows: Int): Counts {
        val frames = layoutFor(widthPanels, heightRows, true)
        val odd = widthPanels % 2 == 1
        return Counts(
            bars = widthPanels / 2 + if (odd && !hasHalfBar) 1 else 0,
            halfBars = if (odd && hasHalfBar) 1 else 0,
            fullFrames = frames.count { it.widthPanels == 2 },
            halfFrames = frames.count { it.widthPanels == 1 },
        )
    }
}

/**
 * One product: an LED panel ([pixelsWide] × [pixelsTall] pixels, [panelWidthMM] × [panelHeightMM]),
 * or a projector. [halfHeight]: the product has half-height panels for a last row; [fixtures]:
 * corner and triangle pieces exist; [maxCurveDeg]: the largest angle a seam may bend.
 */
@Serializable
data class CatalogProduct(
    val id: String,
    val displayName: String,
    val shortName: String = displayName,
    val pixelsWide: Int = 0,
    val pixelsTall: Int = 0,
    val panelWidthMM: Double = 0.0,
    val panelHeightMM: Double = 0.0,
    val weightLbs: Double = 0.0,
    val maxWatts: Double = 0.0,
    val halfHeight: Boolean = false,
    val fixtures: Boolean = false,
    val maxCurveDeg: Double = 0.0,
    val brickFrames: BrickFrameSystem? = null,
    /** Peak brightness in nits; 0 when not given. */
    val maxNits: Int = 0,
) {
    /** Usable: it has a name and, for an LED product, a pixel and physical size. */
    val isSane: Boolean
        get() = displayName.isNotBlank() && id.isNotBlank() &&
            (ProductType.of(id) == ProductType.PROJECTOR ||
                (pixelsWide > 0 && pixelsTall > 0 && panelWidthMM > 0 && panelHeightMM > 0))
}

/**
 * The product catalog: the products shipped with the program (resource `/catalog/products.json`)
 * plus the catalog file last fetched (catalog.json in the app data folder). The catalog address
 * is read from the system property `lorlanix.catalogUrl` or the environment variable
 * `LORLANIX_CATALOG_URL`; without one, no refresh is made.
 */
object ProductCatalogStore {
    private const val AUTO_UPDATE_KEY = "catalog.autoUpdate"
    private val json = Json { ignoreUnknownKeys = true }
    private val listSerializer = ListSerializer(CatalogProduct.serializer())
    private val cacheFile: File get() = File(appDataDir(), "catalog.json")

    private fun catalogUrl(): String? =
        System.getProperty("lorlanix.catalogUrl") ?: System.getenv("LORLANIX_CATALOG_URL")

    private fun shipped(): List<CatalogProduct> = runCatching {
        val text = ProductCatalogStore::class.java.getResource("/catalog/products.json")!!.readText()
        json.decodeFromString(listSerializer, text)
    }.getOrDefault(emptyList())

    private fun cached(): List<CatalogProduct> = runCatching {
        json.decodeFromString(listSerializer, cacheFile.readText())
    }.getOrDefault(emptyList())

    /** The shipped products, then the fetched ones whose id is not shipped. */
    fun products(): List<CatalogProduct> {
        val shipped = shipped()
        val ids = shipped.map { it.id }.toSet()
        return shipped + cached().filter { it.id !in ids }
    }

    /** Fetches the catalog; true when what it holds differs from the cached copy. */
    fun refreshFromServer(): Boolean {
        val url = catalogUrl() ?: return false
        return runCatching {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 8_000
            conn.readTimeout = 8_000
            val body = try {
                conn.inputStream.bufferedReader().use { it.readText() }
            } finally {
                conn.errorStream?.close()
                conn.disconnect()
            }
            val fetched = json.decodeFromString(listSerializer, body)
            if (fetched == cached()) false
            else {
                cacheFile.writeText(json.encodeToString(listSerializer, fetched))
                true
            }
        }.getOrDefault(false)
    }

    fun autoUpdateEnabled(): Boolean = AppPreferences.getBoolean(AUTO_UPDATE_KEY, true)
    fun setAutoUpdateEnabled(enabled: Boolean) = AppPreferences.putBoolean(AUTO_UPDATE_KEY, enabled)
}
