/*
 * Opens the backup folder for the current project file. It falls back to the backups root when no
 * file is open or when that folder does not exist yet.
 */
package com.lorlanix

import androidx.compose.runtime.MutableState
import com.lorlanix.persistence.ProjectBackups
import com.lorlanix.persistence.openFolder
import java.io.File

internal fun openBackupFolder(currentFilePath: MutableState<String?>) {
    val folder = currentFilePath.value
        ?.let { ProjectBackups.folderFor(File(it)) }
        ?: ProjectBackups.backupsRoot()
    openFolder(if (folder.exists()) folder else ProjectBackups.backupsRoot())
}
