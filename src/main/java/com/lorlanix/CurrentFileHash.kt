package com.lorlanix

/**
 * Content hash of the file at [path], or null if the file can't be read.
 */
internal suspend fun currentFileHash(path: String): Int? =
    runCatching { java.util.Arrays.hashCode(java.io.File(path).readBytes()) }.getOrNull()
