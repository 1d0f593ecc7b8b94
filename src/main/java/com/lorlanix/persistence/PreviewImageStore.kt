package com.lorlanix.persistence

import java.io.File
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Stores preview / reference images.
 *
 * - **Bundled** images ship in the jar under `preview/` and are always available.
 * - **User** images are copied into an app-managed folder and referenced by an
 *   entry in `index.json`.
 */
object PreviewImageStore {

    /**
     * Unknown keys are ignored so an index with extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

    /** Images shipped with the app. */
    val bundled: List<PreviewImageEntry> = listOf(
        PreviewImageEntry("bundled:smpte",      "SMPTE Bars",        "preview/SMPTE.png",          3840, 2160, bundled = true),
        PreviewImageEntry("bundled:labcolors",  "Lab Colors",        "preview/LabColors.jpg",      3840, 2160, bundled = true),
        PreviewImageEntry("bundled:magnifier",  "Color Magnifier",   "preview/ColorMagnifier.jpg", 3840, 2160, bundled = true),
        PreviewImageEntry("bundled:building",   "Building",          "preview/Building.jpg",       3840, 2160, bundled = true),
        PreviewImageEntry("bundled:turtle",     "Turtle",            "preview/Turtle.jpg",         3840, 2160, bundled = true),
        PreviewImageEntry("bundled:statue",     "Statue",            "preview/Statue.jpg",         3078, 2052, bundled = true),
    )

    /** The first bundled image is the app's default preview image. */
    val default: PreviewImageEntry get() = bundled.first()

    // ---- Storage layout ------------------------------------------------------

    private fun libraryDir(): File {
        // A missing os.name falls through to the dot-folder layout.
        val os = System.getProperty("os.name") ?: ""
        val home = System.getProperty("user.home")
        val dir = when {
            os.startsWith("Mac", ignoreCase = true) ->
                File(home, "Library/Application Support/LorlaNix/PreviewImages")
            os.startsWith("Win", ignoreCase = true) ->
                File(System.getenv("APPDATA") ?: "$home/AppData/Roaming", "LorlaNix/PreviewImages")
            else -> File(home, ".lorlanix/preview_images")
        }
        dir.mkdirs()
        return dir
    }

    private fun indexFile() = File(libraryDir(), "index.json")

    // ---- User image index ----------------------------------------------------

    /** User-added image entries (excludes bundled). */
    fun userImages(): List<PreviewImageEntry> = runCatching {
        // A missing index means no user images; any read or parse failure also yields an empty
        // list.
        if (!indexFile().exists()) return emptyList()
        val all = json.decodeFromString(ListSerializer(PreviewImageEntry.serializer()), indexFile().readText())
        // Drop entries whose file has gone missing.
        val alive = all.filter { File(libraryDir(), it.fileName).exists() }
        // Rewrite the index so pruned entries stay gone on the next read.
        if (alive.size != all.size) saveIndex(alive)
        alive
    }.getOrDefault(emptyList())

    /** Bundled entries followed by user entries. */
    fun library(): List<PreviewImageEntry> = bundled + userImages()

    fun find(id: String?): PreviewImageEntry? = id?.let { id -> library().find { it.id == id } }

    // ---- Add / remove --------------------------------------------------------

    /** Copy [source] into the library and register it. Returns the new entry. */
    fun add(source: File, width: Int, height: Int): PreviewImageEntry? = runCatching {
        // Id is "user:" plus base-36 millis plus a random hex suffix in 0..ffff, e.g.
        // "user:lx3k9a2b-3f0c", so two adds in the same millisecond rarely collide.
        val id = "user:${System.currentTimeMillis().toString(36)}-${(0..0xFFFF).random().toString(16)}"
        val ext = source.extension.lowercase().ifBlank { "png" }
        // ':' is not allowed in Windows file names, so the stored name becomes e.g.
        // "user_lx3k9a2b-3f0c.png".
        val dest = File(libraryDir(), "$id.$ext".replace(':', '_'))
        source.copyTo(dest, overwrite = true)
        val entry = PreviewImageEntry(id, source.nameWithoutExtension, dest.name, width, height, bundled = false)
        // Re-reading the index prunes entries with missing files before the new one is appended.
        saveIndex(userImages() + entry)
        entry
    }.getOrNull()

    fun remove(id: String) {
        val entry = userImages().find { it.id == id } ?: return
        // A failed delete is ignored; the entry still leaves the index.
        runCatching { File(libraryDir(), entry.fileName).delete() }
        saveIndex(userImages().filterNot { it.id == id })
    }

    // ---- Loading -------------------------------------------------------------

    /**
     * Raw encoded bytes for an image. Bundled images load as classpath
     * resources; user images load from the library folder. Null on failure.
     */
    fun bytesOf(entry: PreviewImageEntry): ByteArray? = runCatching {
        if (entry.bundled) {
            // A null context loader or missing resource yields null rather than throwing.
            val loader = Thread.currentThread().contextClassLoader
            loader?.getResourceAsStream(entry.fileName)?.use { it.readBytes() }
        } else {
            File(libraryDir(), entry.fileName).takeIf { it.exists() }?.readBytes()
        }
    }.getOrNull()

    /**
     * Write failures are swallowed, so callers cannot tell whether the index was saved.
     */
    private fun saveIndex(entries: List<PreviewImageEntry>) {
        // Only user entries are persisted; bundled ones come from the classpath.
        runCatching {
            indexFile().writeText(
                json.encodeToString(ListSerializer(PreviewImageEntry.serializer()),
                    entries.filterNot { it.bundled })
            )
        }
    }
}
