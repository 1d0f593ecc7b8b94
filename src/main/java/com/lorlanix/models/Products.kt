package com.lorlanix.models

import java.io.File
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** A product the user defined, carried in the project file and kept in the user's library. */
@Serializable
data class CustomProduct(
    @Serializable(with = UUIDSerializer::class)
    val id: UUID = UUID.randomUUID(),
    val spec: CatalogProduct,
) {
    val displayName: String get() = spec.displayName
}

/** The user's own product library, kept as product_library.json in the app data folder. */
object ProductLibrary {
    private val json = Json { ignoreUnknownKeys = true }
    private val file: File get() = File(appDataDir(), "product_library.json")

    private fun read(): List<CustomProduct> =
        json.decodeFromString(ListSerializer(CustomProduct.serializer()), file.readText())

    /** An unreadable or missing file is an empty library. */
    fun load(): List<CustomProduct> = runCatching { read() }.getOrDefault(emptyList())

    /** Adds the products whose name the library does not hold yet. */
    fun add(products: List<CustomProduct>) {
        // An unreadable library is left as it is rather than overwritten with the new products alone.
        val current = if (file.exists()) runCatching { read() }.getOrNull() ?: return else emptyList()
        val names = current.map { it.displayName.lowercase() }.toSet()
        val added = products.filter { it.displayName.lowercase() !in names }.distinctBy { it.displayName.lowercase() }
        if (added.isEmpty()) return
        file.writeText(json.encodeToString(ListSerializer(CustomProduct.serializer()), current + added))
    }
}

/**
 * The custom products an opened project uses (some screen shows it) that are neither in the
 * user's [library] nor among the catalog's [officialNames]; names compare without case.
 */
fun newProductCandidates(
    customProducts: List<CustomProduct>,
    walls: List<ScreenWall>,
    library: List<CustomProduct>,
    officialNames: Set<String>,
): List<CustomProduct> {
    val used = walls.map { it.productDisplayName.lowercase() }.toSet()
    val known = (library.map { it.displayName } + officialNames).map { it.lowercase() }.toSet()
    return customProducts.filter { it.displayName.lowercase() in used && it.displayName.lowercase() !in known }
}

/** The app's data folder, created on first use; the same place on each OS as the other stores. */
fun appDataDir(): File {
    val os = System.getProperty("os.name") ?: ""
    val home = System.getProperty("user.home")
    return when {
        os.startsWith("Mac", true) -> File(home, "Library/Application Support/LorlaNix")
        os.startsWith("Win", true) -> File(System.getenv("APPDATA") ?: "$home/AppData/Roaming", "LorlaNix")
        else -> File(home, ".lorlanix")
    }.apply { mkdirs() }
}
