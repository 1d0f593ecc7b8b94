package com.lorlanix

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.lorlanix.models.ProjectStore
import com.lorlanix.persistence.DesktopInventoryStore
import com.lorlanix.persistence.GlobalLogoStore
import com.lorlanix.ui.exports.ContentLayoutExportMode
import com.lorlanix.ui.exports.exportMediaBundle
import com.lorlanix.ui.nav.AppMode
import com.lorlanix.ui.nav.NavTab
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object ComposableSingletonsMainKt {
  //region Button Label Lambdas
  private val noUpdateOkLabel: @Composable RowScope.() -> Unit = {
    Text(text = "OK")
  }

  private val switchConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Switch")
  }

  private val switchCancelLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  //endregion
  //region Theme and Export Handlers
  private fun themeModeHandler(themeMode: MutableState<String>, it: String) {
    setThemeMode(themeMode, it)
    // The new theme is applied first and then written to appPrefs under "themeMode".
    appPrefs.put("themeMode", it)
  }

  private fun exportMediaBundleHandler(
      scope: CoroutineScope,
      store: ProjectStore,
      gapNote: Boolean,
      layoutMode: ContentLayoutExportMode,
  ) {
    scope.launch { exportMediaBundle(store, gapNote, layoutMode) }
  }

  //endregion
  //region Inventory Switch Button Composables
  @Composable
  private fun switchInventoryButton(
      store: ProjectStore,
      targetId: String,
      pendingInventorySwitch: MutableState<String?>,
  ) {
    // The lambda is keyed on store and targetId, so a new switch target gets a fresh click
    // handler.
    val onClick: () -> Unit = remember(store, targetId) {
      {
        // Manual additions and overrides are cleared before the active client changes, which is
        // the loss the warning text describes.
        store.clearManualAdditionsAndOverrides()
        DesktopInventoryStore.shared.setActiveClient(targetId)
        setPendingInventorySwitch(pendingInventorySwitch, null)
      }
    }
    Button(onClick = onClick, content = switchConfirmLabel)
  }

  @Composable
  private fun cancelInventorySwitchButton(pendingInventorySwitch: MutableState<String?>) {
    val onClick: () -> Unit = remember { { setPendingInventorySwitch(pendingInventorySwitch, null) } }
    TextButton(onClick = onClick, content = switchCancelLabel)
  }

  @Composable
  private fun switchWarningText(targetName: String) {
    Text(
        text = "Manual additions and overrides will be lost. Are you sure you want to continue switching to \"" +
            targetName + "\"?",
        style = MaterialTheme.typography.bodySmall,
    )
  }

  //endregion
  //region Update Installer
  private fun installUpdateHandler(file: File) {
    UpdateInstaller.installAndQuit(file)
  }

  private fun newProjectHandler(store: ProjectStore, scope: CoroutineScope, currentFilePath: MutableState<String?>) {
    store.newProject()
    setCurrentFilePath(currentFilePath, null)
    // Global logos are read on the IO dispatcher so the file read does not block the UI. They are
    // merged into the project that newProject just created.
    scope.launch(Dispatchers.IO) {
      store.mergeGlobalLogos(GlobalLogoStore.load())
    }
  }

  /**
   * The file is renamed only if it still exists and the target name is free. If renameTo fails,
   * the stored path stays unchanged, so the path never points at a file that was not created.
   */
  private fun renameProjectHandler(currentFilePath: MutableState<String?>, newName: String) {
    val oldPath = getCurrentFilePath(currentFilePath)
    if (oldPath != null) {
      val oldFile = File(oldPath)
      // Characters not allowed in file names are replaced by underscores
      val safe = Regex("[/\\\\:*?\"<>|]").replace(newName, "_").trim()
      // For example, the name "Stage: Left" becomes "Stage_ Left.ledproject" in the same folder as
      // the old file.
      val newFile = File(oldFile.parent, "$safe.ledproject")
      if (oldFile.exists() && !newFile.exists() && oldFile.renameTo(newFile)) {
        setCurrentFilePath(currentFilePath, newFile.absolutePath)
      }
    }
  }

  private fun wiringSelectedWallIdHandler(wiringSelectedWallId: MutableState<String?>, it: String?) {
    setWiringSelectedWallId(wiringSelectedWallId, it)
  }

  //endregion
  //region No Update Dialog Dismiss Button
  @Composable
  private fun noUpdateDismissButton(showNoUpdateDialog: MutableState<Boolean>) {
    val onClick: () -> Unit = remember { { setShowNoUpdateDialog(showNoUpdateDialog, false) } }
    TextButton(onClick = onClick, content = noUpdateOkLabel)
  }

  //endregion
}
