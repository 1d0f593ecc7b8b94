package com.lorlanix

import androidx.compose.runtime.MutableState
import com.lorlanix.persistence.ProjectBackups
import com.lorlanix.persistence.openFolder
import java.io.File

private fun openBackupsFolder(currentFilePath: MutableState<String?>) {
    val path = currentFilePath.value
    // Without a current file there is no per-project folder, so the root is used.
    val dir = if (path != null) ProjectBackups.folderFor(File(path)) else ProjectBackups.backupsRoot()
    // Fall back to the backups root if the folder doesn't exist yet.
    val toOpen = if (dir.exists()) dir else ProjectBackups.backupsRoot()
    openFolder(toOpen)
}
