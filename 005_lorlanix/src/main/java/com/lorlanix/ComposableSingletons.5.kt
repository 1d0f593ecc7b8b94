package com.lorlanix

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.lorlanix.models.CustomProduct
import com.lorlanix.models.ProductLibrary
import com.lorlanix.models.ProjectStore
import com.lorlanix.models.newProductCandidates
import com.lorlanix.persistence.DesktopCatalogStore
import com.lorlanix.persistence.GlobalLogoStore
import com.lorlanix.persistence.RecentProject
import com.lorlanix.persistence.RecentProjectsStore
import com.lorlanix.persistence.readProjectFileResult
import com.lorlanix.persistence.showSaveProjectDialog
import com.lorlanix.persistence.snapshotProjectData
import com.lorlanix.persistence.writeProjectFile
import java.io.File
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.io.readBytes

internal fun openProjectFromFile(
    scope: CoroutineScope,
    store: ProjectStore,
    windowState: WindowState,
    filePath: MutableState<String?>,
    loadedHash: MutableState<Int?>,
    externalChange: MutableState<Int?>,
    productCandidates: MutableState<List<CustomProduct>>,
    showWelcome: MutableState<Boolean>,
    fileLoadError: MutableState<String?>,
    file: File,
) {
   
    scope.launch(Dispatchers.IO) {
        val result = readProjectFileResult( file)
        result.onSuccess { data ->
            runCatching { store.loadProject(data) }
                .onFailure { System.err.println("LorlaNix: loadProject failed: ${it.message}") }
            store.mergeGlobalLogos(GlobalLogoStore.load())
            // These values are read after loadProject, so the candidates come from the opened
            // project. This step runs even when loadProject threw.
            val openedCustomProducts = store.customProducts.value
            val openedWalls = store.walls.value
            val catalogProductNames = ProductLibrary.load()
            // Only sane official products count, compared by display name.
            val officialProducts = DesktopCatalogStore.allProducts.value
                .filter { it.isSane() }.map { it.displayName }.toSet()
            val candidates = newProductCandidates(
                openedCustomProducts, openedWalls, catalogProductNames, officialProducts)
            // The hash is taken from the bytes on disk. It becomes null if the read fails.
            val newHash = runCatching {
                java.util.Arrays.hashCode(file.readBytes())
            }.getOrNull()
            // Compose state and the window placement are only changed on the Swing event thread.
            SwingUtilities.invokeLater {
                // Apply the opened project's state on the UI thread.
                filePath.value     = file.absolutePath
                loadedHash.value   = newHash
                // The file on disk now matches what was loaded, so any pending external-change
                // marker is cleared.
                externalChange.value = null
                // Track in recent projects
                RecentProjectsStore.add(RecentProject(data.projectName, file.absolutePath))
                productCandidates.value = candidates
                // Only the first open from the welcome screen maximizes the window. Later opens
                // keep the current placement.
                if (showWelcome.value) {
                    showWelcome.value           = false
                    windowState.placement       = WindowPlacement.Maximized
                }
            }
        }
        // A failed read posts its message instead, with a file-named fallback when the exception
        // has none.
        result.exceptionOrNull()?.let { err ->
            SwingUtilities.invokeLater {
                fileLoadError.value = err.message ?: "Unknown error reading ${file.name}"
            }
        }
    }
}

private fun saveToPath(
    scope: CoroutineScope,
    store: ProjectStore,
    filePath: MutableState<String?>,
    loadedHash: MutableState<Int?>,
    externalChange: MutableState<Int?>,
    autoSaveStatus: MutableState<String?>,
    path: String,
    isAutoSave: Boolean = false,
) {
    scope.launch(Dispatchers.IO) {
        runCatching {
            // The project name follows the file name, so "/work/Lobby.rlab" saves as "Lobby".
            val name = java.io.File(path).nameWithoutExtension
            val data = snapshotProjectData(store).copy(projectName = name)
            writeProjectFile(data, java.io.File(path))
            // Record this save as the app's own write.
            ExternalFileOpens.noteSaved(java.io.File(path))
            RecentProjectsStore.add(RecentProject(name, path))
            // The hash is taken after the write, so loadedHash matches the bytes just saved.
            val newHash = runCatching {
                java.util.Arrays.hashCode(java.io.File(path).readBytes())
            }.getOrNull()
            // Only auto-saves produce a status label, formatted like "3:07 PM".
            val timeLabel = if (isAutoSave)
                java.time.LocalTime.now()
                    .format(java.time.format.DateTimeFormatter.ofPattern("h:mm a"))
            else null
            SwingUtilities.invokeLater {
                filePath.value       = path
                store.setProjectName(name)
                store.markClean()
                loadedHash.value     = newHash
                externalChange.value = null
                if (timeLabel != null) autoSaveStatus.value = "Auto-saved $timeLabel"
            }
        }
    }
}

private fun saveAs(
    scope: CoroutineScope,
    store: ProjectStore,
    filePath: MutableState<String?>,
    loadedHash: MutableState<Int?>,
    externalChange: MutableState<Int?>,
    autoSaveStatus: MutableState<String?>,
) {
    scope.launch(Dispatchers.IO) {
        // A cancelled dialog returns null and nothing is saved.
        val chosen = showSaveProjectDialog(store.projectName.value) ?: return@launch
        val path = chosen.absolutePath

        // saveToPath starts its own coroutine on the same scope.
        saveToPath(scope, store, filePath, loadedHash, externalChange, autoSaveStatus, path, isAutoSave = false)
    }
}

/** Saves to the current file, or asks for a location when there is none yet. */
private fun save(
    filePath: MutableState<String?>,
    scope: CoroutineScope,
    store: ProjectStore,
    loadedHash: MutableState<Int?>,
    externalChange: MutableState<Int?>,
    autoSaveStatus: MutableState<String?>,
) {
    val path = filePath.value
    if (path != null) {
        saveToPath(scope, store, filePath, loadedHash, externalChange, autoSaveStatus, path)
    } else {
        saveAs(scope, store, filePath, loadedHash, externalChange, autoSaveStatus)
    }
}
