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
    PROJECTOR("projector", "Projector"),
}

/** One entry of the product catalog. */
@Serializable
data class CatalogProduct(
    val id: String,
    val displayName: String,
    val pixelsWide: Int = 0,
    val pixelsTall: Int = 0,
) {
    /** Usable: it has a name and, for an LED product, a pixel size. */
    val isSane: Boolean
        get() = displayName.isNotBlank() && id.isNotBlank() && pixelsWide >= 0 && pixelsTall >= 0
}

/**
 * The product catalog: the built-in products plus the catalog file last fetched
 * (catalog.json in the app data folder). The catalog address is read from the system property
 * `lorlanix.catalogUrl` or the environment variable `LORLANIX_CATALOG_URL`; without one, no
 * refresh is made.
 */
object ProductCatalogStore {
    private const val AUTO_UPDATE_KEY = "catalog.autoUpdate"
    private val json = Json { ignoreUnknownKeys = true }
    private val cacheFile: File get() = File(appDataDir(), "catalog.json")

    private fun catalogUrl(): String? =
        System.getProperty("lorlanix.catalogUrl") ?: System.getenv("LORLANIX_CATALOG_URL")

    private fun cached(): List<CatalogProduct> = runCatching {
        json.decodeFromString(ListSerializer(CatalogProduct.serializer()), cacheFile.readText())
    }.getOrDefault(emptyList())

    /** The built-in products first, then the fetched ones whose id is not built in. */
    fun products(): List<CatalogProduct> {
        val builtins = ProductType.entries.map { CatalogProduct(it.rawValue, it.rawValue) }
        val ids = builtins.map { it.id }.toSet()
        return builtins + cached().filter { it.id !in ids }
    }

    /** Fetches the catalog; true when what it holds differs from the cached copy. */
    fun refreshFromServer(): Boolean {
        val url = catalogUrl() ?: return false
        return runCatching {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 8_000
            conn.readTimeout = 8_000
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            conn.disconnect()
            val fetched = json.decodeFromString(ListSerializer(CatalogProduct.serializer()), body)
            if (fetched == cached()) false
            else {
                cacheFile.writeText(json.encodeToString(ListSerializer(CatalogProduct.serializer()), fetched))
                true
            }
        }.getOrDefault(false)
    }

    fun autoUpdateEnabled(): Boolean = AppPreferences.getBoolean(AUTO_UPDATE_KEY, true)
    fun setAutoUpdateEnabled(enabled: Boolean) = AppPreferences.putBoolean(AUTO_UPDATE_KEY, enabled)
}
