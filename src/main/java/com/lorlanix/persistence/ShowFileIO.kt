package com.lorlanix.persistence

import java.io.File
import java.io.FileNotFoundException
import kotlinx.serialization.SerializationException

/** Loads show (project) files for the external-open and reload prompts. */
object ShowFileIO {
    /** A loaded file: the project, the product images it carries and its custom products' names. */
    class LoadResult(
        val wallsFileToLoad: ProjectData,
        val productImages: Map<String, String>,
        val externalProductFilenames: List<String>,
    )

    /** Throws when the file can't be read or is not a project file. */
    fun load(file: File): LoadResult {
        val data = readProjectFileResult(file).getOrThrow()
        return LoadResult(data, data.productImages, data.customProducts.map { it.displayName })
    }

    /** A sentence for the user about a failed [operation] ("open", "reload", "save"). */
    fun friendlyOperationErrorMessage(error: Throwable, operation: String): String = when (error) {
        is FileNotFoundException, is NoSuchFileException -> "Couldn't $operation the file: it no longer exists or can't be read."
        is SerializationException, is IllegalArgumentException -> "Couldn't $operation the file: it is not a LorlaNix project or it is damaged."
        else -> "Couldn't $operation the file: ${error.message ?: error.javaClass.simpleName}"
    }
}
