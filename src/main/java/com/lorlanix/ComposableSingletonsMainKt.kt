/*
 * Provides small helpers that read Compose State values or write a tab selection, plus handlers
 * that change caller-owned state: starting a new project, renaming the project file on disk,
 * choosing the wiring wall and closing the no-update dialog. New-project work resets the store and
 * path on the calling thread, then loads global logos on the IO dispatcher.
 */
package com.lorlanix

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.MenuScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.lorlanix.livemonitor.LiveMonitorStore
import com.lorlanix.models.ClientInventory
import com.lorlanix.models.ProjectStore
import com.lorlanix.persistence.DesktopInventoryStore
import com.lorlanix.persistence.GlobalLogoStore
import com.lorlanix.ui.nav.AppMode
import com.lorlanix.ui.nav.NavTab
import java.awt.Desktop
import java.io.File
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private fun readCanUndo(canUndo: State<Boolean>): Boolean = canUndo.value

private fun readInventories(inventories: State<List<ClientInventory>>): List<ClientInventory> = inventories.value

internal fun readActiveClientId(activeClientID: State<String?>): String? = activeClientID.value

private fun selectTabFromNav(tab: NavTab, selectedTab: MutableState<NavTab>) { selectedTab.value = tab }

private fun selectTabFromToolbar(tab: NavTab, selectedTab: MutableState<NavTab>) { selectedTab.value = tab }

object ComposableSingletonsMainKt {
  //region Button Label Lambdas
  private val noUpdateOkLabel: @Composable RowScope.() -> Unit = {
    Text(text = "OK")
  }

  //endregion
  //region Update Installer
  private fun newProjectHandler(store: ProjectStore, scope: CoroutineScope, currentFilePath: MutableState<String?>) {
    store.newProject()
    currentFilePath.value = null
    // The logo merge is launched after newProject, so the loaded logos land in the fresh project
    // rather than the one being replaced.
    scope.launch(Dispatchers.IO) {
      store.mergeGlobalLogos(GlobalLogoStore.load())
    }
  }

  private fun renameProjectHandler(currentFilePath: MutableState<String?>, newName: String) {
    val oldPath = currentFilePath.value
    // Without a saved path there is no file to rename, so the call does nothing.
    if (oldPath != null) {
      val oldFile = File(oldPath)
      // Characters not allowed in file names are replaced by underscores
      val safe = Regex("[/\\\\:*?\"<>|]").replace(newName, "_").trim()
      // The renamed file stays in the same directory and always gets the .ledproject extension.
      val newFile = File(oldFile.parent, "$safe.ledproject")
      // Short-circuiting means renameTo runs only when the source exists and the target is free,
      // so no file is overwritten; on any failure the stored path stays unchanged.
      if (oldFile.exists() && !newFile.exists() && oldFile.renameTo(newFile)) {
        currentFilePath.value = newFile.absolutePath
      }
    }
  }

  private fun wiringSelectedWallIdHandler(wiringSelectedWallId: MutableState<String?>, wallId: String?) {
    wiringSelectedWallId.value = wallId
  }

  //endregion
  //region No Update Dialog Dismiss Button
  @Composable
  private fun noUpdateDismissButton(showNoUpdateDialog: MutableState<Boolean>) {
    // Remembering the lambda keeps one instance across recompositions instead of creating a new
    // one each time.
    val onClick: () -> Unit = remember { { showNoUpdateDialog.value = false } }
    TextButton(onClick = onClick, content = noUpdateOkLabel)
  }

  //endregion
}
