package com.lorlanix.persistence

import com.lorlanix.models.appDataDir
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * Safe writes of project files, and a folder of earlier versions per project under
 * `<app data>/Backups/<project name>-<hash of its path>/`, newest [KEEP] kept.
 */
object ProjectBackups {
    private const val KEEP = 20
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss-SSS")

    fun backupsRoot(): File = File(appDataDir(), "Backups").apply { mkdirs() }

    /** The backup folder of [projectFile]; it may not exist before the first backup. */
    fun folderFor(projectFile: File): File {
        val key = Integer.toHexString(projectFile.absoluteFile.path.hashCode())
        return File(backupsRoot(), "${projectFile.nameWithoutExtension}-$key")
    }

    /** Writes [text] to a temporary file beside [file], then moves it over [file]. */
    fun writeAtomically(file: File, text: String) {
        val dir = file.absoluteFile.parentFile
        dir.mkdirs()
        val tmp = File.createTempFile(".${file.name}.", ".tmp", dir)
        try {
            tmp.writeText(text)
            try {
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: java.nio.file.AtomicMoveNotSupportedException) {
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            tmp.delete()
        }
    }

    /** Keeps a dated copy of [text], the version of [file] just written, and prunes old copies. */
    fun recordBackup(file: File, text: String) {
        val folder = folderFor(file).apply { mkdirs() }
        File(folder, "${file.nameWithoutExtension}_${LocalDateTime.now().format(stamp)}.ledproject").writeText(text)
        folder.listFiles { f -> f.extension == "ledproject" }
            ?.sortedByDescending { it.name }
            ?.drop(KEEP)
            ?.forEach { it.delete() }
    }
}
